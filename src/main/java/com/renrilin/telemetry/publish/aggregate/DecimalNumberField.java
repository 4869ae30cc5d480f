package com.renrilin.telemetry.publish.aggregate;

import java.math.BigDecimal;
import java.math.MathContext;

/** A DecimalNumberField tracks min, max, mean and count for decimal numbers. */
class DecimalNumberField implements IAggregatedEventField {
    private int count;

    /**
     * Sentinels make the first added value replace both min and max. Getters return zero while
     * count is 0, so the sentinels never reach callers.
     */
    private double max = -Double.MAX_VALUE;
    private double min = Double.MAX_VALUE;

    // Java overflows double silently so explicitly manage it.
    private BigDecimal sum;
    private double primitiveSum;

    /**
     * Adds the value to the DecimalNumberField statistics and handles overflow.
     *
     * @param value the value to add to the statistics of this AggregatedEventField.
     */
    public void addValue(double value) {
        ++count;

        if (value < min) {
            min = value;
        }

        if (value > max) {
            max = value;
        }

        if (sum == null) {
            if (primitiveSum >= 0) {
                // Checks headroom before adding so the double cannot overflow. Example: with
                // primitiveSum at 0.6*MAX_VALUE, a value of 0.5*MAX_VALUE exceeds the
                // 0.4*MAX_VALUE left and switches to BigDecimal.
                if (Double.MAX_VALUE - primitiveSum >= value) {
                    primitiveSum += value;
                    return;
                }
            }
            else {
                if (-Double.MAX_VALUE - primitiveSum <= value) {
                    primitiveSum += value;
                    return;
                }
            }

            // Once set, sum stays a BigDecimal until recycle() and primitiveSum is no longer
            // updated.
            sum = BigDecimal.valueOf(primitiveSum);
        }

        sum = BigDecimal.valueOf(value).add(sum);
    }

    /**
     * @return the max value that was added using addValue(value) for this DecimalNumberField or zero if no values were
     * added. Max is only reset by calling recycle().
     */
    public double getMax() {
        if (count > 0) {
            return max;
        }
        return 0.0;
    }

    /**
     * @return the mean value of all of the values added using addValue(value) for this DecimalNumberField or
     * zero if no values were added.
     */
    public double getMean() {
        if (count == 0) {
            return 0;
        }

        if (sum == null) {
            return primitiveSum / count;
        }

        // Without a MathContext, BigDecimal.divide throws on non-terminating quotients such as
        // 1/3.
        return sum.divide(BigDecimal.valueOf(count), MathContext.DECIMAL64).doubleValue();
    }

    /**
     * @return the min value that was added using addValue(value) for this DecimalNumberField or zero if no values were
     * added. Min is only reset by calling recycle().
     */
    public double getMin() {
        if (count > 0) {
            return min;
        }
        return 0.0;
    }

    /**
     * @return the count of statistics that were added using addValue() for this DecimalNumberField.
     */
    @Override
    public int getCount() {
        return count;
    }

    @Override
    public void recycle() {
        count = 0;

        sum = null;
        primitiveSum = 0;

        max = -Double.MAX_VALUE;
        min = Double.MAX_VALUE;
    }

}
