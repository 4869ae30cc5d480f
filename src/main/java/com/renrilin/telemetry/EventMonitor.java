/*
 * Exposes a timing context and by default forwards step restarts to that context.
 */
package com.renrilin.telemetry;

public interface EventMonitor {

  MonitorContext getContext();

  default void startStep() {
    getContext().startStep();
  }
}
