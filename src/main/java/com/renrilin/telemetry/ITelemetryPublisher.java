/*
 * Publishes telemetry events one at a time, with publish returning a boolean result. The default
 * periodic schedule method ignores every argument, so nothing is built or published, and it
 * returns a schedule that does nothing.
 */
package com.renrilin.telemetry;

import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.Supplier;

@FunctionalInterface
public interface ITelemetryPublisher {

  boolean publish(TelemetryEvent telemetryEvent);

  default <T extends TelemetryEvent> TelemetryPublishSchedule schedule(
    Supplier<T> eventBuilder,
    Consumer<T> eventPublisher,
    Class<T> eventClass,
    long period,
    TimeUnit timeUnit
  ) {
    return new NoOpTelemetryPublishSchedule();
  }
}
