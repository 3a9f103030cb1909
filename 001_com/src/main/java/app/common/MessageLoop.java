/*
 * Runs one worker thread that drains a blocking deque of pooled Message2 objects. run() first
 * blocks for a starting message and passes it to handleMessage under the lock, then calls onStart.
 * After that it loops: code -9 exits, -2 is a request whose result goes back through complete() to
 * a caller blocked in sendAndWait, -1 runs a Runnable, any other nonzero code goes to
 * handleRequest, and 0 is skipped. Shutdown sets running and quitting under the lock, calls
 * onBeforeStop and onStop unless the thread was interrupted, then onDestroy, and finally wakes any
 * waiters.
 */
package app.common;

import android.util.Log;

import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * MessageLoop implements a simple worker event message loop
 *
 */
@SuppressWarnings({"unused"})
public abstract class MessageLoop implements Runnable {
    private static final String logTag = MessageLoop.class.getSimpleName();

    // Guards the worker field and the start and shutdown transitions; waitUntilRunning and
    // stopAndWait wait on it, and run() notifies it.
    private final Object lock = new Object();
    private final int priority;
    private final LinkedBlockingQueue<Message2> messagePool;
    private final LinkedBlockingDeque<Message2> queue;
    // running is set at the top of run() and cleared by a stop request or shutdown; quitting is
    // set when start fails or the loop ends, and postMessage clears it again.
    private volatile boolean running;
    private volatile boolean quitting;
    private Thread worker;

    // Packs what into arg1 and arg1 into arg2 because run() passes the starting message's arg1 and
    // arg2 to handleMessage as what and arg1.
    protected void postMessage(int what, int arg1, Object obj) {
        quitting = false;
        queue.offer(obtainMessage(-8,what,arg1,obj));
    }

    public MessageLoop() {
        priority = -1;
        messagePool = new LinkedBlockingQueue<>();
        queue = new LinkedBlockingDeque<>();
    }

    protected abstract void handleMessage(int what, int arg1, Object obj);

    // called right after the messaging loop is started
    protected abstract void onStart();

    // called right before the messaging loop stopped
    protected void onBeforeStop() { }

    // called right after the messaging loop stopped
    protected abstract void onStop();

    // called during the thread terminated
    protected abstract void onDestroy();

    // A subclass returns false to keep the loop running after the exception.
    protected boolean onError(Exception e) { return true; /* stop the thread */ }

    protected abstract Object handleRequest(int what, int arg1, int arg2, Object obj);

    protected Message2 takeMessage() throws InterruptedException {
        return queue.take(); // block indefinitely until can retrieve an entry
    }

    // Polls in 500 ms slices until running is set or startup has failed; an interrupt ends the
    // wait early. running is set before the starting message is taken, so true here does not mean
    // handleMessage has run.
    public boolean waitUntilRunning() {
        synchronized (lock) {
            try {
                while (!running && !quitting) {
                    lock.wait(500);
                }
            } catch (InterruptedException e) {
                // stop waiting
            }
            return running;
        }
    }

    public boolean isRunning() { return running; }
    public boolean isQuitting() { return quitting; }


