/*
 * Keeps per-event publish settings in an immutable map, and each change replaces the whole map, so
 * readers never lock and always see a complete map. Every mutator holds the object's lock and ends
 * in setConfig, which rebuilds the map so that the given entry replaces any entry with the same
 * event name. A lookup for an unknown event returns EventPublishConfig.DEFAULT. The single-field
 * setters start from the stored entry, or from default values under the event's name, and change
 * one field.
 */
package com.renrilin.telemetry.publish.config;

import com.renrilin.telemetry.publish.IEventPublishConfig;
import com.renrilin.telemetry.publish.PublishMethod;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.UnaryOperator;

public class EventConfigProvider implements IEventConfigProvider {

    /**
     * Volatile so that a map published by setConfig is visible to getConfig and getAllConfigs,
     * which read it without locking; it starts empty.
     */
    private volatile ImmutableMap<String, IEventPublishConfig> configurationMap = new ImmutableMap.Builder<String, IEventPublishConfig>().build();

    public IEventPublishConfig getConfig(String eventName) {
        // A null name throws NullPointerException. An unknown name gets the shared DEFAULT, whose
        // event name is "default", not the requested one.
        Preconditions.checkNotNull(eventName);
        return configurationMap.getOrDefault(eventName, EventPublishConfig.DEFAULT);
    }

    synchronized public void setConfig(IEventPublishConfig configuration) {
        // ImmutableMap.Builder rejects duplicate keys when built, so any entry with the same name
        // is skipped and the new config is added last; the replaced event therefore moves to the
        // end of iteration order.
        ImmutableMap.Builder<String, IEventPublishConfig> builder = new ImmutableMap.Builder<>();
        for (Map.Entry<String, IEventPublishConfig> me : configurationMap.entrySet()) {
            if (!me.getKey().equals(configuration.getEventName())) {
                builder.put(me.getKey(), me.getValue());
            }
        }
        builder.put(configuration.getEventName(), configuration);

        // One volatile write publishes the new map, and readers that already hold the old map keep
        // using it.
        configurationMap = builder.build();
    }

    synchronized public IEventPublishConfig setPublishAllowedForEvent(String eventName, boolean publishAllowed) {
        final IEventPublishConfig eventPublishConfig = configurationMap.get(eventName);
        final IEventPublishConfig newConfig;

        if (eventPublishConfig == null) {
            // With no entry yet, this builds a config with the requested flag and DEFAULT's
            // sampling stride; the other fields take the constructor defaults, which match
            // DEFAULT.
            newConfig = new EventPublishConfig(eventName, publishAllowed, EventPublishConfig.DEFAULT.sampleEveryNth());
        } else {
            newConfig = eventPublishConfig.withPublishAllowed(publishAllowed);
        }

        this.setConfig(newConfig);
        return newConfig;
    }

    synchronized public IEventPublishConfig setSampleEveryNthForEvent(String eventName, int sampleEveryNth) {
        final IEventPublishConfig eventPublishConfig = configurationMap.get(eventName);
        final IEventPublishConfig newConfig;

        if (eventPublishConfig == null) {
            newConfig = new EventPublishConfig(eventName, EventPublishConfig.DEFAULT.isPublishAllowed(), sampleEveryNth);
        } else {
            newConfig = eventPublishConfig.withSampleEveryNth(sampleEveryNth);
        }

        this.setConfig(newConfig);
        return newConfig;
    }

    /**
     * Not synchronized itself; changeConfig takes the lock, so the read, change and store happen
     * as one step.
     */
    public IEventPublishConfig setPublishZeroForEvent(String eventName, boolean publishZero) {
        return changeConfig(eventName, config -> config.withPublishZero(publishZero));
    }

    public IEventPublishConfig setPublishMethodForEvent(String eventName, PublishMethod publishMethod) {
        return changeConfig(eventName, config -> config.withPublishMethod(publishMethod));
    }

    public IEventPublishConfig setPublishAggIntervalForEvent(String eventName, long interval, TimeUnit unit) {
        return changeConfig(eventName, config -> config.withAggPublishInterval(interval, unit));
    }

    /**
     * Reading, changing and storing under one lock means two concurrent single-field updates to
     * the same event cannot overwrite each other. For example, setPublishZeroForEvent("x", true)
     * on an unknown "x" copies DEFAULT, renames the copy to "x" and then sets publishZero.
     */
    synchronized private IEventPublishConfig changeConfig(String eventName, UnaryOperator<IEventPublishConfig> change) {
        final IEventPublishConfig eventPublishConfig = configurationMap.get(eventName);
        final IEventPublishConfig newConfig = change.apply(
                eventPublishConfig == null ? EventPublishConfig.DEFAULT.withEventName(eventName) : eventPublishConfig);

        this.setConfig(newConfig);
        return newConfig;
    }

    public Collection<IEventPublishConfig> getAllConfigs() {
        // Returns the values of the map current at the time of the call; later setConfig calls
        // swap in a new map and are not reflected.
        return configurationMap.values();
    }
}
