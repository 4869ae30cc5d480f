/*
 * A one-argument callback, returning nothing, that may throw checked exceptions.
 */
package com.renrilin.telemetry;

public interface CheckedConsumer<T> {

  void accept(T t) throws Exception;
}
