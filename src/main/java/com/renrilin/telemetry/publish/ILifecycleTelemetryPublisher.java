package com.renrilin.telemetry.publish;

import java.util.concurrent.Future;

/**
 * Interface for an object that allows starting/stopping telemetry event publishing
 */
public interface ILifecycleTelemetryPublisher {
    /**
     * Start processing telemetry events maintained in the collection queue.
     * @return a future indicating whether or not the publisher started
     */
    Future<StartResult> start();

    /**
     * Stop processing telemetry events maintained in the collection queue with no wait time for graceful shutdown.
     *
     * @return a future indicating whether or not the publisher stopped
     */
    Future<Boolean> stop();

    /**
     * Stop processing telemetry events maintained in the collection queue.
     * @param gracefulWaitMs If not null indicate how long to wait (in milliseconds) for the queue to become empty before
     *                   triggering stop
     * @return a future indicating whether or not the publisher stopped
     */
    Future<Boolean> stop(Long gracefulWaitMs);

    /**
     * Outcome of start(). ALREADY_RUNNING is not an error, so callers should check isRunning()
     * rather than compare against STARTED.
     */
    enum StartResult {
        STARTED(true),
        ALREADY_RUNNING(true),
        FAILED(false);

        /**
         * True for STARTED and ALREADY_RUNNING. FAILED is the only outcome that leaves the
         * publisher not running.
         */
        private final boolean running;
        StartResult(boolean running) {
            this.running = running;
        }

        public boolean isRunning() {
            return running;
        }
    }
}
