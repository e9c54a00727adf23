package hob.rdpsound;

/**
 * Runs a task in a thread of its own unless the caller has set the abort flag before it starts;
 * the flag is read while holding the caller's lock.
 */
class AsyncExecThread extends Thread {

    private final Runnable target;
    private final Object lock;
    /**
     * A one-element array lets the caller set the flag after this thread is built.
     */
    private final boolean[] abortFlag;

    AsyncExecThread(Runnable target, Object lock, boolean[] abortFlag) {
        super("async exec");
        this.target = target;
        this.lock = lock;
        this.abortFlag = abortFlag;
    }

    public void run() {
        // The flag is read only once, before the task starts; setting it later does not stop a
        // running task.
        synchronized (lock) {
            if (abortFlag[0]) {
                return;
            }
        }
        target.run();
    }
}
