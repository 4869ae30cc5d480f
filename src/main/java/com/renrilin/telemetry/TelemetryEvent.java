/*
 * Base type for telemetry events, each of which must report a name.
 */
package com.renrilin.telemetry;

public abstract class TelemetryEvent {

  public abstract String getName();
}
