// Stand-in for the S Pen SDK (com.samsung.spensdk), which is not on Maven Central: the callback
// for the pen being taken out of (true) or put back into (false) its slot.
package com.samsung.spensdk.applistener;

public interface SPenDetachmentListener {

    void onSPenDetached(boolean detached);
}
