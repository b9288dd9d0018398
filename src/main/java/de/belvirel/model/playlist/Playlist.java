/*
 * Models a playlist received as a response, mapped by Gson and parcelled through Parceler, and
 * answers what should play at a given time. A regular playlist plays its flat items list; any
 * other type looks up weekday timeslots in hours_schedule and picks the one covering the time,
 * with most lookups falling back to items when no slot applies. Class playlists add stations,
 * per-device assignments and a timer used to compute durations, and the music methods collect
 * stream URLs. allItemsCalculated, durationSecCalculated and md5Calculated cache results on first
 * use and are not reset here, so they reflect the fields as they were when first computed.
 */
package de.belvirel.model.playlist;

import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

import de.belvirel.helper.Preferences;
import de.belvirel.interfaces.MusicPlaylistProvider;
import de.lorletec.api.model.common.BaseResponse;
import de.lorletec.api.model.playlist.HrSettings;
import de.lorletec.api.model.playlist.Livestream;
import de.lorletec.api.model.playlist.MusicStreamAudio;
import de.lorletec.api.model.playlist.PlaylistClassDevices;
import de.lorletec.api.model.playlist.PlaylistClassItem;
import de.lorletec.api.model.playlist.PlaylistClassType;
import de.lorletec.api.model.playlist.PlaylistHoursSchedule;
import de.lorletec.api.model.playlist.PlaylistHoursScheduleItem;
import de.lorletec.api.model.playlist.PlaylistItem;
import de.lorletec.api.model.playlist.PlaylistMedia;
import de.lorletec.api.model.playlist.PlaylistMediaContainer;
import de.lorletec.api.model.playlist.PlaylistTimer;
import de.lorletec.api.model.playlist.PlaylistType;
import de.lorletec.common.utils.Compare;
import de.lorletec.common.utils.DateUtils;
import de.lorletec.common.utils.Empty;
import de.lorletec.common.utils.L;
import de.lorletec.common.utils.Strings;
import de.lorletec.nonapi.SongPlaylist;

import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import org.joda.time.DateTimeConstants;
import org.joda.time.DateTimeZone;
import org.joda.time.LocalDateTime;
import org.joda.time.LocalTime;
import org.parceler.Parcel;
import org.parceler.Transient;

@Parcel
public class Playlist extends BaseResponse implements MusicPlaylistProvider<SongPlaylist> {

    private static final String TAG = "DBG.Playlist";

    private static final boolean DEFAULT_IS_DISPLAY_WIDGET = false;
    private static final String DEFAULT_DISPLAY_WIDGET_MEDIA = null;
    private static final boolean DEBUG = false;

    public PlaylistMediaContainer media;
    /**
     * Besides logo entries, the presence of the string "timer" turns on the display-widget timer
     * for regular playlists.
     */
    public ArrayList<String> display_widget_logo_media_addon;
    public String livestreamUrl;
    public HashSet<Livestream> livestreams;
    public String display_widget_logo_media;
    public String class_category;
    public String class_livestream;
    public ArrayList<PlaylistClassDevices> class_devices;
    /**
     * Cached hash reused by both hash methods; it is also written to parcels, so a rebuilt copy
     * keeps it.
     */
    public String md5Calculated;
    public PlaylistTimer class_timer;
    /**
     * Import types whose items get soundMuted set while the hash is computed.
     */
    public HashSet<String> muted_contents;
    public String music_stream_url;
    public PlaylistMedia class_presentation_video;
    public String desc_str;
    public ArrayList<MusicStreamAudio> music_stream_audios;
    public ArrayList<PlaylistClassItem> class_items;
    public String name;
    public String alternative_playlist;
    public float class_duration;
    public boolean enable_livestream;
    /**
     * Gson maps the JSON key video_and_counter to this field.
     */
    @SerializedName("video_and_counter")
    public boolean playVideoInLoop;
    public boolean enable_HR;
    public HrSettings leaderboard_settings;

    /**
     * Java-transient caches for getAllItems and getDurationSec, skipped by Gson and not parcelled.
     */
    public transient ArrayList<PlaylistItem> allItemsCalculated;
    public transient int durationSecCalculated;

    public PlaylistClassType class_type;
    public PlaylistType playlist_type;
    public boolean display_widget;
    @Transient
    public ArrayList<PlaylistItem> items;
    @Transient
    public PlaylistHoursSchedule hours_schedule;

    public String getName() {
        return name;
    }

    /*** Displayed Items ***/

