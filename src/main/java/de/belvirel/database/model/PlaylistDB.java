/*
 * Room row for a playlist that converts between the API Playlist and its stored form. insert
 * writes the playlist row and then its items. toPlaylist rebuilds a Playlist from the row plus
 * items loaded lazily through PlaylistItemDao. Widget settings are flattened into
 * widgetLogoMediaId and the displayTimer flag, then expanded again on the way back.
 */
package de.belvirel.database.model;

import androidx.annotation.NonNull;
import androidx.room.Entity;
import androidx.room.Ignore;
import androidx.room.Index;
import androidx.room.PrimaryKey;

import de.belvirel.database.PlaylistDao;
import de.belvirel.database.PlaylistItemDao;
import de.belvirel.model.playlist.Playlist;
import de.lorletec.api.model.playlist.PlaylistItem;
import de.lorletec.api.model.playlist.PlaylistType;
import de.lorletec.common.utils.Collections;
import de.lorletec.common.utils.Empty;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

@Entity(indices = @Index("parentId"))
public class PlaylistDB {

    @PrimaryKey
    @NonNull
    public String id;

    public String name;

    public String parentId;

    public Date updated;

    // regular or one time schedule
    public boolean isRegular;

    public String widgetLogoMediaId;

    public boolean displayTimer;

    public String md5;

    @Ignore
    private List<PlaylistItemDB> items;

    public PlaylistDB() {

    }

    public PlaylistDB(Playlist playlist, String parentPlaylistId) {
        id = playlist._id;
        name = playlist.name;
        parentId = parentPlaylistId;
        updated = playlist.updated;
        isRegular = playlist.isRegular();
        widgetLogoMediaId = playlist.display_widget_logo_media;
        // True only when the addon list exists and contains "timer".
        displayTimer = playlist.display_widget_logo_media_addon != null && playlist.display_widget_logo_media_addon.contains("timer");
        md5 = playlist.getMd5HashSimple();
    }

    public static void insert(Playlist playlist, String parentPlaylistId, @NonNull PlaylistDao dao, @NonNull PlaylistItemDao playlistItemDao) {
        // insert parent
        dao.insert(new PlaylistDB(playlist, parentPlaylistId));
        ArrayList<PlaylistItem> items = playlist.getAllItems();
        // Empty items delete any stored rows for this playlist. Otherwise each item is stored with
        // its list position as sequence, so the third item gets 2. The parent row is written first
        // because items reference it by foreign key.
        if (Empty.is(items)) {
            playlistItemDao.deleteByPlaylistId(playlist._id);
        } else {
            List<PlaylistItemDB> dbItems = new ArrayList<>(items.size());
            for (int i = 0; i < items.size(); i++) {
                dbItems.add(new PlaylistItemDB(items.get(i), playlist._id, i));
            }
            playlistItemDao.insertAll(dbItems);
        }
    }

    @Ignore
    public void loadItems(@NonNull PlaylistItemDao playlistItemDao) {
        // Reads the table only once per object.
        if (items == null) {
            items = playlistItemDao.getByPlaylistId(id);
        }
    }

    @Ignore
    public Playlist toPlaylist(@NonNull PlaylistItemDao dao) {
        Playlist p = new Playlist();
        p._id = id;
        p.name = name;
        p.updated = updated;
        p.playlist_type = isRegular ? PlaylistType.regular : PlaylistType.schedule;
        p.display_widget_logo_media = widgetLogoMediaId;
        // Either a logo media id or the timer flag turns display_widget on, and the addon list is
        // rebuilt holding only "timer".
        if (!Empty.is(widgetLogoMediaId)) {
            p.display_widget = true;
        }
        if (displayTimer) {
            p.display_widget = true;
            p.display_widget_logo_media_addon = new ArrayList<>();
            p.display_widget_logo_media_addon.add("timer");
        }
        p.md5Calculated = md5;
        loadItems(dao);
        // Maps each loaded item through toPlaylistItem; the raw cast fits the result into the
        // items field.
        p.items = (ArrayList) Collections.addAll(items, PlaylistItemDB::toPlaylistItem);
        return p;
    }
}
