package de.belvirel.model;

import android.os.Build;

import com.google.gson.annotations.SerializedName;

import de.belvirel.BuildConfig;
import de.belvirel.interfaces.MusicPlaylistProvider;
import de.lorletec.api.model.Apps;
import de.lorletec.api.model.DaySchedule;
import de.lorletec.api.model.DeviceScheduler;
import de.lorletec.api.model.common.BaseResponse;
import de.lorletec.api.model.playlist.MusicStream;
import de.lorletec.common.utils.Empty;
import de.lorletec.common.utils.L;
import de.lorletec.nonapi.SongPlaylist;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import org.joda.time.DateTime;
import org.joda.time.LocalTime;

/**
 * Infos über ein Device
 *
 * Class for device informations
 */
public class Device extends BaseResponse implements MusicPlaylistProvider<SongPlaylist> {

    /**
     * Gson skips static fields, so these constants are never sent or read as device data.
     */
    private static final String TAG = "DBG.Device";
    private static final boolean DEBUG = false;

    /**
     * Typ des Objekts
     *
     * The object type
     */
    public String type;

    /**
     * Die ID des Geräts
     *
     * The device id
     */
    @SerializedName("device_id")
    public String device_id;

    /**
     * Geräte-Setup-ID
     *
     * The device setup id
     */
    @SerializedName("device_setup_id")
    public String device_setup_id;

    /**
     * Weitere Infos über das Gerät
     *
     * Additional device informations
     */
    @SerializedName("info")
    public String info;

    /**
     * Gerätename
     *
     * The device name
     */
    @SerializedName("device_name")
    public String device_name;

    /**
     * Android-SDK-Version
     *
     * The android SDK version
     */
    @SerializedName("device_version")
    public String device_version;

    /**
     * Android
     *
     * The os type
     */
    @SerializedName("device_os")
    public String device_os;

    /**
     * Name des installierten Apps
     *
     * Installed app
     *
     * @deprecated Use {@link #appsInstalled} instead
     */
    @SerializedName("installed_apps")
    @Deprecated
    public List<String> installedApps;

    /**
     * Installierte Apps oder leer
     *
     * Installed apps or empty list
     */
    @SerializedName("apps_installed")
    public List<Apps> appsInstalled;

    /**
     * Wenn true dann bekommt der User der einloggt automatisch Rechte
     *
     * If true the user logged in gets permission for the device automatically (assignment).
     */
    @SerializedName("approved")
    public Boolean approved;

    /**
     * A primitive, so it stays false when the JSON has no is_turnstile entry.
     */
    @SerializedName("is_turnstile")
    public boolean is_turnstile;

    /**
     * Für Deviceplaylist
     *
     * For DevicePlaylist
     */
    @SerializedName("music_streams")
    public List<MusicStream> music_streams;

    /**
     * Scheduler for the device
     *
     * Scheduler für das Gerät. Es werden Zeiten festgelegt wann das Gerät laufen soll/muss.
     */
    @SerializedName("device_scheduler")
    public DeviceScheduler deviceScheduler;

    /**
     * POI ID for activity where api pushes checkin/checkouts
     *
     * POI ID für Activity bei der die API Checkins/Checkouts pusht
     */
    @SerializedName("poi")
    public String poi;

    /**
     * eSolution Device ID for activity and device where api pushes checkin/checkouts
     *
     * eSolution Device ID für Activity und Device bei der die API Checkins/Checkouts pusht
     */
    @SerializedName("esolution_device")
    public String esolution_device;

    /**
     * Unboxes approved, so it must be set first; a null value throws NullPointerException.
     */
    public boolean isApproved() {

        return approved;
    }

    /**
     * Prüft ob das Gerät grade in Arbeitszeiten steht oder er gerade eingeschalten werden sollte.
     *
     * Determines if the device should currently be in activity or heading for next activity.
     *
     * @param dateTime current time
     * @param nextActivity next start time, computed from the scheduler if null
     * @return true if in working hours
     */
    public boolean isWorkingHours(DateTime dateTime, DateTime nextActivity) {
        // Example with one slot 08:00–18:00 daily: at 10:00 the next stop is 18:00 today and the
        // next start is 08:00 tomorrow, so start is after stop and this returns true. At 20:00 the
        // next stop is 18:00 tomorrow, which comes after the next start, so it returns false.
        DateTime nextStop = getNextStopDateTime(dateTime);
        // With no stop or no start found in the coming week, the device is treated as always
        // running.
        if (nextStop == null) {
            return true;
        }
        if (nextActivity == null) {
            nextActivity = getNextStartDateTime(dateTime);
            if (nextActivity == null) {
                return true;
            }
        }
        return nextActivity.isAfter(nextStop);
    }

