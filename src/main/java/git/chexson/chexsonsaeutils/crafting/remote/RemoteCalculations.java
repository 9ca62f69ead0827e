/*
 * Runs cross-network plan calculations on a shared pool of at most two daemon threads with a
 * 64-slot queue, so they never hold up JVM shutdown.
 */
package git.chexson.chexsonsaeutils.crafting.remote;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

/** 跨网计划计算使用的有界守护线程池。 */
public final class RemoteCalculations {
    private static final ThreadPoolExecutor POOL = new ThreadPoolExecutor(
            2, 2, 30L, TimeUnit.SECONDS, new ArrayBlockingQueue<>(64), task -> {
        Thread thread = new Thread(task, "chexsonsaeutils-remote-crafting");
        thread.setDaemon(true);
        return thread;
    }, new ThreadPoolExecutor.AbortPolicy());

    static {
        // Lets even the two core threads end after 30 idle seconds.
        POOL.allowCoreThreadTimeOut(true);
    }

    private RemoteCalculations() {
    }

    /** 有界排队；队列满时直接拒绝，不阻塞调用线程。 */
    public static <T> Future<T> submit(Supplier<T> work) {
        // With both threads busy and 64 tasks waiting, AbortPolicy makes this throw
        // RejectedExecutionException.
        return POOL.submit(work::get);
    }
}
