/*
 * A handle to a periodic publication that can be cancelled, queried or rescheduled.
 */
package com.renrilin.telemetry;

import java.util.concurrent.TimeUnit;

public interface TelemetryPublishSchedule {

  void cancel();

  boolean isActive();

  TelemetryPublishSchedule reschedule(long nextScheduledTime, TimeUnit timeUnit);
}
