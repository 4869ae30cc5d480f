package com.renrilin.telemetry.publish.scheduler;

import com.renrilin.telemetry.TelemetryEvent;
import com.renrilin.telemetry.TelemetryPublishSchedule;

import java.lang.ref.WeakReference;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This class represents interest in scheduling a future telemetry event. TelemetryEvents pass through a generic
 * type declaration to indicate which TelemetryEvent is being scheduled.
 *
 * @param <T> Generic Type representing the event to be scheduled to publish.
 *
 * @see com.renrilin.telemetry.TelemetryPublishSchedule
 */
class EventSchedule<T extends TelemetryEvent> implements TelemetryPublishSchedule {
  private static final Logger log = LogManager.getLogger(EventSchedule.class);
  /**
   * Shared by all schedulers, so ids are unique across them until the int counter wraps.
   */
  private static final AtomicInteger idGenerator = new AtomicInteger();

  /**
   * Weak, so a schedule kept by a caller does not keep its scheduler reachable. Once the scheduler
   * is collected, cancel only logs, isActive is false and reschedule throws.
   */
  private final WeakReference<EventPublishScheduler> assignedScheduler;
  final Class<T> eventType;
  final long period;
  final TimeUnit unit;
  final ScheduledFuture<?> future;
  final Runnable task;
  final int scheduleId;

  EventSchedule(Class<T> eventType, long period, TimeUnit unit,
      ScheduledFuture<?> future, Runnable task, EventPublishScheduler schedulerRef) {
    assignedScheduler = new WeakReference<>(schedulerRef);
    this.eventType = eventType;
    this.period = period;
    this.unit = unit;
    this.future = future;
    this.task = task;
    this.scheduleId = idGenerator.incrementAndGet();
  }

  /**
   * Tell the assigned EventPublishScheduler to cancel this EventSchedule.
   * <p>
   * If the assigned scheduler has already been destroyed then just log the failure and return.
   *
   * @see EventPublishScheduler#cancelEventSchedule(EventSchedule)
   */
  @Override
  public void cancel() {
    EventPublishScheduler scheduler = assignedScheduler.get();
    if (scheduler == null) {
      log.info(
          "Attempt to cancel event schedule failed, scheduler has already been destroyed. event={}, scheduleId={}",
          eventType, scheduleId);
      return;
    }

    boolean foundEventToCancel = scheduler.cancelEventSchedule(this);
    if (!foundEventToCancel) {
      log.info(
          "Unable to cancel event. Perhaps this scheduling was already canceled. event={}, scheduleId={}",
          eventType, scheduleId);
    }
  }

  /**
   * @return True if the assigned scheduler still exists and the scheduled task is not done, otherwise false.
   */
  @Override
  public boolean isActive() {
    EventPublishScheduler scheduler = assignedScheduler.get();
    // A cancelled future counts as done, so this is false after cancel.
    return (scheduler != null) && !future.isDone();
  }

  /**
   * See: {@link EventPublishScheduler#changeEventSchedule(EventSchedule, long, TimeUnit)}
   */
  @Override
  public TelemetryPublishSchedule reschedule(long time, TimeUnit unit) {
    EventPublishScheduler scheduler = assignedScheduler.get();
    if (scheduler != null) {
      // If this schedule is still managed, it is cancelled and a new one with a new scheduleId is
      // returned. Otherwise this same instance comes back.
      return scheduler.changeEventSchedule(this, time, unit);
    } else {
      throw new IllegalStateException(
          "Unable to reschedule, the scheduler has been destroyed. event=" + eventType
              + ", scheduleId=" + scheduleId);
    }
  }

  @Override
  public String toString() {
    return "EventSchedule [eventType=" + eventType + ", period=" + period
        + ", unit=" + unit + ", future=" + future + ", scheduleId=" + scheduleId + "]";
  }

  /**
   * Uses only the fields that equals compares, so a schedule can be found and removed from the
   * scheduler's set.
   */
  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    result = prime * result + ((eventType == null) ? 0 : eventType.hashCode());
    result = prime * result + scheduleId;
    return result;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (obj == null) {
      return false;
    }
    // Requiring an exact class match keeps equality symmetric with any subclass.
    if (getClass() != obj.getClass()) {
      return false;
    }
    EventSchedule<?> other = (EventSchedule<?>) obj;
    if (eventType == null) {
      if (other.eventType != null) {
        return false;
      }
    } else if (!eventType.equals(other.eventType)) {
      return false;
    }
    if (scheduleId != other.scheduleId) {
      return false;
    }
    return true;
  }
}
