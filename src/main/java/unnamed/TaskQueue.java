/*
 * Tags each task with this queue, then hands it to the runner with its delay.
 */
package unnamed;

/** A named queue of tasks on a TaskRunner. */
public final class TaskQueue {
    public final TaskRunner taskRunner;
    public final String name;

    public TaskQueue(TaskRunner taskRunner, String name) {
        this.taskRunner = taskRunner;
        this.name = name;
    }

    public void schedule(Task task, long delayNanos) {
        // Assigned before the runner is called, so the runner already sees the task's queue.
        task.queue = this;
        taskRunner.schedule(task, delayNanos);
    }

    @Override
    public String toString() {
        return name;
    }
}
