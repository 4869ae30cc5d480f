package com.renrilin.telemetry.publish.aggregate;

/**
 * An IAggregatedEventField is responsible for holding the count, min, max, and mean of aggregated telemetry events for
 * a given field.
 */
interface IAggregatedEventField {
    int getCount();

    /**
     * Resets the statistics so the same instance can keep collecting in the next window.
     */
    void recycle();
}
