/*
 * Holds the running statistics for one combination of event name, key tags and key fields: an
 * occurrence count, a window start time and one numeric aggregator per field name. The consumer
 * increments the count and feeds field values while the owning event's lock is held. serialize
 * replays the name, key tags and key fields into an Influx consumer, followed by Min, Mean and Max
 * fields, and recycle then starts a new window. Field entries outlive recycle and keep their
 * insertion order across windows.
 */
package com.renrilin.telemetry.publish.aggregate;

import com.renrilin.telemetry.ITimeService;
import com.renrilin.telemetry.InfluxEventConsumer;
import com.google.common.base.Preconditions;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * An influx aggregated event sub group represents aggregated data associated with the same key tags and key fields.
 */
class InfluxAggregatedEventSubGroup {
    private final AggregateEventFieldFactory fieldFactory;
    private final ITimeService timeService;
    private final String eventName;
    private final LinkedHashMap<String, String> keyTagMap;
    private final LinkedHashMap<String, String> keyFieldMap;
    /**
     * Entries are created on their first value and never removed; after recycle they stay with a
     * count of zero until fed again.
     */
    private final Map<String, IAggregatedEventField> fieldMap = new LinkedHashMap<String, IAggregatedEventField>();
    private int count = 0;
    /**
     * Set on construction and on every recycle; the owning event reports the time elapsed since it
     * as the window length.
     */
    private long startTime;

    InfluxAggregatedEventSubGroup(AggregateEventFieldFactory fieldFactory,
                                  ITimeService timeService,
                                  String eventName,
                                  LinkedHashMap<String, String> keyTagMap,
                                  LinkedHashMap<String, String> keyFieldMap) {
        this.fieldFactory = fieldFactory;
        this.timeService = timeService;
        this.eventName = eventName;
        this.keyTagMap = keyTagMap;
        this.keyFieldMap = keyFieldMap;
        this.startTime = timeService.currentTimeMillis();
    }

    public void recycle() {
        this.count = 0;
        this.startTime = timeService.currentTimeMillis();
        for (IAggregatedEventField eventField : fieldMap.values()) {
            eventField.recycle();
        }
    }

    /**
     * Increment the counter.
     */
    void incrementCount() {
        ++count;
    }

    void updateWholeNumberField(String fieldName, long fieldValue) {
        // A field name must keep one numeric kind: if it was first stored as a decimal field, this
        // cast throws ClassCastException, and the same holds the other way round in
        // updateDecimalField.
        WholeNumberField field = (WholeNumberField)fieldMap.get(fieldName);
        if (field == null) {
            field = fieldFactory.createWholeNumberField();
            fieldMap.put(fieldName, field);
        }
        field.addValue(fieldValue);
    }

    void updateDecimalField(String fieldName, double fieldValue) {
        DecimalNumberField field = (DecimalNumberField)fieldMap.get(fieldName);
        if (field == null) {
            field = fieldFactory.createDecimalNumberField();
            fieldMap.put(fieldName, field);
        }
        field.addValue(fieldValue);
    }

    public void serialize(InfluxEventConsumer consumer) {
        consumer.acceptStart();
        consumer.acceptName(eventName);
        for (Map.Entry<String, String> me : keyTagMap.entrySet()) {
            consumer.acceptTag(me.getKey(), me.getValue());
        }
        // Key fields are passed as string fields alongside the aggregated numbers.
        for (Map.Entry<String, String> keyField : this.keyFieldMap.entrySet()) {
            consumer.acceptField(keyField.getKey(), keyField.getValue());
        }
        // With no events in this window, only the name, key tags and key fields are emitted.
        if (count > 0) {
            for (Map.Entry<String, IAggregatedEventField> field : fieldMap.entrySet()) {
                IAggregatedEventField aggregatedEventField = field.getValue();
                // Skips fields that got no value this window, such as ones recycled and not fed
                // since.
                if (aggregatedEventField.getCount() == 0) {
                    continue;
                }
                if (aggregatedEventField instanceof WholeNumberField) {
                    WholeNumberField wholeNumberField = ((WholeNumberField)aggregatedEventField);
                    // Example: values 10, 15 and 35 give Min 10, Mean 20 and Max 35. Whole-number
                    // means use integer division, so 10 and 15 give a Mean of 12.
                    consumer.acceptField(field.getKey() + "Min", wholeNumberField.getMin());
                    consumer.acceptField(field.getKey() + "Mean", wholeNumberField.getMean());
                    consumer.acceptField(field.getKey() + "Max", wholeNumberField.getMax());
                }
                else if (aggregatedEventField instanceof DecimalNumberField) {
                    DecimalNumberField decimalNumberField = ((DecimalNumberField)aggregatedEventField);
                    consumer.acceptField(field.getKey() + "Min", decimalNumberField.getMin());
                    consumer.acceptField(field.getKey() + "Mean", decimalNumberField.getMean());
                    consumer.acceptField(field.getKey() + "Max", decimalNumberField.getMax());
                }
                else {
                    Preconditions.checkNotNull(aggregatedEventField, "AggregatedEventField should never be null");
                    throw new RuntimeException("Unsupported AggregatedEventField of type '" + aggregatedEventField.getClass() +
                                               "'");
                }

            }
        }
        consumer.acceptFinish();
    }

    public int getCount() {
        return count;
    }

    long getStartTime() {
        return startTime;
    }

}
