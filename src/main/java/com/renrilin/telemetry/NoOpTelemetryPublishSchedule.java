/*
 * A schedule that never publishes anything. cancel has no effect. Rescheduling marks this instance
 * inactive and returns a fresh, still active no-op schedule.
 */
package com.renrilin.telemetry;

import java.util.concurrent.TimeUnit;

public class NoOpTelemetryPublishSchedule implements TelemetryPublishSchedule {
  private boolean isActive = true;

  public NoOpTelemetryPublishSchedule() {}

  @Override
  public void cancel() {}

  @Override
  public boolean isActive() {
    return isActive;
  }

  @Override
  public TelemetryPublishSchedule reschedule(long nextScheduledTime, TimeUnit timeUnit) {
    isActive = false;
    return new NoOpTelemetryPublishSchedule();
  }
}
