/*
 * Runs Runnables on one process-wide cached thread pool, which creates threads on demand and
 * reuses idle ones.
 */
package com.lenovo.leos.cloud.lcp.common.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 线程池
 */
public final class ConcurrentExecutor {
	private static ExecutorService service = Executors.newCachedThreadPool();

	private ConcurrentExecutor() {
	}

	public static void execute(Runnable runnable) {
		service.execute(runnable);
	}

	public static void shutdown() {
		// shutdownNow interrupts running tasks, and the pool is never recreated, so any later
		// execute call is rejected with RejectedExecutionException.
		if (!service.isShutdown())
			service.shutdownNow();
	}
}
