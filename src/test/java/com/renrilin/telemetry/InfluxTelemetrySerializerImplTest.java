/*
 * Checks that InfluxTelemetrySerializerImpl combines serializers from more than one provider. Each
 * registered event class is serialized with its own lambda, an unregistered one is written by name
 * with a marker suffix, and a null provider is refused. Each line is built through a fresh
 * consumer whose clock reads 1 ms.
 */
package com.renrilin.telemetry;

import com.renrilin.telemetry.publish.UdpPublisherTestBase;
import com.renrilin.telemetry.publish.UdpPublisherTestBase.RequestEvent;
import com.renrilin.telemetry.publish.netty.TelemetryEventConsumerForInflux;
import com.google.common.collect.ImmutableMap;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class InfluxTelemetrySerializerImplTest {

    static class NamedEvent extends TelemetryEvent {
        private final String name;

        NamedEvent(String name) {
            this.name = name;
        }

        @Override
        public String getName() {
            return name;
        }
    }

    static class Unregistered extends NamedEvent {
        Unregistered() {
            super("unknown");
        }
    }

    private static String line(InfluxTelemetrySerializer serializer, TelemetryEvent event) {
        // The clock returns 1 ms, which appears as 1000000 at the end of each expected line, so
        // the timestamp is written in nanoseconds.
        TelemetryEventConsumerForInflux consumer = new TelemetryEventConsumerForInflux(() -> 1L);
        serializer.serialize(event, consumer);
        return consumer.serialize();
    }

    @Test
    public void serializesEachRegisteredTypeAndNamesTheOthers() {
        InfluxSerializerProvider named = () -> {
            ImmutableMap.Builder<Class<? extends TelemetryEvent>, InfluxTelemetrySerializerImpl.EventSerializer> builder =
                    ImmutableMap.builder();
            InfluxTelemetrySerializerImpl.buildEventSerializer(builder, NamedEvent.class,
                    (event, consumer) -> consumer.acceptName(event.getName()));
            return builder.build();
        };
        InfluxTelemetrySerializer serializer = new InfluxTelemetrySerializerImpl(UdpPublisherTestBase.SERIALIZERS, named);

        // The RequestEvent serializer comes from the shared SERIALIZERS provider and the
        // NamedEvent one from named; count=1i is appended to each line.
        assertEquals("request,path=/ latency=1i,size=0.5,count=1i 1000000", line(serializer, new RequestEvent("/", 1, 0.5)));
        assertEquals("gauge count=1i 1000000", line(serializer, new NamedEvent("gauge")));
        // Unregistered extends NamedEvent yet finds no serializer, so lookup matches the exact
        // class and not a superclass.
        assertEquals("unknown.no_configured_serializer count=1i 1000000", line(serializer, new Unregistered()));
    }

    @Test(expected = NullPointerException.class)
    public void refusesANullProvider() {
        new InfluxTelemetrySerializerImpl(UdpPublisherTestBase.SERIALIZERS, null);
    }
}
