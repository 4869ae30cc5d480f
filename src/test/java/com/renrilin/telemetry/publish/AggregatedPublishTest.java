/*
 * Checks AGGREGATE publishing end to end over UDP. The events of one window are sent as a single
 * summary line, and empty windows are sent only when publish-zero is set. No window is sent while
 * the event or all publishing is disabled. aggregateEvery sets the schedule before the method, in
 * the same order the example uses.
 */
package com.renrilin.telemetry.publish;

import java.util.concurrent.TimeUnit;

import org.junit.Test;

import static org.junit.Assert.assertTrue;

public class AggregatedPublishTest extends UdpPublisherTestBase {

    private void aggregateEvery(long intervalMs) {
        publisher.setAggregatedEventSchedule("request", intervalMs, TimeUnit.MILLISECONDS);
        publisher.setPublishMethodForEvent("request", PublishMethod.AGGREGATE);
    }

    @Test
    public void eachWindowIsSentAsOneLineOfMinMeanMaxAndCount() throws Exception {
        aggregateEvery(300);
        publisher.publish(new RequestEvent("/", 10, 1.0));
        publisher.publish(new RequestEvent("/", 20, 2.0));
        publisher.publish(new RequestEvent("/", 60, 4.5));

        String line = receive();
        // The mean of 10, 20 and 60 is 30, and of 1.0, 2.0 and 4.5 is 2.5; duration is matched as
        // any number because it depends on real time.
        assertTrue(line, line.matches("request latencyMin=10i,latencyMean=30i,latencyMax=60i,"
                + "sizeMin=1.0,sizeMean=2.5,sizeMax=4.5,count=3i,duration=\\d+i"));
    }

    @Test
    public void anEmptyWindowIsSentOnlyWhenPublishZeroIsSet() throws Exception {
        aggregateEvery(100);
        publisher.publish(new RequestEvent("/", 10, 1.0));
        String line = receive();
        assertTrue(line, line.contains("count=1i"));
        // With publish-zero off, the empty windows that follow the one holding the event send
        // nothing across more than two 100 ms intervals.
        assertNothingReceivedWithin(250);

        publisher.setPublishZeroForEvent("request", true);
        // Once publish-zero is set, the next empty window is sent with only count and duration.
        line = receive();
        assertTrue(line, line.matches("request count=0i,duration=\\d+i"));
    }

    @Test
    public void noWindowIsScheduledForAnEventThatMayNotBePublished() throws Exception {
        aggregateEvery(100);
        publisher.publish(new RequestEvent("/", 10, 1.0));
        String line = receive();
        assertTrue(line, line.contains("count=1i"));

        // Every setting that could start a window is changed while publishing is disallowed for
        // the event, and none of them may cause a line to be sent.
        publisher.setPublishAllowedForEvent("request", false);
        publisher.setPublishZeroForEvent("request", true);
        publisher.setPublishMethodForEvent("request", PublishMethod.ALL);
        publisher.setPublishMethodForEvent("request", PublishMethod.AGGREGATE);
        publisher.setAggregatedEventSchedule("request", 50, TimeUnit.MILLISECONDS);
        assertNothingReceivedWithin(250);

        // Global disabling likewise keeps windows from being sent, even after the event is allowed
        // again and rescheduled.
        publisher.globallyDisablePublishing();
        publisher.setPublishAllowedForEvent("request", true);
        publisher.setAggregatedEventSchedule("request", 100, TimeUnit.MILLISECONDS);
        assertNothingReceivedWithin(250);

        publisher.globallyEnablePublishing();
        // Re-enabling publishing globally lets the empty window through, because publish-zero is
        // still set.
        line = receive();
        assertTrue(line, line.matches("request count=0i,duration=\\d+i"));
    }
}
