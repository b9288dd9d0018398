package de.belvirel.database;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Set;

@Dao
public interface SdCardJournalDao {

    /**
     * Stores the file with the current time, so it becomes the newest entry.
     */
    default void upsert(String name, long size) {
        insertList(Collections.singleton(new SdCardJournal(name, size, new Date())));
    }

    @Query("DELETE FROM sd_card_journal WHERE name = :name")
    void delete(String name);

    /**
     * Oldest first, so eviction removes the least recently stored files.
     */
    @Query("SELECT * FROM sd_card_journal ORDER BY read ASC")
    List<SdCardJournal> getAllOrdered();

    @Query("DELETE FROM sd_card_journal WHERE name IN (:names)")
    void removeList(Set<String> names);

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insertList(Set<SdCardJournal> items);
}
