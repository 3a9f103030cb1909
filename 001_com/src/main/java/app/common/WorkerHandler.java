/*
 * Gives a Handler whose messages run on its own named, already started HandlerThread.
 */
package app.common;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

/**
 * 这是一个自定义的 worker Handler，依赖于标准的[Handler]
 * 
 */
public class WorkerHandler extends Handler {

    public static final WorkerHandler create(String name) {
        HandlerThread thread = new HandlerThread(name);
        thread.start();
        // getLooper blocks until the new thread's looper exists, so the handler is bound to a live
        // looper.
        return new WorkerHandler(thread.getLooper());
    }

    private WorkerHandler(Looper looper) {
        super(looper);
    }
}
