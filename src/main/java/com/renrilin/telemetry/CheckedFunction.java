/*
 * Maps one value to a result while letting checked exceptions propagate.
 */
package com.renrilin.telemetry;

public interface CheckedFunction<T, R> {

  R apply(T t) throws Exception;
}
