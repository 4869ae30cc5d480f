package com.renrilin.telemetry.publish.config;

import com.renrilin.telemetry.publish.IEventPublishConfig;

import java.util.Collection;

public interface IEventConfigProvider {

    public IEventPublishConfig getConfig(String eventName);

    public void setConfig(IEventPublishConfig configuration);

    public IEventPublishConfig setPublishAllowedForEvent(String eventName, boolean publishAllowed);

    public IEventPublishConfig setSampleEveryNthForEvent(String eventName, int sampleEveryNth);

    public Collection<IEventPublishConfig> getAllConfigs();

}
