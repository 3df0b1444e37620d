/*
 * Callback that ShutdownHook runs on its own thread, with a latch and a wait time in milliseconds.
 */
package com.salesforce.common.utils;

import java.util.concurrent.CountDownLatch;

public interface IShutdownListener {
	public void shutdown(CountDownLatch countDownLatch, int waitMillis);
}