    @Override
    public void run() {
        Message2 msg = null;
        // Set before blocking, so waitUntilRunning and the postIfRunning variants treat the thread
        // as live while it waits for the starting message.
        running = true;
        try {
            msg = queue.take(); // block until retrieve a starting message

        } catch (InterruptedException e1) {
            running = false;
            quitting = true;
        }

        // run initialization
        synchronized (lock) {
            // Handling the first message under the lock records the worker thread for stopAndWait;
            // if it throws, the loop is marked quit and onStart is never called.
            if (running) {
                final Message2 first = msg;
                worker = Thread.currentThread();
                try {
                    handleMessage(first.arg1, first.arg2, first.obj);

                } catch (Exception e) {
                    Log.w(logTag, e);
                    running = false;
                    quitting = true;
                }
            }
            // Wakes waitUntilRunning whether startup succeeded or failed.
            lock.notifyAll();
        }
        if (running) {
            try {
                onStart();

            } catch (Exception e) {
                if (handleError(e)) {
                    running = false;
                    quitting = true;
                }
            }
        }

        // enter the message loop
        while (running) {
            try {
                msg = takeMessage();
                final int what = msg.what;
                // stopAndWait and requestQuit put -9 at the head of the deque; breaking here skips
                // the pooling below.
                if (what == -9) {
                    break; // has to exit the loop immediately
                }

                // For a request, the waiting field carries the caller's command; complete(null) on
                // failure still releases the caller, with a null result.
                if (what == -2) {
                    final Message2 fmsg = msg;
                    try {
                        Object result = handleRequest(fmsg.waiting, fmsg.arg1, fmsg.arg2, fmsg.obj);
                        fmsg.complete(result);
                    } catch (Exception e) {
                        fmsg.complete(null);
                        if (handleError(e)) {
                            break;
                        }
                    }
                } else if (what == -1) { // invoke task
                    // A -1 message whose obj is not a Runnable is dropped without a call.
                    if (msg.obj instanceof Runnable) {
                        try {
                            final Runnable runnable = (Runnable) msg.obj;
                            runnable.run();

                        } catch (Exception e) {
                            if (handleError(e)) {
                                break;
                            }
                        }
                    }
                } else if (what != 0) {
                    try {
                        handleRequest(what, msg.arg1, msg.arg2, msg.obj);
                    } catch (Exception e) {
                        if (handleError(e)) {
                            break;
                        }
                    }
                }

                // return the message to the pool
                msg.waiting = 0;
                // Request messages stay out of the pool because the sender reads result from them
                // after complete(); pooling one could let it be reused before that read.
                msg.what = 0;
                if (what != -2) {
                    messagePool.offer(msg);
                }

            } catch (InterruptedException e) {
                break;
            }
        }

        // quit now
        boolean shall_interrupt = Thread.interrupted();
        // Clearing worker and setting quitting under the lock ends stopAndWait's wait loop; the
        // Thread.interrupted call above also clears the interrupt flag.
        synchronized (lock) {
            worker = null;
            running = false;
            quitting = true;
        }
        // After an interrupt, such as stopAndWait(true), onBeforeStop and onStop are skipped,
        // while onDestroy below still runs.
        if (!shall_interrupt) {
            try {
                onBeforeStop();
                onStop();

            } catch (Exception e) {
                handleError(e);  // if error, always stop it
            }
        }
        try {
            onDestroy();
        } catch (Exception e) {
            //stop the thread and exit finally
        }
        // The final notify wakes stopAndWait only after onDestroy has returned.
        synchronized (lock) {
            lock.notifyAll();
        }
    }

    // An exception thrown by onError itself counts as a request to stop.
    protected boolean handleError(Exception e) {
        try {
            return onError(e);
        } catch (Exception e2) {
            return true;
        }
    }

    // Reuses a pooled message when one is available and allocates otherwise; result is not cleared
    // here, and sendAndWait resets it itself.
    protected Message2 obtainMessage(int cmd, int arg1, int arg2, Object obj) {
        Message2 msg;
        if ((msg = messagePool.poll()) != null) {
            msg.what = cmd;
            msg.arg1 = arg1;
            msg.arg2 = arg2;
            msg.obj = obj;
        } else {
            msg = new Message2(cmd, arg1, arg2, obj);
        }
        return msg;
    }

    /**
     * post a simple message to the worker thread
     * @param cmd message.what
     * @param arg0 message.arg1
     * @param arg1  message.arg2
     * @param obj   message.obj
     * @return true if successfully posted
     */
    public boolean post(final int cmd, int arg0, int arg1, Object obj) {
        // Accepted even before run() starts, and the first message queued becomes the starting
        // message, which goes to handleMessage instead of handleRequest.
        if (!quitting) {
            final Message2 msg = obtainMessage(cmd, arg0, arg1, obj);
            return queue.offer(msg);
        }
        return false;
    }

    // Unlike post, this and the next two variants also require running, so they return false
    // before run() starts and after a stop request.
    public boolean postIfRunning(int cmd, int arg0, int arg1) {
        if (!quitting) {
            if (running) {
                final Message2 msg = obtainMessage(cmd, arg0, arg1, null);
                return queue.offer(msg);
            }
        }
        return false;
    }

