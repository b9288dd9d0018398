/*
 * Room DAO whose single method inserts a TestDB row.
 */
package de.belvirel.database;

import androidx.room.Dao;
import androidx.room.Insert;

import de.belvirel.database.model.TestDB;

@Dao
public interface TestDao {

    @Insert
    void insert(TestDB db);
}
