/*
 * Accepts telemetry events and sends each one, by its per-event publish method, into one of two
 * queues: AGGREGATE events go to the aggregate queue, SAMPLING and ALL events to the single-event
 * queue, and each queue is drained by its own EventPublisher with a matching consumer. start and
 * stop run under startStopLock, move runState through its four values and combine the publishers'
 * futures into one result. publish refuses events unless global publishing is on and runState
 * counts as running. The config setters that matter for aggregation run under publishChangeLock,
 * so an event's aggregation schedule is started or cancelled in step with its publish-allowed flag
 * and publish method. A nested Builder fills in defaults for any collaborator not supplied.
 */
package com.renrilin.telemetry.publish;

import com.renrilin.telemetry.ITelemetryPublisher;
import com.renrilin.telemetry.ITimeService;
import com.renrilin.telemetry.TelemetryEvent;
import com.renrilin.telemetry.TelemetryPublishSchedule;
import com.renrilin.telemetry.publish.aggregate.IAggregatedEventHandler;
import com.renrilin.telemetry.publish.aggregate.InfluxAggregatedEventHandler;
import com.renrilin.telemetry.publish.config.EventConfigProvider;
import com.renrilin.telemetry.publish.config.IEventConfigProvider;
import com.renrilin.telemetry.publish.scheduler.AggregatedEventPublishScheduler;
import com.renrilin.telemetry.publish.scheduler.EventPublishScheduler;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Optional;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class TelemetryEventPublisher
        implements ITelemetryPublisher, IConfigurableTelemetryPublisher, ILifecycleTelemetryPublisher {

    private static final Logger logger = LogManager.getLogger(TelemetryEventPublisher.class);

    /**
     * The flag marks which states let publish accept events, so STARTING already admits events
     * while STOPPING already refuses them.
     */
    enum RunState {
        STOPPED(false), STARTING(true), RUNNING(true), STOPPING(false);

        private boolean running;

        RunState(boolean running) {
            this.running = running;
        }

        public boolean isRunning() {
            return running;
        }
    }

    /**
     * Volatile because publish and the run check read it from other threads, while start, stop and
     * onStopped write it under startStopLock.
     */
    private volatile RunState runState = RunState.STOPPED;
    /**
     * Read first in publish and in isAggregationToBeScheduled; the global enable and disable
     * methods write it under publishChangeLock.
     */
    private volatile boolean publishEnabled = true;

    /**
     * Shared with both EventPublishers, so their worker loops and publish use one notion of
     * running; the production constructor derives it from runState, while the test constructor
     * accepts any implementation.
     */
    private final RunCheck runCheck;

    /**
     * publish is the only method in this class that adds to either queue: SAMPLING and ALL events
     * go to the single-event queue, AGGREGATE events to the aggregate queue.
     */
    private final ITelemetryEventQueue singleEventQueue;
    private final ITelemetryEventQueue aggregateEventQueue;
    /**
     * Guards start, stop and onStopped so that lifecycle transitions and updates to stopFuture do
     * not interleave.
     */
    private final ReentrantLock startStopLock = new ReentrantLock();
    private final ITelemetryEventWriter telemetryEventWriter;
    private final IEventConfigProvider configProvider;

    private final EventPublishScheduler gaugeScheduler;
    private final AggregatedEventPublishScheduler aggregatedScheduler;
    private final IAggregatedEventHandler aggregatedEventHandler;

    private final SingleEventConsumer singleEventConsumer;
    private final AggregateEventConsumer aggregateEventConsumer;

    /**
     * Both constructors add exactly two entries, single then aggregate; start, stop, isProcessing
     * and waitForQueueToBeEmptyMs all act on every entry.
     */
    private final List<EventPublisher> eventPublisherList = new ArrayList<>();
    /**
     * Null until the first stop; while it is not done, start fails and further stop calls return
     * this same future.
     */
    private CompletableFuture<Boolean> stopFuture;
    /**
     * Serializes publish flag, method and global enable changes, so a config read, its update and
     * the matching schedule change happen as one step.
     */
    private final ReentrantLock publishChangeLock = new ReentrantLock();

    interface RunCheck {
        boolean isRunning();
    }

    // @formatter:off
    private TelemetryEventPublisher(ITimeService timeService,
                                    ITelemetryEventQueue singleEventQueue,
                                    ITelemetryEventQueue aggregateEventQueue,
                                    ITelemetryEventWriter telemetryEventWriter,
                                    IEventConfigProvider eventConfigProvider,
                                    IEveryNthSampler everyNthSampler,
                                    EventPublishScheduler gaugeScheduler,
                                    AggregatedEventPublishScheduler aggregatedScheduler,
                                    IAggregatedEventHandler aggregatedEventHandler) {
    // @formatter:on
        this.runCheck = () -> runState.isRunning();

        this.singleEventQueue = singleEventQueue;
        this.aggregateEventQueue = aggregateEventQueue;
        this.telemetryEventWriter = telemetryEventWriter;
        this.configProvider = eventConfigProvider;

        this.gaugeScheduler = gaugeScheduler;
        this.aggregatedScheduler = aggregatedScheduler;
        this.aggregatedEventHandler = aggregatedEventHandler;

        // Both consumers share the config provider used by publish, so routing and consumption
        // read one set of per-event settings; the single consumer also gets the sampler and the
        // writer, the aggregate one the handler.
        this.singleEventConsumer = new SingleEventConsumer(eventConfigProvider, everyNthSampler, telemetryEventWriter);
        this.aggregateEventConsumer = new AggregateEventConsumer(eventConfigProvider, aggregatedEventHandler);

        // One handler instance is shared by both publishers, so a failure in either worker stops
        // the whole service through onStopped.
        UncaughtExceptionHandler uncaughtExceptionHandler = new UncaughtExceptionHandler();
        eventPublisherList.add(new EventPublisher(singleEventQueue, timeService, uncaughtExceptionHandler, runCheck,
                "Single Event Publisher", singleEventConsumer));
        eventPublisherList.add(new EventPublisher(aggregateEventQueue, timeService, uncaughtExceptionHandler, runCheck,
                "Aggregated Event Publisher", aggregateEventConsumer));
    }

    // Constructor for test
    // @formatter:off
    @VisibleForTesting
    TelemetryEventPublisher(boolean publishEnabled,
                            RunCheck runCheck,
                            ITelemetryEventQueue singleEventQueue,
                            ITelemetryEventQueue aggregateEventQueue,
                            ITelemetryEventWriter telemetryEventWriter,
                            IEventConfigProvider configProvider,
                            EventPublishScheduler gaugeScheduler,
                            AggregatedEventPublishScheduler aggregatedScheduler,
                            IAggregatedEventHandler aggregatedEventHandler,
                            SingleEventConsumer singleEventConsumer,
                            AggregateEventConsumer aggregateEventConsumer,
                            EventPublisher singleEventPublisherThread,
                            EventPublisher aggregateEventPublisherThread) {
    // @formatter:on
        this.publishEnabled = publishEnabled;
        this.runCheck = runCheck;
        this.singleEventQueue = singleEventQueue;
        this.aggregateEventQueue = aggregateEventQueue;
        this.telemetryEventWriter = telemetryEventWriter;
        this.configProvider = configProvider;

        this.gaugeScheduler = gaugeScheduler;
        this.aggregatedScheduler = aggregatedScheduler;
        this.aggregatedEventHandler = aggregatedEventHandler;
        this.singleEventConsumer = singleEventConsumer;
        this.aggregateEventConsumer = aggregateEventConsumer;

        // The test constructor injects both publishers directly instead of wiring queues to
        // consumers, so the queues passed in need not be the ones these publishers drain.
        eventPublisherList.add(singleEventPublisherThread);
        eventPublisherList.add(aggregateEventPublisherThread);
    }

    @Override
    public Future<StartResult> start() {
        CompletableFuture<StartResult> startFuture;
        startStopLock.lock();
        try {
            // A stop still in progress makes start fail at once instead of racing the shutdown; a
            // completed stopFuture does not block a restart.
            if (stopFuture != null && !stopFuture.isDone()) {
                logger.warn("Attempted to start telemetry event publisher while it was still shutting down");
                return CompletableFuture.completedFuture(StartResult.FAILED);
            }

            // Starting happens only when no publisher is running; if even one still runs, the call
            // reports ALREADY_RUNNING and touches none of them.
            boolean notRunning = eventPublisherList.stream().noneMatch(EventPublisher::isRunning);

            if (notRunning) {
                // STARTING already counts as running, so the shared run check is true before the
                // workers start and events published during startup are queued rather than
                // rejected.
                runState = RunState.STARTING;
                // The writer is started before any publisher begins draining.
                telemetryEventWriter.start();

                // Maps each publisher's start future to its name for logging; a future that yields
                // false is logged as that publisher having already been running.
                Map<CompletableFuture<Boolean>, String> startMap =
                        eventPublisherList.stream().collect(Collectors.toMap(EventPublisher::start, EventPublisher::getName));

                // allOf only waits, so every future is complete by the time get is called and get
                // does not block. Example: results true and false give FAILED, true and true give
                // STARTED.
                startFuture = CompletableFuture.allOf(startMap.keySet().toArray(new CompletableFuture[0])).thenApply(v -> {
                    logger.info("Telemetry Publishing Service Has Started");
                    boolean allStarted = startMap.entrySet().stream().allMatch(sf -> {
                        try {
                            boolean started = sf.getKey().get();
                            if (!started) {
                                logger.warn("Failed to start. {} was already running", sf.getValue());
                            }
                            return started;
                        } catch (InterruptedException | ExecutionException e) {
                            logger.debug("Failure starting telemetry publisher", e);
                            return false;
                        }
                    });

                    return allStarted ? StartResult.STARTED : StartResult.FAILED;
                });
            } else {
                startFuture = CompletableFuture.completedFuture(StartResult.ALREADY_RUNNING);
            }
        } finally {
            startStopLock.unlock();
        }

        return startFuture;
    }

    @Override
    public Future<Boolean> stop() {
        // A null wait time is passed through unchanged to each running publisher's stop.
        return stop(null);
    }

    @Override
    public Future<Boolean> stop(Long gracefulWaitTimeMs) {
        startStopLock.lock();
        try {
            // Repeated calls during shutdown share the in-flight future instead of stopping the
            // publishers twice.
            if (stopFuture != null && !stopFuture.isDone()) {
                return stopFuture;
            }
            // Only publishers that are still running are stopped; the stream runs, and each stop
            // call is issued, before runState changes below.
            Map<CompletableFuture<Boolean>, String> stopMap = eventPublisherList.stream()
                    .filter(EventPublisher::isRunning)
                    .collect(Collectors.toMap(ep -> ep.stop(gracefulWaitTimeMs), EventPublisher::getName));
            // From here publish rejects new events, because STOPPING does not count as running.
            runState = RunState.STOPPING;

            if (!stopMap.isEmpty()) {

                // After every stop future completes, the writer is stopped and each result is
                // checked; any false or exceptional result makes the overall value false.
                // onStopped then sets STOPPED and completes stopFuture with that value before
                // thenApply returns the same value.
                stopFuture = CompletableFuture.allOf(stopMap.keySet().toArray(new CompletableFuture[0])).thenApply(v -> {
                    telemetryEventWriter.stop();

                    boolean result = true;
                    try {
                        for (Map.Entry<CompletableFuture<Boolean>, String> me : stopMap.entrySet()) {
                            if (!me.getKey().get()) {
                                result = false;
                                logger.info("Failed to stop {}.", me.getValue());
                            }
                        }
                    } catch (InterruptedException | ExecutionException e) {
                        result = false;
                        logger.debug("Failure stopping telemetry publisher", e);
                    }

                    onStopped(result);
                    return result;
                });
            } else {
                // With no publisher running, stop resolves to false at once, without stopping the
                // writer or calling onStopped.
                stopFuture = CompletableFuture.completedFuture(false);
            }

        } finally {
            startStopLock.unlock();
        }
        return stopFuture;
    }

    @Override
    public boolean isProcessing() {
        // True only when the state admits events and both workers report running, so it is false
        // during a partial start and after a worker failure has run onStopped.
        return runState.isRunning() && eventPublisherList.stream().allMatch(EventPublisher::isRunning);
    }

    @Override
    public boolean isGlobalPublishingEnabled() {
        return this.publishEnabled;
    }

    @Override
    public void globallyDisablePublishing() {
        publishChangeLock.lock();
        try {
            logger.info("Globally disabling telemetry publishing.");
            this.publishEnabled = false;
            // Cancelling every aggregation schedule ends the periodic flushes, and the cleared
            // flag makes publish reject events, so nothing new is queued.
            aggregatedScheduler.cancelAllEvents();
        } finally {
            publishChangeLock.unlock();
        }
    }

    @Override
    public void globallyEnablePublishing() {
        publishChangeLock.lock();
        try {
            logger.info("Globally enabling telemetry publishing.");
            // The flag must be set before the loop, because isAggregationToBeScheduled reads it
            // and would skip every event while it is false.
            this.publishEnabled = true;

            // Schedules are recreated only for events that allow publishing and use AGGREGATE, and
            // each scheduleAggregated call restarts that event's aggregation.
            for (IEventPublishConfig eventPublishConfig : getAllEventConfigs()) {
                if (isAggregationToBeScheduled(eventPublishConfig)) {
                    scheduleAggregated(eventPublishConfig);
                }
            }
        } finally {
            publishChangeLock.unlock();
        }
    }

    /**
     * If the stop futures are already complete, thenApply runs this on the thread inside stop that
     * still holds startStopLock; that works because the lock is reentrant, but in that case
     * stopFuture is not yet assigned, so the caller gets its value from the thenApply result.
     */
    private void onStopped(boolean result) {
        startStopLock.lock();
        try {
            runState = RunState.STOPPED;
            // Null when the uncaught exception handler stops the service before any stop call.
            if (stopFuture != null) {
                stopFuture.complete(result);
            }
            logger.info("Telemetry Publishing Service Has Stopped");
        } finally {
            startStopLock.unlock();
        }
    }

    /**
     * Called from the task that scheduleAggregated registers; the handler serializes the event's
     * collected data, using the writer's pre-formatted write method as its output.
     */
    void publishAggregationForEvent(String eventName) {
        // Config is read again on every call, so a later setPublishZeroForEvent takes effect here
        // without rescheduling.
        IEventPublishConfig eventPublishConfig = configProvider.getConfig(eventName);
        aggregatedEventHandler.serialize(eventName, eventPublishConfig.isPublishZeroAllowed(),
                telemetryEventWriter::writePreFormattedTelemetryEvent);
    }

    /**
     * Returns true only when a queue accepted the event. False means publishing is disabled
     * globally, the service is not running, the event is not allowed, or the queue refused the
     * offer.
     */
    public boolean publish(TelemetryEvent telemetryEvent) {
        // The global flag is checked before the run state, so disabled publishing returns without
        // logging, while the not-running case is logged at trace level.
        if (!publishEnabled) {
            return false;
        }

        if (!runCheck.isRunning()) {
            logger.trace("Telemetry event publishing service must be running to publish events: Event:{}", telemetryEvent);
            return false;
        }

        IEventPublishConfig config = configProvider.getConfig(telemetryEvent.getName());
        if (config.isPublishAllowed()) {
            switch (config.getPublishMethod()) {
                case AGGREGATE:
                    return aggregateEventQueue.addEvent(telemetryEvent);
                case SAMPLING:
                case ALL:
                    return singleEventQueue.addEvent(telemetryEvent);
                // Any other publish method value throws to the caller instead of returning false.
                default:
                    throw new RuntimeException("Don't know how to handle unknown publish method of '"
                            + config.getPublishMethod() + "'");
            }
        } else {
            return false;
        }
    }

    @VisibleForTesting
    boolean waitForQueueToBeEmptyMs(long timeToWaitMs) {
        // allMatch stops at the first publisher whose queue does not empty in time, so the second
        // publisher is not waited on; when both are slow the total wait can reach twice the limit,
        // for example 200 ms for 100.
        return eventPublisherList.stream().allMatch(e -> e.waitForQueueToBeEmptyMs(timeToWaitMs));
    }

    public <T extends TelemetryEvent> TelemetryPublishSchedule schedule(Supplier<T> eventBuilder,
                                                                        Consumer<T> eventPublisher,
                                                                        Class<T> eventType,
                                                                        long interval,
                                                                        TimeUnit unit) {
        logger.info("Scheduling gauge for event {} to every {} {}.", eventType.getName(), interval, unit);
        // Delegates entirely to the gauge scheduler; nothing here checks the run state or
        // publishEnabled.
        return gaugeScheduler.scheduleEvent(interval, unit, eventBuilder, eventPublisher, eventType);
    }

    @Override
    public IEventPublishConfig setAggregatedEventSchedule(String eventTypeName,
                                                          long interval,
                                                          TimeUnit intervalTimeUnit) {
        logger.info("Scheduling stat aggregation for event {} to every {} {}.", eventTypeName, interval, intervalTimeUnit);
        IEventPublishConfig originalEventPublishConfig = configProvider.getConfig(eventTypeName);
        // Interval and unit must both match to count as unchanged, so 60 SECONDS replacing 1
        // MINUTES is treated as a change and reschedules.
        if (originalEventPublishConfig.getAggPublishInterval() == interval
                && originalEventPublishConfig.getAggPublishIntervalUnit() == intervalTimeUnit) {
            // No change
            return originalEventPublishConfig;
        }

        IEventPublishConfig eventPublishConfig =
                configProvider.setPublishAggIntervalForEvent(eventTypeName, interval, intervalTimeUnit);

        // A new interval takes effect only by rescheduling; if the event is not an allowed
        // AGGREGATE event, or global publishing is off, the config is stored and nothing is
        // scheduled.
        if (isAggregationToBeScheduled(eventPublishConfig)) {
            scheduleAggregated(eventPublishConfig);
        }

        return eventPublishConfig;
    }

    @Override
    public TelemetryPublishSchedule startPublishSchedulerForAggregateEvent(String eventTypeName) {
        logger.info("Starting publish scheduler for Aggregated Event '{}'", eventTypeName);
        IEventPublishConfig eventPublishConfig = configProvider.getConfig(eventTypeName);
        // Unlike the setters, this schedules regardless of publishEnabled, the publish-allowed
        // flag or the event's method.
        return scheduleAggregated(eventPublishConfig);
    }

    /**
     * All three must hold: global publishing on, the event allowed, and the method AGGREGATE.
     */
    private boolean isAggregationToBeScheduled(IEventPublishConfig eventConfig) {
        return publishEnabled && eventConfig.isPublishAllowed()
                && PublishMethod.AGGREGATE.equals(eventConfig.getPublishMethod());
    }

    private TelemetryPublishSchedule scheduleAggregated(IEventPublishConfig eventConfig) {
        // Starting or restarting the schedule for an event resets any aggregation data collected before
        aggregatedEventHandler.restartEventAggregation(eventConfig.getEventName());
        // Interval, unit and event name are taken from this config now, so a later interval change
        // only takes effect through another call here; the task itself re-reads config only for
        // publish-zero.
        return aggregatedScheduler.scheduleEvent(eventConfig.getAggPublishInterval(),
                eventConfig.getAggPublishIntervalUnit(), () -> publishAggregationForEvent(eventConfig.getEventName()),
                eventConfig.getEventName());
    }

    IEventConfigProvider getConfigProvider() {
        return configProvider;
    }

    /**
     * Passes true to onStopped, so a pending stopFuture completes as a successful stop, then stops
     * the writer and logs any Exception from it instead of letting it propagate.
     */
    private class UncaughtExceptionHandler implements Thread.UncaughtExceptionHandler {
        @Override
        public void uncaughtException(Thread t, Throwable e) {
            logger.error("Failure processing published events.  Telemetry Event Publishing Service Has Stopped.", e);
            onStopped(true);
            try {
                telemetryEventWriter.stop();
            } catch (Exception e2) {
                logger.info("Failure trying to stop telemetry writer", e2);
            }
        }
    }

    @Override
    public IEventPublishConfig setPublishAllowedForEvent(String eventName, boolean publishAllowed) {
        publishChangeLock.lock();
        try {
            IEventPublishConfig originalEventPublishConfig = configProvider.getConfig(eventName);

            // An unchanged flag returns the current config and leaves the schedule untouched.
            if (originalEventPublishConfig.isPublishAllowed() == publishAllowed) {
                // No change
                return originalEventPublishConfig;
            }

            IEventPublishConfig newEventPublishConfig =
                    configProvider.setPublishAllowedForEvent(eventName, publishAllowed);
            // Going from allowed to disallowed cancels the event's schedule whatever its method;
            // going to allowed schedules only an AGGREGATE event while global publishing is on.
            if (originalEventPublishConfig.isPublishAllowed()) {
                // Stop aggregation
                aggregatedScheduler.cancelScheduleForEvent(eventName);
            } else {
                // Start aggregation
                if (isAggregationToBeScheduled(newEventPublishConfig)) {
                    scheduleAggregated(newEventPublishConfig);
                }
            }

            logger.info("Publish allowed changed from {} to {} for event {}.",
                    originalEventPublishConfig.isPublishAllowed(), publishAllowed, eventName);

            return newEventPublishConfig;
        } finally {
            publishChangeLock.unlock();
        }
    }

    @Override
    public IEventPublishConfig setPublishZeroForEvent(String eventName, boolean publishZero) {
        // Not locked because it does not affect aggregation or publish status
        return configProvider.setPublishZeroForEvent(eventName, publishZero);
    }

    @Override
    public IEventPublishConfig setPublishMethodForEvent(String eventName, PublishMethod publishMethod) {
        publishChangeLock.lock();
        try {
            IEventPublishConfig originalEventPublishConfig = configProvider.getConfig(eventName);
            if (originalEventPublishConfig.getPublishMethod() == publishMethod) {
                // No change
                return originalEventPublishConfig;
            }

            IEventPublishConfig newEventPublishConfig = configProvider.setPublishMethodForEvent(eventName, publishMethod);

            // Leaving AGGREGATE cancels the schedule; a switch between SAMPLING and ALL reaches
            // the else branch, where isAggregationToBeScheduled is false, so nothing is scheduled.
            if (PublishMethod.AGGREGATE.equals(originalEventPublishConfig.getPublishMethod())) {
                // Stop aggregation
                aggregatedScheduler.cancelScheduleForEvent(eventName);
            } else if (isAggregationToBeScheduled(newEventPublishConfig)) {
                scheduleAggregated(newEventPublishConfig);
            }

            logger.info("Publish method changed from {} to {} for event {}.",
                    originalEventPublishConfig.getPublishMethod(), publishMethod, eventName);

            return newEventPublishConfig;
        } finally {
            publishChangeLock.unlock();
        }
    }

    @Override
    public IEventPublishConfig setSampleEveryNthForEvent(String eventName, int sampleEveryNth) {
        // Goes straight to the config provider without publishChangeLock, because no schedule in
        // this class depends on the sampling rate.
        return configProvider.setSampleEveryNthForEvent(eventName, sampleEveryNth);
    }

    @Override
    public IEventPublishConfig disableSamplingForEvent(String eventName) {
        // SAMPLING_RATE_DISABLED is not declared in this class, so it comes from one of the
        // implemented interfaces.
        return configProvider.setSampleEveryNthForEvent(eventName, SAMPLING_RATE_DISABLED);
    }

    @Override
    public Collection<IEventPublishConfig> getAllEventConfigs() {
        return configProvider.getAllConfigs();
    }

    @Override
    public IEventPublishConfig getEventConfig(String eventName) {
        return configProvider.getConfig(eventName);
    }

    /**
     * Only the time service and the writer are required; build replaces each collaborator left
     * absent with a default, and some of those defaults are made from these two.
     */
    public static class Builder {
        private final ITimeService timeService;
        private final ITelemetryEventWriter eventWriter;
        private Optional<IEventConfigProvider> eventConfigProvider = Optional.absent();
        private Optional<IEveryNthSampler> everyNthSampler = Optional.absent();
        private Optional<ITelemetryEventQueue.IQueueResultHandler> queueResultHandler = Optional.absent();
        private Optional<EventPublishScheduler> gaugeScheduler = Optional.absent();
        private Optional<AggregatedEventPublishScheduler> aggregatedScheduler = Optional.absent();
        private Optional<IAggregatedEventHandler> aggregatedEventHandler = Optional.absent();
        /**
         * One queue config is shared by both queues, so both get the same capacity settings.
         */
        private ITelemetryEventQueue.Config eventQueueConfig = ITelemetryEventQueue.Config.DEFAULT;

        public Builder(ITimeService timeService, ITelemetryEventWriter telemetryEventWriter) {

            this.timeService = Objects.requireNonNull(timeService);
            this.eventWriter = Objects.requireNonNull(telemetryEventWriter);
        }

        /**
         * @param eventConfigProvider defaults to {@link EventConfigProvider} if not specified
         */
        public Builder setEventConfigProvider(IEventConfigProvider eventConfigProvider) {
            this.eventConfigProvider = Optional.of(eventConfigProvider);
            return this;
        }

        /**
         * @param sampler defaults to {@link SingleThreadedNthSampler} default if not specified
         */
        public Builder setEveryNthSampler(IEveryNthSampler sampler) {
            this.everyNthSampler = Optional.of(sampler);
            return this;
        }

        /**
         * @param queueResultHandler defaults to {@link DropReportHandler}
         */
        public Builder setQueueResultHandler(ITelemetryEventQueue.IQueueResultHandler queueResultHandler) {
            this.queueResultHandler = Optional.of(queueResultHandler);
            return this;
        }

        /**
         * @param eventQueueConfig defaults to {@link com.renrilin.telemetry.publish.ITelemetryEventQueue.Config#DEFAULT}
         */
        public Builder setTelemetryEventQueueConfig(ITelemetryEventQueue.Config eventQueueConfig) {
            this.eventQueueConfig = eventQueueConfig;
            return this;
        }

        public Builder setGaugeScheduler(EventPublishScheduler scheduler) {
            this.gaugeScheduler = Optional.of(scheduler);
            return this;
        }

        public Builder setAggregatedScheduler(AggregatedEventPublishScheduler scheduler) {
            this.aggregatedScheduler = Optional.of(scheduler);
            return this;
        }

        public void setAggregatedEventHandler(IAggregatedEventHandler aggregatedEventHandler) {
            this.aggregatedEventHandler = Optional.of(aggregatedEventHandler);
        }

        /**
         * @return An instance of {@link TelemetryEventPublisher} built with the configured settings.
         */
        public TelemetryEventPublisher build() {
            // With no handler set, each queue gets its own DropReportHandler; a handler that was
            // set is shared by both queues.
            ITelemetryEventQueue singleEventQueue =
                    new TelemetryEventQueue(queueResultHandler.or(new DropReportHandler(timeService, DropReportHandler.Config.DEFAULT)), eventQueueConfig);

            ITelemetryEventQueue aggregateEventQueue =
                    new TelemetryEventQueue(queueResultHandler.or(new DropReportHandler(timeService, DropReportHandler.Config.DEFAULT)), eventQueueConfig);

            EventPublishScheduler gaugeScheduler = this.gaugeScheduler.or(new EventPublishScheduler());

            AggregatedEventPublishScheduler aggregatedScheduler =
                    this.aggregatedScheduler.or(new AggregatedEventPublishScheduler());

            // Defaults given as method references are created only when the Optional is absent,
            // while the aggregated handler default is always built first and uses the writer's
            // serializer.
            return new TelemetryEventPublisher(
                    timeService,
                    singleEventQueue,
                    aggregateEventQueue,
                    eventWriter,
                    eventConfigProvider.or(EventConfigProvider::new),
                    everyNthSampler.or(SingleThreadedNthSampler::new),
                    gaugeScheduler,
                    aggregatedScheduler,
                    aggregatedEventHandler.or(new InfluxAggregatedEventHandler(timeService, eventWriter.getTelemetryEventSerializer())));
        }

    }

}
