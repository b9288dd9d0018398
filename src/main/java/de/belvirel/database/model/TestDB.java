package de.belvirel.database.model;

import androidx.room.Entity;
import androidx.room.PrimaryKey;

/**
 * Row type of TestDao, which only inserts; the id is assigned by the database.
 */
@Entity
public class TestDB {

    @PrimaryKey(autoGenerate = true)
    public long id;
}