    private interface Callback {

        /**
         * Setzt die Zeit aus timeOnOff auf das Datum von dateTime.
         *
         * Applies the time of timeOnOff to the date of dateTime.
         * @param dateTime Datum/Date
         * @param timeOnOff Neue Zeit. Enthält nur die Zeit und keine Date Infos/New time. Contains only time and no date infos
         * @return combined date and time, null if timeOnOff has no time
         */
        DateTime isTimeAfterNow(DateTime dateTime, DaySchedule timeOnOff);

        /**
         * Sortiert ein Array nach der Zeit.
         *
         * Sorts a array according to time.
         *
         * @param toSort Input Array
         * @return Sorted Array
         */
        ArrayList<DaySchedule> getSortedArray(ArrayList<DaySchedule> toSort);
    }

    /**
     * Transient so Gson neither serializes nor fills these; they are created lazily on first use.
     */
    private transient Callback checkStartTime;
    private transient Callback checkStopTime;

    public DateTime getNextStartDateTime(DateTime dateTime) {
        if (checkStartTime == null) {
            checkStartTime = new Callback() {
                @Override
                public DateTime isTimeAfterNow(DateTime dateTime, DaySchedule timeOnOff) {
                    if (timeOnOff == null || timeOnOff.getStart() == null) {
                        return null;
                    }
                    // LocalTime.parse needs an ISO time string such as "08:00" or "08:00:00";
                    // another format throws.
                    return dateTime.withTime(LocalTime.parse(timeOnOff.getStart()));
                }

                @Override
                public ArrayList<DaySchedule> getSortedArray(ArrayList<DaySchedule> toSort) {
                    // sort to get first start time
                    Collections.sort(toSort, new Comparator<DaySchedule>() {
                        @Override
                        public int compare(DaySchedule lhs, DaySchedule rhs) {
                            if (lhs.getStart() == null) {
                                return rhs.getStart() == null ? 0 : 1;
                            }
                            if (rhs.getStart() == null) {
                                return -1;
                            }
                            return lhs.getStart().compareTo(rhs.getStart());
                        }
                    });
                    return toSort;
                }
            };
        }
        // Requires deviceScheduler to be non-null, because getNextSchedule reads it without a
        // check.
        return getNextSchedule(dateTime, checkStartTime);
    }

    public DateTime getNextStopDateTime(DateTime dateTime) {
        if (checkStopTime == null) {
            checkStopTime = new Callback() {
                @Override
                public DateTime isTimeAfterNow(DateTime dateTime, DaySchedule timeOnOff) {
                    if (timeOnOff == null || timeOnOff.getStop() == null) {
                        return null;
                    }
                    return dateTime.withTime(LocalTime.parse(timeOnOff.getStop()));
                }

                @Override
                public ArrayList<DaySchedule> getSortedArray(ArrayList<DaySchedule> toSort) {
                    Collections.sort(toSort, new Comparator<DaySchedule>() {
                        @Override
                        public int compare(DaySchedule lhs, DaySchedule rhs) {
                            if (lhs.getStop() == null) {
                                return rhs.getStop() == null ? 0 : 1;
                            }
                            if (rhs.getStop() == null) {
                                return -1;
                            }
                            return lhs.getStop().compareTo(rhs.getStop());
                        }
                    });
                    return toSort;
                }
            };
        }
        return getNextSchedule(dateTime, checkStopTime);
    }

    /**
     * Returns true only when appsInstalled changed, either by adding the entry or by updating its
     * version; false means it already matched. The title and version must stay in step with
     * createDeviceObjectToInsert.
     */
    public boolean addInstalledApp() {
        Apps app = new Apps();
        app.title = "de.belvirel.and.dgtsgn";
        app.version = "12206150";
        if (BuildConfig.IS_HOTEL_APP) {
            app.title = "de.belvirel.and.dspoi";
        }

        if (Empty.is(appsInstalled)) {
            this.appsInstalled = new ArrayList<>(1);
            this.appsInstalled.add(app);
            return true;
        }
        // insert if not already installed
        for (Apps installedApp : appsInstalled) {
            if (installedApp.title.equals(app.title)) {
                // An entry with the same title but another version is updated in place instead of
                // being added again, so each title appears once.
                if (!installedApp.version.equals(app.version)) {
                    installedApp.version = app.version;
                    return true;
                }
                return false;
            }
        }
        this.appsInstalled.add(app);
        return true;
    }

