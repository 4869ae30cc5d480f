package com.renrilin.telemetry.publish.scheduler;

import com.renrilin.telemetry.NoOpTelemetryPublishSchedule;
import com.renrilin.telemetry.TelemetryPublishSchedule;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Runs the publishing of an aggregated event's summary at the end of every collection window, on a daemon thread.
 * Each event name has at most one schedule.
 */
public class AggregatedEventPublishScheduler
{
    private final ScheduledThreadPoolExecutor scheduler;
    private final Map<String, AggregatedEventSchedule> scheduledEvents = new HashMap<>();

    public AggregatedEventPublishScheduler()
    {
        // One daemon thread runs every window, so publishes never overlap one another and the
        // thread never keeps the JVM alive on exit.
        scheduler = new ScheduledThreadPoolExecutor(1, new ThreadFactoryBuilder().setDaemon(true)
                .setNameFormat("telemetry-aggregate-scheduler-%d")
                .build());
        // Cancelled tasks leave the executor queue at once, rather than staying there until their
        // next run time.
        scheduler.setRemoveOnCancelPolicy(true);
    }

    /**
     * Runs the task every interval, the first time one interval from now, replacing any schedule the event already
     * had. An interval of 0 means no schedule is set for the event, and nothing is scheduled.
     */
    public synchronized TelemetryPublishSchedule scheduleEvent(long interval,
                                                               TimeUnit unit,
                                                               Runnable task,
                                                               String eventName)
    {
        // Cancelling first means an interval of 0 still removes the event's old schedule.
        cancelScheduleForEvent(eventName);
        if (interval == 0)
        {
            return new NoOpTelemetryPublishSchedule();
        }
        AggregatedEventSchedule schedule = new AggregatedEventSchedule(eventName, task,
                scheduler.scheduleAtFixedRate(task, interval, interval, unit));
        scheduledEvents.put(eventName, schedule);
        return schedule;
    }

    public synchronized void cancelScheduleForEvent(String eventName)
    {
        AggregatedEventSchedule schedule = scheduledEvents.get(eventName);
        if (schedule != null)
        {
            cancelSchedule(schedule);
        }
    }

    public synchronized void cancelAllEvents()
    {
        // Copied because cancelSchedule removes entries from the map; iterating the live values
        // would throw ConcurrentModificationException.
        new ArrayList<>(scheduledEvents.values()).forEach(this::cancelSchedule);
    }

    private synchronized boolean cancelSchedule(AggregatedEventSchedule schedule)
    {
        // false lets a publish already in progress finish rather than interrupting it.
        schedule.future.cancel(false);
        // Removes only if this schedule is still the one mapped to its event. It returns false
        // once the schedule has been replaced or cancelled, and reschedule relies on that.
        return scheduledEvents.remove(schedule.eventName, schedule);
    }

    private class AggregatedEventSchedule implements TelemetryPublishSchedule
    {
        final String eventName;
        final Runnable task;
        final ScheduledFuture<?> future;

        AggregatedEventSchedule(String eventName, Runnable task, ScheduledFuture<?> future)
        {
            this.eventName = eventName;
            this.task = task;
            this.future = future;
        }

        @Override
        public void cancel()
        {
            cancelSchedule(this);
        }

        @Override
        public boolean isActive()
        {
            // Also true after a fixed-rate run throws, because the executor then stops running the
            // task.
            return !future.isDone();
        }

        /**
         * @return A new schedule with the new interval and the original task, or this schedule if it was no longer
         *         under management.
         */
        @Override
        public TelemetryPublishSchedule reschedule(long interval, TimeUnit unit)
        {
            // Holding the scheduler's lock makes the cancel and the new schedule one step. The
            // lock is re-entrant, so the nested synchronized calls are fine.
            synchronized (AggregatedEventPublishScheduler.this)
            {
                return cancelSchedule(this) ? scheduleEvent(interval, unit, task, eventName) : this;
            }
        }
    }
}
