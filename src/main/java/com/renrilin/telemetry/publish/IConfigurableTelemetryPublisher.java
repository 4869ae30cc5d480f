package com.renrilin.telemetry.publish;

import com.renrilin.telemetry.NoOpTelemetryPublishSchedule;
import com.renrilin.telemetry.TelemetryPublishSchedule;
import com.renrilin.telemetry.publish.config.EventPublishConfig;

import java.util.Collection;
import java.util.concurrent.TimeUnit;

/**
 * Interface for an object that allows configuration of event publishing
 */
public interface IConfigurableTelemetryPublisher {

    /**
     * Stored as sampleEveryNth; 0 is not above zero, so the single consumer skips the sampler and
     * writes every event.
     */
    int SAMPLING_RATE_DISABLED = 0;

    /**
     * Globally turns off telemetry event publishing
     */
    void globallyDisablePublishing();

    /**
     * Globally turns on telemetry event publishing.
     */
    void globallyEnablePublishing();

    /**
     * Globally checks if telemetry event publishing is enabled
     *
     * @return True if enabled, false if not.
     */
    boolean isGlobalPublishingEnabled();

    /**
     * @return True if the publisher is currently processing events, False if not
     */
    boolean isProcessing();

    /**
     * Set if events with this eventName are to be published
     * <p>
     * Note that events where the eventName is unknown, publish is turned off by default
     * </p>
     *
     * @param eventName      Name of the event where publish is allowed
     * @param publishAllowed True if publish is allowed, False if not
     * @return The published config for the event after the change
     */
    IEventPublishConfig setPublishAllowedForEvent(String eventName, boolean publishAllowed);

    /**
     * Set if events with this eventName are to be published when their value is 0
     * <p>
     * Note that events where the eventName is unknown, publish is turned off by default
     * </p>
     *
     * @param eventName   Name of the event to published
     * @param publishZero True if publish is allowed, False if no
     * @return The published config for the event after the change
     */
    IEventPublishConfig setPublishZeroForEvent(String eventName, boolean publishZero);

    /**
     * Set the {@link PublishMethod} for the target event.
     *
     * @param eventName     Name of the event to set the publish method for
     * @param publishMethod Name of the event to published
     * @return The published config for the event after the change
     */
    IEventPublishConfig setPublishMethodForEvent(String eventName, PublishMethod publishMethod);

    /**
     * Set if events with this eventName CAN be sampled and how often a given 'send to publish' will occur.
     * The default is to not allow sampling for an event (sampleEveryNth set to 0 (or less)).
     * <p>
     * The count used for selection is based on the named events received by this application since start up.
     * <b>Note:</b> Sampling only works on a method-by-method basis... it does not take into account location in the execution flow.
     * </p>
     * <p>
     * A sampleEveryNth set to 0 (or less) or 1 results in no sampling (effectively every Nth will be sent to the DB for persistence (select count mod n == 0).
     * </p>
     * <p>
     * Note that events where the eventName is unknown, publish is turned off by default
     * </p>
     *
     * @param eventName      Name of the event where publish is allowed
     * @param sampleEveryNth select every Nth event received by this application for sampled
     * @return The config for the event after the change.
     */
    IEventPublishConfig setSampleEveryNthForEvent(String eventName, int sampleEveryNth);

    /**
     * Disable sampling for a given event. In effect this equivalent to setting sampling to 1 but it allows for
     * more meaningful logging.
     */
    IEventPublishConfig disableSamplingForEvent(String eventName);

    /**
     * @return All of the currently tracked Event Configs
     */
    Collection<IEventPublishConfig> getAllEventConfigs();

    /**
     * Get the event rule if it exists
     *
     * @param eventName Unique name of the event type
     * @return IEventPublishConfig instance or Null if no rule for that event name
     */
    IEventPublishConfig getEventConfig(String eventName);

    /**
     * Set the publish method to 'aggregate' and set the schedule for the aggregation
     *
     * NOTE: The default is a no-operation
     *
     * @param eventTypeName the target event for publish method and scheduling
     * @param interval the frequency at which the aggregate summary will be published
     * @param intervalTimeUnit the TimeUnit applied to the interval (i.e. minutes, seconds, etc)
     * @return IEventPublishConfig instance for target event
     */
    default IEventPublishConfig setAggregatedEventSchedule(String eventTypeName, long interval,
            TimeUnit intervalTimeUnit) {
        // Builds a config from the default with this name and interval, but stores nothing and
        // schedules nothing. Implementations that aggregate override it.
        return EventPublishConfig.DEFAULT.withEventName(eventTypeName)
                .withAggPublishInterval(interval, intervalTimeUnit);
    }

    /***
     * Launch a thread to handle periodic publishing for the the target event
     *
     * NOTE: The default is a no-operation implementation that does nothing
     *
     * @param eventTypeName the target event for scheduling
     * @return TelemetryPublishSchedule instance used to run the aggregate scheduling for target event
     */
    default TelemetryPublishSchedule startPublishSchedulerForAggregateEvent(String eventTypeName) {
        // Returns a schedule whose cancel and reschedule do no work.
        return new NoOpTelemetryPublishSchedule();
    }
}
