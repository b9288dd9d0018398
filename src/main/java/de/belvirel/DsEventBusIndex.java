/*
 * Builds a fixed lookup table so that greenrobot EventBus can find each subscriber's handler
 * methods without scanning classes by reflection at registration time. A static block fills one
 * shared map once, on class load, with one SimpleSubscriberInfo per subscriber class, and
 * getSubscriberInfo only reads it afterwards. Each entry names a handler, the event type it takes
 * and, when given, the delivery thread, priority and stickiness. The method name and event type in
 * each entry must match a handler method on the listed class, or EventBus fails when it resolves
 * that entry on registration.
 */
package de.belvirel;

import de.belvirel.background.BackgroundManager;
import de.belvirel.events.DeviceSearchResultEvent;
import de.belvirel.events.GetMediaEvent;
import de.belvirel.events.GroupClassPlaylistEvent;
import de.belvirel.events.HrEvent;
import de.belvirel.events.LoginClubIdEvent;
import de.belvirel.events.LoginUsernamePassEvent;
import de.belvirel.events.MediaChangedEvent;
import de.belvirel.events.MessageEvent;
import de.belvirel.events.MoveAppToBackgroundEvent;
import de.belvirel.events.PauseShowEvent;
import de.belvirel.events.PlaylistChangedEvent;
import de.belvirel.events.PlaylistDownloadFinishedEvent;
import de.belvirel.events.PlaylistDownloadProgressEvent;
import de.belvirel.events.PlaylistSearchResultEvent;
import de.belvirel.events.PoiListSearchResultEvent;
import de.belvirel.events.PoiSearchResultEvent;
import de.belvirel.events.RfidHardwareSelected;
import de.belvirel.events.ScreenDimensionChangedEvent;
import de.belvirel.events.ScreenMirrorEvent;
import de.belvirel.events.ShowMessageDialogEvent;
import de.belvirel.events.SlidesLoadedEvent;
import de.belvirel.events.TimeslotChangedEvent;
import de.belvirel.events.show.DisplaySlideEvent;
import de.belvirel.events.show.ResumeShowEvent;
import de.belvirel.jobs.ExecRemoteJob;
import de.belvirel.jobs.GetForegroundPlaylistJob;
import de.belvirel.jobs.GetLivestreamStatusJob;
import de.belvirel.jobs.LoadCoursesJob;
import de.belvirel.slideshow.ShowController;
import de.belvirel.ui.MainActivity;
import de.belvirel.ui.QueueFragmentImpl;
import de.belvirel.ui.ScreenMirrorActivity;
import de.belvirel.ui.ScreensaverActivity;
import de.belvirel.ui.base.BaseActivity;
import de.belvirel.ui.base.MainActivityBase;
import de.belvirel.ui.cache.CacheListActivity;
import de.belvirel.ui.fragments.QrFragment;
import de.belvirel.ui.fragments.WorkRestFragment;
import de.belvirel.ui.groupClass.newClass.GroupClassActivityNew;
import de.belvirel.ui.login.LoginActivity;
import de.belvirel.ui.login.LoginActivitySelectPoi;
import de.belvirel.ui.settings.SettingsFragmentBase;
import de.lorletec.api.events.PauseResumeBgAudio;
import de.dravaro.RoomsPlaylistEvent;

import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.ThreadMode;
import org.greenrobot.eventbus.meta.SimpleSubscriberInfo;
import org.greenrobot.eventbus.meta.SubscriberInfo;
import org.greenrobot.eventbus.meta.SubscriberInfoIndex;
import org.greenrobot.eventbus.meta.SubscriberMethodInfo;

/** Maps subscriber classes to their event bus handler methods. */
public class DsEventBusIndex implements SubscriberInfoIndex {
    /**
     * Keyed by the exact subscriber class; written only during static initialisation, so later
     * concurrent reads see a map that no longer changes.
     */
    private static final Map<Class<?>, SubscriberInfo> SUBSCRIBER_INDEX;

    static {
        // Must be assigned before the putIndex calls below, because putIndex writes into this map.
        SUBSCRIBER_INDEX = new HashMap<Class<?>, SubscriberInfo>();

        // The true flag tells EventBus to also check superclass entries, so a registered subclass
        // collects the handlers indexed for its ancestors as well as its own.
        putIndex(new SimpleSubscriberInfo(MainActivityBase.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("onPlaylistDownloadProgressEvent", PlaylistDownloadProgressEvent.class, ThreadMode.MAIN_ORDERED),
            new SubscriberMethodInfo("onTimeslotChangedEvent", TimeslotChangedEvent.class, ThreadMode.MAIN_ORDERED, 0, true),
            new SubscriberMethodInfo("moveAppToBackground", MoveAppToBackgroundEvent.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("showFragmentForegroundEvent", ShowFragmentForegroundEvent.class, ThreadMode.MAIN),
        }));

        putIndex(new SimpleSubscriberInfo(LoginActivity.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("onLoginUsernamePassEvent", LoginUsernamePassEvent.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onLoginFromSetupIdEvent", LoginClubIdEvent.class),
        }));

        // MAIN handlers run directly when the event is posted on the main thread, while
        // MAIN_ORDERED, as for MediaChangedEvent, is always queued to the main thread in posting
        // order.
        putIndex(new SimpleSubscriberInfo(ShowController.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("onPauseShowEvent", PauseShowEvent.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onResumeShowEvent", ResumeShowEvent.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onScreenDimensionChanged", ScreenDimensionChangedEvent.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onMessageEvent", MessageEvent.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onMediaChangedEvent", MediaChangedEvent.class, ThreadMode.MAIN_ORDERED),
            new SubscriberMethodInfo("onDeviceSearchResultEvent", DeviceSearchResultEvent.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onDisplaySlideEvent", DisplaySlideEvent.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onSlidesLoadedEvent", SlidesLoadedEvent.class, ThreadMode.MAIN),
        }));

