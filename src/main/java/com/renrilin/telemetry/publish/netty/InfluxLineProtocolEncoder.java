/*
 * Netty outbound encoder that turns each TelemetryEvent into one UDP datagram, addressed to a
 * fixed destination, holding a single Influx line-protocol line. The serializer walks the event
 * and feeds its parts to a reused consumer, which assembles and timestamps the text. The text is
 * then UTF-8 encoded into a buffer taken from the channel's allocator.
 */
package com.renrilin.telemetry.publish.netty;

import com.renrilin.telemetry.ITimeService;
import com.renrilin.telemetry.InfluxTelemetrySerializer;
import com.renrilin.telemetry.TelemetryEvent;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufUtil;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.socket.DatagramPacket;
import io.netty.handler.codec.MessageToMessageEncoder;

import java.net.InetSocketAddress;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Transforms a {@link TelemetryEvent} into a {@link DatagramPacket} for transmission over UDP.
 * This DatagramPacket is formatted in the Influx Line Protocol to be suitable for consumption by an Influx server.
 *
 */
public class InfluxLineProtocolEncoder extends MessageToMessageEncoder<TelemetryEvent> {
    private static final Logger logger = LogManager.getLogger(InfluxLineProtocolEncoder.class);

    private final InetSocketAddress destination;
    private final InfluxTelemetrySerializer telemetryEventSerializer;
    /**
     * One mutable consumer is shared by every encode call, so the encoder relies on those calls
     * not overlapping.
     */
    private final TelemetryEventConsumerForInflux telemetryEventConsumer;

    public InfluxLineProtocolEncoder(InetSocketAddress destination, ITimeService timeService, InfluxTelemetrySerializer telemetryEventSerializer) {
        this.destination = destination;
        this.telemetryEventSerializer = telemetryEventSerializer;
        telemetryEventConsumer = new TelemetryEventConsumerForInflux(timeService);
    }

    /**
     * Constructor taking an already created event consumer.
     */
    InfluxLineProtocolEncoder(InetSocketAddress destination,
                              InfluxTelemetrySerializer telemetryEventSerializer,
                              TelemetryEventConsumerForInflux eventConsumerForInflux) {
        this.destination = destination;
        this.telemetryEventSerializer = telemetryEventSerializer;
        telemetryEventConsumer = eventConsumerForInflux;
    }

    @Override
    protected void encode(ChannelHandlerContext channelHandlerContext, TelemetryEvent telemetryEvent, List<Object> list) throws Exception {
        // Clears the text, state, count and duration left by the previous event. Without this,
        // state would still be TIMESTAMP and the serializer's first acceptName call would throw
        // IllegalStateException.
        telemetryEventConsumer.reset();
        telemetryEventSerializer.serialize(telemetryEvent, telemetryEventConsumer);
        // This step also appends the count field and the timestamp, and the consumer returns the
        // same cached string until it is next reset.
        String influxFormatted = telemetryEventConsumer.serialize();
        logger.trace(influxFormatted);
        ByteBuf byteBuf = ByteBufUtil.writeUtf8(channelHandlerContext.alloc(), influxFormatted);
        // The datagram carries the encoded line to the destination fixed at construction.
        list.add(new DatagramPacket(byteBuf, destination));
    }
}
