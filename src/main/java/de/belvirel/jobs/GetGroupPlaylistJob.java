/*
 * Job that loads the group-class playlist named by a Pusher event, prepares it for this device and
 * posts it as a GroupClassPlaylistEvent in MODE_INIT. Kiosk builds request a smaller field set and
 * get the playlist as is. Other builds either resolve a livestream URL, or trim class items to
 * those meant for this device and then start downloading the media into MediaCache. Missing
 * playlists, and those not of type groupClass, end the job without an event.
 */
package de.belvirel.jobs;

import com.birbit.android.jobqueue.Params;

import de.belvirel.DigitalSignageApp;
import de.belvirel.api.RestClient;
import de.belvirel.cache.MediaCache;
import de.belvirel.events.GroupClassPlaylistEvent;
import de.belvirel.helper.Preferences;
import de.belvirel.helper.WebUtils;
import de.belvirel.model.playlist.Playlist;
import de.lorletec.api.jobs.BaseJob;
import de.lorletec.api.model.playlist.Livestream;
import de.lorletec.api.model.playlist.PlaylistClassItem;
import de.lorletec.api.model.playlist.PlaylistMedia;
import de.lorletec.api.model.playlist.PlaylistType;
import de.lorletec.api.model.pusher.PusherGroupPlaylistEvent;
import de.lorletec.common.utils.Compare;
import de.lorletec.common.utils.Empty;

import java.util.ArrayList;
import java.util.Iterator;

public class GetGroupPlaylistJob extends BaseJob<Playlist, GroupClassPlaylistEvent> {

    private static final boolean DEBUG = true;
    public static final String TAG = "DBG.GetGroupPlaylistJob";

    private PusherGroupPlaylistEvent event;

    public GetGroupPlaylistJob(PusherGroupPlaylistEvent ev, String eventId) {
        super(new Params(1), true);
        this.eventId = eventId;
        this.event = ev;
    }

    @Override
    public void onRun() {
        RestClient rest = RestClient.getInstance();
        String fields;
        // The kiosk list leaves out titles, tips, audio, seats, name, description and leaderboard
        // fields that the non-kiosk list requests.
        if (DigitalSignageApp.isKiosk) {
            fields = "enable_HR,playlist_type,class_type,class_category,"
                    + "enable_livestream,class_livestream,class_devices.kiosk_device,class_devices.qlcp.name,"
                    + "class_timer,"
                    + "class_items.videos.duration,class_items.videos.cloudinary_id,class_items.videos.deviceId,class_items.devices,class_items.different_sets,"
                    + "class_presentation_video.cloudinary_id,class_presentation_video.duration"
            ;
        } else {
            fields = "video_and_counter,enable_HR,"
                + "class_category,class_duration,playlist_type,"
                + "enable_livestream,class_livestream,"
                + "class_items.devices,class_items.different_sets,"
                + "class_items.videos.deviceId,class_items.videos.cloudinary_name,class_items.videos.title,class_items.videos.attention,class_items.videos.training_tips,class_items.videos.cloudinary_id,class_items.videos.duration,class_presentation_video.duration,class_items.videos.source,"
                + "class_presentation_video.cloudinary_name,class_presentation_video.cloudinary_id,class_presentation_video.source,"
                + "class_timer,class_devices,class_type,leaderboard_settings,class_type,"
                + "name,desc_str,media.audio.cloudinary_name,media.audio.cloudinary_id,media.audio.source,"
                + "class_items.seats,class_items.title";
        }
        Playlist result = rest.getPlaylistById(event._id, fields);
        if (isCancelled()) {
            return;
        }
        // Null results and other playlist types end the job without an event.
        if (result == null || result.playlist_type != PlaylistType.groupClass) {
            return;
        }
        // The livestream branch needs both the flag and an id; on kiosks it returns without
        // posting anything.
        if (result.enable_livestream && !Empty.is(result.class_livestream)) {
            // this is only available for the signage
            if (DigitalSignageApp.isKiosk) {
                return;
            }

            // Only refId is used below, combined with the stored token to build the URL.
            Livestream livestream = rest.getLivestreamById(result.class_livestream, "refId,project,sub_project");
            if (livestream == null) {
                // the livestream was not found; the job ends silently
                return;
            }
            result.livestreamUrl = WebUtils.getLivestreamUrl(livestream.refId,
                    Preferences.getInstance().getToken());

            post(new GroupClassPlaylistEvent(result, event, GroupClassPlaylistEvent.MODE_INIT, eventId));
        } else if (DigitalSignageApp.isKiosk) {
            post(new GroupClassPlaylistEvent(result, event, GroupClassPlaylistEvent.MODE_INIT, eventId));
        } else if (!Empty.is(result.class_items)) {
            // Runs before filtering, so it sees every item.
            result.forcePlaylistVideosDuration();
            // remove items and videos that are not meant for this device, and set a proper index
            String deviceUid = Preferences.getInstance().getDeviceId();
            // Filtering happens only if at least one item lists this device; otherwise every item
            // is kept and only indexed.
            boolean designatedTraining = false;
            for (PlaylistClassItem ci : result.class_items) {
                if (ci == null) continue;
                if (Empty.is(ci.devices)) continue;
                if (ci.devices.contains(deviceUid)) {
                    designatedTraining = true;
                    break;
                }
            }
            // Each non-null item gets its original position as its index before any removal, e.g.
            // with items 0, 1 and 2 and only 1 kept, the survivor keeps index 1.
            int i = 0;
            for (Iterator<PlaylistClassItem> it = result.class_items.iterator(); it.hasNext(); ) {
                PlaylistClassItem ci = it.next();
                if (ci == null) continue;
                ci.index = i++;
                // Items with no videos are always kept, even when filtering is on.
                if (!designatedTraining) continue;
                if (Empty.is(ci.videos)) continue;


                // Items listing this device stay, and with different_sets only videos whose
                // deviceId matches it remain. Items not listing it are removed through the
                // iterator, which avoids a ConcurrentModificationException.
                if (!Empty.is(ci.devices) && ci.devices.contains(deviceUid)) {
                    if (ci.different_sets) {
                        for (Iterator<PlaylistMedia> vit = ci.videos.iterator(); vit.hasNext(); ) {
                            if (!Compare.equals(vit.next().deviceId, deviceUid)) {
                                vit.remove();
                            }
                        }
                    }
                } else {
                    it.remove();
                }
            }
            // The event is posted before the media download starts, so listeners get the playlist
            // right away.
            post(new GroupClassPlaylistEvent(result, event, GroupClassPlaylistEvent.MODE_INIT, eventId));

            // A cancel at this point skips only the download.
            if (isCancelled()) {
                return;
            }
            MediaCache.getInstance().downloadPlaylist(result, null);
        }
    }

    /**
     * Replaces the cloudinary_id and duration of one video, chosen by item and video position; an
     * out-of-range item position throws IndexOutOfBoundsException from the ArrayList.
     */
    private void overwriteVideo(ArrayList<PlaylistClassItem> list, int item, int video, String id, float duration) {
        PlaylistMedia video1 = list.get(item).videos.get(video);
        video1.cloudinary_id = id;
        video1.duration = duration;
    }
}
