package com.renrilin.telemetry.publish;

import com.google.common.annotations.VisibleForTesting;

import java.util.Objects;
import java.util.function.Supplier;

import org.jctools.queues.MessagePassingQueue;

/**
 * Wait strategy for how the queue should behave while waiting for events.  When no events are in the queue this wait strategy
 * will do a busy spin that waits an exponential amount of time up to a specified max sleep period with an exponential backoff based upoon the amount of idle cycles
 *
 * <p>
 *     For 10 is the min sleep time, the following will be the sleep times based on # of idle cycles (while sleep time < max sleep time):<br/>
 *         1 = 10ms, 2 = 12ms, 3 = 14ms, etc on till max sleep is reached
 * </p>
 */
public class QueueWaitStrategy implements MessagePassingQueue.WaitStrategy {

    /**
     * Sleep for idle cycle 0; each later cycle multiplies it by the backoff factor.
     */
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

    @VisibleForTesting
    QueueWaitStrategy(long maxSleepTime, float backoffFactor, ISleeper sleeper, Supplier<Boolean> exitCondition) {
        this.backoffFactor = backoffFactor;
        this.maxSleepTime = maxSleepTime;
        this.sleeper = Objects.requireNonNull(sleeper, "Sleeping method is required");
        this.exitCondition = Objects.requireNonNull(exitCondition, "Exit condition is required");
    }

    @Override
    public int idle(int idleCounter) {
        // While the exit condition is false, returns at once without sleeping or advancing the
        // counter.
        if (!exitCondition.get()) {
            return idleCounter;
        }

        // With factor 1.2: cycle 0 is 10 ms, 1 is 12 ms, 2 is 14 ms (14.4 truncated), and 5 is 24
        // ms. The 100 ms cap applies from cycle 13 (1.2^13 * 10 is about 107).
        long backoffTime = (long)Math.min(maxSleepTime, Math.pow(backoffFactor, idleCounter) * MIN_WAIT_TIME);

        try {
            sleeper.sleep(backoffTime);
        } catch (InterruptedException e) {
            // The interrupt is swallowed: status is cleared and the counter still advances.
            Thread.interrupted();
        }

        return idleCounter + 1;
    }

    interface ISleeper {
        /**
         * Thread::sleep unless the test constructor is given another.
         */
        ISleeper DEFAULT = Thread::sleep;

        void sleep(long sleepTime) throws InterruptedException;
    }
}
