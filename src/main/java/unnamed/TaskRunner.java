/*
 * Serves two roles on one class. Built as a Supplier with a target and kind, get does one small
 * action per kind, such as calling a supplier, sending an HTTP/2 ping or closing a resource. As a
 * runner it keeps tasks sorted by due time under its own lock. schedule inserts and wakes waiters,
 * nextTask waits for the head, and finish decides whether a task runs again or its worker stops.
 */
package unnamed;

import java.io.Closeable;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

import javax.net.ssl.SSLPeerUnverifiedException;

public final class TaskRunner implements Supplier {
    public final byte kind;
    /**
     * Its meaning depends on kind: a Supplier, a List, a frame connection, a holder, a writer, a
     * PatternHolder or a WebSocket connection.
     */
    public final Object target;

    public TaskRunner(Object obj, byte kind) {
        this.kind = kind;
        this.target = obj;
    }

    // Runner role (run by TaskWorker): tasks in order of due time, taken by worker threads.
    public int activeRuns;
    public final Logger logger = Logger.getLogger(TaskRunner.class.getName());
    public final ArrayList<Task> tasks = new ArrayList<>();
    public PlanProvider routePlanner;
    /**
     * Each newQueue call takes the next number under the lock, so names run Q10000, Q10001 and so
     * on.
     */
    public int nextQueueName = 10000;

    public synchronized TaskQueue newQueue() {
        return new TaskQueue(this, "Q" + nextQueueName++);
    }

    public synchronized void schedule(Task task, long delayNanos) {
        // A task without a queue gets a new one named after the task.
        if (task.queue == null) task.queue = new TaskQueue(this, task.taskName);
        task.nextExecuteNanoTime = System.nanoTime() + delayNanos;
        int i = 0;
        while (i < tasks.size() && tasks.get(i).nextExecuteNanoTime <= task.nextExecuteNanoTime) i++;
        tasks.add(i, task);
        // A new thread running TaskWorker starts only when activeRuns is zero; this method does
        // not change the count.
        if (activeRuns == 0) new NamedThreadFactory(Util.namePrefix + " TaskRunner", true).newThread(new TaskWorker(this)).start();
        // Wakes threads waiting in nextTask so they recheck the head, which may now be due sooner.
        notifyAll();
    }

    /** Called under this lock: waits until the first task is due; null, with one run fewer, once none is left. */
    public Task nextTask() {
        while (!tasks.isEmpty()) {
            // Only the head matters because the list is sorted. A head due in 3 ms waits up to 3
            // ms, and timedWait releases the lock so schedule can add tasks meanwhile.
            long waitNanos = tasks.get(0).nextExecuteNanoTime - System.nanoTime();
            if (waitNanos <= 0L) return tasks.remove(0);
            try {
                TimeUnit.NANOSECONDS.timedWait(this, waitNanos);
            } catch (InterruptedException e) {
                // An interrupt restores the flag and leaves the loop, so the worker ends as if no
                // task were left.
                Thread.currentThread().interrupt();
                break;
            }
        }
        activeRuns--;
        return null;
    }

    /** Called under this lock: a task asking for another run is queued again; a failed run ends its worker. */
    public void finish(Task task, long delayNanos, boolean completedNormally) {
        // A delay of -1 after a normal run means no further run; the task is dropped and the count
        // stays as it is.
        if (!completedNormally) activeRuns--;
        else if (delayNanos != -1L) schedule(task, delayNanos);
    }

    @Override
    public Object get() {
        switch (kind) {
            case 0:
                // The supplier may throw SSLPeerUnverifiedException without declaring it.
                try {
                    return (List) ((Supplier) target).get();
                } catch (Exception e) {
                    if (e instanceof SSLPeerUnverifiedException) {
                        // A peer that could not be verified yields an empty list instead of an
                        // error; any other exception is rethrown unchanged.
                        return EmptyList.INSTANCE;
                    }
                    throw e;
                }
            case 1:
                return (List) target;
            case 2:
                FrameConnection Http2Connection = (FrameConnection) target;
                try {
                    // A failed ping write closes the connection with PROTOCOL_ERROR for both the
                    // connection and its streams, passing the write error as the cause.
                    Http2Connection.writer.writePing(2, 0, false);
                } catch (IOException e2) {
                    ErrorCode errorCode = ErrorCode.PROTOCOL_ERROR;
                    Http2Connection.closeConnection(errorCode, errorCode, e2);
                }
                return Protocol.DONE;
            case 3:
                return new ActivityBackInput((BackDispatcherHolder) target);
            case 4:
                Closeables.closeQuietly((FrameWriter) target);
                return Protocol.DONE;
            case 5:
                // Here the holder's pattern field holds a Closeable, not a regex, and it is closed
                // quietly.
                Closeables.closeQuietly((Closeable) ((PatternHolder) target).pattern);
                return Protocol.DONE;
            default:
                ((WebSocketConnection) target).resource.release();
                return Protocol.DONE;
        }
    }
}
