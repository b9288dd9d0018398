/*
 * Builds one Station per playlist class item, pairing it with the view at the same index in each
 * view list, and then drives all stations as one group. In auto-playlist mode, stations with the
 * same non-empty URL are grouped so that one renderer feeds each group. Otherwise each station
 * gets its own renderer. The constructor must run before start. start hands renderers to the
 * stations, starts each station on its thumbnail, and merges the per-station callbacks into the
 * caller's listener. Most other methods pass one command to every station in turn.
 */
package de.belvirel.ui.groupClass;

import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.alsavio.ZivaVideoListener;

import de.belvirel.events.HrEvent;
import de.belvirel.view.exo.ExoRenderer;
import de.lorletec.api.model.playlist.PlaylistClassItem;
import de.lorletec.api.model.playlist.PlaylistTimer;
import de.lorletec.common.utils.Empty;
import de.lorletec.common.view.CountDownNewView;

import eightbitlab.com.blurview.BlurView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ViewSet {
    public ArrayList<Station> mStations;
    private boolean mIsAutoPlaylist;
    /**
     * Maps each non-empty station URL to the stations that show it, in station order; it is built
     * only in auto-playlist mode and stays null otherwise.
     */
    private HashMap<String, ArrayList<Station>> mUrls;

    public int mPlayersCount;
    private int mStationsPlayingCount;
    private int mStationsThumbLoadedLeft;

    public ViewSet(Handler UIHandler, int surfaceType, List<PlaylistClassItem> classActivities, PlaylistTimer playlistTimer, boolean autoplaylist, boolean playVideoInLoop, ArrayList<TextView> praxisTitles, ArrayList<CountDownNewView> countdowns, ArrayList<BlurView> blurViews, ArrayList<ViewGroup> videoHolders, ArrayList<ViewGroup> bottomContents, ArrayList<ImageView> imageViews, ArrayList<ZivaTexture> managers, ArrayList<ViewGroup> frames, ArrayList<TextView> tvs2, ArrayList<TextView> tvs3, ArrayList<TextView> tvs4, ArrayList<View> bs4) {
        int itemCount = classActivities.size();
        mStations = new ArrayList<>(itemCount);
        for (int i = 0; i < itemCount; i++) {
            // Every required list must hold at least itemCount views, or get(i) throws; the five
            // lists tested against null may be null as a whole, and each station then gets null
            // for that view.
            mStations.add(new Station(i, UIHandler, autoplaylist, playVideoInLoop, classActivities.get(i), playlistTimer, surfaceType, praxisTitles.get(i), countdowns.get(i), blurViews.get(i), videoHolders.get(i), bottomContents == null ? null : bottomContents.get(i), imageViews.get(i), managers.get(i), frames == null ? null : frames.get(i), tvs2 == null ? null : tvs2.get(i), tvs3 == null ? null : tvs3.get(i), tvs4 == null ? null : tvs4.get(i), bs4 == null ? null : bs4.get(i)));
        }

        mIsAutoPlaylist = autoplaylist;
        if (mIsAutoPlaylist) {
            mUrls = new HashMap<>();
            for (Station station : mStations) {
                // A station with an empty URL is left out of the map, so in auto mode start gives
                // it no renderer.
                if (Empty.is(station.mUrl)) {
                    continue;
                }
                ArrayList<Station> stationsWithSameUrl = mUrls.get(station.mUrl);
                if (stationsWithSameUrl == null) {
                    stationsWithSameUrl = new ArrayList<>();
                    mUrls.put(station.mUrl, stationsWithSameUrl);
                }
                stationsWithSameUrl.add(station);
            }
            // Counts distinct URLs, not stations: URLs a, a, b and "" give groups a=[0,1] and
            // b=[2], so two players.
            mPlayersCount = mUrls.size();
        } else {
            mPlayersCount = mStations.size();
        }
    }

    public void start(long startTimeMs, boolean firstFrameReady, ArrayList<ExoRenderer> renderers, Handler ui, ZivaVideoListener listener) {
        if (mIsAutoPlaylist) {
            // Works on copies so that taking renderers out of the list and dropping matched URLs
            // leaves both the caller's list and mUrls unchanged.
            ArrayList<ExoRenderer> autoRenderers = new ArrayList<>(renderers);
            HashMap<String, ArrayList<Station>> toPrepare = new HashMap<>(mUrls);
            //start playing same player_urls
            Iterator<Map.Entry<String, ArrayList<Station>>> itr = toPrepare.entrySet().iterator();
            Map.Entry<String, ArrayList<Station>> entry;
            while (itr.hasNext()) {
                entry = itr.next();
                String url = entry.getKey();
                ArrayList<Station> stations = entry.getValue();
                for (ExoRenderer r : autoRenderers) {
                    // A renderer that already holds this URL is reused as it is, without setUrl,
                    // and the URL is dropped from the work left to do.
                    if (url.equals(r.mUrl)) {
                        autoRenderers.remove(r);
                        setupRenderer(r, stations, firstFrameReady);
                        itr.remove();
                        // Leaving the for-each right after remove keeps the list iterator from
                        // running on a modified list, which would throw
                        // ConcurrentModificationException.
                        break;
                    }
                }
            }

            // start playing remaining player_urls on left renderers
            for (Map.Entry<String, ArrayList<Station>> streamInfo : toPrepare.entrySet()) {
                String url2 = streamInfo.getKey();
                ArrayList<Station> stations = streamInfo.getValue();
                // Unmatched URLs take the remaining renderers in list order; remove(0) throws if
                // fewer renderers are left than unmatched URLs.
                ExoRenderer re = autoRenderers.remove(0);
                re.setUrl(url2);
                setupRenderer(re, stations, firstFrameReady);
            }
        } else {
            ArrayList<ExoRenderer> autoRenderers = new ArrayList<>(renderers);
            for (Station station : mStations) {
                // Needs at least as many renderers as stations; the nth station takes the nth
                // renderer.
                ExoRenderer renderer = autoRenderers.remove(0);
                renderer.setUrl(station.getUrl(0));
                renderer.init(firstFrameReady);
                renderer.addStation(station);
            }
        }

        HashSet<String> urlsSet = new HashSet<>();
        for (Station stream : mStations) {
            urlsSet.add(stream.mUrl);
        }
        // True when every station shares one URL, for example a, a, a; URLs a and b give false, so
        // each station reports its own counter.
        final boolean doSingleCounter = urlsSet.size() <= 1;
        // Both countdowns are reset on each start, so the merged callbacks count only the stations
        // started by this call.
        mStationsThumbLoadedLeft = mStations.size();
        mStationsPlayingCount = mStations.size();
        for (Station station : mStations) {
            station.startWithThumb(doSingleCounter, startTimeMs, firstFrameReady, ui, new ZivaVideoListener() {
                @Override
                public void onThumbLoaded() {
                    mStationsThumbLoadedLeft--;
                    // The listener first fires when the last station reports; with three stations
                    // that is the third call, and because the test is <= 0, any later call fires
                    // it again.
                    if (mStationsThumbLoadedLeft <= 0) {
                        listener.onThumbLoaded();
                    }
                }

                @Override
                public void onShowCounter(int i, long sec) {
                    // With one shared URL, only the final station's counter report is passed on;
                    // with mixed URLs every report goes straight through.
                    if (doSingleCounter) {
                        mStationsPlayingCount--;
                        if (mStationsPlayingCount <= 0) {
                            listener.onShowCounter(i, sec);
                        }
                    } else {
                        listener.onShowCounter(i, sec);
                    }
                }
            });
        }
    }

    /**
     * Initialises the renderer before attaching stations, then attaches every station in its
     * group.
     */
    private void setupRenderer(ExoRenderer exoRenderer, ArrayList<Station> stations, boolean playWhenReady) {
        exoRenderer.init(playWhenReady);
        for (Station station : stations) {
            exoRenderer.addStation(station);
        }
    }

    public void stop() {
        if (Empty.is(mStations)) {
            return;
        }
        for (Station stream : mStations) {
            stream.stop();
        }
    }

    public void play() {
        if (Empty.is(mStations)) {
            return;
        }
        for (Station stream : mStations) {
            stream.play();
        }
    }

    public void release() {
        if (Empty.is(mStations)) {
            return;
        }
        for (Station stream : mStations) {
            stream.release();
        }
        // Clearing the list makes later calls return early or loop over nothing.
        mStations.clear();
    }

    public void restart() {
        if (Empty.is(mStations)) {
            return;
        }
        for (Station stream : mStations) {
            stream.restart();
        }
    }

    public void showCounter(int adapterIndex, int action) {
        if (Empty.is(mStations)) {
            return;
        }
        // Indexes past the last station are ignored.
        if (adapterIndex > mStations.size() - 1) {
            return;
        }
        mStations.get(adapterIndex).showCounter(action);
    }

    public void showNextExercise(int circleIndex, int circlePage) {
        if (Empty.is(mStations)) {
            return;
        }
        for (Station station : mStations) {
            station.showNextExercise(circleIndex, circlePage);
        }
    }

    public void showExercise(int circlePage, boolean autoplay, boolean showDistractions) {
        if (Empty.is(mStations)) {
            return;
        }
        for (Station station : mStations) {
            station.showExercise(circlePage, showDistractions);
            // Each station is switched to the new exercise before it is played.
            if (autoplay) {
                station.play();
            }
        }
    }

    public void seekTo0() {
        if (Empty.is(mStations)) {
            return;
        }
        for (Station station : mStations) {
            station.seekTo0();
        }
    }

    public void showTimer(String name, String remaining) {
        for (Station station : mStations) {
            station.showTimer(name, remaining);
        }
    }

    public void showTips(int mExerciseType) {
        if (Empty.is(mStations)) {
            return;
        }
        for (Station station : mStations) {
            station.showTips(mExerciseType);
        }
    }

    public void showAttention(int mExerciseType) {
        if (Empty.is(mStations)) {
            return;
        }
        for (Station station : mStations) {
            station.showAttention(mExerciseType);
        }
    }

    public void showTimerColor(int color) {
        for (Station station : mStations) {
            station.showTimerColor(color);
        }
    }


    /**
     * Returns true as soon as any one station is playing.
     */
    public boolean isPlaying() {
        for (Station station : mStations) {
            if (station.isPlaying()) {
                return true;
            }
        }
        return false;
    }


    /**
     * Checked apart from isPlaying, so both can be true when the stations are in mixed states.
     */
    public boolean isPaused() {
        for (Station station : mStations) {
            if (station.isPaused()) {
                return true;
            }
        }
        return false;
    }

    public void pause() {
        for (Station station : mStations) {
            station.pause();
        }
    }

    public void resume() {
        for (Station station : mStations) {
            station.resume();
        }
    }

    public void hideContent() {
        for (Station station : mStations) {
            station.hideContent();
        }
    }

    public void updateExercise(boolean hasNoExercise) {
        if (Empty.is(mStations)) {
            return;
        }
        for (Station station : mStations) {
            station.updateExercise(hasNoExercise);
        }
    }

    public void updateHrBlock(HrEvent event, int mHrUsersCount) {
        // The HR block is shown only with exactly one HR user; with zero users or several, every
        // station hides it.
        if (mHrUsersCount == 1) {
            for (Station station : mStations) {
                station.updateHrBlock(event);
            }
        } else {
            for (Station station : mStations) {
                station.hideHrBlock();
            }
        }
    }
}
