/*
 * Checks that a queue of capacity 4 refuses further events and that DropReportHandler counts those
 * drops, resetting its count once its 1000 ms interval has passed.
 */
package com.renrilin.telemetry.publish;

import java.util.concurrent.atomic.AtomicLong;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class TelemetryEventQueueTest {

    @Test
    public void aFullQueueRefusesEventsAndReportsTheDropsOncePerInterval() {
        AtomicLong now = new AtomicLong(1000);
        DropReportHandler dropReport = new DropReportHandler(now::get, new DropReportHandler.Config(1000));
        TelemetryEventQueue queue = new TelemetryEventQueue(dropReport, new ITelemetryEventQueue.Config(4));
        UdpPublisherTestBase.RequestEvent event = new UdpPublisherTestBase.RequestEvent("/", 1, 0);

        for (int i = 0; i < 4; i++) {
            assertTrue(queue.addEvent(event));
        }
        assertFalse(queue.addEvent(event));
        assertFalse(queue.addEvent(event));
        // The fifth and sixth adds are refused and counted: 2.
        assertEquals(2, dropReport.getDropCount());

        now.addAndGet(1000);
        assertFalse(queue.addEvent(event));
        // At 2000 a full interval has passed since 1000, so this drop triggers a report: the count
        // returns to 0 and the report time becomes 2000.
        assertEquals(0, dropReport.getDropCount());
        assertEquals(2000, dropReport.getLastDropReportTime());
    }
}