    public ArrayList<PlaylistItem> getItems(@Nullable PlaylistHoursScheduleItem timeslot) {
        // Without a timeslot the lookup uses the current time; a forceEnabled slot wins even on
        // regular playlists and returns its raw items field rather than getItems().
        if (timeslot == null) {
            return getItems(LocalDateTime.now());
        }
        if (timeslot.forceEnabled) {
            return timeslot.items;
        }
        if (isRegular()) {
            return items;
        }
        return getItemsInt(timeslot);
    }

    /**
     * Regular playlists ignore the date; scheduled ones use the slot covering it, or items when no
     * slot does.
     */
    public ArrayList<PlaylistItem> getItems(LocalDateTime date) {
        if (isRegular()) {
            return items;
        }
        return getItemsInt(getTimeslot(date));
    }

    private ArrayList<PlaylistItem> getItemsInt(@Nullable PlaylistHoursScheduleItem timeslot) {
        if (timeslot != null) {
            return timeslot.getItems();
        }
        return items;
    }

    /**
     * Flattens the schedule from Monday to Sunday into one list, skipping missing days and null
     * entries; returns null only when there is no schedule at all.
     */
    private @Nullable ArrayList<PlaylistHoursScheduleItem> getAllTimeslots() {
        if(hours_schedule == null) {
            return null;
        }
        ArrayList<PlaylistHoursScheduleItem> allItems = new ArrayList<>();
        allItemsAddSafe(allItems, hours_schedule.monday);
        allItemsAddSafe(allItems, hours_schedule.tuesday);
        allItemsAddSafe(allItems, hours_schedule.wednesday);
        allItemsAddSafe(allItems, hours_schedule.thursday);
        allItemsAddSafe(allItems, hours_schedule.friday);
        allItemsAddSafe(allItems, hours_schedule.saturday);
        allItemsAddSafe(allItems, hours_schedule.sunday);
        return allItems;
    }

    private void allItemsAddSafe(ArrayList<PlaylistHoursScheduleItem> allItems, @Nullable ArrayList<PlaylistHoursScheduleItem> items) {
        if(items == null) {
            return;
        }
        for (PlaylistHoursScheduleItem item: items) {
            if (item != null) {
                allItems.add(item);
            }
        }
    }

    /**
     *
     * @return all possible and future playlist items
     */
    public ArrayList<PlaylistItem> getAllItems() {
        // The first result is kept for the object's lifetime, so later changes to items, the
        // schedule or playlist_type are not reflected.
        if (allItemsCalculated != null) {
            return allItemsCalculated;
        }

        if (isRegular()) {
            allItemsCalculated = items;
            return allItemsCalculated;
        }

        // Collects every slot's items across the week, keeping duplicates between slots; if
        // nothing is collected it falls back to items.
        ArrayList<PlaylistItem> allItems = new ArrayList<>();
        final ArrayList<PlaylistHoursScheduleItem> allTimeslots = getAllTimeslots();
        if(!Empty.is(allTimeslots)) {
            for (PlaylistHoursScheduleItem timeslot : allTimeslots) {
                allItems.addAll(timeslot.getItems());
            }
        }
        if (!allItems.isEmpty()) {
            allItemsCalculated = allItems;
        } else {
            allItemsCalculated = items;
        }
        return allItemsCalculated;
    }

    /*** Display Widget / Timer ***/

    /**
     *
     * @return displayWidget is enabled for timeslots
     */
    public boolean isDisplayWidget(@Nullable PlaylistHoursScheduleItem timeslot) {
        // Regular playlists use their own flag; scheduled ones need a slot, so a null slot means
        // no widget.
        if(isRegular()) {
            return display_widget;
        }
        return timeslot != null && timeslot.isDisplayWidget();
    }


    /**
     * check for custom timer switch
     * @return !(CustomTimer) OR CustomTimer == true
     */
    public boolean isDisplayWidgetTimer(@Nullable PlaylistHoursScheduleItem timeslot) {
        if(isRegular()) {
            // Example: logo media "a" with addon ["timer"] gives true, "a" with a null addon gives
            // false, and an empty logo media gives true whatever the addon holds.
            return (display_widget_logo_media_addon != null && display_widget_logo_media_addon.contains("timer")) || Empty.is(display_widget_logo_media);
        }
        return timeslot != null && timeslot.isDisplayWidgetTimer();
    }

