/*
 * Drives the slideshow for an activity. It waits until a downloaded playlist and an approved
 * device are both present, resolves the current timeslot's items, queues a background
 * GetSlidesForTimeslotJob, and starts the SlideShow when SlidesLoadedEvent arrives. Transitions go
 * through changeState, which reports each one to the OnStateChangeListener. The instance registers
 * on the default EventBus in the constructor and in onStart and unregisters in onStop, so bus
 * events only reach it while started. loadAndStartShow is the shared path for first start, reloads
 * after screen, device or timeslot changes, and the waiting messages.
 */
package de.belvirel.slideshow;

import de.belvirel.DigitalSignageApp;
import de.belvirel.R;
import de.belvirel.background.BackgroundManager;
import de.belvirel.cache.PlaylistCache;
import de.belvirel.events.DeviceSearchResultEvent;
import de.belvirel.events.MediaChangedEvent;
import de.belvirel.events.MessageEvent;
import de.belvirel.events.PauseShowEvent;
import de.belvirel.events.ScreenDimensionChangedEvent;
import de.belvirel.events.SlidesLoadedEvent;
import de.belvirel.events.TimeslotChangedEvent;
import de.belvirel.events.show.DisplaySlideEvent;
import de.belvirel.events.show.ResumeShowEvent;
import de.belvirel.helper.Preferences;
import de.belvirel.jobs.GetSlidesForTimeslotJob;
import de.belvirel.model.Device;
import de.belvirel.model.Slide;
import de.belvirel.model.playlist.Playlist;
import de.belvirel.ui.base.BaseActivity;
import de.lorletec.api.model.playlist.PlaylistHoursScheduleItem;
import de.lorletec.api.model.playlist.PlaylistItem;
import de.lorletec.common.utils.Compare;
import de.lorletec.common.utils.Empty;
import de.lorletec.common.utils.SystemUtils;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.joda.time.LocalDateTime;

public class ShowController {

    public static final String TAG = "DBG.ShowController";
    private static final boolean DEBUG = false;
    private final OnStateChangeListener mListener;
    private final BaseActivity mActivity;
    /**
     * Starts as UNDEFINED, so the first onStart falls through to INITIAL; onStart resumes only
     * from PAUSED, which onStop or a PauseShowEvent sets.
     */
    private State state;
    private Device device;
    private SlideShow show;
    private Playlist playlist;
    /**
     * Cached between loads; setting it to null makes initTimeslotData resolve the timeslot again
     * from the current time.
     */
    private PlaylistHoursScheduleItem currentTimeslot;
    /**
     * While null or empty, no slide job is queued and onMediaChangedEvent does nothing.
     */
    private ArrayList<PlaylistItem> currentItems;

    //region section: ctor & lifecycle
    private Preferences prefs;
    private int screenWidth;
    private int screenHeight;
    private boolean isPlaylistDownloaded;
    private EventBus bus = EventBus.getDefault();

    /**
     * Once testStop sets this, onStart and loadAndStartShow return at once.
     */
    private boolean testStopped;

    public ShowController(BaseActivity activity, OnStateChangeListener listener) {
        mListener = listener;
        mActivity = activity;
        this.show = new SlideShow();
        this.state = State.UNDEFINED;
        prefs = Preferences.getInstance();
        screenWidth = prefs.getScreenWidth();
        screenHeight = prefs.getScreenHeight();

        this.bus.register(this);
    }
    //endregion

    //region interfaces
    public void setPlaylistDevice(Playlist list, Device device) {
        this.playlist = list;
        this.device = device;
    }
    //endregion