    /* look for the next schedule for given dateTime and callback function for desired behavior */
    private DateTime getNextSchedule(DateTime dateTime, Callback callback) {
        // check for all days ...
        for (int i = 0; i < 8; i++) {
            // Eight iterations cover today through the same weekday next week. A slot earlier
            // today that has already passed is then still found one week later.
            DateTime launchDay = dateTime.plusDays(i);
            ArrayList<DaySchedule> toSort;
            // Joda numbers the days of the week 1 (Monday) to 7 (Sunday), so the default branch
            // cannot be reached.
            switch (launchDay.getDayOfWeek()) {
                case 1:
                    toSort = deviceScheduler.getMonday();
                    break;
                case 2:
                    toSort = deviceScheduler.getTuesday();
                    break;
                case 3:
                    toSort = deviceScheduler.getWednesday();
                    break;
                case 4:
                    toSort = deviceScheduler.getThursday();
                    break;
                case 5:
                    toSort = deviceScheduler.getFriday();
                    break;
                case 6:
                    toSort = deviceScheduler.getSaturday();
                    break;
                case 7:
                    toSort = deviceScheduler.getSunday();
                    break;
                default:
                    throw new IllegalArgumentException("date is outside of a week!?");
            }
            if (!Empty.is(toSort)) {
                // day has a schedule
                List<DaySchedule> daySchedule = callback.getSortedArray(toSort);
                // find next device schedule which starts after the given dateTime
                for (DaySchedule timeOnOff : daySchedule) {
                    // The first entry after dateTime wins, which relies on the sort above. An
                    // entry with a missing time yields null and is skipped.
                    DateTime callbackTime = callback.isTimeAfterNow(launchDay, timeOnOff);
                    // schedule was after given dateTime?
                    if (callbackTime != null && callbackTime.isAfter(dateTime)) {
                        // is the next schedule since given dateTime
                        return callbackTime;
                    }
                }
            }
        }
        return null;
    }

    @Override
    public SongPlaylist getMusicPlaylist() {
        // Returns null when there are no streams. It returns an empty playlist when every stream
        // is filtered out.
        if (Empty.is(music_streams)) {
            return null;
        }
        SongPlaylist pls = new SongPlaylist();
        for (MusicStream ms : music_streams) {
            // Only URLs that start with "http" are kept, which also admits "https".
            if (ms == null || Empty.is(ms.stream) || !ms.stream.startsWith("http")) {
                continue;
            }
            pls.add(ms.stream);
        }
        return pls;
    }

    public boolean esolutionCheckinEnabled() {
        // Both the POI and the eSolution device id are needed before check-ins are pushed.
        return !Empty.is(poi) && !Empty.is(esolution_device);
    }

    public static Device createDeviceObjectToInsert(UUID uuid) {
        Device mDevice = new Device();
        // Hex of the UUID's 32-bit hashCode, upper-cased, so at most 8 characters. Distinct UUIDs
        // can share it. A negative hash is printed unsigned, e.g. -1 gives "FFFFFFFF".
        String mDeviceSetupId = Integer.toHexString(uuid.hashCode()).toUpperCase();
        String mDeviceName = Build.MANUFACTURER + " " + Build.MODEL;
        mDevice.type = "device";
        mDevice.device_id = uuid.toString();
        mDevice.device_setup_id = mDeviceSetupId;
        mDevice.device_name = mDeviceName;
        mDevice.device_version = String.valueOf(Build.VERSION.SDK_INT);
        mDevice.device_os = "Android";
        // New devices start unapproved.
        mDevice.approved = false;

        String app = "de.belvirel.and.dgtsgn";
        if (BuildConfig.IS_HOTEL_APP) {
            app = "de.belvirel.and.dspoi";
        }
        // Fills both the deprecated installedApps and appsInstalled with the same app title.
        mDevice.installedApps = Collections.singletonList(app);
        Apps mApps = new Apps();
        mApps.title = app;
        mApps.version = "12206150";
        mDevice.appsInstalled = new ArrayList<>(1);
        mDevice.appsInstalled.add(mApps);
        L.i(TAG, "new device created, uuid=" + uuid.toString() + ", device_setup_id=" + mDeviceSetupId);
        return mDevice;
    }

}
