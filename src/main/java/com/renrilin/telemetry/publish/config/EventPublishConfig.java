/*
 * Immutable value that holds one event's publish settings: the allow flag, sampling stride,
 * zero-publishing flag, publish method and aggregation interval. Every with-method copies all
 * fields into a new instance and replaces only the one it names, so instances can be shared
 * between threads and kept in the provider's map. The public constructor takes the name, allow
 * flag and stride, and fills the remaining settings with fixed defaults.
 */
package com.renrilin.telemetry.publish.config;

import com.renrilin.telemetry.publish.IEventPublishConfig;
import com.renrilin.telemetry.publish.PublishMethod;

import java.util.concurrent.TimeUnit;

/**
 * A basic Pojo representing the configuration of a given event to be published
 *
 */
public class EventPublishConfig implements IEventPublishConfig {

    /**
     * A default configuration to be used if a configuration does not exist for a given event
     */
    public static final EventPublishConfig DEFAULT = new EventPublishConfig("default", true, 0);

    /**
     * Name under which the provider's map stores this config.
     */
    private final String eventName;
    private final boolean publishAllowed;
    /**
     * Sampling stride; 0 and 1 both leave sampling off, as isSamplingEnabled shows.
     */
    private final int sampleEveryNth;
    private final boolean publishZero;
    private final PublishMethod publishMethod;
    private final long aggPublishInterval;
    private final TimeUnit aggPublishIntervalUnit;

    public EventPublishConfig(String eventName, boolean publishAllowed, int sampleEveryNth) {
        // Defaults are: zeros not published, PublishMethod.ALL, and an aggregation interval of 0
        // minutes.
        this(eventName, publishAllowed, sampleEveryNth, false, PublishMethod.ALL, 0, TimeUnit.MINUTES);
    }

    /**
     * Private, so code outside the class can set the last four fields only by copying through the
     * with-methods.
     */
    private EventPublishConfig(String eventName, boolean publishAllowed, int sampleEveryNth, boolean publishZero,
                               PublishMethod publishMethod, long aggPublishInterval, TimeUnit aggPublishIntervalUnit) {
        this.eventName = eventName;
        this.publishAllowed = publishAllowed;
        this.sampleEveryNth = sampleEveryNth;
        this.publishZero = publishZero;
        this.publishMethod = publishMethod;
        this.aggPublishInterval = aggPublishInterval;
        this.aggPublishIntervalUnit = aggPublishIntervalUnit;
    }

    @Override
    public String getEventName() {
        return eventName;
    }

    @Override
    public boolean isPublishAllowed() {
        return publishAllowed;
    }

    @Override
    public boolean isPublishZeroAllowed() {
        return publishZero;
    }

    @Override
    public int sampleEveryNth() {
        return sampleEveryNth;
    }

    @Override
    public boolean isSamplingEnabled() {
        // Only a stride above 1 counts as sampling, so DEFAULT's 0 disables it just as an explicit
        // 1 does.
        return sampleEveryNth > 1;
    }

    @Override
    public PublishMethod getPublishMethod() {
        return publishMethod;
    }

    @Override
    public long getAggPublishInterval() {
        return aggPublishInterval;
    }

    @Override
    public TimeUnit getAggPublishIntervalUnit() {
        return aggPublishIntervalUnit;
    }

    @Override
    public EventPublishConfig withPublishAllowed(boolean publishAllowed) {
        // Every other field is copied unchanged. Each with-method below follows the same pattern,
        // so a new field must be added to every copy.
        return new EventPublishConfig(eventName, publishAllowed, sampleEveryNth, publishZero, publishMethod,
                                      aggPublishInterval, aggPublishIntervalUnit);
    }

    @Override
    public EventPublishConfig withPublishZero(boolean publishZero) {
        return new EventPublishConfig(eventName, publishAllowed, sampleEveryNth, publishZero, publishMethod,
                                      aggPublishInterval, aggPublishIntervalUnit);
    }

    @Override
    public EventPublishConfig withSampleEveryNth(int sampleEveryNth) {
        return new EventPublishConfig(eventName, publishAllowed, sampleEveryNth, publishZero, publishMethod,
                                      aggPublishInterval, aggPublishIntervalUnit);
    }

    @Override
    public EventPublishConfig withPublishMethod(PublishMethod publishMethod) {
        return new EventPublishConfig(eventName, publishAllowed, sampleEveryNth, publishZero, publishMethod,
                                      aggPublishInterval, aggPublishIntervalUnit);
    }

    @Override
    public EventPublishConfig withAggPublishInterval(long aggPublishInterval, TimeUnit aggPublishIntervalUnit) {
        // Interval and unit are replaced together so that the number is always read in the unit it
        // was set with.
        return new EventPublishConfig(eventName, publishAllowed, sampleEveryNth, publishZero, publishMethod,
                                      aggPublishInterval, aggPublishIntervalUnit);
    }

    @Override
    public EventPublishConfig withEventName(String eventName) {
        // The provider uses this to turn DEFAULT into a starting point for a named event without
        // changing the shared DEFAULT.
        return new EventPublishConfig(eventName, publishAllowed, sampleEveryNth, publishZero, publishMethod,
                                      aggPublishInterval, aggPublishIntervalUnit);
    }
}