    public String getDisplayWidgetMedia() {
        if(isRegular()) {
            return display_widget_logo_media;
        }
        // Scheduled playlists take the logo of the slot active now, or the null default when there
        // is no slot or no logo.
        final PlaylistHoursScheduleItem timeslot = getTimeslot(LocalDateTime.now());
        if(timeslot == null || timeslot.getDisplayWidgetLogoMedia() == null) {
            return DEFAULT_DISPLAY_WIDGET_MEDIA;
        }
        return timeslot.getDisplayWidgetLogoMedia();
    }

    /*** time slot ***/

    public boolean isRegular() {
        // A null playlist_type counts as not regular, so such a playlist takes the schedule paths.
        return PlaylistType.regular.equals(playlist_type);
    }

    public PlaylistHoursScheduleItem getTimeslot(LocalDateTime date) {
        // Without a schedule nothing can match; otherwise the weekday's slot list is searched
        // using only the time of day.
        if (hours_schedule == null) {
            return null;
        }
        final ArrayList<PlaylistHoursScheduleItem> items = getItemsForDate(date);
        LocalTime currentTime = date.toLocalTime();
        return getTimeslot(items, currentTime);
    }

    @Nullable
    private PlaylistHoursScheduleItem getTimeslot(final ArrayList<PlaylistHoursScheduleItem> items, final LocalTime localTime) {
        // a day without schedule entries has no list
        if (items == null) {
            return null;
        }
        // start and stop are converted by DateUtils and compared with milliseconds since midnight,
        // both ends inclusive; the first covering slot decides, and if its items field is null the
        // search ends with null instead of trying later slots.
        long currentTime = localTime.getMillisOfDay();
        for (PlaylistHoursScheduleItem item : items) {
            long startTime = DateUtils.getMsFromStr(item.start);
            long endTime = DateUtils.getMsFromStr(item.stop);
            if (currentTime >= startTime && currentTime <= endTime) {
                if (item.items != null) {
                    return item;
                }
                break;
            }
        }

        return null;

    }

    public ArrayList<PlaylistItem> getItemsBetween(final LocalDateTime start, final LocalDateTime end) {
        if (isRegular()) {
            return items;
        }
        if (hours_schedule == null) {
            return null;
        }
        final ArrayList<PlaylistHoursScheduleItem> itemsStart = getItemsForDate(start);
        // A range within one weekday is filtered directly; otherwise the start day is taken up to
        // 23:59 and the end day from 00:00, so only those two days' slots contribute.
        if (end.dayOfWeek().equals(start.dayOfWeek())) {
            return getItemsBetween(itemsStart, start.toLocalTime(), end.toLocalTime());
        }

        final ArrayList<PlaylistHoursScheduleItem> itemsEnd = getItemsForDate(end);

        final LocalTime beforeMidnight = LocalTime.parse("23:59");
        final LocalTime afterMidnight = LocalTime.parse("00:00");

        ArrayList<PlaylistItem> result = getItemsBetween(itemsStart, start.toLocalTime(), beforeMidnight);
        result.addAll(getItemsBetween(itemsEnd, afterMidnight, end.toLocalTime()));

        return result;
    }

    private ArrayList<PlaylistHoursScheduleItem> getItemsForDate(final LocalDateTime date) {
        if (hours_schedule == null) {
            // Returns an empty list without a schedule, but a weekday missing from the schedule
            // yields null, which both callers check.
            return new ArrayList<>(0);
        }
        switch (date.getDayOfWeek()) {
            case DateTimeConstants.MONDAY:
                return hours_schedule.monday;
            case DateTimeConstants.TUESDAY:
                return hours_schedule.tuesday;
            case DateTimeConstants.WEDNESDAY:
                return hours_schedule.wednesday;
            case DateTimeConstants.THURSDAY:
                return hours_schedule.thursday;
            case DateTimeConstants.FRIDAY:
                return hours_schedule.friday;
            case DateTimeConstants.SATURDAY:
                return hours_schedule.saturday;
            case DateTimeConstants.SUNDAY:
                return hours_schedule.sunday;
        }
        return new ArrayList<>(0);
    }

