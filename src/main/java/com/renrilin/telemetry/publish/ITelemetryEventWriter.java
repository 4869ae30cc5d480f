package com.renrilin.telemetry.publish;

import com.renrilin.telemetry.InfluxTelemetrySerializer;
import com.renrilin.telemetry.TelemetryEvent;

import java.util.concurrent.TimeUnit;

/**
 * Interface for things that can receive telemetry events (usually log4j events)
 * And write them to a backend persistence solution (via HTTP POST, REST API, or JDBC)
 * and issue appropriate SQL against it
 */
public interface ITelemetryEventWriter {

    /**
     * Starts this event writer
     */
    void start();

    /**
     * Triggers this event writer to stop
     */
    void stop();

    /**
     * Triggers this event writer to attempt a graceful stop
     * @param timeout How long to wait until a forced shutdown of the executor service occurs.  (Will be converted to nanos).  0= never force shutdown
     * @param pollInterval How long between polls to see if everything has been process or the timeout has been hit (Will be converted to nanos)
     * @param timeUnit The time unit for timeout & pollInterval
     * @return True if the events were all processed, false if the poll or force killed
     */
    boolean stopGraceful(long timeout, long pollInterval, TimeUnit timeUnit);

    /**
     * Write a single telemetry event
     * @param telemetryEvent Telemetry event to persist somewhere
     */
    void writeTelemetryEvent(TelemetryEvent telemetryEvent);

    /**
     * Persist a single pre-formatted telemetry event
     * @param telemetryEventString A telemetry event that has already been serialized to a string
     */
    void writePreFormattedTelemetryEvent(String telemetryEventString);

    /**
     * @return Exposes the telemetry event serializer
     */
    InfluxTelemetrySerializer getTelemetryEventSerializer();
}
