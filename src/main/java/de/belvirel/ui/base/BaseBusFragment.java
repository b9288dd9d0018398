/*
 * Ties the fragment's EventBus registration to onStart and onStop, so its subscribers get events
 * only while it is started.
 */
package de.belvirel.ui.base;

import org.greenrobot.eventbus.EventBus;

/**
 * BaseFragment that receives bus events while it is started.
 */
public class BaseBusFragment extends BaseFragment {

    @Override
    public void onStart() {
        super.onStart();
        EventBus bus = EventBus.getDefault();
        // A second register call would throw, hence the check.
        if (!bus.isRegistered(this)) {
            bus.register(this);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus bus = EventBus.getDefault();
        if (bus.isRegistered(this)) {
            bus.unregister(this);
        }
    }
}
