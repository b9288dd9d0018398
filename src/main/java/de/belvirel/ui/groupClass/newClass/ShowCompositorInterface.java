/*
 * Contract for a show compositor. The building calls return the compositor itself so they can be
 * chained, while start, stop, finish and release control the run.
 */
package de.belvirel.ui.groupClass.newClass;

import de.belvirel.model.playlist.Playlist;
import de.belvirel.ui.groupClass.CompositorCallback;
import de.belvirel.ui.groupClass.CompositorTask;

public interface ShowCompositorInterface {

    ShowCompositorInterface buildWorkRest(Playlist playlist);

    void finish(CompositorCallback callback);

    String getPlaylistId();

    boolean isFinished();

    ShowCompositorInterface lights(String light, String effect, long dur);

    void release();

    void showCountdown(int from, int to, int seconds);

    ShowCompositorInterface showText(String text, long dur);

    void start();

    void stop();

    /**
     * Unlike the chaining builders, it returns a task that waits for the given duration.
     */
    CompositorTask waitTask(long duration);

}
