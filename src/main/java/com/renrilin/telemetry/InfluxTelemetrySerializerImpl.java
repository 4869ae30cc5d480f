/*
 * Routes each telemetry event to a serializer chosen by the event's exact runtime class, taken
 * from the maps of the providers given at construction. The maps are merged in argument order, so
 * a later provider's entry for a class replaces an earlier one. buildEventSerializer lets
 * providers fill their maps by wrapping a typed serializer in an untyped one that casts before
 * delegating. An event with no matching serializer produces only a marker name.
 */
package com.renrilin.telemetry;

import com.renrilin.domain.primitives.Preconditions;
import com.google.common.collect.ImmutableMap;

import java.util.HashMap;
import java.util.Map;

/***
 * A class for serializing {@link com.renrilin.telemetry.TelemetryEvent} objects to Influx data.
 */
public class InfluxTelemetrySerializerImpl implements InfluxTelemetrySerializer {

  static final String NO_SERIALIZER = ".no_configured_serializer";

  private final Map<Class<? extends TelemetryEvent>, EventSerializer> eventSerializers;

  public InfluxTelemetrySerializerImpl(InfluxSerializerProvider... providers) {
    Preconditions.notNull(providers, "providers");
    this.eventSerializers = new HashMap<>();
    for (final InfluxSerializerProvider provider : providers) {
      Preconditions.notNull(provider, "provider");
      eventSerializers.putAll(provider.getSerializers());
    }
  }

  @Override
  public void serialize(final TelemetryEvent telemetryEvent, final InfluxEventConsumer consumer) {
    // Lookup uses the exact runtime class, so a subclass of a registered event class finds no
    // serializer and falls to the marker branch.
    EventSerializer eventSerializer = eventSerializers.get(telemetryEvent.getClass());
    if (eventSerializer != null) {
      eventSerializer.serialize(telemetryEvent, consumer);
    } else {
      // For example, an event named "login" with no serializer yields the single name
      // "login.no_configured_serializer" and no tags or fields.
      consumer.acceptName(telemetryEvent.getName() + NO_SERIALIZER);
    }
  }


  public static <T extends TelemetryEvent> void buildEventSerializer(
  ImmutableMap.Builder<Class<? extends TelemetryEvent>, InfluxTelemetrySerializerImpl.EventSerializer> builder,
    final Class<T> eventClass, final TypedEventSerializer<T> eventSerializer) {
    builder.put(eventClass, (telemetryEvent, consumer) -> {
      // serialize looks up entries by a class equal to this key, so any event reaching this lambda
      // through that lookup passes the cast.
      final T event = eventClass.cast(telemetryEvent);
      eventSerializer.serialize(event, consumer);
    });
  }

  @FunctionalInterface
  public interface TypedEventSerializer<T extends TelemetryEvent> {
    void serialize(T t, InfluxEventConsumer consumer);
  }

  @FunctionalInterface
  public interface EventSerializer {
    void serialize(TelemetryEvent t, InfluxEventConsumer consumer);
  }

}