    public boolean postIfRunningPair(int cmd, int arg0) {
        if (!quitting) {
            if (running) {
                final Message2 msg = obtainMessage(cmd, arg0, 0, null);
                return queue.offer(msg);
            }
        }
        return false;
    }

    public boolean postIfRunningSingle(int cmd) {
        if (!quitting) {
            if (running) {
                final Message2 msg = obtainMessage(cmd, 0, 0, null);
                return queue.offer(msg);
            }
        }
        return false;
    }

    /**
     * post a simple message and wait for completed
     * @param cmd waiting.what
     * @param arg0  waiting.arg1
     * @param arg1  waiting.arg2
     * @param obj   waiting.obj
     * @return message.result
     */
    public Object sendAndWait(final int cmd, int arg0, int arg1, Object obj) {
        // A non-positive cmd or a quitting loop returns null without queuing. Holding the
        // message's monitor while offering makes the worker's complete() wait until msg.wait()
        // releases it, so the notify cannot be missed. The wait ends when waiting drops to 0 or
        // running turns false, checked every 100 ms; after a stop the result may be null.
        if (!quitting && cmd > 0) {
            final Message2 msg = obtainMessage(-2, arg0, arg1, obj);
            synchronized (msg) {
                msg.waiting = cmd;
                msg.result = null;
                queue.offer(msg);
                try {
                    while (running && msg.waiting != 0) {
                        msg.wait(100);
                    }
                } catch (InterruptedException e) {
                    //leave the wait()
                }
            }
            return msg.result;
        }
        return null;
    }

    public void quit() {
        stopAndWait(false);
    }

    public void stopAndWait(boolean shall_interrupt) {
        boolean rc = running;
        running = false;
        // If the loop is already quitting, nothing is queued and the call returns at once.
        if (!quitting) {
            // Pending messages are discarded and -9 goes to the head, so the loop exits on its
            // next take.
            queue.clear();
            queue.offerFirst(obtainMessage(-9, 0, 0, null));
            synchronized (lock) {
                if (rc) {  // only wait if it has been started
                    long cid = Thread.currentThread().getId();
                    // If worker is null, or the caller is the worker itself, both ids are equal
                    // and the method returns without waiting, so the worker never waits on its own
                    // shutdown.
                    if (((worker!=null) ? worker.getId() : cid) != cid) {
                        if (shall_interrupt && worker!=null) {
                            worker.interrupt();
                        }
                        // Waits in 300 ms slices until run() sets quitting; an interrupt of the
                        // caller only restarts the wait.
                        while (!quitting) {
                            try {
                                lock.wait(300);
                            } catch (InterruptedException e) {
                                //leave the wait
                            }
                        }
                    }
                }
            }
        }
    }

    // Same stop request as stopAndWait, but without the interrupt and without waiting for the
    // worker.
    public void requestQuit() {
        running = false;
        if (!quitting) {
            queue.clear();
            queue.offerFirst(obtainMessage(-9, 0, 0, null));
        }
    }

    /**
     * The basic message object
     */
    protected static final class Message2 {
        int what;
        int arg1;
        int arg2;
        Object obj;
        Object result;
        /**
         * Nonzero only on a -2 request, where it holds the caller's command until complete()
         * resets it.
         */
        int waiting;

        private Message2() {
            what = 0; waiting = 0;
        }

        public Message2(int what, int arg1, int arg2, Object obj) {
            this.what = what; this.arg1 = arg1; this.arg2 = arg2; this.obj = obj;
            this.waiting = 0;
        }

        /**
         * Sets result and clears both codes under the monitor that sendAndWait waits on, then
         * wakes it.
         */
        public void complete(Object result) {
            synchronized (this) {
                this.result = result;
                this.waiting = 0;
                this.what = 0;
                this.notifyAll();
            }
        }

        /**
         * Fields are compared by value and obj by identity.
         */
        @Override
        public boolean equals(Object obj) {
            if (obj instanceof Message2) {
                Message2 msg = (Message2)obj;
                return (what == msg.what && waiting == msg.waiting
                        && arg1 == msg.arg1 && arg2 == msg.arg2 && this.obj == msg.obj);
            }
            return super.equals(obj);
        }
    }
}
