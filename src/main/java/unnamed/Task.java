/*
 * Carries a task's name, cancel flag, owning queue and next run time; subclasses supply the work
 * in runOnce.
 */
package unnamed;

/** A task run by TaskRunner: runOnce returns the delay in nanoseconds before its next run, or -1 for none. */
public abstract class Task {
    public final String taskName;
    public final boolean cancelable;
    /**
     * Set by TaskQueue.schedule before the task reaches the runner.
     */
    public TaskQueue queue;
    public long nextExecuteNanoTime;

    public Task(String taskName, boolean cancelable) {
        this.taskName = taskName;
        this.cancelable = cancelable;
    }

    public abstract long runOnce();

    @Override
    public String toString() {
        return taskName;
    }
}
