package com.renrilin.telemetry.publish;

import java.util.function.Supplier;

import org.jctools.queues.MessagePassingQueue;

/**
 * Time based wait strategy for the TelemetryEventPublisher. Sleeps for a
 * short time and backs the sleep time off up to a maximum. While the exit
 * condition reports false, it returns at once without sleeping.
 */
public class QueueWaitStrategy implements MessagePassingQueue.WaitStrategy {
	private static final long MIN_WAIT_TIME = 10;
	private static final long DEFAULT_MAX_WAIT_TIME = 100;
	private static final float DEFAULT_BACKOFF_FACTOR = 1.2f;
	private final float backoffFactor;
	private final long maxSleepTime;
	private final ISleeper sleeper;
	private final Supplier<Boolean> exitCondition;

	public QueueWaitStrategy(Supplier<Boolean> exitCondition) {
		this(DEFAULT_MAX_WAIT_TIME, DEFAULT_BACKOFF_FACTOR, exitCondition);
	}
	
	private QueueWaitStrategy(long maxSleepTime, float backoffFactor, Supplier<Boolean> exitCondition) {
		this(maxSleepTime, backoffFactor, ISleeper.DEFAULT, exitCondition);
	}

	 QueueWaitStrategy(long maxSleepTime, float backoffFactor, ISleeper sleeper, Supplier<Boolean> exitCondition) {
		this.backoffFactor = backoffFactor;
		this.maxSleepTime = maxSleepTime;
		this.sleeper = sleeper;
		this.exitCondition = exitCondition;
	}

	public int idle(final int idleCounter) {
		if (!exitCondition.get()) {
			return idleCounter;
		}
		long backoffTime = (long) Math.min(maxSleepTime, Math.pow(backoffFactor, idleCounter) * MIN_WAIT_TIME);
		try {
			sleeper.sleep(backoffTime);
		} catch (InterruptedException e) {
			Thread.interrupted();
		}
		return idleCounter + 1;
	}

	interface ISleeper {
		ISleeper DEFAULT = Thread::sleep;

		void sleep(long millis) throws InterruptedException;
	}
}
