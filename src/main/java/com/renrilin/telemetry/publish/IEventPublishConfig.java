package com.renrilin.telemetry.publish;

import com.renrilin.telemetry.publish.config.EventPublishConfig;

import java.util.concurrent.TimeUnit;

/**
 * Holder for event publish configuration options
 */
public interface IEventPublishConfig {
    /**
     * @return The event name associated with this config
     */
    String getEventName();

    /**
     * @return True if the event should be published, False if not
     */
    boolean isPublishAllowed();

    /**
     * @return True if the event should even be published if its value is 0
     */
    boolean isPublishZeroAllowed();

    /**
     * If the value of this is greater than 0, when select for persistence every Nth of them.  Will
     * persist a (selectCount mod N) == 0 {@link TelemetryEvent}s.  (N = sampleEveryNth)
     *
     * @return The number assigned to sampling "every Nth". Defaults to 0, which means no sampling.
     */
    int sampleEveryNth();

    /**
     * Indicated whether sampling should occur.  {@link IEventPublishConfig#sampleEveryNth}
     * should a returned 0 or 1 then sampling is disabled.
     *
     * @return  true if sampling is enabled, otherwise false.
     */
    boolean isSamplingEnabled();

    /**
     * Returns the {@link PublishMethod} associated with the event. If it is not configured,
     * {@link PublishMethod#ALL} is used.
     *
     * @return the PublishMethod used for this event instance
     */
    PublishMethod getPublishMethod();

    /**
     * Frequency at which the {@link AggregatedTelemetryEvent} is sent to the publish stream.
     *
     * @return long representing how long to wait before publishing an aggregated telemetry event.
     * Set to 0 if schedule is not configured.
     */
    long getAggPublishInterval();

    /**
     * TimeUnit of the aggregated telemetry event publish interval. The default is MINUTES.
     *
     * @return TimeUnit instance representing the delay units.
     */
    TimeUnit getAggPublishIntervalUnit();

    /**
     * Set if events with this eventName are to be published
     * <p>
     * Note that events where the eventName is unknown, publish is turned off by default
     * </p>
     *
     * @param publishAllowed True if publish is allowed, False if not
     * @return A new instance of the config with the requested change.
     */
    IEventPublishConfig withPublishAllowed(boolean publishAllowed);

    /**
     * Set if events with this eventName are to be published when their value is 0
     * <p>
     * Note that events where the eventName is unknown, publish is turned off by default
     * </p>
     *
     * @param publishZero True if publish is allowed, False if not
     * @return A new instance of the config with the requested change.
     */
    IEventPublishConfig withPublishZero(boolean publishZero);

    /**
     * Set if events with this eventName CAN be sampled and how often events "selected" for sampling
     * will be sent to the persistent store. The default is to not allow sampling for an event
     * (sampleEveryNth set to 0 (or less)).
     * <p>
     * The count used for selection is based on the events received by this application since start up.
     * <b>Note:</b> Sampling only works on a method-by-method basis... it does not take into
     * account location in the execution flow.
     * </p>
     * <p>
     * A sampleEveryNth set to 0 (or less) or 1 results in no sampling (effectively every Nth will
     * be sent to the DB for persistence (select count mod n == 0).
     * </p>
     * <p>
     * Note that events where the eventName is unknown, publish is turned off by default
     * </p>
     *
     * @param sampleEveryNth select every Nth event received by this application for
     *                       sampling
     * @return A new instance of the config with the requested change.
     */
    IEventPublishConfig withSampleEveryNth(int sampleEveryNth);

    /**
     * Set the {@link PublishMethod} for the target event.
     *
     * @param publishMethod Name of the event to published
     * @return The published config for the event after the change
     */
    IEventPublishConfig withPublishMethod(PublishMethod publishMethod);

    /***
     * Configure the frequency and unit of time to publish the {@link AggregatedTelemetryEvent} for the
     * given event name
     *
     * @param interval long amount of time
     * @param intervalTimeUnit {@link TimeUnit} of the interval
     * @return The config for the event with the requested interval
     */
    EventPublishConfig withAggPublishInterval(long interval, TimeUnit intervalTimeUnit);

    /**
     * The default setAggregatedEventSchedule starts from EventPublishConfig.DEFAULT with this.
     * Like withAggPublishInterval, it returns the concrete EventPublishConfig rather than the
     * interface.
     */
    EventPublishConfig withEventName(String eventName);
}
