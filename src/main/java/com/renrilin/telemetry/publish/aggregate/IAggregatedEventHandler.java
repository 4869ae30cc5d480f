package com.renrilin.telemetry.publish.aggregate;

import com.renrilin.telemetry.TelemetryEvent;

import java.util.function.Consumer;

/**
 * Collects events per event name between serializations. Serializing or restarting one name leaves
 * the statistics of other names untouched, so each name can be flushed or reset on its own
 * schedule.
 */
public interface IAggregatedEventHandler {
    /**
     * Collects the given telemetry event for future serialization.
     *
     * @param telemetryEvent all events that have the same name will be aggregated together. Their numeric values are
     * summarized as min, mean and max.
     */
    void collectTelemetryEvent(TelemetryEvent telemetryEvent);

    /**
     * Resets the collection statistics associated with the given eventName. This is useful for events that are tagged
     * with a certain 'session' since we want to restart the statistics for each session.
     */
    void restartEventAggregation(String eventName);

    /**
     * Serializes all of the aggregated <code>InfluxAggregatedEvent</code>s associated with ``eventName`` into Influx
     * line protocol and pass them to ``outputConsumer`` for processing.
     *
     * @param outputZeroCounts if set to false and any of the
     * <code>InfluxAggregatedEvent</code>s associated with ``eventName`` has a count of zero, suppress serialization.
     * If true, the zero counts will be serialized.
     * @param outputConsumer each <code>InfluxAggregatedEvent</code> will be invoked against this consumer (assuming
     * outputZeroCounts is set, and/or the count is non-zero).
     */
    void serialize(String eventName, boolean outputZeroCounts, Consumer<String> outputConsumer);
}
