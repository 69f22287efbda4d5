/*
 * Runs fire-and-forget tasks on one shared, bounded thread pool that keeps no idle threads.
 */
package com.lenovo.leos.cloud.sync.common.util;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public final class WeakRunUtil {
	private static final int KEEP_ALIVE = 1;

	/**
	 * With zero core threads, tasks queue first and a single worker runs them until 50 are
	 * waiting. Only then do up to 20 threads start; when those and the queue are full, the oldest
	 * queued task is dropped. Idle workers exit after one second.
	 */
	private static final int CORE_POOL_SIZE = 0;  
	private static final int MAXIMUM_POOL_SIZE = 20; 
	private static final BlockingQueue<Runnable> sWorkQueue = new LinkedBlockingQueue<Runnable>(50);
	private static final ThreadFactory sThreadFactory = new ThreadFactory() {
		private final AtomicInteger mCount = new AtomicInteger(1);

		@Override
		public Thread newThread(Runnable r) {
			return new Thread(r, "WeakRun Thread #" + mCount.getAndIncrement());
		}
	};
	private static final RejectedExecutionHandler handler = new ThreadPoolExecutor.DiscardOldestPolicy() ;
	
	private static final ThreadPoolExecutor sExecutor = 
			new ThreadPoolExecutor(
					CORE_POOL_SIZE, 
					MAXIMUM_POOL_SIZE, 
					KEEP_ALIVE, 
					TimeUnit.SECONDS,
					sWorkQueue, sThreadFactory, handler);

	private WeakRunUtil() {
	}
	
	public static void execute(Runnable runnable) {
		sExecutor.execute(runnable);
	}
}
