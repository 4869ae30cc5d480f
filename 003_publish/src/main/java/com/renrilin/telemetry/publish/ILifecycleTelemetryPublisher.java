package com.renrilin.telemetry.publish;

import java.util.concurrent.Future;

public interface ILifecycleTelemetryPublisher {

    /**
     * Starts the service that wraps around the {@link ITelemetryEventWriter writer} and
     * is responsible for processing all produced telemetry.
     */
	Future<Boolean> start();

	/**
	 * Stops the service that wraps around the {@link ITelemetryEventWriter writer}. Any events
	 * still in the queue will be lost and not written.
	 */
	Future<Boolean> stop();
}
