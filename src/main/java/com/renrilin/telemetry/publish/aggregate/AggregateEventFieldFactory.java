/*
 * Creates fresh, empty whole-number and decimal aggregators that a sub-group stores under each
 * field name.
 */
package com.renrilin.telemetry.publish.aggregate;

class AggregateEventFieldFactory {
    WholeNumberField createWholeNumberField() {
        return new WholeNumberField();
    }

    DecimalNumberField createDecimalNumberField() {
        return new DecimalNumberField();
    }

}
