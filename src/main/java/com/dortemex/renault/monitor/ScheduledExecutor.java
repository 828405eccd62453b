package com.dortemex.renault.monitor;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

/**
 * Runs side work, such as error logging, off the callers' threads, on one daemon thread.
 */
public class ScheduledExecutor {

    private static final ScheduledExecutor defaultExecutor = new ScheduledExecutor();

    private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor(runnable -> {
        Thread thread = new Thread(runnable, "renault-scheduled-executor");
        thread.setDaemon(true);
        return thread;
    });

    public static ScheduledExecutor defaultExecutor() {
        return defaultExecutor;
    }

    public void execute(Runnable task) {
        executor.execute(task);
    }
}
