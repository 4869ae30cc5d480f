/*
 * Filters each queued telemetry event against its per-name publish config and passes only the
 * events configured for aggregation to the aggregated-event handler. The config is looked up again
 * for every event, so a config change applies from the next event on. Every exception is caught
 * and logged at trace level, so accept never throws back into the loop that streams the queue.
 */
package com.renrilin.telemetry.publish;

import com.renrilin.telemetry.TelemetryEvent;
import com.renrilin.telemetry.publish.aggregate.IAggregatedEventHandler;
import com.renrilin.telemetry.publish.config.IEventConfigProvider;

import java.util.function.Consumer;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Consumes events from the telemetry queue to be aggregated into a single summary for the configured collection window.
 */
public class AggregateEventConsumer implements Consumer<TelemetryEvent> {

    private static final Logger logger = LogManager.getLogger(AggregateEventConsumer.class);

    private final IEventConfigProvider configProvider;
    private final IAggregatedEventHandler aggregatedEventHandler;

    public AggregateEventConsumer(IEventConfigProvider configProvider,
            IAggregatedEventHandler aggregatedEventHandler) {
        this.configProvider = configProvider;
        this.aggregatedEventHandler = aggregatedEventHandler;
    }

    @Override
    public void accept(TelemetryEvent telemetryEvent) {
        try {
            String telemetryEventName = telemetryEvent.getName();
            // Disabled events return before the publish method is checked, so a disabled event is
            // dropped quietly even if its method is not AGGREGATE.
            IEventPublishConfig eventPublishConfig = configProvider.getConfig(telemetryEventName);
            if (!eventPublishConfig.isPublishAllowed()) {
                logger.trace("Publishing is off for event '{}'.  The event will not be tracked.", telemetryEventName);
                return;
            }
            // An allowed event whose method is ALL or SAMPLING throws here, and the catch below
            // turns that into a trace log, so the event is neither aggregated nor written by this
            // consumer.
            if (eventPublishConfig.getPublishMethod() != PublishMethod.AGGREGATE) {
                throw new RuntimeException(
                        "Only aggregate methods should be handled here.  Received: '" + eventPublishConfig.getPublishMethod() + "'");
            }

            aggregatedEventHandler.collectTelemetryEvent(telemetryEvent);
        } catch (Exception e) {
            logger.trace("Failed to process event '{}'.",
                    telemetryEvent != null ? telemetryEvent.getClass().getName() : "Unknown",
                    e);
        }
    }
}
