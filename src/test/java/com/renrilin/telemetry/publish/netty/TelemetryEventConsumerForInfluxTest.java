/*
 * Checks how TelemetryEventConsumerForInflux builds lines with a clock fixed at 1234 ms. It covers
 * escaping, type markers, distinct timestamps within one millisecond, aggregate counts, and the
 * rule that tags must come before fields.
 */
package com.renrilin.telemetry.publish.netty;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class TelemetryEventConsumerForInfluxTest {

    private final TelemetryEventConsumerForInflux consumer = new TelemetryEventConsumerForInflux(() -> 1234L);

    @Test
    public void escapesWhatTheLineProtocolNeedsAndMarksWholeNumbers() {
        consumer.acceptName("my event,x");
        consumer.acceptTag("a key", "v=1,2");
        consumer.acceptField("f=k", "say \"hi\"");
        consumer.acceptField("n", 3);
        consumer.acceptField("d", 0.5);
        consumer.acceptField("b", true);
        // The string is quoted with its inner quotes escaped, the whole number gets an i, count=1i
        // is appended, and 1234 ms becomes 1234000000 ns.
        assertEquals("my\\ event\\,x,a\\ key=v\\=1\\,2 f\\=k=\"say \\\"hi\\\"\",n=3i,d=0.5,b=true,count=1i 1234000000",
                consumer.serialize());
    }

    @Test
    public void linesInTheSameMillisecondGetDistinctTimestampsAndAggregatesCarryTheirCount() {
        consumer.acceptName("e");
        assertEquals("e count=1i 1234000000", consumer.serialize());

        // recycle sets count 5 and duration 1000 for the next line, and reset returns to count 1
        // with no duration; each line in the same millisecond takes the next nanosecond.
        consumer.recycle(5, 1000);
        consumer.acceptName("e");
        assertEquals("e count=5i,duration=1000i 1234000001", consumer.serialize());

        consumer.reset();
        consumer.acceptName("e");
        assertEquals("e count=1i 1234000002", consumer.serialize());
    }

    @Test(expected = IllegalStateException.class)
    public void refusesATagAfterAField() {
        consumer.acceptName("e");
        consumer.acceptField("f", 1L);
        // A tag after a field is refused with IllegalStateException.
        consumer.acceptTag("t", "v");
    }
}
