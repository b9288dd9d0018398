/*
 * Holds one heart rate update for a seat and station, or a request to remove a profile. The pusher
 * constructor copies seat, station, profile and rate from the event, and takes calories, start
 * time, max rate and avatar from the user. getCurrentHrZone then sorts the rate into one of the
 * zone constants.
 */
package de.belvirel.events;

import de.belvirel.model.hr.HrPusherUser;
import de.lorletec.api.model.hr.HrPusherEvent;

/**
 * HR pusher update event.
 *
 */
public class HrEvent {
    public static final int HR_ZONE_GREEN = 0;
    public static final int HR_ZONE_RED = 1;
    public static final int HR_ZONE_YELLOW = 2;
    public static final int HR_ZONE_BLUE = 3;
    public static final int HR_ZONE_NONE = 4;

    public float cal;
    public float maxHr;
    public float hr;
    public long startTime;
    public String profileId;
    public int seatNum;
    public int stationIndex;
    public String stationTitle;
    public String userName;
    public String userAvatar;
    /** if set to true user should be removed */
    public boolean removeUser;


    /**
     * This is an event that removes the user.
     * @param profileId profileId to remove
     */
    public HrEvent(String profileId) {
        // Removal form: only the profile id is set, and every other field keeps its default.
        this.profileId = profileId;
        this.removeUser = true;
    }


    public HrEvent(HrPusherEvent hr, HrPusherUser user, int imageSize) {
        this.seatNum = hr.seat;
        this.stationIndex = hr.station;
        this.profileId = hr.profile;
        this.hr = hr.hr;
        this.userName = user.username;
        // Calories are computed by the user object from the current rate of this event.
        this.cal = user.getCalories(hr.hr);
        this.startTime = user.getStartTime();
        this.maxHr = user.getMaxHr();
        this.userAvatar = user.getAvatar(imageSize, imageSize);
    }

    /**
     * A max rate of zero means no zone. Green wins first when the rate is within 1 of maxHr.
     * Traced with maxHr 180: a rate of 179.5 is green, 170 is red, 130 is yellow and 140 is blue.
     */
    public int getCurrentHrZone() {
        if (maxHr == 0) {
            return HR_ZONE_NONE;
        }

        if (hr >= maxHr - 1 && hr <= maxHr + 1) {
            return HR_ZONE_GREEN;
        } else if (hr < 126 || hr > 165) {
            return HR_ZONE_RED;
        } else if (hr < 136 || hr > 155) {
            return HR_ZONE_YELLOW;
        }
        return HR_ZONE_BLUE;
    }
}
