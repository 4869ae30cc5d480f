package com.renrilin.telemetry.publish.aggregate;

import com.renrilin.telemetry.ITimeService;
import com.renrilin.telemetry.publish.netty.TelemetryEventConsumerForInflux;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Consumer;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * An Influx aggregated event is thread safe. {@link #createAggregatedEventSubGroup(String, LinkedHashMap,
 * LinkedHashMap)} is called when an event is serialized through {@link #executeWithinMyLock(Consumer)} and a new
 * {@link InfluxAggregatedEventSubGroup} must be added. When aggregated event is serialized the given {@link Consumer}
 * will receive the serialized form.
 */
class InfluxAggregatedEvent {

    private static final Logger logger = LogManager.getLogger(InfluxAggregatedEvent.class);
    /**
     * Keys look like "event=cpu|host=a|core=1" and are built by InfluxAggregatedEventConsumer.
     * This class only adds entries: serialize and restart recycle sub-groups but keep them in the
     * map. Guarded by lock.
     */
    private final Map<String, InfluxAggregatedEventSubGroup> aggregatedEventSubGroupMap = new HashMap<>();
    /**
     * A ReentrantLock rather than synchronized, so the sub-group accessors can verify with
     * isHeldByCurrentThread that the caller holds it.
     */
    private final ReentrantLock lock = new ReentrantLock();
    private final ITimeService timeService;
    private final AggregateEventFieldFactory aggregateEventFieldFactory = new AggregateEventFieldFactory();
    private final TelemetryEventConsumerForInflux telemetryEventConsumerForInflux;
    private String eventName;

    InfluxAggregatedEvent(ITimeService timeService, String eventName) {
        this(timeService, eventName, new TelemetryEventConsumerForInflux(timeService));
    }

    @VisibleForTesting
    InfluxAggregatedEvent(ITimeService timeService,
                          String eventName,
                          TelemetryEventConsumerForInflux telemetryEventConsumerForInflux) {
        // The event name is checked for null before the trim check below, so a null name fails
        // with its own message instead of a NullPointerException.
        this.timeService = Preconditions.checkNotNull(timeService, "Time Service Is Required");
        this.eventName = Preconditions.checkNotNull(eventName, "Event name must not be null");
        this.telemetryEventConsumerForInflux = Preconditions.checkNotNull(telemetryEventConsumerForInflux,
                                                            "Telemetry event consumer for influx required");
        // Whitespace-only names are rejected as well as empty ones.
        Preconditions.checkArgument(eventName.trim().length() > 0, "Event name must not be empty");
    }

    InfluxAggregatedEventSubGroup createAggregatedEventSubGroup(String key,
                                                                LinkedHashMap<String, String> keyTagMap,
                                                                LinkedHashMap<String, String> keyFieldMap) {
        // Only callable from inside executeWithinMyLock (or another holder of this lock);
        // otherwise IllegalStateException.
        Preconditions.checkState(lock.isHeldByCurrentThread(), "A lock must be held to create the aggregated event sub group.");
        // A key may be created once only. Callers must look it up first and create it only on a
        // miss, as acceptName does.
        Preconditions.checkState(!aggregatedEventSubGroupMap.containsKey(key),
                   "Attempt to create an aggregated event sub group that already exists for key '" + key + "'");
        InfluxAggregatedEventSubGroup influxAggregatedEventSubGroup = new InfluxAggregatedEventSubGroup(aggregateEventFieldFactory,
                                                                                                        timeService,
                                                                                                        eventName,
                                                                                                        keyTagMap,
                                                                                                        keyFieldMap);
        aggregatedEventSubGroupMap.put(key, influxAggregatedEventSubGroup);
        return influxAggregatedEventSubGroup;
    }

    /**
     * Must be called when a lock is being held to prevent any changes to the influxAggregatedEventSubGroup while it is
     * being serialized.
     *
     * @see #executeWithinMyLock(Consumer)
     */
    InfluxAggregatedEventSubGroup getAggregatedEventSubGroup(String key) {
        Preconditions.checkState(lock.isHeldByCurrentThread(), "A lock must be held to get the aggregated event sub-group.");
        return aggregatedEventSubGroupMap.get(key);
    }

    /**
     * Executes the given {@link Consumer} within a lock to ensure that nothing is changing this aggregated event while
     * the given {@link Consumer} is running.
     *
     * @param consumer may call {@link #getAggregatedEventSubGroup(String)} and
     * {@link #createAggregatedEventSubGroup(String, LinkedHashMap, LinkedHashMap)}, which require the lock.
     */
    void executeWithinMyLock(Consumer<InfluxAggregatedEvent> consumer) {
        // Calls to serialize influxAggregatedEventSubGroup need to be done within a lock to prevent
        // update/add/remove while serializing.
        lock.lock();
        // The finally releases the lock even if the consumer throws, so later callers are not
        // blocked forever.
        try {
            consumer.accept(this);
        }
        finally {
            lock.unlock();
        }
    }

    /**
     * Serialize each InfluxAggregatedEventSubGroup to the given consumer while holding the lock, then recycle it.
     *
     * @param outputConsumer associated with this eventName
     * @param outputZeroCounts if set to false, suppress output for InfluxAggregatedEventSubGroups that have a count of
     * zero. If true then serialize all the aggregated event data even if the data has zero counts (useful for validating
     * actual data).
     */
    public void serialize(Consumer<String> outputConsumer, boolean outputZeroCounts) {
        // Calls to serialize influxAggregatedEventSubGroup need to be done within a lock to prevent
        // update/add/remove while serializing.
        lock.lock();
        try {
            // One timestamp for the whole pass, so every sub-group's elapsed time uses the same
            // end point. Example: start 1000, now 61000 gives 60000 ms.
            long currentTime = timeService.currentTimeMillis();
            for (InfluxAggregatedEventSubGroup influxAggregatedEventSubGroup : aggregatedEventSubGroupMap.values()) {
                // Sub-groups with no events since the last recycle produce no output unless
                // outputZeroCounts is set.
                if (outputZeroCounts || influxAggregatedEventSubGroup.getCount() > 0) {
                    // The one Influx consumer is shared by all sub-groups. It is reset with this
                    // sub-group's count and elapsed time before each serialization, so no line
                    // carries values from the previous sub-group.
                    telemetryEventConsumerForInflux.recycle(influxAggregatedEventSubGroup.getCount(),
                                                            (currentTime - influxAggregatedEventSubGroup.getStartTime()));
                    influxAggregatedEventSubGroup.serialize(telemetryEventConsumerForInflux);
                    String influxFormatted = telemetryEventConsumerForInflux.serialize();
                    logger.trace(influxFormatted);
                    // If outputConsumer throws, the loop stops. The lock is still released, but
                    // sub-groups not yet reached keep their statistics.
                    outputConsumer.accept(influxFormatted);
                }
                // Recycled whether or not a line was written, so every serialize call starts a new
                // aggregation window.
                influxAggregatedEventSubGroup.recycle();
            }
        }
        finally {
            lock.unlock();
        }
    }

    /**
     * Clears the statistics of every sub-group without producing output. Keys stay registered.
     */
    void restart() {
        // Calls to influxAggregatedEventSubGroup.recycle() need to be done within a lock to prevent
        // update/add/remove while restart occurs.
        lock.lock();
        try {

            for (InfluxAggregatedEventSubGroup influxAggregatedEventSubGroup : aggregatedEventSubGroupMap.values()) {
                influxAggregatedEventSubGroup.recycle();
            }
        }
        finally {
            lock.unlock();
        }
    }

}
