/*
 * Emptiness checks that accept null: each overload returns true for null or for zero elements or
 * characters.
 */
package de.dravaro.utils;

import java.util.Collection;

public class Empty {

    public static boolean is(Collection<?> arg) {
        return arg == null || arg.isEmpty();
    }

    public static boolean is(CharSequence arg) {
        return arg == null || arg.length() == 0;
    }
}
