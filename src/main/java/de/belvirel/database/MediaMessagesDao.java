package de.belvirel.database;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import de.belvirel.database.model.MediaMessagesDB;

import java.util.List;

@Dao
public interface MediaMessagesDao {

    /**
     * Deletes all messages of one media item; the argument is the media id (parent_id).
     */
    @Query("DELETE FROM media_messages WHERE parent_id = :parentId")
    void deleteById(String parentId);

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insertAll(List<MediaMessagesDB> messages);

    @Query("SELECT * FROM media_messages WHERE parent_id = :mediaId")
    List<MediaMessagesDB> getMessages(String mediaId);
}
