/*
 * Runs every SDK request on one shared fixed-size thread pool.
 */
package cn.velrovex.qjlink.sdk.http;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class TaskPool {

    /**
     * A device reporting 4 processors gets 20 threads; nothing here shuts the pool down.
     */
    private static ExecutorService executor = Executors.newFixedThreadPool(5 * Runtime.getRuntime().availableProcessors());

    public static void execute(Runnable task){
        // submit wraps the task in a Future that is not kept, so anything run throws stays inside
        // that Future.
        executor.submit(task);
    }
}
