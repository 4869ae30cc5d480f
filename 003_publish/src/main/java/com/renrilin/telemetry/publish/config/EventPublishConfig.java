package com.renrilin.telemetry.publish.config;

import com.renrilin.telemetry.publish.IEventPublishConfig;

/**
 * A basic Pojo representing the configuration of a given event to be published
 *
 */
public class EventPublishConfig implements IEventPublishConfig {

    /**
     * A default configuration to be used if a configuration does not exist for a given event
     */
    public static final EventPublishConfig DEFAULT = new EventPublishConfig("default", true, 0);

    private final String eventName;
    private final boolean publishAllowed;
    private final int sampleEveryNth;

    public EventPublishConfig(String eventName, boolean publishAllowed, int sampleEveryNth) {
        this.eventName = eventName;
        this.publishAllowed = publishAllowed;
        this.sampleEveryNth = sampleEveryNth;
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
    public int sampleEveryNth() {
        return sampleEveryNth;
    }

    @Override
    public boolean isSamplingEnabled() {
        return sampleEveryNth > 0;
    }

    @Override
    public EventPublishConfig withPublishAllowed(boolean publishAllowed) {
        return new EventPublishConfig(eventName, publishAllowed, sampleEveryNth);
    }

    @Override
    public EventPublishConfig withSampleEveryNth(int sampleEveryNth) {
        return new EventPublishConfig(eventName, publishAllowed, sampleEveryNth);
    }
}