    public ArrayList<PlaylistItem> getItemsBetween(final ArrayList<PlaylistHoursScheduleItem> items, final LocalTime start, final LocalTime end) {
        long startTime = start.getMillisOfDay();
        long endTime = end.getMillisOfDay();

        ArrayList<PlaylistItem> result = new ArrayList<>();
        // a day without schedule entries has no list
        if (items == null) {
            return result;
        }

        long itemStart;
        long itemEnd;
        for (PlaylistHoursScheduleItem item : items) {
            itemStart = DateUtils.getMsFromStr(item.start);
            itemEnd = DateUtils.getMsFromStr(item.stop);
            // Strict overlap test: a slot 08:00–10:00 against a range 10:00–11:00 passes 8h < 11h
            // but fails 10h > 10h, so slots that only touch the range are left out.
            if (itemStart < endTime && itemEnd > startTime) {
                ArrayList<PlaylistItem> itemsRaw = item.getItems();
                if (!Empty.is(itemsRaw)) {
                    result.addAll(itemsRaw);
                }
            }
        }
        return result;
    }

    /*** Class Specials ***/

    public boolean isClassAutomatic(){
        return class_type != null && class_type.equals(PlaylistClassType.automatic);
    }

    public boolean isClassHrFullScreen() {
        // Automatic classes are always full screen; otherwise any leaderboard setting other than
        // left is, and a missing one is not.
        if (PlaylistClassType.automatic.equals(class_type))
            return true;
        return leaderboard_settings != null && !leaderboard_settings.equals(HrSettings.left);
    }

    public boolean hasMultipleClassDevice(String kioskDeviceId) {
        if (Empty.is(class_devices)) {
            return false;
        }
        // Unions the devices of every entry for this kiosk so each counts once: entries [a,b] and
        // [b] give {a,b}, size 2, so true. kioskDeviceId must not be null, as equals is called on
        // it.
        HashSet<String> allDevices = new HashSet<>();
        for(PlaylistClassDevices classDevices: class_devices) {
            if (!Empty.is(classDevices.kiosk_device) && kioskDeviceId.equals(classDevices.kiosk_device)) {
                allDevices.addAll(classDevices.devices);
            }
        }
        return allDevices.size() > 1;
    }

    public String getQlcpButton(String kioskDeviceId) {
        if (Empty.is(class_devices)) {
            return null;
        }
        for(PlaylistClassDevices classDevices: class_devices) {
            // The first entry for the kiosk decides, even when its qlcp is null.
            if (!Empty.is(classDevices.kiosk_device) && classDevices.kiosk_device.equals(kioskDeviceId)) {
                return classDevices.qlcp == null ? null : classDevices.qlcp.name;
            }
        }
        return null;
    }



    @Override
    public String toString() {
        return "Playlist{" +
                "name='" + name + '\'' +
                ", items=" + items +
                ", playlist_type=" + playlist_type +
                '}';
    }

    //calculate total playlist time based on the longest station time

    public long getTotalPlaylistDuration() {
        // Sums each station's videos, where a video without an id string counts as 10 and
        // otherwise adds its duration; the longest station wins and the float total is truncated.
        // Example: stations of 10+30 and 25 give 40.
        float maxTime = 0;
        for(PlaylistClassItem station : class_items) {
            if (station == null || Empty.is(station.videos)) {
                continue;
            }
            float stationTime = 0;
            for(PlaylistMedia media : station.videos) {
                if (media == null) {
                    continue;
                }
                float duration = 10;
                if (!Empty.is(media.cloudinary_id)) {
                    duration = media.duration;
                }
                stationTime += duration;
            }

            if (stationTime > maxTime) {
                maxTime = stationTime;
            }
        }
        return (long) maxTime;
    }


    /**
     * time of the longest station assigned to the given devices, or the longest station overall
     * if a device is not assigned to any station
     */
    public long getTotalPlaylistDuration(final Set<String> devices) {
        if (Empty.is(devices)) {
            return 0;
        }

        float maxTime = 0;
        for(String device: devices) {
            if (Empty.is(device)) {
                continue;
            }

            // isAssignedToStation is set when the device appears in some station's device list.
            boolean isAssignedToStation = false;
            for(PlaylistClassItem station : class_items) {
                if (station == null) {
                    continue;
                }
                if (!Empty.is(station.devices) && station.devices.contains(device)) {
                    isAssignedToStation = true;
                    break;
                }
            }

            // One device outside all stations makes the result the longest station overall and
            // ends the device loop, so remaining devices are not examined.
            if (!isAssignedToStation) {
                for(PlaylistClassItem station : class_items) {
                    if (station == null || Empty.is(station.videos)) {
                        continue;
                    }
                    float stationDuration = getStationDuration(station);
                    if (stationDuration > maxTime) {
                        maxTime = stationDuration;
                    }
                }
                break;
            }

            for(PlaylistClassItem station : class_items) {
                if (station == null || Empty.is(station.videos)) {
                    continue;
                }
                if (Empty.is(station.devices) || !station.devices.contains(device)) {
                    continue;
                }

                // With different_sets a device only sums videos tagged with its deviceId, under
                // the same 10-when-no-id rule; otherwise the whole station counts. Example: device
                // d in a station with videos of 20 and 30 for d and 50 for e gives 50.
                if (station.different_sets) {
                    float deviceStationTime = 0;
                    for(PlaylistMedia video : station.videos) {
                        if (video == null) {
                            continue;
                        }
                        if (!Compare.equals(video.deviceId, device)) {
                            continue;
                        }

                        float duration = 10;
                        if (!Empty.is(video.cloudinary_id)) {
                            duration = video.duration;
                        }
                        deviceStationTime += duration;
                    }
                    if (deviceStationTime > maxTime) {
                        maxTime = deviceStationTime;
                    }
                } else {
                    float stationDelay = getStationDuration(station);
                    if(stationDelay > maxTime) {
                        maxTime = stationDelay;
                    }
                }
            }
        }
        return (long) maxTime;
    }

