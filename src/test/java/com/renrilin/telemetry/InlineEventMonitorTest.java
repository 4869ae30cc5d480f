/*
 * Drives InlineEventMonitor with a settable clock to check its step time and total time.
 */
package com.renrilin.telemetry;

import java.util.concurrent.atomic.AtomicLong;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class InlineEventMonitorTest {

    @Test
    public void monitorReportsTotalTimeAndTheTimeOfEachStep() {
        AtomicLong now = new AtomicLong(100);
        InlineEventMonitor monitor = new InlineEventMonitor(now::get);
        now.set(130);
        // Created at 100 and read at 130, the first step counts from creation: 30.
        assertEquals(30, monitor.getStepTime());
        now.set(150);
        monitor.startStep();
        now.set(175);
        assertEquals(25, monitor.getStepTime());
        // The total still counts from creation, 100 to 175, while the step restarted at 150 gives
        // 25.
        assertEquals(75, monitor.getTotalTime());
    }
}
