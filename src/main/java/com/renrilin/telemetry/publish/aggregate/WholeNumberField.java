package com.renrilin.telemetry.publish.aggregate;

import java.math.BigInteger;

/**
 * A WholeNumberField tracks min, max, mean and count for integer numbers.
 */
class WholeNumberField implements IAggregatedEventField {
    private int count;

    private long max = Long.MIN_VALUE;
    private long min = Long.MAX_VALUE;

    // Java overflows long silently.  Explicitly manage it.
    private BigInteger sum;
    /**
     * Holds the sum until the next addition would overflow. From then until recycle, sum carries
     * the total and this value is no longer read.
     */
    private long primitiveSum;

    /**
     * Adds the fieldValue to the WholeNumberField statistics and handles overflow.
     *
     * @param fieldValue the value to add to the statistics of this WholeNumberField.
     */
    public void addValue(long fieldValue) {
        ++count;

        if (fieldValue < min) {
            min = fieldValue;
        }

        if (fieldValue > max) {
            max = fieldValue;
        }

        if (sum == null) {
            // The subtraction cannot overflow: with primitiveSum >= 0, Long.MAX_VALUE -
            // primitiveSum stays in range. Example: primitiveSum = MAX-5 and value 10 fails the
            // test and switches to BigInteger.
            if (primitiveSum >= 0) {
                if (Long.MAX_VALUE - primitiveSum >= fieldValue) {
                    primitiveSum += fieldValue;
                    return;
                }
            }
            else {
                // For negative primitiveSum, Long.MIN_VALUE - primitiveSum stays in range,
                // mirroring the positive branch.
                if (Long.MIN_VALUE - primitiveSum <= fieldValue) {
                    primitiveSum += fieldValue;
                    return;
                }
            }

            sum = BigInteger.valueOf(primitiveSum);
        }

        sum = (BigInteger.valueOf(fieldValue).add(sum));
    }

    /**
     * @return the max value that was added using addValue(value) for this WholeNumberField or zero if no values were
     * added. Max is only reset by calling recycle().
     */
    public long getMax() {
        // Empty fields report 0 instead of the MIN/MAX sentinels.
        if (count > 0) {
            return max;
        }
        return 0;
    }

    /**
     * @return the mean value of all the values added using addValue(value) for this WholeNumberField or zero if no
     * values were added.
     */
    public long getMean() {
        if (count == 0) {
            return 0;
        }

        if (sum == null) {
            return primitiveSum / count;
        }

        // The mean lies between min and max, so longValue loses nothing. Division truncates toward
        // zero: -7 / 2 gives -3, as long division does.
        return (sum.divide(BigInteger.valueOf(count)).longValue());
    }

    /**
     * @return the min value that was added using addValue(value) for this WholeNumberField or zero if no values were
     * added. Min is only reset by calling recycle().
     */
    public long getMin() {
        if (count > 0) {
            return min;
        }
        return 0;
    }

    /**
     * @return the count of statistics that were added using addValue() for this WholeNumberField.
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

        max = Long.MIN_VALUE;
        min = Long.MAX_VALUE;
    }
}
