/*
 * Declares the Room operations on the PlaylistDB table: single-row writes, bulk deletes, and reads
 * of all rows or of one row chosen by id or by parentId.
 */
package de.belvirel.database;

import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;
import androidx.room.Update;

import de.belvirel.database.model.PlaylistDB;

import java.util.List;

@Dao
public interface PlaylistDao {

    /**
     * REPLACE deletes any row whose key conflicts with the new one and then inserts it.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insert(PlaylistDB playlist);

    @Delete
    void delete(PlaylistDB playlist);

    @Update(onConflict = OnConflictStrategy.REPLACE)
    void update(PlaylistDB playlist);

    @Query("DELETE from PlaylistDB")
    void deleteAll();

    @Query("DELETE FROM PlaylistDB WHERE parentId = :parentId")
    void deleteByParentId(String parentId);

    @Query("SELECT * from PlaylistDB")
    List<PlaylistDB> getAll();

    @Query("SELECT * FROM PlaylistDB WHERE id = :id LIMIT 1")
    PlaylistDB getById(String id);

    /**
     * With no ORDER BY, LIMIT 1 returns an unspecified one of several rows that share parentId,
     * and null when there are none.
     */
    @Query("SELECT * FROM PlaylistDB WHERE parentId = :parentId LIMIT 1")
    PlaylistDB getByParentId(String parentId);

    /**
     * True when any row names playlistId as its parentId.
     */
    @Query("SELECT EXISTS(SELECT 1 FROM PlaylistDB WHERE parentId=:playlistId LIMIT 1)")
    boolean hasAltPlaylist(String playlistId);
}
