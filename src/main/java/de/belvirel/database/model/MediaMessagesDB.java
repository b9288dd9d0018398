package de.belvirel.database.model;

import androidx.annotation.NonNull;
import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.ForeignKey;
import androidx.room.Index;
import androidx.room.PrimaryKey;

/**
 * One timed message of a media item; parentId holds the owning MediaDB mediaId.
 * Deleting the media row deletes its messages through the cascading foreign key.
 */
@Entity(tableName = "media_messages",
        foreignKeys = @ForeignKey(entity = MediaDB.class,
                parentColumns = "media_id",
                childColumns = "parent_id",
                onDelete = ForeignKey.CASCADE),
        indices = @Index("parent_id"))
public class MediaMessagesDB {

    @PrimaryKey
    @NonNull
    public String id;

    public String message;

    public String start;

    public String end;

    @ColumnInfo(name = "parent_id")
    public String parentId;
}
