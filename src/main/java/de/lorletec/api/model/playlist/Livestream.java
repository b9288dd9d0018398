package de.lorletec.api.model.playlist;

import de.lorletec.api.model.common.MediaContainer;
import de.lorletec.api.modelR8.MediaSimple;
import de.lorletec.common.utils.Empty;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class Livestream {

    public String _id;
    public MediaContainer media;
    public Date livestream_date;
    public float duration;
    public String refId;
    public List<String> pusher_channels;
    public String project;
    public String status;
    public Date updated;

    public transient Date dateEnd;
    public transient PlaylistHoursScheduleItem timeslot;
    public transient boolean isActive;

    public Livestream() {
    }

    /**
     * get the on demand video for this livestream
     * @return the last video longer than 5, or null
     */
    public MediaSimple getOnDemandVideo() {
        // Requires media to be non-null. Only a null or empty video list gives null here.
        if (Empty.is(media.videos)) {
            return null;
        }
        // Scans from the end, so the last video longer than 5 wins. A duration of exactly 5 is
        // skipped.
        for (int i = media.videos.size() - 1; i >= 0; i--) {
            MediaSimple video = media.videos.get(i);
            if (video.duration > 5) {
                return video;
            }
        }
        return null;
    }

    /**
     * wrap as schedule timeslot
     * @return timeslot
     */
    public PlaylistHoursScheduleItem timeslot() {
        if (timeslot == null) {
            timeslot = new PlaylistHoursScheduleItem(this);
        }
        return timeslot;
    }

    /**
     * determines if the end date of this item is after date
     */
    public boolean dateAfter(Date date) {
        // Computed once and cached, so later changes to livestream_date or duration are ignored.
        // Duration counts as rounded minutes: 29.6 adds 30.
        if (dateEnd == null) {
            Calendar cal = Calendar.getInstance();
            cal.setTime(livestream_date);
            cal.add(Calendar.MINUTE, Math.round(duration));
            dateEnd = cal.getTime();
        }

        return dateEnd.after(date);
    }

    /**
     * detemines if stream is active
     */
    public boolean isActive() {
        return "inProgress".equals(status);
    }
}
