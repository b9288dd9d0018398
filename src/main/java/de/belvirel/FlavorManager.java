/*
 * Replaces the base queue fragment stub with a real QueueFragmentImpl for this build.
 */
package de.belvirel;

import androidx.fragment.app.Fragment;

import de.belvirel.ui.QueueFragmentImpl;

public class FlavorManager extends FlavorManagerBase {

    public static Fragment createQueueFragment(Object fragment, int type) {
        return QueueFragmentImpl.create(fragment, type);
    }
}
