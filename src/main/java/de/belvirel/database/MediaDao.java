/*
 * Room queries on the media table: one row or all rows by media_id, deletion by one id or by a
 * list of ids, and reading or deleting every row outside one playlist or outside a set of
 * playlists.
 */
package de.belvirel.database;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;
import androidx.room.Update;

import de.belvirel.database.model.MediaDB;

import java.util.List;

@Dao
public interface MediaDao {

    /**
     * REPLACE makes this an upsert; the replaced row's messages go with it (cascading foreign key).
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insert(MediaDB media);

    @Update
    void update(MediaDB media);

    @Query("SELECT * FROM media WHERE media_id = :mediaId LIMIT 1")
    MediaDB getById(String mediaId);

    @Query("SELECT * FROM media")
    List<MediaDB> getAll();

    @Query("DELETE FROM media WHERE media_id = :mediaId")
    void deleteById(String mediaId);

    /**
     * Room expands the list into one bind parameter per id, and ids with no row are ignored.
     */
    @Query("DELETE FROM media WHERE media_id IN (:mediaIds)")
    void deleteByIdList(List<String> mediaIds);

    /**
     * IS NOT is SQLite's null-safe comparison, so rows whose playlist_id is null are returned,
     * while a null argument matches only rows that have a playlist_id.
     */
    @Query("SELECT * FROM media WHERE playlist_id IS NOT :playlistId")
    List<MediaDB> getExceptPlaylist(String playlistId);

    /**
     * NOT IN alone gives null, not true, for a null playlist_id, so the IS NULL test is what keeps
     * rows without a playlist; an empty list matches every row.
     */
    @Query("SELECT * FROM media WHERE playlist_id IS NULL OR playlist_id NOT IN (:playlistIds)")
    List<MediaDB> getExceptPlaylists(List<String> playlistIds);

    /**
     * Same matching as getExceptPlaylist, so rows with a null playlist_id are deleted too.
     */
    @Query("DELETE FROM media WHERE playlist_id IS NOT :playlistId")
    void deleteExceptPlaylist(String playlistId);

    @Query("DELETE FROM media WHERE playlist_id IS NULL OR playlist_id NOT IN (:playlistIds)")
    void deleteExceptPlaylists(List<String> playlistIds);
}