    /**
     * Callers must pass a station whose videos list is not null; the 10-when-no-id rule matches
     * the other duration sums.
     */
    private float getStationDuration(PlaylistClassItem station) {
        float stationDelay = 0;
        for(PlaylistMedia video : station.videos) {
            if (video == null) {
                continue;
            }

            float duration = 10;
            if (!Empty.is(video.cloudinary_id)) {
                duration = video.duration;
            }
            stationDelay += duration;
        }
        return stationDelay;
    }

    /*** Music ***/

    @Override
    public SongPlaylist getMusicPlaylist() {
        // Without audio entries a single URL is used only if it starts with http; with entries,
        // those with an empty URL are skipped, so the result can be an empty playlist that is not
        // null.
        if(Empty.is(music_stream_audios)) {
            if (Empty.is(music_stream_url)) {
                return null;
            }
            if (music_stream_url.startsWith("http")) {
                SongPlaylist play = new SongPlaylist();
                play.add(music_stream_url);
                return play;
            }
            return null;
        }

        SongPlaylist playlist = new SongPlaylist();
        for(MusicStreamAudio audio: music_stream_audios) {
            if (audio == null || Empty.is(audio.getUrl())) {
                continue;
            }
            playlist.add(audio.getUrl());
        }
        return playlist;
    }

    public HashSet<String> getAudioUrls() {
        HashSet<String> urlSet = new HashSet<>();

        // Merges playlist-level and every timeslot's audio URLs; the set drops duplicates, and the
        // result is never null, only possibly empty.
        if(!Empty.is(music_stream_audios)) {
            for(MusicStreamAudio audio : music_stream_audios) {
                if (audio == null) {
                    continue;
                }
                final String url = audio.getUrl();
                if(!Empty.is(url)) {
                    urlSet.add(url);
                }
            }
        }
        final ArrayList<PlaylistHoursScheduleItem> allTimeslots = getAllTimeslots();
        if(!Empty.is(allTimeslots)) {
            for (PlaylistHoursScheduleItem timeslot : allTimeslots) {
                if(!Empty.is(timeslot.music_stream_audios)) {
                    for(MusicStreamAudio audio : timeslot.music_stream_audios) {
                        if (audio == null) {
                            continue;
                        }
                        final String url = audio.getUrl();
                        if(!Empty.is(url)) {
                            urlSet.add(url);
                        }
                    }
                }
            }
        }

        return urlSet;
    }


    /**
     * get hash of will render items
     * @return hash based on currently activ items
     */
    public String getMd5Hash() {
        // The cached hash is returned as is, even if it came from getMd5HashSimple or from a
        // parcel.
        if (!Empty.is(md5Calculated)) {
            return md5Calculated;
        }
        // Runs first so that muting and sound settings are applied to the items before they are
        // serialized for hashing.
        parseCalculableFields();
        return calculateMd5(getFullJson());
    }

    /**
     * a simple way to calculate hash
     */
    public String getMd5HashSimple() {
        if (!Empty.is(md5Calculated)) {
            return md5Calculated;
        }
        parseCalculableFields();

        // Regular playlists hash a short descriptor string; scheduled ones hash the full JSON like
        // getMd5Hash.
        if(isRegular()) {
            return calculateMd5(getSimpleJson());
        } else {
            return calculateMd5(getFullJson());
        }
    }

