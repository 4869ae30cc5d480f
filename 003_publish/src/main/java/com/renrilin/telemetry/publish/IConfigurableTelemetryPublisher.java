package com.renrilin.telemetry.publish;

import java.util.Collection;

public interface IConfigurableTelemetryPublisher {

	int SAMPLING_RATE_DISABLED = 0;

	/**
	 * Prevent telemetry events from being processed.
	 */
    void globallyDisablePublishing();

    /**
     * Allow telemetry events to be processed.
     */
    void globallyEnablePublishing();

    /**
     * @return true if all telemetry events are allowed to be processed.
     */
    boolean isGlobalPublishingEnabled();


	boolean isProcessing();

    /**
     * Set whether the publisher is enabled for a given event, a.k.a. whether
     * to call the writer.
     *
     * @param eventName         Name representing the event.
     * @param publishAllowed    true to enable publishing for the event; otherwise false.
     */
    IEventPublishConfig setPublishAllowedForEvent(String eventName, boolean publishAllowed);

    /**
     *
     * @param eventName Name representing the event.
     * @param sampleEveryNth 1 samples every event, 10 samples every 10th event, etc.
     */
    IEventPublishConfig setSampleEveryNthForEvent(String eventName, int sampleEveryNth);

    /**
     * Disable sampling for a given event. In effect this equivalent to setting sampling to 1 but it allows for
     * more meaningful logging.
     */
    IEventPublishConfig disableSamplingForEvent(String eventName);

    /**
     * Gets all cataloged event publication configuration entries. Items that have not been modified from it's initalized
     * are not cataloged.
     *
     * @return A collection of stored overrides. Will return an empty collection if there are none in the catalog.
     */
    Collection<IEventPublishConfig> getAllEventConfigs();

    /**
     * Gets the configuration entry for one or more events that have been modified. If there is not previous entry in
     * the catalog the default state will be returned.
     *
     * @param eventName The name of the event to retrieve configurationr or events.
     * @return  An {@link IEventPublishConfig} if one exists or the default configuration if not.
     */
    IEventPublishConfig getEventConfig(String eventName);
}
