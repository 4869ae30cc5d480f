/*
 * Checks the aggregate fields directly. Whole-number and decimal fields keep exact min, mean and
 * max even when a plain sum of their values would overflow, and recycle empties them.
 * InfluxAggregatedEventHandler leaves a field out of the line for a window in which it had no
 * value.
 */
package com.renrilin.telemetry.publish.aggregate;

import com.renrilin.telemetry.InfluxTelemetrySerializer;
import com.renrilin.telemetry.publish.UdpPublisherTestBase.RequestEvent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class AggregatedEventFieldTest {

    @Test
    public void wholeNumberFieldKeepsItsMeanPastLongMaxValueAndRecycles() {
        WholeNumberField field = new WholeNumberField();
        field.addValue(Long.MAX_VALUE);
        field.addValue(Long.MAX_VALUE - 2);
        assertEquals(Long.MAX_VALUE - 2, field.getMin());
        // MAX_VALUE and MAX_VALUE-2 average to MAX_VALUE-1, although their sum does not fit in a
        // long.
        assertEquals(Long.MAX_VALUE - 1, field.getMean());
        assertEquals(Long.MAX_VALUE, field.getMax());

        field.recycle();
        // After recycle the mean reads 0, and the next value sets min, mean and max alike.
        assertEquals(0, field.getMean());
        field.addValue(4);
        assertEquals(4, field.getMin());
        assertEquals(4, field.getMean());
        assertEquals(4, field.getMax());
    }

    @Test
    public void decimalNumberFieldKeepsItsMeanPastDoubleMaxValueAndRecycles() {
        DecimalNumberField field = new DecimalNumberField();
        field.addValue(Double.MAX_VALUE);
        field.addValue(Double.MAX_VALUE);
        field.addValue(-1.5);
        assertEquals(-1.5, field.getMin(), 0);
        // Two MAX_VALUEs and -1.5 average to about two thirds of MAX_VALUE; the tolerance allows
        // for rounding at that size.
        assertEquals(Double.MAX_VALUE / 3 * 2, field.getMean(), 1e293);
        assertEquals(Double.MAX_VALUE, field.getMax(), 0);

        field.recycle();
        assertEquals(0, field.getMax(), 0);
        field.addValue(-2.5);
        field.addValue(-0.5);
        assertEquals(-2.5, field.getMin(), 0);
        // -2.5 and -0.5 average to -1.5, and max is -0.5, not the 0 that max read right after
        // recycle.
        assertEquals(-1.5, field.getMean(), 0);
        assertEquals(-0.5, field.getMax(), 0);
    }

    @Test
    public void aFieldThatHadNoValueInAWindowIsLeftOutOfItsLine() {
        InfluxTelemetrySerializer sizeWhenKnown = (event, consumer) -> {
            RequestEvent request = (RequestEvent) event;
            consumer.acceptName(request.getName());
            consumer.acceptField("latency", request.latency);
            if (request.size > 0) {
                consumer.acceptField("size", request.size);
            }
        };
        // The handler's clock reads 5 ms, giving timestamp 5000000 and duration 0; the second
        // line's 5000001 shows that each line gets a distinct timestamp.
        InfluxAggregatedEventHandler handler = new InfluxAggregatedEventHandler(() -> 5L, sizeWhenKnown);
        List<String> lines = new ArrayList<>();
        handler.collectTelemetryEvent(new RequestEvent("/", 10, 2.0));
        handler.serialize("request", false, lines::add);
        handler.collectTelemetryEvent(new RequestEvent("/", 20, 0));
        // The second event's size is 0, so the serializer skips size and that window's line
        // carries only latency.
        handler.serialize("request", false, lines::add);

        assertEquals(Arrays.asList(
                "request latencyMin=10i,latencyMean=10i,latencyMax=10i,sizeMin=2.0,sizeMean=2.0,sizeMax=2.0,count=1i,duration=0i 5000000",
                "request latencyMin=20i,latencyMean=20i,latencyMax=20i,count=1i,duration=0i 5000001"), lines);
    }
}
