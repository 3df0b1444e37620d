/*
 * Runs every registered listener on its own new thread and waits for them, bounded by a fixed
 * time. All listeners share one latch sized to the listener count. The hook returns once the latch
 * reaches zero or the wait runs out.
 */
package com.salesforce.common.utils;

import io.opentelemetry.javaagent.slf4j.Logger;
import io.opentelemetry.javaagent.slf4j.LoggerFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class ShutdownHook implements Runnable {
	private static final Logger logger = LoggerFactory.getLogger(ShutdownHook.class);
	private int waitBeforeExitSec;
	protected List<IShutdownListener> shutdownListnerList = new ArrayList<>();

	public ShutdownHook(int waitBeforeExitSec) {
		this.waitBeforeExitSec = waitBeforeExitSec;
	}

	@Override
	public void run() {
		logger.info("Shutdown signal received");
		CountDownLatch countDownLatch = new CountDownLatch(shutdownListnerList.size());
		for (IShutdownListener listner : shutdownListnerList) {
			// Listeners get the wait in milliseconds, so 5 seconds becomes 5000.
			new Thread(() -> listner.shutdown(countDownLatch, waitBeforeExitSec * 1000)).start();
		}
		logger.info("Wait for graceful shutdown");
		try {
			// With no listeners the latch starts at zero, so this returns at once.
			countDownLatch.await(waitBeforeExitSec, TimeUnit.SECONDS);
		} catch (InterruptedException e) {
			logger.error("message={Caught InterruptedException in run}", e);
		}
		logger.info("Exiting app");
	}
	
	public void addShutdownListner(IShutdownListener listner) {
		shutdownListnerList.add(listner);
	}

	public List<IShutdownListener> getShutdownListnerList() {
		return shutdownListnerList;
	}
}
