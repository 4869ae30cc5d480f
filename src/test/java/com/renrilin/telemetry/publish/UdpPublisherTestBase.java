/*
 * Gives each test a fresh UDP socket on a free loopback port and a started publisher whose writer
 * sends there, so a test can publish and then read back the Influx lines. Before builds both and
 * After stops the publisher and closes the socket. receive strips the timestamp so expected lines
 * stay fixed.
 */
package com.renrilin.telemetry.publish;

import com.renrilin.telemetry.ITimeService;
import com.renrilin.telemetry.InfluxSerializerProvider;
import com.renrilin.telemetry.InfluxTelemetrySerializerImpl;
import com.renrilin.telemetry.TelemetryEvent;
import com.renrilin.telemetry.publish.netty.NettyTelemetryEventWriter;
import com.google.common.collect.ImmutableMap;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;

import static org.junit.Assert.fail;

/**
 * A publisher built as a caller builds it, over a {@link NettyTelemetryEventWriter} that sends to a
 * {@link DatagramSocket} on 127.0.0.1.
 */
public abstract class UdpPublisherTestBase {

    /**
     * The wall clock shared by the publisher, the writers and the threads the tests build.
     */
    protected static final ITimeService CLOCK = System::currentTimeMillis;

    protected DatagramSocket socket;
    protected TelemetryEventPublisher publisher;

    /**
     * The test event: path is written as a tag, latency as a whole-number field with an i suffix,
     * and size as a decimal field.
     */
    public static class RequestEvent extends TelemetryEvent {
        public final String path;
        public final long latency;
        public final double size;

        public RequestEvent(String path, long latency, double size) {
            this.path = path;
            this.latency = latency;
            this.size = size;
        }

        @Override
        public String getName() {
            return "request";
        }
    }

    /**
     * Shared with the serializer tests; fields appear in lines in the order given here.
     */
    public static final InfluxSerializerProvider SERIALIZERS = () -> {
        ImmutableMap.Builder<Class<? extends TelemetryEvent>, InfluxTelemetrySerializerImpl.EventSerializer> builder =
                ImmutableMap.builder();
        InfluxTelemetrySerializerImpl.buildEventSerializer(builder, RequestEvent.class, (event, consumer) -> {
            consumer.acceptName(event.getName());
            consumer.acceptTag("path", event.path);
            consumer.acceptField("latency", event.latency);
            consumer.acceptField("size", event.size);
        });
        return builder.build();
    };

    @Before
    public void startPublisher() throws Exception {
        // Port 0 lets the system pick a free port, which writerToSocket reads back through
        // getLocalPort.
        socket = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
        // A 3 s receive timeout makes a missing line fail the test with SocketTimeoutException
        // instead of hanging it.
        socket.setSoTimeout(3000);
        publisher = new TelemetryEventPublisher.Builder(CLOCK, writerToSocket()).build();
        // Waits for start to complete so that tests can publish at once.
        publisher.start().get();
    }

    /** A writer, not yet started, that sends to {@link #socket}. */
    protected NettyTelemetryEventWriter writerToSocket() {
        // Each call builds a separate writer, so a test that builds its own publisher or writer
        // from it has to stop that one itself.
        return new NettyTelemetryEventWriter(new InfluxTelemetrySerializerImpl(SERIALIZERS), CLOCK,
                new NettyTelemetryEventWriter.Config("127.0.0.1", socket.getLocalPort(), 500, TimeUnit.MILLISECONDS));
    }

    @After
    public void stopPublisher() throws Exception {
        publisher.stop().get();
        socket.close();
    }

    /** The next line received, without its timestamp. */
    protected String receive() throws Exception {
        DatagramPacket packet = new DatagramPacket(new byte[2048], 2048);
        socket.receive(packet);
        String line = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8);
        // The timestamp is the last space-separated part; a line with no space would make
        // lastIndexOf return -1 and substring throw.
        return line.substring(0, line.lastIndexOf(' '));
    }

    protected void assertNothingReceivedWithin(int timeoutMs) throws Exception {
        // The shortened timeout stays set for later receive calls in the same test.
        socket.setSoTimeout(timeoutMs);
        try {
            // Reaching fail means a line arrived; a timeout is the expected path.
            fail("Unexpected line: " + receive());
        } catch (SocketTimeoutException expected) {
            // nothing sent
        }
    }
}
