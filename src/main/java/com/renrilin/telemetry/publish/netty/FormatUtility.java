package com.renrilin.telemetry.publish.netty;

import com.google.common.math.IntMath;

/**
 * Formatting helper to prepare Strings for serialization.
 *
 */
public class FormatUtility {

    private static final String DEFAULT_CHARS = "";

    /**
     * Appends the given number to the given StringBuilder formatted with the specified number of digits.
     *
     * @param stringBuilder
     *      The StringBuilder to append to
     * @param number
     *      the number to append
     * @param numberOfDigits
     *      the number of digits (with 0s added to the front)
     *
     */
    static void appendRightDigits(final StringBuilder stringBuilder, int number, final int numberOfDigits) {
        // Zero digits appends nothing and returns before the other argument checks run.
        if (numberOfDigits == 0) {
            return;
        }
        if (number < 0) {
            throw new IllegalArgumentException("Number to format must not be negative");
        }
        if (numberOfDigits < 0 || numberOfDigits > 10) {
            throw new IllegalArgumentException("Number of digits must be between 1 and 10 inclusive.");
        }

        // Start at the power of 10 of the leftmost requested digit
        int pow10 = IntMath.pow(10, numberOfDigits - 1);
        // Only the lowest numberOfDigits digits are written, zero padded: 42 with 6 digits gives
        // "000042", and 1234567 with 6 digits gives "234567".
        while (pow10 != 0) {
            final char digit = (char) ('0' + number/pow10 % 10);
            stringBuilder.append(digit);
            pow10 = pow10 / 10;
        }
    }

    /**
     * Escapes the specified chars by prefixing them in the given string and appends them to the given StringBuilder.
     *
     * @param stringBuilder
     *      The StringBuilder to append to
     * @param value
     *      The String value to escape
     * @param escapeChar
     *      The character with which to escape the input chars
     * @param chars
     *      The list of characters to escape
     *
     */
    static void escape(final StringBuilder stringBuilder, final String value, final char escapeChar, final String chars) {
        if (value == null) {
            return;
        }

        // Null chars falls back to DEFAULT_CHARS. A null value appends nothing.
        final String escapeChars = (chars != null) ? chars : DEFAULT_CHARS;
        for (int i = 0; i < value.length(); i++) {
            final char c = value.charAt(i);
            // The escape character is always doubled, whether or not it is listed in chars: with
            // '\' and ", ", the text a\b c becomes a\\b\ c.
            if (c == escapeChar) {
                stringBuilder.append(escapeChar);
            } else {
                for (int j = 0; j < escapeChars.length(); j++) {
                    if (c == escapeChars.charAt(j)) {
                        stringBuilder.append(escapeChar);
                    }
                }
            }
            stringBuilder.append(c);
        }
    }
}
