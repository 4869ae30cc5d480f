package com.renrilin.telemetry.publish.netty;

import com.renrilin.telemetry.ITimeService;
import com.renrilin.telemetry.InfluxTelemetrySerializer;
import com.renrilin.telemetry.TelemetryEvent;
import com.renrilin.telemetry.publish.ITelemetryEventWriter;
import com.google.common.base.Preconditions;
import com.google.common.net.HostAndPort;

import io.netty.bootstrap.Bootstrap;
import io.netty.buffer.Unpooled;
import io.netty.channel.AbstractChannel;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.DatagramPacket;
import io.netty.channel.socket.nio.NioDatagramChannel;
import io.netty.util.concurrent.DefaultThreadFactory;
import io.netty.util.concurrent.Future;
import io.netty.util.concurrent.GenericFutureListener;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Writes {@link TelemetryEvent}s asynchronously and in a non-blocking fashion.
 * Initializes and handles life cycle events of the Netty NioEventLoopGroup that it use.
 *
 * Will drop messages if backed up messages, see NettyWaitForChannelWrite
 */
public class NettyTelemetryEventWriter implements ITelemetryEventWriter {
    private static final Logger logger = LogManager.getLogger(NettyTelemetryEventWriter.class);

    private final ReentrantLock startStopLock = new ReentrantLock();

    private EventLoopGroup group;
    /**
     * Writers read this without the lock. write() copies it once, so a concurrent stop setting it
     * to null cannot break a write in progress.
     */
    private volatile Channel channel;

    private final InfluxTelemetrySerializer telemetryEventSerializer;
    private final ITimeService timeService;
    private final Config config;
    private final InetSocketAddress destination;
    private volatile boolean isStarted;
    /**
     * Only the most recent write is kept, and stopGraceful waits on that one alone. With
     * concurrent writers the last assignment wins.
     */
    private volatile ChannelFuture lastWriteFuture;

    private NettyWaitForChannelWrite nettyWaitForChannelWrite;

    public NettyTelemetryEventWriter(
        InfluxTelemetrySerializer telemetryEventSerializer,
        ITimeService timeService,
        Config config) {
        this.telemetryEventSerializer = telemetryEventSerializer;
        this.timeService = timeService;
        this.config = config;
        // InetSocketAddress resolves the host once here; later name changes are not picked up.
        this.destination = new InetSocketAddress(config.getHost(), config.getPort());
    }

    @Override
    public void start() {
        startStopLock.lock();
        try {
            // Calling start while already started does nothing.
            if (!isStarted) {
                isStarted = true;
                nettyWaitForChannelWrite = new NettyWaitForChannelWrite();
                // A single event loop thread from a daemon thread factory, so the writer never
                // keeps the JVM from exiting.
                group = new NioEventLoopGroup(1, new DefaultThreadFactory("influxpub", true));
                InfluxLineProtocolEncoder influxLineProtocolEncoder =
                    new InfluxLineProtocolEncoder(destination, timeService, telemetryEventSerializer);
                final ChannelInit channelInit = new ChannelInit(influxLineProtocolEncoder, nettyWaitForChannelWrite);
                final Bootstrap bootstrap = new Bootstrap();
                bootstrap.group(group)
                         .channel(NioDatagramChannel.class)
                         .handler(channelInit);
                // Bind to any free local port
                channel = bootstrap.bind(0).sync().channel();
            }
        } catch (final Exception e) {
            // Clears the flag and releases whatever was created. The lock is reentrant, so stop
            // can run while it is held.
            isStarted = false;
            stop();
            throw new RuntimeException("Failure during start of NettyTelemetryEventWriter: " + e.toString(), e);
        } finally {
            startStopLock.unlock();
        }
    }

    /**
     * Shuts down immediately and releases resources. Any in progress events will be dropped.
     */
    @Override
    public void stop() {
        // With zero timeouts, the flush wait only checks whether the last write is already done,
        // and shutdown is requested but not waited for.
        stopGraceful(0, 0, TimeUnit.MILLISECONDS);
    }

    /**
     * Shuts down gracefully and releases resources. This method will attempt to wait for in progress events to be sent.
     * Events still in progress after {@code timeToWaitForFlush} has elapsed will be discarded.
     *
     * @param timeToWaitForFlush
     *      The length of time to wait for already written events to be processed. Using a zero or negative number will cause
     *      this method to be non blocking
     * @param timeToWaitForShutdown
     *      The length of time to wait for the underlying resource to be released. Using a zero or negative number will cause
     *      this method to be non blocking
     * @param timeUnit
     *      The TimeUnit of both {@code timeToWaitForFlush} and {@code timeToWaitForShutdown}
     *
     * @return
     *      true if all INFlight events were successfully flushed and the underlying resource was freed within the specified timeouts,
     *      false otherwise
     */
    @Override
    public boolean stopGraceful(long timeToWaitForFlush, long timeToWaitForShutdown, TimeUnit timeUnit) {
        boolean result = true;
        startStopLock.lock();
        try {
            // Never started or already stopped: there is nothing to release, so this reports
            // success.
            if (group == null) {
                return result;
            }
            //Marking as stopped even though we are still in the process of waiting for stop for two reasons
            //1) minimize message drop by telling producers to stop publishing. Returns immediately.
            //2) shutdownGracefully prevents all new work from being completed
            isStarted = false;

            //Wait for our last write to flush
            if (lastWriteFuture != null) {
                try {
                    result = lastWriteFuture.await(timeToWaitForFlush, timeUnit);
                } catch (InterruptedException e) {
                    result = false;
                    Thread.currentThread().interrupt();
                    logger.trace("Shutdown interrupted");
                }
            }
            // Shutdown proceeds even if the flush wait failed or timed out. Events still in flight
            // are then dropped.
            final Future<?> future = group.shutdownGracefully();
            try {
                future.get(timeToWaitForShutdown, timeUnit);
                logger.info("NettyTelemetryEventWriter Shutdown");
            } catch (InterruptedException e) {
                result = false;
                Thread.currentThread().interrupt();
                logger.trace("Shutdown interrupted");
            } catch (ExecutionException e) {
                result = false;
                logger.warn("Error during shutdown", e);
            } catch (TimeoutException e) {
                result = false;
                logger.trace("Shutdown timed out");
            }
            // Cleared whether or not shutdown finished in time, so a later start builds a fresh
            // group and channel.
            group = null;
            channel = null;
        } finally {
            startStopLock.unlock();
        }
        return result;
    }

