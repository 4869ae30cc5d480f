/*
 * Counts events the queue drops and, at most once per configured interval, logs a warning with the
 * number dropped since the last report. Both queue callbacks check the interval, so a report can
 * fire on a successful add as well as on a drop. The unlocked interval check is repeated under the
 * lock in logDropReport, so concurrent callers log at most once per interval.
 */
package com.renrilin.telemetry.publish;

import com.renrilin.telemetry.ITimeService;
import com.renrilin.telemetry.TelemetryEvent;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DropReportHandler implements ITelemetryEventQueue.IQueueResultHandler {

	private static final Logger logger = LogManager.getLogger(TelemetryEventQueue.class);
	
	private final AtomicInteger dropCount = new AtomicInteger();
	private final ReentrantLock reportLock = new ReentrantLock();
	private final ITimeService timeService;
	private final Config config;
	private volatile long lastDropReportTime;

	public DropReportHandler(ITimeService timeService, Config config) {
		this.timeService = timeService;
		this.config = config;
		// The first report can come no sooner than one interval after construction.
		this.lastDropReportTime = timeService.currentTimeMillis();
	}

	@Override
	public void onEventDropped(TelemetryEvent telemetryEvent) {
		dropCount.incrementAndGet();
		outputReportIfTime();
	}

	@Override
	public void onSuccess(TelemetryEvent telemetryEvent) {
		outputReportIfTime();
	}
	
	private void outputReportIfTime() {
		if (timeService.currentTimeMillis() - lastDropReportTime >= config.getTimeBetweenDropReportsMs()) {
			logDropReport();
		}
	}
	
	public void logDropReport() {
		reportLock.lock();
		try {
			long currentTime = timeService.currentTimeMillis();
			long timeSinceLastReport = currentTime - lastDropReportTime;
			// The check is repeated because another thread may already have reported and moved
			// lastDropReportTime while this one waited for the lock.
			if (timeSinceLastReport >= config.getTimeBetweenDropReportsMs()) {
				// getAndSet(0) takes and clears the count in one step, so drops counted while this
				// report is being logged go into the next one.
				int dropCount = this.dropCount.getAndSet(0);
				if (dropCount > 0) {
					// Integer division truncates, so 90500 ms is logged as 90 seconds.
					logger.warn("Dropped {} events in the last {} seconds", dropCount, timeSinceLastReport / 1000);
				}
				// The time moves forward even when nothing was dropped, so the next report waits a
				// full interval.
				lastDropReportTime = currentTime;
			}
		} finally {
			reportLock.unlock();
		}
	}
	
	public int getDropCount() {
		return dropCount.get();
	}
	
	public long getLastDropReportTime() {
		return lastDropReportTime;
	}
	
	public static class Config {
		public final static Config DEFAULT = new Config(1, TimeUnit.MINUTES);
		private final long timeBetweenDropReportsMs;
		
		public Config(long timeBetweenDropReportsMs) {
			this.timeBetweenDropReportsMs = timeBetweenDropReportsMs;
		}
		
		public Config(long timeBetweenDropReports, TimeUnit timeUnit) {
			this.timeBetweenDropReportsMs = timeUnit.toMillis(timeBetweenDropReports);
		}
		
		public long getTimeBetweenDropReportsMs() {
			return this.timeBetweenDropReportsMs;
		}

		public Config withTimeBetweenDropReportsMs(long timeBetweenReportsMs) {
			return new Config(timeBetweenReportsMs);
		}
	}

}
