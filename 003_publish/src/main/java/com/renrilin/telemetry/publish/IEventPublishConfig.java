package com.renrilin.telemetry.publish;

import com.renrilin.telemetry.publish.config.EventPublishConfig;

public interface IEventPublishConfig {

    /**
     * Get the name of the event.
     *
     * @return  String representing the event's name.
     */
    String getEventName();

    /**
     * Get whether to publish this event (true or false)
     *
     * @return true or false
     */
    boolean isPublishAllowed();

    /**
     *  Get values for Every Nth sampling parameter (1-n)
     *
     * @return  {@code Integer}
     */
    int sampleEveryNth();

    /**
     * Indicated whether sampling should occur.  {@link IEventPublishConfig#sampleEveryNth}
     * should a returned 0 or 1 then sampling is disabled.
     *
     * @return  true if sampling is enabled, otherwise false.
     */
    boolean isSamplingEnabled();

    EventPublishConfig withPublishAllowed(boolean allow);

    EventPublishConfig withSampleEveryNth(int value);
}
