/*
 * A single callback that the checker thread in PhoenixService calls when the app is not running.
 */
package de.belvirel.background;

public interface RestartCallback {
    void onDoRestart();
}
