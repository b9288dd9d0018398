/*
 * Callback interface whose single method reports that work has finished.
 */
package de.belvirel.ui.groupClass;

public interface CompositorCallback {
    void onFinish();
}
