/*
 * Main screen activity: a short tap pauses or resumes the show, and an initialising group class
 * playlist event opens the group class screen.
 */
package de.belvirel.ui;

import de.belvirel.DigitalSignageApp;
import de.belvirel.events.GroupClassPlaylistEvent;
import de.belvirel.slideshow.ShowController;
import de.belvirel.ui.base.MainActivityBase;
import de.belvirel.ui.groupClass.newClass.GroupClassActivityNew;
import de.lorletec.common.utils.SystemUtils;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MainActivity extends MainActivityBase {
    @Override
    protected boolean onShortTap() {
        super.onShortTap();

        //hide SystemUI UI if we are on resume state
        if (controller.getState() == ShowController.State.PAUSED) {
            // The state is read before the toggle below, so PAUSED here means this tap resumes the
            // show, and the system bars are hidden first.
            SystemUtils.hideSystemUI(this, DigitalSignageApp.isKiosk);
        }

        //no matter what, just operate with media.
        controller.onPauseOrResumeOnTap();

        return true;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void startGroupClassEvent(GroupClassPlaylistEvent e) {
        // Other event modes are ignored here.
        if (e.mode == GroupClassPlaylistEvent.MODE_INIT) {
            GroupClassActivityNew.start(this, e);
        }
    }
}
