/*
 * Sets the Android priority of whatever thread runs it, then runs the wrapped task on that same
 * thread; the priority is not restored afterwards.
 */
package app.ui;

/** Run the task with the thread priority for the mode (0 = background, other = slightly below normal). */
public final class PriorityRunnable implements Runnable {

    /**
     * 0 gives THREAD_PRIORITY_BACKGROUND; any other value gives THREAD_PRIORITY_LESS_FAVORABLE.
     */
    public final int priority;

    public final Runnable task;

    public PriorityRunnable(Runnable r, int priority) {
        this.priority = priority;
        this.task = r;
    }

    @Override
    public final void run() {
        switch (priority) {
            case 0:
                android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
                task.run();
                return;
            default:
                android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_LESS_FAVORABLE);
                task.run();
                return;
        }
    }
}
