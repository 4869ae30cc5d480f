/*
 * Contract for reading per-event publish settings and changing them one field at a time. Each
 * single-field setter returns the config it stored. getAllConfigs exposes the stored entries.
 */
package com.renrilin.telemetry.publish.config;

import com.renrilin.telemetry.publish.IEventPublishConfig;
import com.renrilin.telemetry.publish.PublishMethod;

import java.util.Collection;
import java.util.concurrent.TimeUnit;

public interface IEventConfigProvider {

    /**
     * EventConfigProvider returns a default config, not null, for a name it has no entry for.
     */
    public IEventPublishConfig getConfig(String eventName);

    public void setConfig(IEventPublishConfig configuration);

    public IEventPublishConfig setPublishAllowedForEvent(String eventName, boolean publishAllowed);

    public IEventPublishConfig setSampleEveryNthForEvent(String eventName, int sampleEveryNth);

    public IEventPublishConfig setPublishZeroForEvent(String eventName, boolean publishZero);

    public IEventPublishConfig setPublishMethodForEvent(String eventName, PublishMethod publishMethod);

    public IEventPublishConfig setPublishAggIntervalForEvent(String eventName, long interval, TimeUnit unit);

    public Collection<IEventPublishConfig> getAllConfigs();

}
