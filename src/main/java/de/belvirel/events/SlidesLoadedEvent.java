/*
 * Reports whether the slides of a playlist were loaded, holding either the slide list or the
 * error.
 */
package de.belvirel.events;

import de.belvirel.model.Slide;
import de.belvirel.model.playlist.Playlist;

import java.util.ArrayList;

/**
 * Fired when the slides of a playlist are loaded or failed to load.
 *
 */
public class SlidesLoadedEvent {

    private Playlist playlist;
    private Throwable throwable;
    private ArrayList<Slide> slides;

    public SlidesLoadedEvent(Playlist playlist, Throwable throwable) {
        this.playlist = playlist;
        this.throwable = throwable;
    }

    /**
     * The success form clears the throwable, so isSuccess then depends only on the playlist.
     */
    public SlidesLoadedEvent(Playlist playlist, ArrayList<Slide> slides) {
        this.playlist = playlist;
        this.slides = slides;
        this.throwable = null;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Also false when the playlist is null, even with no error; for example, new
     * SlidesLoadedEvent(null, slides) is not a success.
     */
    public boolean isSuccess() {
        return throwable == null && playlist != null;
    }

    public Throwable getThrowable() {
        return throwable;
    }

    public ArrayList<Slide> getSlides() {
        return slides;
    }
}
