/*
 * Demonstrates publishing telemetry to an Influx UDP listener. A provider maps each event class to
 * a lambda that feeds its name, tags and fields to a consumer. A Netty writer uses those
 * serializers and sends the lines to the host and port. A publisher built over that writer is
 * started and fed "request" events under three publish methods in turn, then given a scheduled
 * heap gauge and stopped. Publish method and sample rate are set per event name, so each phase
 * changes how later publishes of "request" are handled.
 */
package com.renrilin.telemetry.example;

import com.renrilin.telemetry.ITimeService;
import com.renrilin.telemetry.InfluxSerializerProvider;
import com.renrilin.telemetry.InfluxTelemetrySerializerImpl;
import com.renrilin.telemetry.TelemetryEvent;
import com.renrilin.telemetry.TelemetryPublishSchedule;
import com.renrilin.telemetry.publish.PublishMethod;
import com.renrilin.telemetry.publish.TelemetryEventPublisher;
import com.renrilin.telemetry.publish.netty.NettyTelemetryEventWriter;
import com.google.common.collect.ImmutableMap;

import java.util.concurrent.TimeUnit;

/**
 * Publishes a few request events one by one, sampled and aggregated, and a heap gauge, to an Influx UDP listener.
 * <p>
 * Arguments: [host] [port], localhost and 8091 when not given.
 */
public class TelemetryExample {

    /**
     * Its name "request" is the key that the per-event settings in main use: its path becomes a
     * tag and its latency a whole-number field.
     */
    static class RequestEvent extends TelemetryEvent {
        final String path;
        final long latencyMs;

        RequestEvent(String path, long latencyMs) {
            this.path = path;
            this.latencyMs = latencyMs;
        }

        @Override
        public String getName() {
            return "request";
        }
    }

    static class HeapEvent extends TelemetryEvent {
        /**
         * Used heap in bytes, read once when the event is built, so each gauge event created by
         * the schedule carries the value at its own creation.
         */
        final long usedBytes = Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory();

        @Override
        public String getName() {
            return "heap";
        }
    }

    public static void main(String[] args) throws Exception {
        String host = args.length > 0 ? args[0] : "localhost";
        // The port falls back to the writer's default config port; a non-numeric second argument
        // makes parseInt throw NumberFormatException before anything starts.
        int port = args.length > 1 ? Integer.parseInt(args[1]) : NettyTelemetryEventWriter.Config.DEFAULT.getPort();
        ITimeService clock = System::currentTimeMillis;

        InfluxSerializerProvider serializers = () -> {
            ImmutableMap.Builder<Class<? extends TelemetryEvent>, InfluxTelemetrySerializerImpl.EventSerializer> builder =
                    ImmutableMap.builder();
            InfluxTelemetrySerializerImpl.buildEventSerializer(builder, RequestEvent.class, (event, consumer) -> {
                consumer.acceptName(event.getName());
                consumer.acceptTag("path", event.path);
                consumer.acceptField("latency", event.latencyMs);
            });
            InfluxTelemetrySerializerImpl.buildEventSerializer(builder, HeapEvent.class, (event, consumer) -> {
                consumer.acceptName(event.getName());
                consumer.acceptField("used", event.usedBytes);
            });
            return builder.build();
        };
        // The writer turns events into lines with the serializers above and reads the same clock
        // as the publisher.
        NettyTelemetryEventWriter writer = new NettyTelemetryEventWriter(new InfluxTelemetrySerializerImpl(serializers),
                clock, new NettyTelemetryEventWriter.Config(host, port, 500, TimeUnit.MILLISECONDS));
        TelemetryEventPublisher publisher = new TelemetryEventPublisher.Builder(clock, writer).build();
        // start returns a future, and get blocks until its result is known so it can be printed.
        System.out.println("Sending to " + host + ":" + port + ", started: " + publisher.start().get());

        System.out.println("3 requests, one line each");
        for (int i = 0; i < 3; i++) {
            publisher.publish(new RequestEvent("/home", 10 + i));
        }
        Thread.sleep(200);

        System.out.println("9 requests, every third sent");
        // Sampling with every-nth 3 applies to later publishes of "request", so of the nine events
        // below the example expects three to be sent.
        publisher.setPublishMethodForEvent("request", PublishMethod.SAMPLING);
        publisher.setSampleEveryNthForEvent("request", 3);
        for (int i = 0; i < 9; i++) {
            publisher.publish(new RequestEvent("/sampled", 20 + i));
        }
        Thread.sleep(200);

        System.out.println("10 requests, sent as one line of min/mean/max and count per second");
        // Setting a one-second window and then switching to AGGREGATE collects the ten events into
        // a window that is sent as one summary line of min, mean, max and count.
        publisher.setAggregatedEventSchedule("request", 1, TimeUnit.SECONDS);
        publisher.setPublishMethodForEvent("request", PublishMethod.AGGREGATE);
        for (int i = 0; i < 10; i++) {
            publisher.publish(new RequestEvent("/aggregated", 30 + i));
        }

        System.out.println("A heap gauge every 500 ms");
        // Each period the schedule builds a new HeapEvent and hands it to publish; the 1200 ms
        // sleep lets two periods pass before cancel ends it.
        TelemetryPublishSchedule gauge = publisher.schedule(HeapEvent::new, publisher::publish, HeapEvent.class,
                500, TimeUnit.MILLISECONDS);
        Thread.sleep(1200);
        gauge.cancel();

        // stop returns a future of whether the publisher stopped, printed once it completes.
        System.out.println("Stopped: " + publisher.stop(1000L).get());
    }
}
