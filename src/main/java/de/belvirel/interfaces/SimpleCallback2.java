/*
 * Single-method callback that reports a boolean result.
 */
package de.belvirel.interfaces;

public interface SimpleCallback2 {
    void onResult(boolean b);
}