    //region Activity lifecycle
    public void onStart() {
        if (testStopped) {
            return;
        }

        // Registering the same subscriber twice makes EventBus throw, so registration is checked
        // because the constructor already registered.
        if (!this.bus.isRegistered(this)) {
            this.bus.register(this);
        }
        if ((this.state == State.PAUSED) && isPlaylistReady() && isDeviceReady()) {
            // An empty show means slides were never loaded, so it loads instead of resuming.
            if (this.show.isEmpty()) { // First start because empty
                loadAndStartShow();

            } else {
                this.show.resume(false);
                changeState(State.PLAYING, false);
            }
        } else {
            // Every other case, including the first start, only moves to INITIAL; no loading is
            // started here.
            changeState(State.INITIAL, false);
        }
    }

    public void onStop() {
        this.bus.unregister(this);
        this.show.pause();
        changeState(State.PAUSED, false);
    }
    //endregion

    //region higher level operations
    private void changeState(State state, boolean silent) {
        State oldState = this.state;
        this.state = state;
        // The listener hears every call, including a change to the same state, and receives the
        // silent flag as given.
        this.mListener.onStateChange(this.playlist, oldState, this.state, silent);
    }

    public void onPauseOrResumeOnTap() {
        // Posting events runs the same handlers as bus-driven pause and resume; taps in INITIAL or
        // UNDEFINED do nothing.
        switch (this.state) {
            case PLAYING:
                EventBus.getDefault().post(new PauseShowEvent());
                break;
            case READY:
            case PAUSED:
                EventBus.getDefault().post(new ResumeShowEvent());
                break;
        }
    }

    private boolean isPlaylistReady() {
        // The cached flag is refreshed on each call; loadAndStartShow reads it afterwards.
        this.isPlaylistDownloaded = prefs.isPlaylistDownloaded();
        return this.playlist != null && this.isPlaylistDownloaded;
    }

    private boolean isDeviceReady() {
        if (this.device == null) {
            // Only when no device is set does it fall back to BackgroundManager; once found, the
            // device is kept.
            device = BackgroundManager.getInstance().getDevice();
        }

        return (device != null) && device.isApproved();
    }

    public void loadAndStartShow() {
        if (testStopped) {
            return;
        }

        boolean playlistReady = isPlaylistReady();
        boolean deviceReady = isDeviceReady();
        if (deviceReady && playlistReady) {
            initTimeslotData();
        }

        // Screen size is re-read before queuing the job; its slides come back later through
        // onSlidesLoadedEvent.
        if (playlistReady && deviceReady && !Empty.is(this.currentItems)) {
            screenWidth = prefs.getScreenWidth();
            screenHeight = prefs.getScreenHeight();
            DigitalSignageApp.getJobManager().addJobInBackground(new GetSlidesForTimeslotJob(this.playlist, this.currentItems, screenWidth, screenHeight));
        } else {
            this.show.stop();
            // Messages are checked in priority order: waiting for approval, then playlist found
            // but not downloaded (which also starts the download), then no playlist. deviceReady
            // is true in the last case, so device is non-null there.
            if (!deviceReady) {
                this.mListener.onDisplayMessage(mActivity.getString(R.string.msg_waiting_approval));
            } else if (!playlistReady) {
                if (this.playlist != null) {
                    this.mListener.onDisplayMessage(mActivity.getString(R.string.msg_playlist_found, this.playlist.getName(),
                            SystemUtils.getSafeLength(this.playlist.getItems(LocalDateTime.now()))));
                    if (!isPlaylistDownloaded) {
                        PlaylistCache.getInstance().loadPlaylist(mActivity, this.playlist._id, true);
                    }
                } else {
                    this.mListener.onDisplayMessage(mActivity.getString(R.string.msg_playlist_not_found, device.getId()));
                }
            }
            changeState(State.INITIAL, false);
        }
    }

