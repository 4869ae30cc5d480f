/*
 * Filters queued events by their per-name config and writes the ones that pass, one at a time,
 * through the event writer. With ALL, every allowed event is written. With SAMPLING, the shared
 * sampler decides whether this occurrence of the name is kept, and the event is dropped if it is
 * not. Any other method throws, which the catch logs. Exceptions from config lookup, sampling or
 * writing are all caught and logged at trace level, so accept never propagates them to the
 * streaming loop.
 */
package com.renrilin.telemetry.publish;

import com.renrilin.telemetry.TelemetryEvent;
import com.renrilin.telemetry.publish.config.IEventConfigProvider;

import java.util.function.Consumer;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Consumes events from the telemetry queue to be written one by one to persistence
 */
public class SingleEventConsumer implements Consumer<TelemetryEvent> {

    private static final Logger logger = LogManager.getLogger(SingleEventConsumer.class);

    private final IEventConfigProvider configProvider;
    private final IEveryNthSampler everyNthSampler;
    private final ITelemetryEventWriter telemetryEventWriter;


    public SingleEventConsumer(IEventConfigProvider configProvider,
            IEveryNthSampler everyNthSampler,
            ITelemetryEventWriter telemetryEventWriter) {
        this.configProvider = configProvider;
        this.everyNthSampler = everyNthSampler;
        this.telemetryEventWriter = telemetryEventWriter;
    }

    @Override
    public void accept(TelemetryEvent telemetryEvent) {
        try {
            String telemetryEventName = telemetryEvent.getName();
            IEventPublishConfig eventPublishConfig = configProvider.getConfig(telemetryEventName);
            // A disabled event returns before its method is checked, so it is never counted by the
            // sampler.
            if (!eventPublishConfig.isPublishAllowed()) {
                logger.trace("Publishing is off for event '{}'.  The event will not be tracked.", telemetryEventName);
                return;
            }
            switch (eventPublishConfig.getPublishMethod()) {
                case ALL:
                    break;
                case SAMPLING:
                    int sampleEveryNth = eventPublishConfig.sampleEveryNth();
                    // A value of 0 or less bypasses the sampler, so every such event is written
                    // even though the method is SAMPLING. Positive values, including 1, are left
                    // to the sampler.
                    if (sampleEveryNth > 0) {
                        boolean canSample = everyNthSampler.canSample(telemetryEventName, sampleEveryNth);
                        if (!canSample) {
                            logger.trace("Event dropped due to sampling. event name = '{}'", telemetryEventName);
                            return;
                        } else {
                            logger.trace("Event chosen for sampling. event name = '{}'", telemetryEventName);
                        }
                    }
                    break;
                // AGGREGATE events reach this branch. The exception is caught below, so this
                // consumer neither writes nor aggregates them.
                default:
                    throw new RuntimeException("Don't know how to handle unknown publish method of '" + eventPublishConfig.getPublishMethod() + "'");
            }

            // Reached only for ALL events, and for SAMPLING events that the sampler kept or that
            // skipped the sampler.
            telemetryEventWriter.writeTelemetryEvent(telemetryEvent);
        } catch (Exception e) {
            // A null event fails at getName and is logged as "Unknown". Writer failures are logged
            // the same way, and the event is not retried.
            logger.trace("Failed to process event '{}'.", telemetryEvent != null ? telemetryEvent.getClass().getName() : "Unknown", e);
        }
    }
}
