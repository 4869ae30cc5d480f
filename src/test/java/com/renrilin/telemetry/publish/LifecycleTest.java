/*
 * Checks the start and stop life cycle of TelemetryEventPublisher, its EventPublisher threads and
 * NettyTelemetryEventWriter. A graceful stop sends every queued event before finishing, and start
 * and stop report the state they found. Repeated or concurrent stops end without hanging, and a
 * thread stopped before it runs still drains its queue. One thread failing to stop makes the whole
 * stop fail, and an interrupted writer stop reports failure and keeps the interrupt flag set.
 */
package com.renrilin.telemetry.publish;

import com.renrilin.telemetry.ITimeService;
import com.renrilin.telemetry.TelemetryEvent;
import com.renrilin.telemetry.publish.ILifecycleTelemetryPublisher.StartResult;
import com.renrilin.telemetry.publish.netty.NettyTelemetryEventWriter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class LifecycleTest extends UdpPublisherTestBase {

    @Test
    public void gracefulStopWritesEveryQueuedEventAndEndsWhenTheQueueIsEmpty() throws Exception {
        for (int i = 0; i < 50; i++) {
            assertTrue(publisher.publish(new RequestEvent("/", i, 0)));
        }
        long start = System.currentTimeMillis();
        // stop allows up to 2000 ms, but the next check expects it to finish in under 1000 ms once
        // the 50 events are out, instead of waiting the full time.
        assertTrue(publisher.stop(2000L).get());
        assertTrue(System.currentTimeMillis() - start < 1000);

        for (int i = 0; i < 50; i++) {
            // Lines arrive in publish order, with latencies 0 through 49.
            assertEquals("request,path=/ latency=" + i + "i,size=0.0,count=1i", receive());
        }
    }

    @Test
    public void startAndStopAnswerForTheStateTheyFind() throws Exception {
        // The base class has already started the publisher, so start reports ALREADY_RUNNING;
        // after one successful stop, a second stop returns false.
        assertEquals(StartResult.ALREADY_RUNNING, publisher.start().get());
        assertTrue(publisher.stop().get());
        assertFalse(publisher.stop().get());

        assertEquals(StartResult.STARTED, publisher.start().get());
        assertTrue(publisher.publish(new RequestEvent("/again", 1, 0)));
        assertEquals("request,path=/again latency=1i,size=0.0,count=1i", receive());
    }

    @Test
    public void stoppingWhatIsStoppingOrStoppedEndsWithoutHangOrError() throws Exception {
        NettyTelemetryEventWriter writer = writerToSocket();
        TelemetryEventPublisher other = new TelemetryEventPublisher.Builder(CLOCK, writer).build();
        for (int i = 0; i < 5; i++) {
            assertEquals(StartResult.STARTED, other.start().get());
            // Both stops are issued back to back on another thread. The first must report success,
            // while the second only has to complete within 2 s. The loop repeats start and stop
            // five times on one writer.
            List<Future<Boolean>> stops = CompletableFuture.supplyAsync(() -> Arrays.asList(other.stop(), other.stop()))
                    .get(2, TimeUnit.SECONDS);
            assertTrue(stops.get(0).get(2, TimeUnit.SECONDS));
            stops.get(1).get(2, TimeUnit.SECONDS);
        }
        writer.stop();
    }

    @Test
    public void gracefulStopOfAThreadThatHasOnlyJustStartedStillDrainsItsQueue() throws Exception {
        CountDownLatch stopWaits = new CountDownLatch(1);
        // The latch opens on the first clock read by the thread object; run waits on it, so the
        // queue is drained only after stop has read the clock.
        ITimeService clockSeenByStop = () -> {
            stopWaits.countDown();
            return CLOCK.currentTimeMillis();
        };
        TelemetryEventQueue queue = new TelemetryEventQueue(CLOCK, ITelemetryEventQueue.Config.DEFAULT);
        List<TelemetryEvent> consumed = new ArrayList<>();
        // The last argument records each consumed event, so the assertion below can compare it
        // with what was queued.
        EventPublisher lateThread = new EventPublisher(queue, clockSeenByStop, null, () -> true, "late", consumed::add) {
            @Override
            public void run() {
                try {
                    stopWaits.await();
                } catch (InterruptedException e) {
                    return;
                }
                super.run();
            }
        };
        RequestEvent event = new RequestEvent("/", 1, 0);
        queue.addEvent(event);
        lateThread.start();
        // stop is called while run is still blocked on the latch, and must still wait until the
        // one queued event has been consumed.
        assertTrue(lateThread.stop(1000L).get(2, TimeUnit.SECONDS));
        assertEquals(Arrays.asList(event), consumed);
    }

    /**
     * Builds a thread that reports itself running and whose stop completes after 50 ms with the
     * given result, never touching its null queue and consumer.
     */
    private static EventPublisher threadThatStops(boolean stops) {
        return new EventPublisher(null, CLOCK, null, () -> true, "stops " + stops, null) {
            @Override
            public boolean isRunning() {
                return true;
            }

            @Override
            public CompletableFuture<Boolean> stop(Long gracefulWaitMs) {
                return CompletableFuture.supplyAsync(() -> stops,
                        CompletableFuture.delayedExecutor(50, TimeUnit.MILLISECONDS));
            }
        };
    }

    @Test
    public void stopReportsFailureWhenAnyPublisherThreadFailsToStop() throws Exception {
        for (int i = 0; i < 10; i++) {
            // One thread reports false and one reports true, so the combined stop must be false;
            // it is repeated ten times because both futures complete after the same delay.
            TelemetryEventPublisher other = new TelemetryEventPublisher(true, () -> true, null, null, writerToSocket(),
                    null, null, null, null, null, null, threadThatStops(false), threadThatStops(true));
            assertFalse(other.stop().get());
        }
    }

    @Test
    public void anInterruptedWriterStopReportsFailureAndKeepsTheInterrupt() {
        NettyTelemetryEventWriter writer = writerToSocket();
        writer.start();
        writer.writePreFormattedTelemetryEvent("request latency=1i");
        // The interrupt is set before stopGraceful, which must return false and leave the flag
        // set; Thread.interrupted both checks the flag and clears it.
        Thread.currentThread().interrupt();
        assertFalse(writer.stopGraceful(3000, 3000, TimeUnit.MILLISECONDS));
        assertTrue(Thread.interrupted());
    }
}
