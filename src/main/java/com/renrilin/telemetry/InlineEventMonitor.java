/*
 * Acts as its own monitor context, so timing calls run directly on this object.
 */
package com.renrilin.telemetry;

public class InlineEventMonitor extends MonitorContext implements EventMonitor {

  public InlineEventMonitor(ITimeService timeService) {
    super(timeService);
  }

  @Override
  public MonitorContext getContext() {
    return this;
  }
}
