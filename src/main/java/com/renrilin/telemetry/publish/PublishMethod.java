package com.renrilin.telemetry.publish;

/**
 * Enum identifying the possible publish strategies:
 *  {@link PublishMethod#ALL}       - no filtering, publish each event as it arrives.
 *  {@link PublishMethod#SAMPLING}  - publish a subset of events.
 *  {@link PublishMethod#AGGREGATE} - compute and publish {@link AggregatedTelemetryEvent}s at a configured cadence.
 */
public enum PublishMethod {
    /**
     * Only ALL publishes every event as it arrives. The other two publish fewer entries than
     * arrive.
     */
    ALL, SAMPLING, AGGREGATE
}
