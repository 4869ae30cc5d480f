/*
 * Throws NullPointerException naming the argument when the given value is null.
 */
package com.renrilin.domain.primitives;

public final class Preconditions {

  private Preconditions() {}

  public static void notNull(Object value, String name) {
    if (value == null) {
      throw new NullPointerException(name + " must not be null");
    }
  }
}
