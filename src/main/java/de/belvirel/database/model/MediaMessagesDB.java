package de.belvirel.database.model;

import androidx.annotation.NonNull;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

/**
 * One timed message of a media item; parentId holds the owning MediaDB mediaId.
 */
@Entity
public class MediaMessagesDB {

    @PrimaryKey
    @NonNull
    public String id;

    public String message;

    public String start;

    public String end;

    public String parentId;
}
