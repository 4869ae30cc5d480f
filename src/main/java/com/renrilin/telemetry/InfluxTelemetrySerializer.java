/*
 * Writes one telemetry event's data into the given Influx event consumer.
 */
package com.renrilin.telemetry;

public interface InfluxTelemetrySerializer {
  void serialize(TelemetryEvent telemetryEvent, InfluxEventConsumer consumer);
}
