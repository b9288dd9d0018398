/*
 * Declares Room access to PlaylistItemDB rows grouped by playlistId, with every read ordered by
 * sequence.
 */
package de.belvirel.database;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import de.belvirel.database.model.PlaylistItemDB;

import java.util.List;

@Dao
public interface PlaylistItemDao {

    /**
     * IGNORE skips any item whose insert would violate a constraint and keeps the existing row,
     * while the rest of the list is still inserted.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    void insertAll(List<PlaylistItemDB> items);

    @Query("DELETE FROM PlaylistItemDB WHERE playlistId = :playlistId")
    void deleteByPlaylistId(String playlistId);

    @Query("SELECT * from PlaylistItemDB WHERE playlistId = :playlistId ORDER BY sequence")
    List<PlaylistItemDB> getByPlaylistId(String playlistId);

    @Query("SELECT * from PlaylistItemDB ORDER BY playlistId, sequence")
    List<PlaylistItemDB> getAll();
}