    private void initTimeslotData() {
        // A null playlist clears both fields and passes a null timeslot to
        // addAudioToPlayerTimeslot.
        if (this.playlist == null) {
            this.currentItems = null;
            this.currentTimeslot = null;
            BackgroundManager.getInstance().addAudioToPlayerTimeslot(this.currentTimeslot);
            return;
        }

        // The timeslot stays cached until cleared, but the items are re-read from the playlist on
        // every call.
        if (this.currentTimeslot == null) {
            this.currentTimeslot = this.playlist.getTimeslot(LocalDateTime.now());
            BackgroundManager.getInstance().addAudioToPlayerTimeslot(this.currentTimeslot);
        }

        this.currentItems = this.playlist.getItems(this.currentTimeslot);
    }

    /**
     * Both null gives unchanged, exactly one null gives changed. Otherwise it compares ids,
     * device_id and device_setup_id, then approval: same ids with approval going from false to
     * true gives true. getId() and device_id must be non-null here.
     */
    private boolean isDeviceChanged(Device newDevice, Device prevDevice) {
        if (newDevice == null && prevDevice == null) {
            return false;
        }

        boolean changed = true;

        if (prevDevice != null && newDevice != null) {
            changed = !newDevice.getId().equals(prevDevice.getId()) ||
                    !newDevice.device_id.equals(prevDevice.device_id) ||
                    !Compare.equals(newDevice.device_setup_id, prevDevice.device_setup_id);
            if (!changed) {
                boolean prevApproved = prevDevice.isApproved();
                boolean newApproved = newDevice.isApproved();
                changed = prevApproved ^ newApproved;
            }
        }

        return changed;
    }
    //endregion

    //region getter & setter
    public ShowController.State getState() {
        return this.state;
    }

    public Device getDevice() {
        return this.device;
    }

    public Playlist getPlaylist() {
        return this.playlist;
    }

    public void setPlaylist(Playlist list) {
        this.playlist = list;
    }
    //endregion

