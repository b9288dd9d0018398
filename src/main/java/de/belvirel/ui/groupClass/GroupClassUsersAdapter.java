/*
 * Keeps the latest HrEvent for each profileId and shows each one as a tile coloured by heart-rate
 * zone. onEvent removes, appends or replaces the user's entry, and a visible tile is rebound
 * directly. The adapter remembers the RecyclerView it is attached to, so timeTick can refresh the
 * class time on visible tiles without sending change notifications. mFullscreen is fixed at
 * construction and decides whether holders show and fill the info line.
 */
package de.belvirel.ui.groupClass;

import android.app.Activity;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import de.belvirel.R;
import de.belvirel.cache.MediaCache;
import de.belvirel.events.HrEvent;
import de.lorletec.common.utils.Empty;
import de.lorletec.common.view.recycler.RecyclerWrapper;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Heart-rate tiles of a group class, one per connected user (keyed by profileId). Each HR update
 * replaces the user's tile; a remove event drops it. The class time on the tiles is advanced by
 * timeTick().
 */
public class GroupClassUsersAdapter extends RecyclerWrapper.RecyclerAdapter<HrEvent, GroupClassUsersAdapter.UsersHolder> {

    private final Activity mActivity;
    /** full-screen leaderboard tiles also show calories and class time */
    private final boolean mFullscreen;
    /**
     * Set while attached and null otherwise; timeTick does nothing while it is null.
     */
    private RecyclerView mRecyclerView;

    public GroupClassUsersAdapter(Activity activity, boolean fullscreen) {
        super(R.layout.group_class_user_item);
        mActivity = activity;
        mFullscreen = fullscreen;
        // The list starts empty, and tiles appear only as events arrive.
        mItems = new ArrayList<>();
    }

    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        mRecyclerView = recyclerView;
    }

    @Override
    public void onDetachedFromRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        mRecyclerView = null;
    }

    @Override
    public UsersHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new UsersHolder(parent, mLayoutItemResId);
    }

    @Override
    public void onBindViewHolder(UsersHolder holder, int itemPos, HrEvent item) {
        holder.bind(item);
    }

    public void onEvent(HrEvent event, RecyclerView list) {
        // pos is -1 for a user not yet in the list.
        int pos = indexOf(event.profileId);
        if (event.removeUser) {
            deleteItemByPos(pos);
            return;
        }
        if (pos < 0) {
            // A new user is appended and the list scrolls to the end, so the newest tile is
            // visible.
            appendList(event);
            list.scrollToPosition(mItems.size() - 1);
            return;
        }
        // The stored event is replaced, not merged, so the tile shows only the latest event's
        // values.
        mItems.set(pos, event);
        // A tile on screen is updated in place, without the change animation of a rebind.
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(pos);
        if (holder instanceof UsersHolder) {
            ((UsersHolder) holder).bind(event);
        } else {
            // A tile that is off screen or not yet laid out gets a normal change notification
            // instead.
            notifyItemChanged(pos);
        }
    }

    /**
     * Called every second: refreshes the class time of the tiles on screen.
     */
    public void timeTick() {
        if (mRecyclerView == null || Empty.is(mItems)) {
            return;
        }
        // Only visible tiles are touched: findViewHolderForAdapterPosition returns null for
        // positions without a laid-out holder, and those are bound fresh when they scroll in.
        for (int i = 0; i < mItems.size(); i++) {
            RecyclerView.ViewHolder holder = mRecyclerView.findViewHolderForAdapterPosition(i);
            if (holder instanceof UsersHolder) {
                ((UsersHolder) holder).bindInfo(mItems.get(i));
            }
        }
    }

    private int indexOf(String profileId) {
        for (int i = 0; i < mItems.size(); i++) {
            String id = mItems.get(i).profileId;
            // A null profileId never matches here, so each event without one is appended as a new
            // tile.
            if (id != null && id.equals(profileId)) {
                return i;
            }
        }
        return -1;
    }

    private static int zoneColor(int zone) {
        switch (zone) {
            case HrEvent.HR_ZONE_GREEN:
                return Color.parseColor("#FF2E7D32");
            case HrEvent.HR_ZONE_RED:
                return Color.parseColor("#FFC62828");
            case HrEvent.HR_ZONE_YELLOW:
                return Color.parseColor("#FFF9A825");
            case HrEvent.HR_ZONE_BLUE:
                return Color.parseColor("#FF1565C0");
            default:
                // Any unknown zone gets a dark grey tile.
                return Color.parseColor("#FF424242");
        }
    }

    public class UsersHolder extends RecyclerWrapper.RecyclerViewHolder {
        final ImageView avatar;
        final TextView name, station, hr, info;
        private String avatarUrl;

        public UsersHolder(ViewGroup parent, int layoutRes) {
            super(parent, layoutRes);
            avatar = itemView.findViewById(R.id.hr_user_avatar);
            name = itemView.findViewById(R.id.hr_user_name);
            station = itemView.findViewById(R.id.hr_user_station);
            hr = itemView.findViewById(R.id.hr_user_hr);
            info = itemView.findViewById(R.id.hr_user_info);
            // The info line's visibility is set once per holder, as mFullscreen does not change.
            info.setVisibility(mFullscreen ? View.VISIBLE : View.GONE);
        }

        void bind(HrEvent e) {
            itemView.setBackgroundColor(zoneColor(e.getCurrentHrZone()));
            name.setText(e.userName);
            station.setText(e.stationTitle);
            // A null or empty station title hides the station line.
            station.setVisibility(Empty.is(e.stationTitle) ? View.GONE : View.VISIBLE);
            // Heart rate is rounded to a whole number, e.g. 72.6 shows as "73"; Locale.ROOT keeps
            // the digits ASCII.
            hr.setText(String.format(Locale.ROOT, "%.0f", e.hr));
            // The avatar is loaded again only when it changes, as HR updates come every second.
            if (e.userAvatar == null ? avatarUrl != null : !e.userAvatar.equals(avatarUrl)) {
                avatarUrl = e.userAvatar;
                // Clearing first keeps a recycled holder from showing the previous user's picture
                // while the new one loads.
                avatar.setImageDrawable(null);
                MediaCache.getInstance().displayImage(mActivity, avatarUrl, avatar);
            }
            bindInfo(e);
        }

        /**
         * Calories and the time since the user joined, e.g. "312 kcal  12:05".
         */
        void bindInfo(HrEvent e) {
            if (!mFullscreen) {
                return;
            }
            // startTime is taken on the elapsedRealtime clock; a value of 0 or less shows 0:00.
            // Example: 725000 ms after the start gives sec 725, which is shown as 12:05.
            long sec = e.startTime > 0 ? (SystemClock.elapsedRealtime() - e.startTime) / 1000L : 0L;
            info.setText(String.format(Locale.ROOT, "%.0f kcal  %d:%02d", e.cal, sec / 60, sec % 60));
        }
    }
}
