package de.belvirel.database;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import de.belvirel.database.model.QueueDB;

import java.util.List;

@Dao
public interface QueueDao {

    @Query("DELETE FROM queue")
    void deleteAll();

    @Query("DELETE FROM queue WHERE roomId = :roomId")
    void deleteById(String roomId);

    /**
     * The most recently added entry, or null when the queue is empty.
     */
    @Query("SELECT * FROM queue ORDER BY added DESC LIMIT 1")
    QueueDB getLastItem();

    /**
     * One entry per room: a new call for the same room replaces the old one.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insert(QueueDB item);

    /**
     * Newest first.
     */
    @Query("SELECT * FROM queue ORDER BY added DESC")
    List<QueueDB> getAll();
}
