package com.samsung.sdraw;

/** Several sprite creations undone and redone as one step. */
class BatchCreateCommand extends ModifyBatchCommand {
    BatchCreateCommand(AbstractStage stage) {
        super(stage);
    }
}
