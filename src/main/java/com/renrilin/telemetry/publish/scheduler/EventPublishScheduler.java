package com.renrilin.telemetry.publish.scheduler;

import com.renrilin.telemetry.TelemetryEvent;
import com.google.common.base.Preconditions;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This main responsibility of this class is to allow arbitrary classes to periodically construct and publish an
 * {@code TelemetryEvent} at a regular schedule.
 * <p>
 * Events are scheduled at a fixed rate on a pool of daemon threads.
 */
public class EventPublishScheduler
{
    private static final Logger log = LogManager.getLogger(EventPublishScheduler.class);
    public static final int DEFAULT_SCHEDULER_THREADS = 2;

    private final ScheduledExecutorService scheduler;
    private final Set<EventSchedule<?>> scheduledEvents;

    public EventPublishScheduler()
    {
        this(DEFAULT_SCHEDULER_THREADS);
    }

    public EventPublishScheduler(int numThreads)
    {
        Preconditions.checkArgument(numThreads > 0, "Must specify a positive number of threads");

        scheduledEvents = new HashSet<>();
        // Daemon threads do not keep the JVM alive once all other threads finish.
        ThreadFactory threadFactory = new ThreadFactoryBuilder().setDaemon(true)
                .setNameFormat("telemetry-scheduler-%d")
                .setUncaughtExceptionHandler(
                        (t, e) -> log.warn("Telemetry scheduler thread has died unexpectedly. thread={} exception={}", t, e))
                .build();

        // The rejection handler logs instead of throwing, so a rejected submission does not raise
        // an exception to the caller of scheduleEvent.
        ScheduledThreadPoolExecutor threadPoolScheduler = new ScheduledThreadPoolExecutor(numThreads,
                threadFactory,
                (r, executor) -> log.warn("Unable to schedule task {} on executor {}", r, executor));

        this.scheduler = threadPoolScheduler;
        // Cancelled periodic tasks leave the work queue at once instead of waiting there until
        // their next trigger time.
        threadPoolScheduler.setRemoveOnCancelPolicy(true);
        // Creates all core threads now, so the first scheduled event does not pay for thread
        // start-up.
        threadPoolScheduler.prestartAllCoreThreads();
    }

    /**
     * Uses the given executor and set directly without copying them; this instance then reads and
     * changes that set.
     */
    EventPublishScheduler(ScheduledExecutorService scheduler, Set<EventSchedule<?>> scheduleSet)
    {
        this.scheduler = scheduler;
        this.scheduledEvents = scheduleSet;
    }

    /**
     * Synchronized to ensure thread safety with {@link #scheduleEvent} and {@link #cancelEventSchedule}, so the
     * copy is taken from a consistent {@code #scheduledEvents} data structure.
     *
     * @return A full copy of all EventSchedules currently under management.
     */
    public synchronized Set<EventSchedule<?>> getAllEventSchedules()
    {
        return new HashSet<>(scheduledEvents);
    }

    /**
     * @return A full copy of all EventSchedules currently under management for a given eventType.
     */
    public synchronized <T extends TelemetryEvent> List<EventSchedule<?>> getAllSchedulesForEventType(Class<T> type)
    {
        return scheduledEvents
                .stream()
                .filter(s -> s.eventType.equals(type))
                .collect(Collectors.toList());
    }

    /**
     * @return An Optional containing an EventSchedule if one if found that is managed by this class.
     */
    public synchronized <T extends TelemetryEvent> Optional<EventSchedule<?>> getScheduleByTypeAndId(Class<T> type,
                                                                                                     int id)
    {
        // Calling the other synchronized method is fine because the monitor is reentrant.
        return getAllSchedulesForEventType(type).stream().filter(s -> s.scheduleId == id).findFirst();
    }

    /**
     * Cancels the given schedule and schedules its task again with the new interval.
     *
     * @return A new EventSchedule with the updated interval and the original task, or the given schedule if it was
     *         not under management.
     */
    public synchronized <T extends TelemetryEvent> EventSchedule<T> changeEventSchedule(EventSchedule<T> schedule,
                                                                                        long newTime,
                                                                                        TimeUnit unit)
    {
        // Cancel and reschedule run under one lock, so no reader sees both schedules or neither.
        // The replacement gets a new scheduleId and runs at once, since the initial delay is zero.
        if (cancelEventSchedule(schedule))
        {
            return scheduleEvent(newTime, unit, schedule.task, schedule.eventType);
        }
        else
        {
            return schedule;
        }
    }

    public synchronized <T extends TelemetryEvent> boolean cancelEventSchedule(EventSchedule<T> schedule)
    {
        // Removal comes first, so cancelling the same schedule twice returns false the second
        // time. Matching uses only eventType and scheduleId.
        boolean removed = scheduledEvents.remove(schedule);
        if (!removed)
        {
            return false;
        }
        ScheduledFuture<?> taskHandle = schedule.future;
        if (!taskHandle.isDone())
        {
            // Passing true interrupts a run that is already in progress.
            if (!taskHandle.cancel(true))
            {
                log.info("Problem canceling schedule for event. schedule={}. future={}", schedule, taskHandle);
            }
        }
        return true;
    }

    /**
     * Given a supplier of telemetry events; schedule the creation and publication of that event at the provided fixed
     * rate interval.
     * <p>
     * The supplier and publisher are wrapped in a Runnable inside a try/catch. Exceptions thrown while building or
     * publishing an event are logged to a debug logger and suppressed, so the schedule keeps running.
     *
     * @param eventBuilder The {@code Supplier<T>} which creates a new instance of your event each interval
     * @param eventPublisher The {@code Consumer<T>} which delegates publication of the event each interval.
     * @return An EventSchedule to manage active telemetry events being periodically published.
     */
    public <T extends TelemetryEvent> EventSchedule<T> scheduleEvent(long period,
                                                                     TimeUnit unit,
                                                                     Supplier<T> eventBuilder,
                                                                     Consumer<T> eventPublisher,
                                                                     Class<T> eventType)
    {
        // An exception escaping a fixed-rate task stops every later run, so Exceptions are caught
        // here. An Error still ends the schedule.
        Runnable schedulableTask = () -> {
            try
            {
                T toPublish = eventBuilder.get();
                eventPublisher.accept(toPublish);
            }
            catch (Exception e)
            {
                log.debug("Scheduled event threw exception. Suppressing and keeping schedule. event={}, e={}", eventType, e);
            }
        };
        return scheduleEvent(period, unit, schedulableTask, eventType);
    }

    /**
     * Schedule at fixed rate.
     */
    private synchronized <T extends TelemetryEvent> EventSchedule<T> scheduleEvent(long period,
                                                                                   TimeUnit unit,
                                                                                   Runnable task,
                                                                                   Class<T> type)
    {
        // The initial delay is zero, so the first run starts immediately. A run that outlasts the
        // period delays the next one, and runs never overlap.
        ScheduledFuture<?> future = scheduler.scheduleAtFixedRate(task, 0, period, unit);
        EventSchedule<T> schedule = new EventSchedule<>(type, period, unit, future, task, this);
        scheduledEvents.add(schedule);
        return schedule;
    }
}
