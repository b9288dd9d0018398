/*
 * Builds Room migrations that all jump straight to the current version and repair the schema
 * instead of running versioned SQL: each one creates registered tables that are missing and adds
 * registered columns that a table lacks. Subclasses register columns through addColumn inside the
 * addColumns hook, which the constructor runs before building the migrations, and they supply the
 * DDL in createTable. All the migrations share the createTables set and the createColumns map, and
 * they read both only when they run.
 */
package de.belvirel.database;

import android.database.Cursor;

import androidx.room.migration.Migration;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;

import de.lorletec.common.utils.Empty;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Restores tables and columns that are missing from the database while Room migrates it.
 */
public abstract class MigrateSafe {

    private static final String TAG = "DBG.MigrateSafe";

    /**
     * Runs inside the superclass constructor, so an override runs before the subclass's own field
     * initializers and must not rely on them.
     */
    protected void addColumns() {
    }

    /**
     * Must issue the CREATE TABLE for the given name. The default does nothing, so a registered
     * table stays missing unless a subclass overrides this.
     */
    protected void createTable(SupportSQLiteDatabase database, String table) {
    }

    private HashMap<String, HashSet<TableInfo.Column>> createColumns;
    private HashSet<String> createTables;

    private ArrayList<Migration> migrations;

    /**
     * Builds one migration from every version starting at 12 up to the given version.
     * Each of them creates the registered tables and columns that are still missing.
     */
    public MigrateSafe(int currentVersion) {
        addColumns();
        // The capacity is one migration per start version. A currentVersion below the minimum
        // makes ArrayList throw IllegalArgumentException, and an equal one yields no migrations.
        migrations = new ArrayList<>(currentVersion - AppDatabase.DATABASE_MIN_VERSION);
        for (int i = AppDatabase.DATABASE_MIN_VERSION; i < currentVersion; i++) {
            // Each start version maps directly to currentVersion. For example, with a minimum of
            // 12 and currentVersion 15, this adds 12→15, 13→15 and 14→15.
            migrations.add(new Migration(i, currentVersion) {
                @Override
                public void migrate(SupportSQLiteDatabase database) {
                    if (!Empty.is(createTables)) {
                        for (Iterator<String> i = createTables.iterator(); i.hasNext(); ) {
                            String name = i.next();
                            if (!hasTable(database, name)) {
                                createTable(database, name);
                                // Removing through the iterator avoids
                                // ConcurrentModificationException. Because the set is shared, a
                                // later migration will not create this table again.
                                i.remove();
                            }
                        }
                    }
                    if (!Empty.is(createColumns)) {
                        // Iterates over a copy of the keys so that entries can be removed from the
                        // map inside the loop. A table created here loses its column entries, so
                        // no ALTER TABLE runs against it.
                        for (String tableName : new HashSet<>(createColumns.keySet())) {
                            if (!hasTable(database, tableName)) {
                                createTable(database, tableName);
                                createColumns.remove(tableName);
                            }
                        }
                        for (Map.Entry<String, HashSet<TableInfo.Column>> entry : createColumns.entrySet()) {
                            String tableName = entry.getKey();
                            HashSet<TableInfo.Column> columns = entry.getValue();

                            // LIMIT 0 returns no rows but still exposes the column names, and
                            // getColumnIndex needs nothing more.
                            Cursor cursor = database.query("SELECT * FROM '" + tableName + "' LIMIT 0");
                            if (cursor != null) {
                                try {
                                    for (TableInfo.Column column : columns) {
                                        if (cursor.getColumnIndex(column.name) == -1) {
                                            database.execSQL("ALTER TABLE `" + tableName + "` ADD COLUMN `" + column.name + "`" + column.type);
                                        }
                                    }
                                } finally {
                                    cursor.close();
                                }
                            }
                        }
                    }
                }
            });
        }
    }

    public MigrateSafe(int currentVersion, String... tablesToCreate) {
        this(currentVersion);
        // By this point this(currentVersion) has already built the migrations, but they read
        // createTables only inside migrate, so names added here still apply.
        if (createTables == null) {
            createTables = new HashSet<>();
        }
        Collections.addAll(createTables, tablesToCreate);
    }

    protected boolean hasTable(SupportSQLiteDatabase database, String tableName) {
        Cursor cur = database.query("SELECT 1 FROM sqlite_master WHERE type = 'table' AND name=?", new Object[]{tableName});
        try {
            return cur.moveToFirst() && cur.getInt(0) != 0;
        } finally {
            cur.close();
        }
    }

    public ArrayList<Migration> getMigrations() {
        return migrations;
    }

    // Only the migrations from fromVersion (at least 12) onward, e.g. 20→21 for getMigrations(20).
    public List<Migration> getMigrations(int fromVersion) {
        // Index 0 holds the migration from the minimum version. For example, with a minimum of 12
        // and currentVersion 15, getMigrations(13) returns 13→15 and 14→15. A fromVersion outside
        // that range makes subList throw IndexOutOfBoundsException.
        return migrations.subList(fromVersion - AppDatabase.DATABASE_MIN_VERSION, migrations.size());
    }

    protected void addColumn(String columnName, String tableName, String type) {
        if (createColumns == null) {
            createColumns = new HashMap<>();
        }
        HashSet<TableInfo.Column> columnsPerTable = createColumns.get(tableName);
        if (columnsPerTable == null) {
            columnsPerTable = new HashSet<>();
            createColumns.put(tableName, columnsPerTable);
        }
        // Registered as nullable, with no primary key position and no default. The migration uses
        // only the name and the type.
        columnsPerTable.add(new TableInfo.Column(columnName, type, false, 0, null, 0));
    }

}
