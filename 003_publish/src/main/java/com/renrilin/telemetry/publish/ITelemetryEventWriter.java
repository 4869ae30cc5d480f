package com.renrilin.telemetry.publish;

import com.renrilin.telemetry.TelemetryEvent;

import java.util.concurrent.TimeUnit;

/**
 * Implementers are responsible for writing out {@link TelemetryEvent}'s. No assumptions are made
 * about how or where these events should be persisted.  The implementation is simple and should
 * not concern itself with how the data is processed.  Many implementations may be chained together
 * to provide robust functionality such as formatting, writing to a remote service on a schedule,
 * keeping local copies of events for later automated processing.
 * 
 * 
 * @see com.renrilin.telemetry.TelemetryEvent
 *
 */
public interface ITelemetryEventWriter {
	void start();

	void stop();

	boolean stopGraceful(long timeToWait, long timeToWaitForWriter, TimeUnit timeUnit);

	void write(TelemetryEvent event);
}