    private void parseCalculableFields() {

        // Muting only touches top-level items; slot items get their sound settings from each
        // slot's own parseSoundSettings.
        if (!Empty.is(muted_contents)) {
            if (!Empty.is(items)) {
                for(PlaylistItem item : items) {
                    parseIsMuted(item);
                }
            }
        }

        final ArrayList<PlaylistHoursScheduleItem> allTimeslots = getAllTimeslots();
        if(!Empty.is(allTimeslots)) {
            for(PlaylistHoursScheduleItem timeslot : allTimeslots) {
                timeslot.parseSoundSettings();
            }
        }
    }

    private void parseIsMuted(PlaylistItem item) {
        // Items with an empty import_type keep their current soundMuted value.
        if(item != null && !Empty.is(item.import_type)) {
            item.soundMuted = muted_contents.contains(item.import_type);
        }
    }

    private String calculateMd5(byte[] data) {
        try {
            md5Calculated = Strings.md5(data);
            return md5Calculated;
        } catch (NoSuchAlgorithmException e) {
            L.e(TAG, e, "getMd5Hash");
            // When MD5 is unavailable, a value built from the _id and updated hash codes is cached
            // instead.
            md5Calculated = _id.hashCode() + "_" + updated.hashCode();
            return md5Calculated;
        }
    }

    private byte[] getFullJson() {
        // Hashes Gson's JSON of getAllItems, so it inherits that method's cache.
        final String fullJson = Preferences.getInstance().gson.toJson(getAllItems());
        return fullJson.getBytes();
    }

    private byte[] getSimpleJson() {
        StringBuilder sb = new StringBuilder();
        // Parts are joined without separators after the first space, followed by each item's media
        // id and duration; items and updated must not be null here.
        sb.append(_id).append(" ").append(updated.getTime()).append(playlist_type).append(display_widget_logo_media).append(display_widget_logo_media_addon);

        for (PlaylistItem plItem : items) {
            sb.append(plItem.getMediaId()).append(plItem.duration);
        }
        return sb.toString().getBytes();
    }

    /**
     * @return playlist duration in seconds
     */
    public int getDurationSec() {
        // Only positive results are cached, so a zero duration is recomputed on each call.
        if (durationSecCalculated > 0) {
            return durationSecCalculated;
        }

        if(class_timer == null) {
            // Without a timer the float class_duration is truncated, e.g. 90.7 becomes 90.
            durationSecCalculated = (int) class_duration;
            return durationSecCalculated;
        }

        int roundsCnt = class_timer.rounds;
        int setCnt = class_timer.sets;

        // Example: 2 rounds of 3 sets, work 30, rest 10, break 60: round one adds 90+20+60, round
        // two adds 90+20, giving 25+170+110 = 305. Rest follows every set except the last of a
        // round, and the break follows every round except the last.
        int seconds = 25; //initialization
        if (roundsCnt > 0) {
            for(int round = 0; round < roundsCnt; round++) {
                for(int set = 0; set < setCnt; set++) {
                    seconds += class_timer.work;
                    if (set == setCnt - 1) {
                        if (round != roundsCnt -1) {
                            seconds += class_timer.breakBetweenRounds;
                        }
                    } else {
                        seconds += class_timer.rest;
                    }
                }
            }
        }
        durationSecCalculated = seconds;

        return seconds;
    }

    public Livestream getLivestreamForTimeslot() {
        if (!enable_livestream || Empty.is(livestreams)) {
            return null;
        }
        Livestream timeslotLivestream = null;
        // The first livestream whose livestream_date is before now and for which dateAfter(now)
        // holds is returned; since livestreams is a HashSet, which one wins among several matches
        // is not defined.
        LocalDateTime nowTime = LocalDateTime.now(DateTimeZone.UTC);
        Date now = nowTime.toDate();
        for(Livestream livestream : livestreams) {
            if (livestream.livestream_date.before(now)) {
                if (livestream.dateAfter(now)) {
                    // found livestream for timeslot
                    timeslotLivestream = livestream;
                    break;
                }
            }
        }
        return timeslotLivestream;
    }

    public void forcePlaylistVideosDuration() {
        // Only automatic classes not playing in a loop are changed; every video's duration becomes
        // 15, which later duration sums use for videos that have an id string.
        if(!isClassAutomatic() || playVideoInLoop) {
            return;
        }
        for(PlaylistClassItem position : class_items) {
            if(position == null || Empty.is(position.videos)) {
                continue;
            }
            for (PlaylistMedia video : position.videos) {
                if(video == null) {
                    continue;
                }
                video.duration = 15;
            }
        }
    }
}
