/*
 * Declares a final class that has no members or behaviour.
 */
package com.renrilin.telemetrypop;

public final class Messages {
}
