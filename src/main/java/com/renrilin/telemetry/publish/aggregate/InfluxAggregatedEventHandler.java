/*
 * Keeps one aggregated event per event name and routes incoming telemetry events, restarts and
 * serialization requests to it. Collection looks up or creates the named event. Then, under that
 * event's lock, it points the shared consumer at the event and lets the serializer replay the
 * telemetry event into the consumer. The name-to-event map is an immutable snapshot that is
 * replaced as a whole when a name is added, so lookups read it without locking.
 */
package com.renrilin.telemetry.publish.aggregate;

import com.renrilin.telemetry.ITimeService;
import com.renrilin.telemetry.InfluxTelemetrySerializer;
import com.renrilin.telemetry.TelemetryEvent;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.ImmutableMap;

import java.util.function.Consumer;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class InfluxAggregatedEventHandler implements IAggregatedEventHandler {
    private static final Logger logger = LogManager.getLogger(InfluxAggregatedEventHandler.class);
    private final InfluxTelemetrySerializer telemetrySerializer;
    private final ITimeService timeService;
    /**
     * One consumer instance serves every event name; each collection rebinds it with recycle
     * before use.
     */
    private final InfluxAggregatedEventConsumer influxAggregatedEventConsumer;
    /**
     * Volatile so that a newly built map is visible to readers that do not take the class lock.
     */
    private volatile ImmutableMap<String, InfluxAggregatedEvent> aggregatedEventMap = ImmutableMap.<String, InfluxAggregatedEvent>builder()
                                                                                                  .build();

    public InfluxAggregatedEventHandler(ITimeService timeService,
                                        InfluxTelemetrySerializer telemetrySerializer) {
        this(timeService, telemetrySerializer, new InfluxAggregatedEventConsumer());
    }

    @VisibleForTesting
    InfluxAggregatedEventHandler(ITimeService timeService,
                                 InfluxTelemetrySerializer telemetrySerializer,
                                 InfluxAggregatedEventConsumer influxAggregatedEventConsumer) {
        this.timeService = timeService;
        this.telemetrySerializer = telemetrySerializer;
        this.influxAggregatedEventConsumer = influxAggregatedEventConsumer;
    }

    @Override
    public void collectTelemetryEvent(TelemetryEvent telemetryEvent) {
        // A null or blank name fails in InfluxAggregatedEvent's constructor when the event is
        // first created.
        InfluxAggregatedEvent influxAggregatedEvent = getAggregatedEvent(telemetryEvent.getName());
        influxAggregatedEvent.executeWithinMyLock((aggregatedEvent) -> {
            influxAggregatedEventConsumer.recycle(aggregatedEvent);
            // Must run inside the lock, because the consumer's sub-group lookup and creation check
            // that the current thread holds it.
            telemetrySerializer.serialize(telemetryEvent, influxAggregatedEventConsumer);
        });
    }

    @Override
    public void restartEventAggregation(String eventName) {
        InfluxAggregatedEvent influxAggregatedEvent = getAggregatedEvent(eventName);
        // Creates the named event if it does not exist yet, so restarting an unseen name registers
        // an empty event.
        influxAggregatedEvent.restart();
    }

    private InfluxAggregatedEvent getAggregatedEvent(String eventName) {
        InfluxAggregatedEvent influxAggregatedEvent = this.aggregatedEventMap.get(eventName);
        if (influxAggregatedEvent == null) {
            // The lock is on the class, so all handler instances share it. The second get inside
            // it stops two threads from both adding the same name, which would make the builder
            // reject a duplicate key.
            synchronized (InfluxAggregatedEventHandler.class) {
                influxAggregatedEvent = this.aggregatedEventMap.get(eventName);
                if (influxAggregatedEvent == null) {
                    ImmutableMap.Builder<String, InfluxAggregatedEvent> builder = ImmutableMap.builder();
                    // Copies the current snapshot and adds the new entry. For example, a map {a}
                    // becomes a new map {a, b}, while readers holding the old map still see {a}.
                    builder.putAll(aggregatedEventMap);
                    influxAggregatedEvent = new InfluxAggregatedEvent(timeService, eventName);
                    builder.put(eventName, influxAggregatedEvent);
                    aggregatedEventMap = builder.build();
                }
            }
        }
        return influxAggregatedEvent;
    }

    @Override
    public void serialize(String eventName, boolean outputZeroCounts, Consumer<String> outputConsumer) {
        // Unlike collection, serialization never creates an event; an unknown name is only logged.
        InfluxAggregatedEvent influxAggregatedEvent = this.aggregatedEventMap.get(eventName);
        if (influxAggregatedEvent == null) {
            logger.debug("No InfluxAggregatedEvent found for '{}'", eventName);
            return;
        }
        influxAggregatedEvent.serialize(outputConsumer, outputZeroCounts);
    }
}
