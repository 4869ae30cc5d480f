/*
 * Receives one event's serialized parts: a name, string tags and typed fields. Its start and
 * finish hooks default to doing nothing.
 */
package com.renrilin.telemetry;

public interface InfluxEventConsumer {
  default void acceptStart() {}
  default void acceptFinish() {}
  void acceptName(String name);
  void acceptTag(String key, String value);
  void acceptField(String key, String value);
  void acceptField(String key, long value);
  void acceptField(String key, int value);
  void acceptField(String key, boolean value);
  void acceptField(String key, float value);
  void acceptField(String key, double value);
}
