/*
 * Registration contract for adding and removing LifecycleCallbacks listeners.
 */
package de.belvirel.interfaces;

public interface LeficycleCallbacksManager {

    void addLifecycleCallback(LifecycleCallbacks l);
    void removeLifecycleCallback(LifecycleCallbacks l);

}
