package com.renrilin.telemetry.publish;

import com.renrilin.telemetry.publish.ILifecycleTelemetryPublisher.StartResult;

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
        assertTrue(publisher.stop(2000L).get());
        assertTrue(System.currentTimeMillis() - start < 1000);

        for (int i = 0; i < 50; i++) {
            assertEquals("request,path=/ latency=" + i + "i,size=0.0,count=1i", receive());
        }
    }

    @Test
    public void startAndStopAnswerForTheStateTheyFind() throws Exception {
        assertEquals(StartResult.ALREADY_RUNNING, publisher.start().get());
        assertTrue(publisher.stop().get());
        assertFalse(publisher.stop().get());

        assertEquals(StartResult.STARTED, publisher.start().get());
        assertTrue(publisher.publish(new RequestEvent("/again", 1, 0)));
        assertEquals("request,path=/again latency=1i,size=0.0,count=1i", receive());
    }
}
