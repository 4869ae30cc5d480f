/*
 * Runs a queue-draining loop on one daemon thread, passing each queued event to a supplied
 * consumer until a stop flag is set or the shared run check reports that publishing is not
 * running. start and stop return futures that the worker thread completes. onStarted completes the
 * start future with true once the thread begins. onStopped clears the thread and completes the
 * stop future with true when the loop ends, including when the thread dies from an uncaught
 * exception. One lock serializes start, stop and both callbacks, and a null thread means not
 * running, so a later start creates a fresh thread.
 */
package com.renrilin.telemetry.publish;

import com.renrilin.telemetry.ITimeService;
import com.renrilin.telemetry.TelemetryEvent;
import com.google.common.annotations.VisibleForTesting;

import java.lang.Thread.UncaughtExceptionHandler;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Consumer;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class EventPublisher implements Runnable {
    private static final Logger logger = LogManager.getLogger(EventPublisher.class);

    private final ReentrantLock startStopLock = new ReentrantLock();

    private final ITelemetryEventQueue eventQueue;
    private final ITimeService timeService;
    private final UncaughtExceptionHandler uncaughtExceptionHandler;
    private final TelemetryEventPublisher.RunCheck runCheck;
    private final String name;
    private final Consumer<TelemetryEvent> eventConsumer;

    /**
     * Each field holds the future from the latest start or stop call that acted on a thread, and
     * the callbacks complete it while holding the lock.
     */
    private CompletableFuture<Boolean> startFuture;
    private CompletableFuture<Boolean> stopFuture;

    /**
     * Both fields are volatile so that isRunning and the exit condition read by the worker see
     * changes made by other threads without taking the lock.
     */
    private volatile Thread thread;
    private volatile boolean stop;


    public EventPublisher(ITelemetryEventQueue eventQueue,
            ITimeService timeService,
            UncaughtExceptionHandler uncaughtExceptionHandler,
            TelemetryEventPublisher.RunCheck runCheck,
            String name,
            Consumer<TelemetryEvent> eventConsumer) {
        this.eventQueue = eventQueue;
        this.timeService = timeService;
        // Wrapping the caller's handler means a crashing thread still runs onStopped, which clears
        // the thread and completes any pending stop future before the caller's handler is invoked.
        this.uncaughtExceptionHandler = new NotifyStoppedUncaughtExceptionHandler(uncaughtExceptionHandler);
        this.runCheck = runCheck;
        this.name = name;
        this.eventConsumer = eventConsumer;
    }

    public CompletableFuture<Boolean> start() {
        CompletableFuture<Boolean> startFuture = new CompletableFuture<>();
        startStopLock.lock();
        try {
            // If a thread already exists, the returned future completes with false at once, and
            // the stored start future is left unchanged.
            if (thread == null) {
                this.startFuture = startFuture;
                thread = new Thread(this, name);
                thread.setDaemon(true);
                thread.setUncaughtExceptionHandler(uncaughtExceptionHandler);
                // The flag is reset before the thread starts so that a stop from a previous run
                // does not end the new loop at once.
                stop = false;
                thread.start();
            } else {
                startFuture.complete(false);
            }
        } finally {
            startStopLock.unlock();
        }
        return startFuture;
    }

    public CompletableFuture<Boolean> stop(Long gracefulWaitMs) {
        CompletableFuture<Boolean> stopFuture = new CompletableFuture<>();
        // Waits without the lock, so that a thread that has only just started can take it in onStarted and drain
        if (gracefulWaitMs != null && isRunning()) {
            waitForQueueToBeEmptyMs(gracefulWaitMs);
        }
        startStopLock.lock();
        try {
            Thread myThread = this.thread;
            if (myThread != null) {
                this.stopFuture = stopFuture;
                // The flag ends the loop through the exit condition, and the interrupt wakes the
                // thread if it is blocked or sleeping. The future completes only when onStopped
                // runs.
                stop = true;
                myThread.interrupt();
            } else {
                stopFuture.complete(false);
            }
        } finally {
            startStopLock.unlock();
        }
        return stopFuture;
    }

    public boolean isRunning() {
        return thread != null;
    }

    @Override
    public void run() {
        onStarted();
        // The exit condition stays true while stop is false and the run check reports running, and
        // streamEvents returns only after it turns false.
        eventQueue.streamEvents(eventConsumer, () -> !stop && runCheck.isRunning());
        onStopped();
    }

    private void onStarted() {
        startStopLock.lock();
        try {
            logger.info(name + " Has Started");
            if (startFuture != null) {
                startFuture.complete(true);
            }
        } finally {
            startStopLock.unlock();
        }
    }

    private void onStopped() {
        startStopLock.lock();
        try {
            logger.info(name + " Has Stopped");
            // Clearing the thread here lets a later start create a new thread, and makes a later
            // stop complete with false.
            thread = null;
            if (stopFuture != null) {
                stopFuture.complete(true);
            }
        } finally {
            startStopLock.unlock();
        }
    }

    public String getName() {
        return name;
    }

    @VisibleForTesting
    boolean waitForQueueToBeEmptyMs(long timeToWaitMs) {
        long startTime = timeService.currentTimeMillis();
        while ((timeService.currentTimeMillis() - startTime) <= timeToWaitMs) {
            if (eventQueue.isEmpty()) {
                return true;
            }

            try {
                Thread.sleep(100L);
            } catch (InterruptedException e) {
                logger.debug("Sleep interrupted for " + name, e);
                // An interrupt ends the wait early, and the method returns false.
                break;
            }
        }
        return false;
    }

    private class NotifyStoppedUncaughtExceptionHandler implements UncaughtExceptionHandler {

        private Thread.UncaughtExceptionHandler parentHandler;

        public NotifyStoppedUncaughtExceptionHandler(Thread.UncaughtExceptionHandler parentHandler) {
            this.parentHandler = parentHandler;
        }

        @Override
        public void uncaughtException(Thread t, Throwable e) {
            onStopped();
            parentHandler.uncaughtException(t, e);
        }
    }
}
