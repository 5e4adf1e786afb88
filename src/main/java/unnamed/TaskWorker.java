/*
 * Worker loop for a TaskRunner. Under the runner's lock it counts an active run and claims a task,
 * then runs tasks one after another, renaming the thread to each task's name. When FINE logging is
 * on, it logs the start, finish or failure of each run with the elapsed time. After each run it
 * passes the returned delay to finish and claims another task under the same lock, and returns
 * when none is left. If a task throws, the task is finished with -1 and false; an
 * InterruptedException restores the interrupt flag, and any other throwable is rethrown unchanged.
 */
package unnamed;

import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class TaskWorker implements Runnable {
    @Override // java.lang.Runnable
    public final void run() {
        TaskRunner taskRunner = this.taskRunner;
        Task task;
        synchronized (taskRunner) {
            taskRunner.activeRuns++;
            task = taskRunner.nextTask();
        }
        if (task == null) {
            return;
        }
        Thread currentThread = Thread.currentThread();
        String name = currentThread.getName();
        Throwable failure;
        while (true) {
            try {
                currentThread.setName(task.taskName);
                Logger logger = taskRunner.logger;
                TaskQueue queue = task.queue;
                Objects.requireNonNull(queue);
                boolean isLoggable = logger.isLoggable(Level.FINE);
                long startNanos;
                if (isLoggable) {
                    startNanos = System.nanoTime();
                    ValueEquality.logEvent(logger, task, queue, "starting");
                } else {
                    // -1 marks the start time as unused when FINE logging is off.
                    startNanos = -1L;
                }
                long delayNanos;
                try {
                    delayNanos = task.runOnce();
                } catch (Throwable th) {
                    if (isLoggable) {
                        ValueEquality.logEvent(logger, task, queue, "failed a run in " + ValueEquality.formatNanos(System.nanoTime() - startNanos));
                    }
                    // Rethrown after logging so the outer catch records it as the loop's failure.
                    throw th;
                }
                if (isLoggable) {
                    ValueEquality.logEvent(logger, task, queue, "finished run in " + ValueEquality.formatNanos(System.nanoTime() - startNanos));
                }
                Task nextTask;
                synchronized (taskRunner) {
                    // finish and nextTask share one synchronized block, so reporting the delay and
                    // claiming the next task happen as one step for other workers.
                    taskRunner.finish(task, delayNanos, true);
                    nextTask = taskRunner.nextTask();
                }
                if (nextTask == null) {
                    currentThread.setName(name);
                    return;
                }
                task = nextTask;
            } catch (Throwable th) {
                failure = th;
                break;
            }
        }
        try {
            synchronized (taskRunner) {
                taskRunner.finish(task, -1L, false);
            }
            // An InterruptedException is not rethrown; setting the interrupt flag again keeps the
            // interruption visible to whatever runs next on this thread.
            if (!(failure instanceof InterruptedException)) {
                throw sneakyThrow(failure);
            }
            Thread.currentThread().interrupt();
        } finally {
            // Restores the name the thread had before the first task on the failure path too.
            currentThread.setName(name);
        }
    }

    /** Rethrows any throwable without declaring it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased, so the original throwable, checked or not, propagates as it is;
        // the RuntimeException return type only lets the caller write throw.
        throw (T) thrown;
    }

    public final TaskRunner taskRunner;

    public TaskWorker(TaskRunner taskRunner) {
        this.taskRunner = taskRunner;
    }
}