    //region event bus triggered
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPauseShowEvent(PauseShowEvent e) {
        this.show.pause();
        changeState(State.PAUSED, e.silent);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onResumeShowEvent(ResumeShowEvent e) {
        this.show.resume(true);
        changeState(State.PLAYING, false);
    }

    // screen dimensions changed
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onScreenDimensionChanged(ScreenDimensionChangedEvent e) {
        // Clearing the timeslot makes loadAndStartShow resolve it again for the current time.
        this.currentTimeslot = null;

        loadAndStartShow();
    }

    /**
     * Display message in GUI
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(final MessageEvent e) {
        // Messages appear only in INITIAL, so they never cover a running or paused show.
        if (state != State.INITIAL) {
            return;
        }
        this.mListener.onDisplayMessage(e.message);
    }

    /**
     * Update the show on media changes
     */
    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void onMediaChangedEvent(MediaChangedEvent e) {
        // Ignored until slides have been resolved, and for deletions.
        if (this.show == null || Empty.is(this.currentItems) || (this.playlist == null) || e.isDeleted) {
            return;
        }

        // A new playlist replaces the timeslot, background audio and items before the show
        // updates; otherwise the update gets null items.
        if (e.newPlaylist != null) {
            this.playlist = e.newPlaylist;
            this.currentTimeslot = this.playlist.getTimeslot(LocalDateTime.now());
            BackgroundManager.getInstance().addAudioToPlayerTimeslot(this.currentTimeslot);
            this.currentItems = this.playlist.getItems(this.currentTimeslot);
            this.show.update(e.mediaDB, this.mListener, this.currentItems);
        } else {
            this.show.update(e.mediaDB, this.mListener, null);
        }
    }

    /**
     * Change timeslot
     */
    public void onTimeslotChangedEvent(TimeslotChangedEvent e) {
        Playlist newPlaylist = e.playlist;
        PlaylistHoursScheduleItem newTimeslot = e.timeslot;
        // Compared against the old values before they are overwritten.
        boolean changed = slotOrPlaylistChanged(this.playlist, newPlaylist, this.currentTimeslot, newTimeslot);

        this.playlist = newPlaylist;
        this.currentTimeslot = newTimeslot;

        // The fields are updated even when nothing changed; only a change triggers a reload.
        if (changed) {
            loadAndStartShow();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDeviceSearchResultEvent(final DeviceSearchResultEvent e) {
        if (!isDeviceChanged(e.device, device)) {
            return;
        }

        this.device = e.device;

        // With a null new device this fetches one from BackgroundManager before reloading.
        isDeviceReady();

        loadAndStartShow();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDisplaySlideEvent(DisplaySlideEvent e) {
        this.mListener.displaySlide(e.slide);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSlidesLoadedEvent(SlidesLoadedEvent e) {
        // The playlist is taken from the event even when loading failed.
        this.playlist = e.getPlaylist();
        if (e.isSuccess() && e.getSlides() != null) {
            PlaylistCache.getInstance().cacheFutureMedia(mActivity, e.getPlaylist().getId());

            this.show.start(e.getSlides());
            changeState(State.PLAYING, false);
        }
    }
    //endregion

    //region private helper
    private boolean slotOrPlaylistChanged(Playlist prevPlaylist, Playlist newPlaylist,
                                          PlaylistHoursScheduleItem prevTimeslot, PlaylistHoursScheduleItem newTimeslot) {

        // Same id with no timeslots on either side compares items only for regular playlists.
        // Different timeslot ids or updated values mean changed; if only one timeslot is null, it
        // falls through to the item comparison.
        if (prevPlaylist == null && newPlaylist == null) {
            return false;
        }
        if (prevPlaylist == null || newPlaylist == null) {
            return true;
        }

        if (!newPlaylist.getId().equals(prevPlaylist.getId())) {
            // playlist changed
            return true;
        }

        if (prevTimeslot == null && newTimeslot == null) {
            if (newPlaylist.isRegular()) {
                return isItemsChanged(newPlaylist.getItems(LocalDateTime.now()));
            }
            return false;
        }

        if (prevTimeslot != null && newTimeslot != null &&
                (!Compare.equals(prevTimeslot.getId(), newTimeslot.getId()) ||
                !Compare.equals(prevTimeslot.updated, newTimeslot.updated))) {
            return true;
        }

        return isItemsChanged(newPlaylist.getItems(newTimeslot));
    }

    /**
     * Compares with currentItems position by position. Example: old [A,10s] and new [A,12s] differ
     * by duration, so the result is true. Once the emptiness and size checks pass, both lists are
     * non-null and of equal size, so the loop indexes are in range.
     */
    private boolean isItemsChanged(ArrayList<PlaylistItem> newItems) {
        if (Empty.is(this.currentItems) && Empty.is(newItems)) {
            return false;
        }

        if (Empty.is(this.currentItems) != Empty.is(newItems)) {
            return true;
        }

        if ((this.currentItems != null) && (newItems != null) && (this.currentItems.size() != newItems.size())) {
            return true;
        }


        for (int i = 0; i < this.currentItems.size(); i++) {
            PlaylistItem oldItem = this.currentItems.get(i);
            PlaylistItem newItem = newItems.get(i);
            if (!Compare.equals(oldItem.getMediaId(), newItem.getMediaId()) ||
                    oldItem.duration != newItem.duration ||
                    oldItem.soundForeground != newItem.soundForeground ||
                    oldItem.soundMuted != newItem.soundMuted) {

                return true;
            }
        }

        return false;
    }

    public void testStop() {
        this.testStopped = true;
    }
    //endregion

    //region nested class & enum
    public enum State {
        INITIAL,
        READY,
        PLAYING,
        PAUSED,
        UNDEFINED
    }


    /**
     * Every callback made by this class runs on the main thread, from a bus handler or from a
     * lifecycle method.
     */
    public interface OnStateChangeListener {
        void displaySlide(Slide slide);

        // Displays a message
        void onDisplayMessage(String text);

        void onStateChange(Playlist list, State oldState, State newState, boolean silent);

        // Updates the given slide
        void updateSlide(Slide slide);
    }
    //endregion
}
