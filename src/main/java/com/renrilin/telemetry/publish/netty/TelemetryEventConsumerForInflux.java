/*
 * Builds one Influx line-protocol line from calls made in a fixed order: name, any tags, fields,
 * then serialize, which adds a count field, an optional duration field and a nanosecond timestamp.
 * A small state machine enforces that order and throws IllegalStateException on any call out of
 * sequence, while FormatUtility backslash-escapes each part. The buffer is kept between events, so
 * reset or recycle must run before each new line. lastTime and nanos survive resets so that lines
 * made in the same millisecond get distinct timestamps.
 */
package com.renrilin.telemetry.publish.netty;

import com.renrilin.telemetry.ITimeService;
import com.renrilin.telemetry.InfluxEventConsumer;

/**
 * An implementation of {@link InfluxEventConsumer} to be used for serialization to the Influx format.
 * Accepts calls describing all component parts of a {@link com.renrilin.telemetry.TelemetryEvent} in order and then concatenates
 * those parts in a private {@link StringBuilder} sufficient to be sent to an Influx server as a metric point.
 * This class is not thread-safe.
 */
public class TelemetryEventConsumerForInflux implements InfluxEventConsumer {

    /**
     * Comma, equals sign and space separate the parts of a line, so they are escaped in tag keys,
     * tag values and field keys; event names escape only comma and space.
     */
    private static final String ESCAPE_CHARS_FOR_TAG_KEY_AND_TAG_VALUE_AND_FIELD_KEY = ",= ";
    private static final String ESCAPE_CHARS_FOR_FIELD_VALUE = "\"";
    private static final String ESCAPE_CHARS_FOR_EVENT_NAME = ", ";
    private static final char ESCAPE_CHAR = '\\';
    /**
     * These five labels only name the rejected part in exception messages.
     */
    static final String EVENT_NAME = "event name";
    static final String TAG_NAME = "tag name";
    static final String TAG_VALUE = "tag value";
    static final String FIELD_NAME = "field name";
    static final String TIMESTAMP_NAME = "timestamp";
    /**
     * Real field keys that serialize writes for the aggregate size and duration.
     */
    static final String AGGREGATE_SIZE = "count";
    static final String AGGREGATE_DURATION = "duration";
    public static final int ONE = 1;

    private final ITimeService timeService;

    /**
     * Cleared with setLength rather than replaced, so its grown capacity is reused across events.
     */
    private StringBuilder stringBuilder = new StringBuilder(200);
    /**
     * Set once serialize has run; while it is set, further serialize calls return it instead of
     * appending fields again.
     */
    private String serializedValue;

    enum State {
        NAME, TAG, FIELD, TIMESTAMP
    }

    private State state = State.NAME;

    /**
     * Millisecond of the last timestamp and how many more lines have used it; reset clears
     * neither.
     */
    private long lastTime = 0;
    private int nanos = 0;
    /**
     * Stays 1 for a single event unless recycle sets an aggregate count; duration stays null
     * unless recycle sets it.
     */
    private int count = ONE;
    private Long duration;

    public TelemetryEventConsumerForInflux(ITimeService timeService) {
        this.timeService = timeService;
    }

    /**
     * Resets all internal state to defaults, allowing the instance to be reused.
     */
    public void reset() {
        stringBuilder.setLength(0);
        serializedValue = null;
        state = State.NAME;
        count = ONE;
        duration = null;
    }

    /**
     * Resets as {@link #reset()} does, so that the next line carries an aggregate of {@code count} events collected
     * over {@code duration} milliseconds.
     */
    public void recycle(int count, long duration) {
        // Resets first so that the count and duration set next are not cleared again.
        reset();
        this.count = count;
        this.duration = duration;
    }

    public void acceptName(String eventName) {
        validateState(EVENT_NAME, State.NAME);

        // A space in a name is escaped, so "cpu load" becomes cpu\ load; an equals sign is written
        // as is.
        FormatUtility.escape(stringBuilder, validateIdentifier(EVENT_NAME, eventName), ESCAPE_CHAR, ESCAPE_CHARS_FOR_EVENT_NAME);
        state = State.TAG;
    }

