/*
 * Checks per-event publish settings through the UDP base. Each event is sent as one line with
 * line-protocol escaping, and sampling sends every nth event. Events are refused when the event or
 * all publishing is disabled. Scheduled gauges can be rescheduled and cancelled, and concurrent
 * setting changes on one event are not lost.
 */
package com.renrilin.telemetry.publish;

import com.renrilin.telemetry.TelemetryPublishSchedule;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class TelemetryEventPublisherTest extends UdpPublisherTestBase {

    @Test
    public void publishesEachEventAsOneInfluxLine() throws Exception {
        assertTrue(publisher.publish(new RequestEvent("/home", 12, 1.5)));
        assertTrue(publisher.publish(new RequestEvent("/a b,c=d", 7, 0.25)));

        assertEquals("request,path=/home latency=12i,size=1.5,count=1i", receive());
        // The space, comma and equals sign in the tag value are each escaped with a backslash.
        assertEquals("request,path=/a\\ b\\,c\\=d latency=7i,size=0.25,count=1i", receive());
    }

    @Test
    public void samplingSendsEveryNthEventUntilDisabled() throws Exception {
        publisher.setPublishMethodForEvent("request", PublishMethod.SAMPLING);
        // The setter returns the event's config; with n=3 sampling is on, so of events 1 to 6 only
        // 3 and 6 are sent.
        assertTrue(publisher.setSampleEveryNthForEvent("request", 3).isSamplingEnabled());
        for (int i = 1; i <= 6; i++) {
            assertTrue(publisher.publish(new RequestEvent("/", i, 0)));
        }
        assertEquals("request,path=/ latency=3i,size=0.0,count=1i", receive());
        assertEquals("request,path=/ latency=6i,size=0.0,count=1i", receive());

        // An every-nth of 1 leaves sampling off, as does disabling it, so event 7 is sent.
        assertFalse(publisher.setSampleEveryNthForEvent("request", 1).isSamplingEnabled());
        assertFalse(publisher.disableSamplingForEvent("request").isSamplingEnabled());
        publisher.publish(new RequestEvent("/", 7, 0));
        assertEquals("request,path=/ latency=7i,size=0.0,count=1i", receive());
    }

    @Test
    public void eventsNotAllowedOrGloballyDisabledAreNotPublished() throws Exception {
        publisher.setPublishAllowedForEvent("request", false);
        assertFalse(publisher.publish(new RequestEvent("/", 1, 0)));
        assertFalse(publisher.getEventConfig("request").isPublishAllowed());
        // Only the one event name set so far has a config.
        assertEquals(1, publisher.getAllEventConfigs().size());

        publisher.setPublishAllowedForEvent("request", true);
        publisher.globallyDisablePublishing();
        assertFalse(publisher.publish(new RequestEvent("/", 2, 0)));

        publisher.globallyEnablePublishing();
        assertTrue(publisher.publish(new RequestEvent("/", 3, 0)));
        assertEquals("request,path=/ latency=3i,size=0.0,count=1i", receive());
    }

    @Test
    public void gaugePublishesANewEventEveryPeriodUntilCancelled() throws Exception {
        AtomicLong built = new AtomicLong();
        // The period is one hour, yet the first event is expected within the receive timeout, so
        // the schedule fires once right away.
        TelemetryPublishSchedule schedule = publisher.schedule(() -> new RequestEvent("/gauge", built.incrementAndGet(), 0),
                publisher::publish, RequestEvent.class, 1, TimeUnit.HOURS);
        assertEquals("request,path=/gauge latency=1i,size=0.0,count=1i", receive());

        // reschedule returns a new schedule with the same supplier, as the counter values 2 and 3
        // show; the variable is replaced so cancel acts on the new one.
        schedule = schedule.reschedule(50, TimeUnit.MILLISECONDS);
        assertEquals("request,path=/gauge latency=2i,size=0.0,count=1i", receive());
        assertEquals("request,path=/gauge latency=3i,size=0.0,count=1i", receive());

        schedule.cancel();
        assertFalse(schedule.isActive());
        long builtWhenCancelled = built.get();
        Thread.sleep(150);
        // No event is built during 150 ms after cancel, which spans three 50 ms periods.
        assertEquals(builtWhenCancelled, built.get());
    }

    @Test
    public void settingsChangedAtOnceFromTwoThreadsAreAllKept() throws Exception {
        // One thread sets every-nth while the main thread flips publish-zero on the same event,
        // and each reads its own setting straight back. A read that differs counts as an update
        // lost to the other thread's write.
        CompletableFuture<Integer> sampleLost = CompletableFuture.supplyAsync(() -> {
            int lost = 0;
            for (int i = 2; i < 20000; i++) {
                publisher.setSampleEveryNthForEvent("request", i);
                lost += publisher.getEventConfig("request").sampleEveryNth() == i ? 0 : 1;
            }
            return lost;
        });
        int zeroLost = 0;
        for (int i = 0; i < 20000; i++) {
            publisher.setPublishZeroForEvent("request", i % 2 == 0);
            zeroLost += publisher.getEventConfig("request").isPublishZeroAllowed() == (i % 2 == 0) ? 0 : 1;
        }
        // Both counts over the 40000 updates must be zero.
        assertEquals(0, zeroLost + sampleLost.get());
    }
}