    @Override
    public void writeTelemetryEvent(TelemetryEvent telemetryEvent) {
        write(telemetryEvent);
    }

    /**
     * Sends an already formatted line as one datagram to the configured destination.
     */
    @Override
    public void writePreFormattedTelemetryEvent(String telemetryEventString) {
        // Bypasses the serializer. The text is sent as UTF-8 bytes in one datagram addressed to
        // destination.
        write(new DatagramPacket(Unpooled.wrappedBuffer(telemetryEventString.getBytes(StandardCharsets.UTF_8)), destination));
    }

    @Override
    public InfluxTelemetrySerializer getTelemetryEventSerializer() {
        return telemetryEventSerializer;
    }

    private void write(Object message) {
        final Channel channel = this.channel;
        if (!isStarted || channel == null) {
            logger.trace("Dropping message due to NettyTelemetryEventWriter is not running.");
            return;
        }
        // Blocks the calling thread for up to the write timeout while the channel is not writable.
        // On timeout the message is dropped, not queued.
        if (nettyWaitForChannelWrite.wait(channel, config.getWriteTimeoutInMs())) {
            lastWriteFuture = channel.writeAndFlush(message);
            lastWriteFuture.addListener(WriteListener.DEFAULT);
        } else {
            logger.trace("Dropping message due to write timeout.");
        }
    }

    /**
     * ChannelInitializer for this class.
     */
    private static class ChannelInit extends ChannelInitializer<AbstractChannel> {

        private final InfluxLineProtocolEncoder influxLineProtocolEncoder;
        private final NettyWaitForChannelWrite nettyWaitForChannelWrite;

        public ChannelInit(InfluxLineProtocolEncoder influxLineProtocolEncoder, NettyWaitForChannelWrite nettyWaitForChannelWrite) {
            this.influxLineProtocolEncoder = influxLineProtocolEncoder;
            this.nettyWaitForChannelWrite = nettyWaitForChannelWrite;
        }

        @Override
        protected void initChannel(AbstractChannel ch) throws Exception {
            final ChannelPipeline pipe = ch.pipeline();
            // Each start creates one encoder and one waiter, which serve the single bound channel.
            pipe.addLast(influxLineProtocolEncoder);
            pipe.addLast(nettyWaitForChannelWrite);
        }
    }

    /**
     * Write listener that can prints out failures to the trace level of logging
     */
    private static class WriteListener implements GenericFutureListener<Future<Void>> {
        static final WriteListener DEFAULT = new WriteListener();
        @Override
        public void operationComplete(Future<Void> future) throws Exception {
            if (!future.isSuccess()) {
                // The cause is passed twice: once for the placeholder and once as the trailing
                // throwable, so Log4j also logs its stack trace.
                logger.trace("Telemetry write failed: {}", future.cause(), future.cause());
            }
        }
    }

    /**
     * Represents the NettyTelemetryEventWriter config
     */
    public static class Config {
        public static final Config DEFAULT = new Config("localhost", 8091, 500, TimeUnit.MILLISECONDS);

        private final HostAndPort hostAndPort;
        private final long writeTimeoutInMs;

        public Config(String host, int port, long writeTimeout, TimeUnit timeUnit) {
            this.hostAndPort = HostAndPort.fromParts(host, port);
            // The timeout is stored in whole milliseconds. TimeUnit.toMillis truncates, so 999
            // microseconds becomes 0.
            this.writeTimeoutInMs = timeUnit.toMillis(writeTimeout);
        }

        public Config(HostAndPort hostAndPort, long writeTimeout, TimeUnit timeUnit) {
            // A HostAndPort without a port is rejected. The host and port constructor validates
            // through HostAndPort.fromParts instead.
            Preconditions.checkArgument(hostAndPort.hasPort(), "Must have port for telemetry publisher config");
            this.hostAndPort = hostAndPort;
            this.writeTimeoutInMs = timeUnit.toMillis(writeTimeout);
        }
        public String getHost() {
            return hostAndPort.getHostText();
        }

        public int getPort() {
            return hostAndPort.getPort();
        }

        public Config withHostAndPort(HostAndPort hostAndPort) {
            // Keeps the write timeout, which is already in milliseconds.
            return new Config(hostAndPort, writeTimeoutInMs, TimeUnit.MILLISECONDS);
        }

        public long getWriteTimeoutInMs() {
            return writeTimeoutInMs;
        }
    }

}