        putIndex(new SimpleSubscriberInfo(QueueFragmentImpl.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("showFragmentForegroundEvent", ShowFragmentForegroundEvent.class, ThreadMode.MAIN),
        }));

        // None of these entries gives a thread mode, so each handler runs synchronously on the
        // posting thread, which may be a job or network thread; handlers here must not touch views
        // directly.
        putIndex(new SimpleSubscriberInfo(BackgroundManager.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("onGetForegroundPlaylistEvent", GetForegroundPlaylistJob.GetForegroundPlaylistEvent.class),
            new SubscriberMethodInfo("onRoomsEvent", RoomsPlaylistEvent.class),
            new SubscriberMethodInfo("onGetLivestreamStatusEvent", GetLivestreamStatusJob.GetLivestreamStatusEvent.class),
            new SubscriberMethodInfo("onPauseResumeBgAudio", PauseResumeBgAudio.class),
            new SubscriberMethodInfo("onLoadCoursesEvent", LoadCoursesJob.LoadCoursesEvent.class),
            new SubscriberMethodInfo("onDeviceSearchResultEvent", DeviceSearchResultEvent.class),
            new SubscriberMethodInfo("onPoiSearchResultEvent", PoiSearchResultEvent.class),
            new SubscriberMethodInfo("onPlaylistSearchResultEvent", PlaylistSearchResultEvent.class),
            new SubscriberMethodInfo("onPlaylistChangedEvent", PlaylistChangedEvent.class),
            new SubscriberMethodInfo("onPlaylistDownloadFinishedEvent", PlaylistDownloadFinishedEvent.class),
        }));

        putIndex(new SimpleSubscriberInfo(CacheListActivity.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("onSendLogcatEvent", ExecRemoteJob.SendLogcatEvent.class, ThreadMode.MAIN),
        }));

        putIndex(new SimpleSubscriberInfo(WorkRestFragment.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("onGetMediaEvent", GetMediaEvent.class, ThreadMode.MAIN),
        }));

        putIndex(new SimpleSubscriberInfo(GroupClassActivityNew.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("onHrEvent", HrEvent.class, ThreadMode.MAIN_ORDERED),
            new SubscriberMethodInfo("startGroupClassEvent", GroupClassPlaylistEvent.class, ThreadMode.MAIN_ORDERED),
        }));

        // The same event type may appear for several classes, as MessageEvent does here, in
        // ShowController and in BaseActivity; every registered instance of each class receives it.
        putIndex(new SimpleSubscriberInfo(LoginActivitySelectPoi.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("onPoiListSearchResultEvent", PoiListSearchResultEvent.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("messageReceived", MessageEvent.class, ThreadMode.MAIN),
        }));

        // Both startGroupClassEvent and GroupClassPlaylistEvent also appear for MainActivity
        // below, but there with MAIN rather than MAIN_ORDERED, so delivery order differs between
        // the two classes.
        putIndex(new SimpleSubscriberInfo(ScreensaverActivity.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("checkinResultEvent", ShowMessageDialogEvent.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("startGroupClassEvent", GroupClassPlaylistEvent.class, ThreadMode.MAIN_ORDERED),
            new SubscriberMethodInfo("moveAppToBackground", MoveAppToBackgroundEvent.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("showFragmentForegroundEvent", ShowFragmentForegroundEvent.class, ThreadMode.MAIN),
        }));

        putIndex(new SimpleSubscriberInfo(ScreenMirrorActivity.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("onScreenMirrorEvent", ScreenMirrorEvent.class, ThreadMode.MAIN),
        }));

        putIndex(new SimpleSubscriberInfo(MainActivity.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("startGroupClassEvent", GroupClassPlaylistEvent.class, ThreadMode.MAIN),
        }));

        // Handler lookup uses both name and parameter type, so the name checkinResultEvent can
        // take RfidHardwareSelected here and ShowMessageDialogEvent in ScreensaverActivity without
        // clashing.
        putIndex(new SimpleSubscriberInfo(SettingsFragmentBase.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("checkinResultEvent", RfidHardwareSelected.class, ThreadMode.MAIN),
        }));

        putIndex(new SimpleSubscriberInfo(BaseActivity.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("messageReceived", MessageEvent.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onScreenMirrorEvent", ScreenMirrorEvent.class, ThreadMode.MAIN),
        }));

        putIndex(new SimpleSubscriberInfo(QrFragment.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("showFragmentForegroundEvent", ShowFragmentForegroundEvent.class, ThreadMode.MAIN),
        }));

    }

    /**
     * A second call for the same subscriber class would silently replace the first entry, because
     * HashMap.put overwrites by key.
     */
    private static void putIndex(SubscriberInfo info) {
        SUBSCRIBER_INDEX.put(info.getSubscriberClass(), info);
    }

    /**
     * Both branches return the map value, so a class that is not indexed yields null, and EventBus
     * then falls back to finding that class's handlers by reflection.
     */
    @Override
    public SubscriberInfo getSubscriberInfo(Class<?> subscriberClass) {
        SubscriberInfo info = SUBSCRIBER_INDEX.get(subscriberClass);
        if (info != null) {
            return info;
        } else {
            return null;
        }
    }
}
