/*
 * Describes a state change of a group class playlist, chosen by the mode constants, together with
 * the playlist or its id, the pusher event behind it and the targeted device ids. Constructors
 * chain through the mode-only form, so each of them sets mode first, and the richer forms then
 * fill only the fields they take.
 */
package de.belvirel.events;

import de.belvirel.model.playlist.Playlist;
import de.lorletec.api.jobs.BaseEvent;
import de.lorletec.api.model.pusher.PusherGroupPlaylistEvent;

import java.util.Set;

/**
 * Fired, if a new playlist is loaded for an instructor/group class.
 *
 */
public class GroupClassPlaylistEvent extends BaseEvent<Playlist> {
    public static final int MODE_INIT = 0;
    public static final int MODE_STOP = 1;
    public static final int MODE_SOFT_STOP = 2;
    public static final int MODE_PLAY = 3;
    public static final int MODE_RESET = 4;
    public static final int MODE_ERROR = 5;

    public int mode;
    public Playlist playlist;
    public String playlistId;
    public PusherGroupPlaylistEvent event;
    public long getReadyLeftTime;
    public Set<String> devices;

    /**
     * With no arguments the event defaults to the error mode.
     */
    public GroupClassPlaylistEvent() {
        mode = MODE_ERROR;
    }

    public GroupClassPlaylistEvent(int mode) {
        this.mode = mode;
    }

    /**
     * The playlist id is read from playlist._id, so this form needs a non-null playlist and throws
     * NullPointerException otherwise.
     */
    public GroupClassPlaylistEvent(Playlist playlist, PusherGroupPlaylistEvent event, int mode, String eventId) {
        this(mode);
        this.eventId = eventId;
        this.playlist = playlist;
        playlistId = playlist._id;
        this.event = event;
    }

    public GroupClassPlaylistEvent(String playlistId, int mode) {
        this(mode);
        this.playlistId = playlistId;
    }

    /**
     * Both forms below reuse the id-and-mode constructor, then add either a device set or a
     * playlist.
     */
    public GroupClassPlaylistEvent(String playlistId, Set<String> devices, int mode) {
        this(playlistId, mode);
        this.devices = devices;
    }

    public GroupClassPlaylistEvent(String playlistId, Playlist playlist, int mode) {
        this(playlistId, mode);
        this.playlist = playlist;
    }

    /**
     * Gives a readable mode name for output; any mode outside the four listed cases yields
     * "MODE_RESET".
     */
    public String modeToStr() {
        switch (mode) {
            case MODE_INIT : return "MODE_INIT";
            case MODE_STOP : return "MODE_STOP";
            case MODE_SOFT_STOP : return "MODE_SOFT_STOP";
            case MODE_PLAY : return "MODE_PLAY";
            default: return "MODE_RESET";
        }
    }
}
