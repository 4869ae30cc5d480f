/*
 * Measures elapsed milliseconds from a time source: total time since construction, and step time
 * since the last lap mark. Both the start time and the mark are set at construction. Reading step
 * time moves the mark, and so does startStep.
 */
package com.renrilin.telemetry;

public class MonitorContext {
  private final ITimeService timeService;
  private final long initTime;
  private long lastLapTime;

  public MonitorContext(ITimeService timeService) {
    this.timeService = timeService;
    this.initTime = timeService.currentTimeMillis();
    this.lastLapTime = this.initTime;
  }

  @Deprecated
  public long elapsed() {
    return getTotalTime();
  }

  @Deprecated
  public long lapTime() {
    return getStepTime();
  }

  public long getTotalTime() {
    long currentTime = timeService.currentTimeMillis();
    return currentTime - this.initTime;
  }

  /**
   * Reading also resets the mark. For example, with the mark at 1000, a read at 1250 returns 250,
   * and a second read at 1300 returns 50.
   */
  public long getStepTime() {
    long currentTime = timeService.currentTimeMillis();
    long stepTime = currentTime - this.lastLapTime;
    this.lastLapTime = currentTime;
    return stepTime;
  }

  public void startStep() {
    this.lastLapTime = timeService.currentTimeMillis();
  }
}
