/*
 * A two-argument callback whose body may throw any checked exception.
 */
package com.renrilin.telemetry;

public interface CheckedBiConsumer<T, U> {

  void accept(T t, U u) throws Exception;
}
