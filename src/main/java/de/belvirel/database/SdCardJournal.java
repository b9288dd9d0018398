package de.belvirel.database;

import androidx.annotation.NonNull;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

import java.util.Date;

/**
 * Room entity for one file copied to the SD-card cache; read orders the entries for eviction,
 * oldest first.
 */
@Entity(tableName = "sd_card_journal")
public class SdCardJournal {

    // file name inside the cache directory
    @PrimaryKey
    @NonNull
    public String name;

    public long size;

    public Date read;

    public SdCardJournal(@NonNull String name, long size, Date read) {
        this.name = name;
        this.size = size;
        this.read = read;
    }
}
