package de.belvirel.queue;

import androidx.fragment.app.Fragment;

/**
 * Base of the fragment that shows queue entries in the announce area (see
 * FlavorManager.createQueueFragment).
 */
public abstract class QueueFragment extends Fragment {

    /**
     * @return 0 when one called entry is shown, 1 when the list of entries is shown
     */
    public abstract int getType();
}
