package com.samsung.sdraw;

import java.util.ArrayDeque;

/**
 * The work units of one canvas (render, job, draw, load, worker, history, input) and the thread
 * pauser. The library runs them on the caller's thread: the group is never asynchronous, a unit
 * is busy only while it runs, and undo or redo requests run at once.
 */
class SystemThreadGroup {
    /** One unit of canvas work, with the switches the canvas view flips around its own jobs. */
    static class Unit {
        private final AbstractModeContext context;
        private volatile boolean enabled = true, active = true, running = true, busy;
        private final ArrayDeque<SpriteSnapshot> queue = new ArrayDeque<SpriteSnapshot>();

        Unit(AbstractModeContext context) {
            this.context = context;
        }

        void setEnabled(boolean enabled) {
            this.enabled = enabled;
        }

        void setActive(boolean active) {
            this.active = active;
        }

        void setRunning(boolean running) {
            this.running = running;
        }

        boolean isRunning() {
            return running && enabled && active && busy;
        }

        boolean isBusy() {
            return busy;
        }

        void requestUndo() {
            busy = true;
            try {
                context.undo();
            } finally {
                busy = false;
            }
        }

        void requestRedo() {
            busy = true;
            try {
                context.redo();
            } finally {
                busy = false;
            }
        }

        /**
         * Keeps the pixels a sprite covered before it was drawn, up to the history limit; the
         * oldest snapshots are released first.
         */
        void enqueue(SpriteSnapshot snapshot) {
            queue.addLast(snapshot);
            int limit = context.mSetting != null ? Math.max(1, context.mSetting.getHistoryLimit()) : 1;
            while (queue.size() > limit) {
                release(queue.pollFirst());
            }
        }

        void clearQueue() {
            while (!queue.isEmpty()) {
                release(queue.pollFirst());
            }
        }

        private static void release(SpriteSnapshot s) {
            if (s != null) {
                BitmapRecycler.recycle(s.spriteBitmap);
                BitmapRecycler.recycle(s.underBitmap);
            }
        }
    }

    final Unit renderThread, jobThread, drawThread, loadThread, workerThread, historyThread, inputThread;
    final Unit threadPauser;
    final SystemResourceMonitor resourceMonitor;

    SystemThreadGroup(AbstractModeContext context, SystemResourceMonitor monitor) {
        renderThread = new Unit(context);
        jobThread = new Unit(context);
        drawThread = new Unit(context);
        loadThread = new Unit(context);
        workerThread = new Unit(context);
        historyThread = new Unit(context);
        inputThread = new Unit(context);
        threadPauser = new Unit(context);
        resourceMonitor = monitor;
    }

    /** No unit runs on a thread of its own, so screen updates go straight to the view. */
    boolean isRunning() {
        return false;
    }

    boolean isAsync() {
        return false;
    }

    void pauseThreads(boolean all) {
        threadPauser.setEnabled(false);
    }

    void resumeThreads(boolean all) {
        threadPauser.setEnabled(true);
    }

    void dispose() {
        historyThread.clearQueue();
        inputThread.clearQueue();
    }
}
