package de.lorletec.api.model.playlist;

import de.belvirel.interfaces.MusicPlaylistProvider;
import de.lorletec.common.utils.Empty;
import de.lorletec.nonapi.SongPlaylist;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;

/**
 * Display config for a certain timespan
 */
public class PlaylistHoursScheduleItem implements MusicPlaylistProvider<SongPlaylist>
{
    /**
     * id
     */
    public String _id;
    /**
     * id of logo/media
     */
    public String display_widget_logo_media;
    /**
     * boolean flag for display widget
     */
    public boolean display_widget;
    /**
     * additions to display_widget_logo_media, e.g. "timer"
     */
    public ArrayList<String> display_widget_logo_media_addon;
    /**
     * Start and end of the timespan, kept as raw strings; nothing here parses or checks them.
     */
    public String start;
    public String stop;
    /**
     * URL for music-streams
     */
    public String music_stream_url;
    /**
     * Multiple-URL for music-streams, used when music_stream_url is empty
     */
    public ArrayList<MusicStreamAudio> music_stream_audios;
    /**
     * Items
     */
    public ArrayList<PlaylistItem> items;
    /**
     * Items used when items is empty
     */
    public ArrayList<PlaylistItem> default_items;
    public Date updated;
    /**
     * muted contents
     */
    public HashSet<String> muted_contents;
    /**
     * Set for items created from a livestream
     */
    public transient boolean forceEnabled;

    public PlaylistHoursScheduleItem() {
    }

    /**
     * Create item for LiveStream
     */
    public PlaylistHoursScheduleItem(Livestream livestream) {
        // Only this constructor sets forceEnabled; being transient, it never comes from serialized
        // data.
        forceEnabled = true;
        _id = livestream._id;
        updated = livestream.updated;
        // A single item for the livestream. default_items stays null, so getItems returns this
        // list.
        items = new ArrayList<>(1);
        items.add(new PlaylistItem(livestream));
    }

    /**
     * Falls back to default_items when items is empty; returns null if both are missing.
     */
    public ArrayList<PlaylistItem> getItems() {
        if(Empty.is(items)) {
            return default_items;
        }
        return items;
    }

    public String getId() {
        return _id;
    }

    /**
     * True if the timer should be displayed
     */
    public boolean isDisplayWidgetTimer() {
        // True when the addons contain "timer", or when there is no logo media at all, so an item
        // without a logo always shows the timer.
        return (display_widget_logo_media_addon != null && display_widget_logo_media_addon.contains("timer")) || Empty.is(display_widget_logo_media);
    }

    public String getDisplayWidgetLogoMedia() {
        return display_widget_logo_media;
    }

    public boolean isDisplayWidget() {
        return display_widget;
    }

    /**
     * Background music playlist, or null if there is none
     */
    @Override
    public SongPlaylist getMusicPlaylist() {
        // A set music_stream_url takes precedence; music_stream_audios is only consulted when it
        // is empty.
        if(Empty.is(music_stream_url)) {
            // empty music stream: use all valid audio urls
            if(!Empty.is(music_stream_audios)) {
                SongPlaylist playlist = new SongPlaylist();
                for (MusicStreamAudio audio : music_stream_audios) {
                    // Null entries and entries without a URL are skipped, so the result can be an
                    // empty playlist rather than null.
                    if (audio != null && !Empty.is(audio.getUrl())) {
                        playlist.add(audio.getUrl());
                    }
                }
                return playlist;
            }
        } else if(music_stream_url.startsWith("http")) {
            SongPlaylist playlist = new SongPlaylist();
            playlist.add(music_stream_url);
            return playlist;
        }
        return null;
    }

    /**
     * Applies muted_contents to whatever getItems returns, default_items included. With no muted
     * contents, existing soundMuted flags are left as they are.
     */
    public void parseSoundSettings() {
        if(Empty.is(muted_contents)) {
            return;
        }
        ArrayList<PlaylistItem> items = getItems();
        if(Empty.is(items)) {
            return;
        }
        for(PlaylistItem item : items) {
            parseIsMuted(item);
        }
    }

    private void parseIsMuted(PlaylistItem item) {
        if(item == null || Empty.is(item.import_type)) {
            return;
        }
        // Overwrites soundMuted, so an item whose import_type is not listed becomes unmuted.
        item.soundMuted = muted_contents.contains(item.import_type);
    }
}
