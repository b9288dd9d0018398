/*
 * Swaps the video list for the heart-rate list while shown, and swaps them back on hide.
 * getDuration keeps the planned duration only when the heart-rate adapter has items and otherwise
 * returns 0. A zero duration at show marks the overlay as skipped, so neither show nor hide
 * touches the lists. CDOverlay also asks it whether a device is connected.
 */
package de.belvirel.ui.groupClass.overlays;

import androidx.recyclerview.widget.RecyclerView;

import de.belvirel.ui.groupClass.GroupClassUsersAdapter;
import de.belvirel.ui.groupClass.newClass.ShowCompositorNew;

public class HrOverlay extends PlaylistOverlay {
    /**
     * Carries the show decision to onHide, so a skipped show is not undone by a hide that fades
     * lists it never changed.
     */
    private boolean skipped;

    public HrOverlay(ShowCompositorNew showCompositor,
                     GroupClassUsersAdapter hrAdapter,
                     RecyclerView videoList,
                     RecyclerView hrList) {
        super(showCompositor);
        this.videoList = videoList;
        this.hrList = hrList;
        this.hrAdapter = hrAdapter;
    }

    private RecyclerView videoList;
    private RecyclerView hrList;

    private GroupClassUsersAdapter hrAdapter;

    @Override
    protected void onShow(long dur, int... args) {
        if (dur == 0) {
            skipped = true;
            return;
        }
        skipped = false;

        // hide video list
        alphaOut(videoList, 350);
        // show hr list
        alphaIn(hrList, 350);
    }

    @Override
    protected void onHide() {
        if (skipped) return;

        alphaOut(hrList, 350);
        alphaIn(videoList, 350);
    }

    @Override
    public long getDuration(long existingDuration, int... args) {
        // -1 keeps the existing duration; 0 replaces it, since the base task accepts any value of
        // 0 or more.
        if (isHrConnected()) {
            return -1;
        }
        return 0;
    }

    @Override
    public void release() {
        super.release();
        hrAdapter = null;
    }

    public boolean isHrConnected() {
        // Counts as connected only when the adapter still exists and has at least one item, so it
        // is false after release.
        return hrAdapter != null && hrAdapter.getItemCount() > 0;
    }
}
