/*
 * Supplies an immutable map from event classes to the serializers that handle them.
 */
package com.renrilin.telemetry;

import com.google.common.collect.ImmutableMap;

@FunctionalInterface
public interface InfluxSerializerProvider {

  ImmutableMap<Class<? extends TelemetryEvent>,  InfluxTelemetrySerializerImpl.EventSerializer>  getSerializers();
}
