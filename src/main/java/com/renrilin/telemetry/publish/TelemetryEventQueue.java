package com.renrilin.telemetry.publish;

import com.renrilin.telemetry.ITimeService;
import com.renrilin.telemetry.TelemetryEvent;
import com.google.common.annotations.VisibleForTesting;

import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.jctools.queues.MessagePassingQueue;
import org.jctools.queues.atomic.MpscAtomicArrayQueue;

/**
 * A {@link ITelemetryEventQueue} which may be populated by many threads and consumed by a single thread.
 *
 * Uses a {@link MpscAtomicArrayQueue} from JCTools as backing storage because it exhibits
 * high throughput and low contention for multiple producers. From JCTools' MpscAtomicArrayQueue class:
 *
 * "A {@link MpscAtomicArrayQueue} is a fixed size array based MPSC queue which follows the description of
 * Fast Flow: Pipelining Wait-Free Synchronization, and goes beyond in separating the
 * control variables indexes to different cache lines to support multiple-producers."
 */
public class TelemetryEventQueue implements ITelemetryEventQueue {

    private final MpscAtomicArrayQueue<TelemetryEvent> eventDataProviderQueue;
    private final IQueueResultHandler queueResultHandler;
    private final IWaitStrategyProvider waitStrategyProvider;

    public TelemetryEventQueue(ITimeService timeService, Config config) {
        this(new DropReportHandler(timeService, DropReportHandler.Config.DEFAULT), config);
    }

    public TelemetryEventQueue(IQueueResultHandler queueResultHandler, Config config) {
        this(queueResultHandler, config, QueueWaitStrategy::new);
    }

    @VisibleForTesting TelemetryEventQueue(IQueueResultHandler queueResultHandler,
                                           Config config,
                                           IWaitStrategyProvider waitStrategyProvider) {
        // JCTools rounds the capacity up to a power of two, so slightly more than the configured
        // maximum may be held.
        this.eventDataProviderQueue = new MpscAtomicArrayQueue<>(config.getMaxCapacity());
        this.queueResultHandler = Objects.requireNonNull(queueResultHandler, "A queue result handler must be specified.");
        this.waitStrategyProvider =
                Objects.requireNonNull(waitStrategyProvider, "A wait strategy provider must be specified.");
    }

    /**
     * Safe for multiple threads to add events.
     */
    @Override
    public boolean addEvent(TelemetryEvent telemetryEvent) {
        if (!eventDataProviderQueue.offer(telemetryEvent)) {
            // offer fails only when the queue is at capacity; the event is then discarded, not
            // retried.
            queueResultHandler.onEventDropped(telemetryEvent);
            return false;
        } else {
            // The event is already visible to the consumer here, so this callback may run while
            // the event is being consumed.
            queueResultHandler.onSuccess(telemetryEvent);
            return true;
        }
    }

    public int size() {
        // The value is only a snapshot while producers and the consumer are active.
        return eventDataProviderQueue.size();
    }

    @Override
    public boolean isEmpty() {
        return eventDataProviderQueue.isEmpty();
    }

    /**
     * Expected to be called by only a single consumer thread as enforced by {@link TelemetryEventPublisher}
     *
     * @see TelemetryEventPublisher#start()
     */
    @SuppressWarnings("ConstantConditions")
    @Override
    public void streamEvents(Consumer<TelemetryEvent> telemetryEventConsumer, Supplier<Boolean> exitCondition) {
        // A fresh strategy is built for each drain, bound to the same supplier as the drain loop.
        MessagePassingQueue.WaitStrategy waitStrategy = waitStrategyProvider.create(exitCondition);
        // Blocks this thread while the supplier returns true, draining events and idling through
        // the wait strategy when the queue is empty. It must run on one consumer thread only.
        eventDataProviderQueue.drain(telemetryEventConsumer::accept, waitStrategy, exitCondition::get);
    }

    public interface IWaitStrategyProvider {
        MessagePassingQueue.WaitStrategy create(Supplier<Boolean> exitCondition);
    }

}