    public void acceptTag(String key, String value) {
        validateState(TAG_NAME, State.TAG);

        // Tags are accepted only while state is TAG, so each appears as ,key=value between the
        // name and the first field.
        stringBuilder.append(',');
        FormatUtility.escape(stringBuilder, validateIdentifier(TAG_NAME, key), ESCAPE_CHAR,
                             ESCAPE_CHARS_FOR_TAG_KEY_AND_TAG_VALUE_AND_FIELD_KEY);
        stringBuilder.append('=');
        FormatUtility.escape(stringBuilder, validateIdentifier(TAG_VALUE, value), ESCAPE_CHAR,
                             ESCAPE_CHARS_FOR_TAG_KEY_AND_TAG_VALUE_AND_FIELD_KEY);
    }

    public void acceptField(String key, String value) {
        startField(key);

        stringBuilder.append('"');
        // A null value throws IllegalArgumentException naming the key. Inside the quotes only
        // double quotes and the backslash are escaped, so a"b is written as "a\"b".
        FormatUtility.escape(stringBuilder, String.valueOf(validateValue(key, value)), ESCAPE_CHAR, ESCAPE_CHARS_FOR_FIELD_VALUE);
        stringBuilder.append('"');
    }

    public void acceptField(String key, long value) {
        startField(key);
        stringBuilder
                .append(value)
                .append('i');
    }

    public void acceptField(String key, int value) {
        startField(key);
        stringBuilder
                .append(value)
                .append('i');
    }

    public void acceptField(String key, boolean value) {
        startField(key);
        stringBuilder.append(value);
    }

    public void acceptField(String key, float value) {
        startField(key);
        // Written in Java's decimal form, such as 1.5 or 1.0E10, with no suffix.
        stringBuilder.append(value);
    }

    public void acceptField(String key, double value) {
        startField(key);
        stringBuilder.append(value);
    }

    private void startField(String key) {
        // A field can follow the tag section or an earlier field; calling one before acceptName
        // throws.
        validateState(FIELD_NAME, State.TAG, State.FIELD);

        // The first field is set off from the tags by a space and later fields by commas. For
        // example, name cpu, tag host=a and fields x and y give cpu,host=a x=1i,y=2i.
        if (State.FIELD == state) {
            stringBuilder.append(',');
        } else {
            stringBuilder.append(' ');
            state = State.FIELD;
        }
        FormatUtility.escape(stringBuilder, validateIdentifier(FIELD_NAME, key), ESCAPE_CHAR,
                             ESCAPE_CHARS_FOR_TAG_KEY_AND_TAG_VALUE_AND_FIELD_KEY);
        stringBuilder.append('=');
    }

    public String serialize() {
        // Without this early return, a second call would append count again, and startField would
        // throw because state is already TIMESTAMP.
        if (serializedValue != null) {
            return serializedValue;
        }
        // Count is always written, so every line has at least one field.
        acceptField(AGGREGATE_SIZE, count);
        if (duration != null) {
            acceptField(AGGREGATE_DURATION, duration.longValue());
        }

        validateState(TIMESTAMP_NAME, State.TAG, State.FIELD);

        final long currentTime = timeService.currentTimeMillis();
        // Six more digits follow the milliseconds, which turns the timestamp into nanoseconds.
        stringBuilder.append(' ').append(currentTime);

        // Lines made in the same millisecond get rising suffixes: three lines at 1000 ms end as
        // 1000000000, 1000000001 and 1000000002.
        if (lastTime == currentTime) {
            FormatUtility.appendRightDigits(stringBuilder, ++nanos, 6);
        } else {
            nanos = 0;
            stringBuilder.append("000000");
        }
        lastTime = currentTime;

        serializedValue = stringBuilder.toString();

        // From here, every accept call throws until reset or recycle is called.
        state = State.TIMESTAMP;
        return serializedValue;
    }

    private static Object validateValue(String name, Object value) {
        if (value == null) {
            throw new IllegalArgumentException("Field '"+ name +"' must not be null");
        }
        return value;
    }

    private static String validateIdentifier(String name, String value) {
        if (value == null) {
            throw new IllegalArgumentException(name + " must not be null");
        }
        return value;
    }

    /**
     * Throws unless the current state is one of those listed; type is used only in the message.
     */
    private void validateState(String type, State... states) {
        for (State state : states) {
            if (state == this.state) {
                return;
            }
        }
        throw new IllegalStateException("Can not accept " + type + " when in state: " + this.state);
    }
}
