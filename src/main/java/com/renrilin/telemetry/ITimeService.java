/*
 * Supplies the current time in milliseconds, so timing code reads a replaceable clock.
 */
package com.renrilin.telemetry;

public interface ITimeService {
  long currentTimeMillis();
}
