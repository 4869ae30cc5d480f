/*
 * Turns the callbacks of a serialized telemetry event into updates on an aggregated event's
 * sub-groups. recycle binds the target event, and acceptStart clears the per-event state. Key
 * fields and key tags then build up a key string, and acceptName uses that key to find or create
 * the sub-group and count one occurrence. Numeric fields after that feed the sub-group's
 * statistics. Sub-group lookup and creation check that the calling thread holds the event's lock,
 * so these calls must run inside the event's executeWithinMyLock.
 */
package com.renrilin.telemetry.publish.aggregate;

import com.renrilin.telemetry.InfluxEventConsumer;
import com.google.common.base.Preconditions;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

class InfluxAggregatedEventConsumer implements InfluxEventConsumer {
    private StringBuilder keyBuilder = new StringBuilder();
    private final List<String> keyFieldName = new ArrayList<>();
    private final List<String> keyFieldValue = new ArrayList<>();
    private final List<String> keyTagName = new ArrayList<>();
    private final List<String> keyTagValue = new ArrayList<>();
    /**
     * Set by recycle; acceptName dereferences it, so recycle must be called before any event is
     * accepted.
     */
    private InfluxAggregatedEvent influxAggregatedEvent;
    /**
     * Null after acceptStart until acceptName resolves it. The numeric acceptField overloads
     * dereference it, so they throw NullPointerException if they arrive before acceptName.
     */
    private InfluxAggregatedEventSubGroup influxAggregatedEventSubGroup;

    /**
     * MUST be called prior to using this consumer.
     */
    public void recycle(InfluxAggregatedEvent influxAggregatedEvent) {
        this.influxAggregatedEvent = influxAggregatedEvent;
    }

    @Override
    public void acceptStart() {
        keyFieldName.clear();
        keyFieldValue.clear();
        keyTagName.clear();
        keyTagValue.clear();
        keyBuilder.setLength(0); // reuse the existing StringBuilder instead of creating a new one
        influxAggregatedEventSubGroup = null;
    }

    public void acceptKeyField(String fieldName, String fieldValue) {
        keyFieldName.add(fieldName);
        keyFieldValue.add(fieldValue);
        // Only key fields and key tags shape the key, in the order they are received, so the same
        // pairs in a different order land in a different sub-group.
        keyBuilder.append("|").append(fieldName).append("=").append(fieldValue);
    }

    /**
     * String fields, boolean fields and non-key tags leave no trace in the aggregate.
     */
    @Override
    public void acceptField(String name, String value) {
        // ignore on purpose
    }

    /**
     * All of the tags from event message key.
     */
    public void acceptKeyTag(String tagName, String tagValue) {
        keyTagName.add(tagName);
        keyTagValue.add(tagValue);
        keyBuilder.append("|").append(tagName).append("=").append(tagValue);
    }

    @Override
    public void acceptName(String name) {
        // Key fields and tags accepted after this call are not part of the key. Example: name cpu,
        // then key field host=a, then key tag region=x gives the key event=cpu|host=a|region=x.
        String key = "event=" + name + keyBuilder.toString();
        influxAggregatedEventSubGroup = influxAggregatedEvent.getAggregatedEventSubGroup(key);

        // If this aggregated event does not exist yet then create it
        if (influxAggregatedEventSubGroup == null) {
            Preconditions.checkState(keyFieldName.size() == keyFieldValue.size(),
                       "Key field name size of " + keyFieldName.size() +
                       " does not equal key field value size of " +
                       keyFieldValue.size());
            Preconditions.checkState(keyTagName.size() == keyTagValue.size(),
                       "Key tag name size of " + keyTagName.size() +
                       " does not equal key tag value size of " +
                       keyTagValue.size());
            // If a name repeats, the map keeps only its last value, while the key string keeps
            // both pairs.
            LinkedHashMap<String, String> keyTagMap = new LinkedHashMap<String, String>();
            for (int i = 0; i < keyTagName.size(); ++i) {
                keyTagMap.put(keyTagName.get(i), keyTagValue.get(i));
            }
            LinkedHashMap<String, String> keyFieldMap = new LinkedHashMap<String, String>();
            for (int i = 0; i < keyFieldName.size(); ++i) {
                keyFieldMap.put(keyFieldName.get(i), keyFieldValue.get(i));
            }
            influxAggregatedEventSubGroup = influxAggregatedEvent.createAggregatedEventSubGroup(key,
                                                                                                keyTagMap,
                                                                                                keyFieldMap);
        }
        // Counts one event per acceptName call, whether the sub-group was just created or already
        // existed.
        influxAggregatedEventSubGroup.incrementCount();
    }

    /**
     * Any other tags are ignored.
     */
    @Override
    public void acceptTag(String tagName, String tagValue) {

    }

    @Override
    public void acceptField(String fieldName, long fieldValue) {
        influxAggregatedEventSubGroup.updateWholeNumberField(fieldName, fieldValue);
    }

    /**
     * int values widen to long and float values widen to double, so they share the statistics of
     * their long and double counterparts.
     */
    public void acceptField(String fieldName, int fieldValue) {
        influxAggregatedEventSubGroup.updateWholeNumberField(fieldName, fieldValue);
    }

    public void acceptField(String fieldName, boolean fieldValue) {

    }

    public void acceptField(String fieldName, float fieldValue) {
        influxAggregatedEventSubGroup.updateDecimalField(fieldName, fieldValue);
    }

    @Override
    public void acceptField(String fieldName, double fieldValue) {
        influxAggregatedEventSubGroup.updateDecimalField(fieldName, fieldValue);
    }

}
