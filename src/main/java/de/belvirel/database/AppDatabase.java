/*
 * Room database for media, media messages, playlists and their items, courses, an SD card journal
 * and a queue. It is kept as one process-wide instance that initialize builds and getInstance
 * returns; getInstance throws until initialize has run. Actions passed to execute and clear run
 * one after another on the single-thread query executor set in initialize. Databases at versions 1
 * to 11 may be recreated empty, while version 12 and later are upgraded through the Migration
 * objects and MigrateSafe steps that getMigrations supplies. getCoursesListToday merges today's
 * weekly courses with date-specific course rows into groups keyed by seconds until their start.
 */
package de.belvirel.database;

import android.content.Context;
import android.database.Cursor;

import androidx.annotation.NonNull;
import androidx.room.Database;
import androidx.room.Room;
import androidx.room.RoomDatabase;
import androidx.room.TypeConverters;
import androidx.room.migration.Migration;
import androidx.sqlite.db.SupportSQLiteDatabase;

import de.belvirel.database.converters.MediaTypeTypeConverter;
import de.belvirel.database.model.CourseDB;
import de.belvirel.database.model.CourseDBId;
import de.belvirel.database.model.MediaDB;
import de.belvirel.database.model.MediaMessagesDB;
import de.belvirel.database.model.PlaylistDB;
import de.belvirel.database.model.PlaylistItemDB;
import de.belvirel.database.model.QueueDB;
import de.lorletec.common.utils.DateUtils;
import de.lorletec.common.utils.Empty;
import de.lorletec.db.converters.DateTypeConverter;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.Executors;

@Database(entities = {
        MediaDB.class,
        MediaMessagesDB.class,
        PlaylistDB.class,
        PlaylistItemDB.class,
        CourseDB.class,
        SdCardJournal.class,
        QueueDB.class
}, version = AppDatabase.DATABASE_VERSION, exportSchema = false)
@TypeConverters({DateTypeConverter.class, MediaTypeTypeConverter.class, CourseDBId.class})
public abstract class AppDatabase extends RoomDatabase {

    private static final String TAG = "DBG.AppDatabase";
    private static final boolean DEBUG = false;

    public static final String DATABASE_NAME = "db";
    // Must equal the target of the last MigrateSafe step (21), otherwise Room finds no upgrade
    // path and fails when opening. Raising it needs a new step added in getMigrations.
    public static final int DATABASE_VERSION = 21;
    // Lowest version upgraded in place; initialize lists 1 to 11 as versions that may be recreated
    // instead.
    public static final int DATABASE_MIN_VERSION = 12;


    public abstract MediaDao mediaDao();

    public abstract MediaMessagesDao messagesDao();

    public abstract PlaylistDao playlistDao();

    public abstract PlaylistItemDao playlistItemsDao();

    public abstract CoursesDao coursesDao();

    public abstract SdCardJournalDao sdCardJournal();

    public abstract QueueDao queueDao();


    // Hands the action to the query executor, which initialize makes single-threaded, so actions
    // run one at a time in submission order.
    public void execute(Runnable action) {
        getQueryExecutor().execute(action);
    }


    /**
     * Returns today's upcoming courses grouped by seconds until their start.
     */
    public HashMap<Integer, ArrayList<CourseDB>> getCoursesListToday() {

        CoursesDao dao = coursesDao();
        Calendar cal = Calendar.getInstance();
        int dayOfWeek = DateUtils.getWeekDay(cal);
        int hour = cal.get(Calendar.HOUR_OF_DAY);
        int minute = cal.get(Calendar.MINUTE);
        // Minutes since midnight, matched against the course start column. At 14:05:30, min =
        // 14*60 + 5 = 845.
        int min = hour * 60 + minute;
        // Seconds since midnight, used for the map keys. At 14:05:30, sec = 50400 + 300 + 30 =
        // 50730.
        int sec = hour * 3600 + minute * 60 + cal.get(Calendar.SECOND);
        // After resetToDay, the time held by cal is what getHolidaysToday compares with the day
        // column of date-specific rows.
        DateUtils.resetToDay(cal);
        ArrayList<CourseDB> holidays = (ArrayList<CourseDB>) dao.getHolidaysToday(cal.getTime(), min);
        ArrayList<CourseDB> now = (ArrayList<CourseDB>) dao.getCoursesListToday(dayOfWeek, min);
        // With no regular course and no holiday left today this returns null, not an empty map.
        if (Empty.is(now) && Empty.is(holidays)) return null;

        HashMap<Integer, ArrayList<CourseDB>> map = new HashMap<>();
        // For each weekly course, a date-specific row with the same course_id and week_day
        // replaces its location, instructor and start. When several rows match, the last one wins.
        for (CourseDB db : now) {
            //is there a combined course?
            db.otherDays = (ArrayList<CourseDB>) dao.getOtherDays(db.getCourse_id(),
                    db.getWeek_day(), db.getId());
            CourseDB holiday;
            Iterator<CourseDB> iterator = holidays.iterator();
            while (iterator.hasNext()) {
                holiday = iterator.next();
                if (db.getCourse_id().equals(holiday.getCourse_id()) &&
                        db.getWeek_day() == holiday.getWeek_day()) {
                    db.setLocation(holiday.getLocation());
                    db.setInstructor(holiday.getInstructor());
                    db.setStart(holiday.getStart());
                    // Removing the matched row keeps it out of the second loop, which would
                    // otherwise list it again as a separate course.
                    iterator.remove();
                }
            }
            // Seconds from now until the start, which may have been replaced, with start in
            // minutes. Start 840 at 14:05:30 gives 50400 - 50730 = -330. The query keeps courses
            // up to 30 minutes after they began, so keys can be negative.
            int start = db.getStart() * 60 - sec;
            // Courses with the same start share one list under the same key.
            ArrayList<CourseDB> array = map.get(start);
            if (array == null) {
                array = new ArrayList<>();
                map.put(start, array);
            }
            array.add(db);
        }

        //remaining holidays without a matching regular course
        Iterator<CourseDB> iterator = holidays.iterator();
        CourseDB holiday;
        while (iterator.hasNext()) {
            holiday = iterator.next();
            holiday.otherDays = (ArrayList<CourseDB>) dao.getOtherDays(holiday.getCourse_id(),
                    holiday.getWeek_day(), holiday.getId());
            int start = holiday.getStart() * 60 - sec;
            ArrayList<CourseDB> array = map.get(start);
            if (array == null) {
                array = new ArrayList<>();
                map.put(start, array);
            }
            array.add(holiday);
        }
        return map;
    }


    // Runs clearAllTables on the query executor because Room rejects that call on the main thread.
    // The method returns before the tables are empty.
    public void clear() {
        execute(this::clearAllTables);
    }

    private static final Object sLock = new Object();

    // Volatile so that a thread calling getInstance sees the instance another thread published in
    // initialize.
    private static volatile AppDatabase instance = null;

    public static AppDatabase getInstance() {
        if (instance == null)
            throw new IllegalStateException("AppDatabase not initialized");

        return instance;
    }


    // Adds both columns without checking, so it fails if either already exists, since SQLite
    // rejects a duplicate column. MIGRATION_12_13 checks first instead.
    private static void migration_13(@NonNull SupportSQLiteDatabase database) {
        database.execSQL("ALTER TABLE `media` ADD COLUMN `title_color` INTEGER NOT NULL DEFAULT 0");
        database.execSQL("ALTER TABLE `media` ADD COLUMN `title_font_size` INTEGER NOT NULL DEFAULT 0");
    }


    // Skips columns already present, so it also works on a database where some of these columns
    // exist.
    private static final Migration MIGRATION_12_13 = new Migration(12, 13) {
        @Override
        public void migrate(@NonNull SupportSQLiteDatabase database) {
            ArrayList<String> columns = new ArrayList<>();
            columns.add("title_color");
            columns.add("title_font_size");

            //only add the columns that are missing
            Cursor iCol = database.query("SELECT * FROM 'media' LIMIT 1");
            for (String col : columns) {
                if (iCol.getColumnIndex(col) != -1) continue;
                database.execSQL("ALTER TABLE `media` ADD COLUMN `" + col + "` INTEGER NOT NULL DEFAULT 0");
            }
            iCol.close();
        }
    };


    private static void migration_14(@NonNull SupportSQLiteDatabase database) {

        // IF NOT EXISTS lets this run on a database that already has the course table. The DDL
        // must match CourseDB exactly, because Room checks the schema after migrating.
        database.execSQL("CREATE TABLE IF NOT EXISTS `course` (`id` TEXT NOT NULL, " +
                "`course_id` TEXT, `title` TEXT, `desc` TEXT, " +
                "`cloudinary_name` TEXT, `cloudinary_id` TEXT, " +
                "`location` TEXT, `instructor` TEXT, `day` INTEGER, `week_day` INTEGER NOT NULL, " +
                "`start` INTEGER NOT NULL, PRIMARY KEY(`id`))");

        // Serves lookups by course_id and week_day, such as CoursesDao.getOtherDays.
        database.execSQL("CREATE INDEX IF NOT EXISTS `index_course_course_id_week_day_start` " +
                "ON `course` (`course_id`, `week_day`, `start`)");
    }

    // Runs both steps in order: the media columns first, then the course table.
    private static final Migration MIGRATION_12_14 = new Migration(12, 14) {
        @Override
        public void migrate(@NonNull SupportSQLiteDatabase database) {
            migration_13(database);
            migration_14(database);
        }
    };

    private static final Migration MIGRATION_13_14 = new Migration(13, 14) {
        @Override
        public void migrate(@NonNull SupportSQLiteDatabase database) {
            migration_14(database);
        }
    };

    // Reaches 15 with the same steps as 12 to 14; version 15 brings no schema change of its own
    // here.
    private static final Migration MIGRATION_12_15 = new Migration(12, 15) {
        @Override
        public void migrate(@NonNull SupportSQLiteDatabase database) {
            migration_13(database);
            migration_14(database);
        }
    };

    private static final Migration MIGRATION_13_15 = new Migration(13, 15) {
        @Override
        public void migrate(@NonNull SupportSQLiteDatabase database) {
            migration_14(database);
        }
    };

    // MigrateSafe step for version 18 that supplies the course table DDL and adds the day column.
    // Its DDL repeats migration_14 and must stay identical to it.
    private static final MigrateSafe MIGRATION_18 = new MigrateSafe(18) {

        @Override
        protected void createTable(SupportSQLiteDatabase database, String tableName) {
            // Only course is created; any other table name passed in is ignored.
            if (tableName.equals("course")) {
                database.execSQL("CREATE TABLE IF NOT EXISTS `course` (`id` TEXT NOT NULL, " +
                        "`course_id` TEXT, `title` TEXT, `desc` TEXT, " +
                        "`cloudinary_name` TEXT, `cloudinary_id` TEXT, " +
                        "`location` TEXT, `instructor` TEXT, `day` INTEGER, `week_day` INTEGER NOT NULL, " +
                        "`start` INTEGER NOT NULL, PRIMARY KEY(`id`))");

                database.execSQL("CREATE INDEX IF NOT EXISTS `index_course_course_id_week_day_start` " +
                        "ON `course` (`course_id`, `week_day`, `start`)");
            }
        }

        @Override
        protected void addColumns() {
            // The day column is nullable; CoursesDao uses day IS NULL to tell weekly rows from
            // date-specific ones.
            addColumn("day", "course", "INTEGER");
        }
    };

    private static final MigrateSafe MIGRATION_19 = new MigrateSafe(19) {

        @Override
        protected boolean hasTable(SupportSQLiteDatabase db, String tableName) {
            // Reports every table as present. This step overrides no createTable and only adds the
            // sub_project column to media.
            return true;
        }

        @Override
        protected void addColumns() {
            addColumn("sub_project", "media", "TEXT");
        }
    };

    private static final MigrateSafe MIGRATION_20 = new MigrateSafe(20, "sd_card_journal") {

        @Override
        protected void createTable(SupportSQLiteDatabase database, String tableName) {
            // Must match the SdCardJournal entity, because Room validates the table after
            // migrating. The read column is nullable; name and size are not.
            database.execSQL("CREATE TABLE IF NOT EXISTS `sd_card_journal` (`name` TEXT NOT NULL, " +
                    "`size` INTEGER NOT NULL, `read` INTEGER, PRIMARY KEY(`name`))");
        }
    };

    private static final MigrateSafe MIGRATION_21 = new MigrateSafe(21, "queue") {

        @Override
        protected void createTable(SupportSQLiteDatabase database, String tableName) {
            // Must match the QueueDB entity. roomId is the primary key, so there is one queue row
            // per room.
            database.execSQL("CREATE TABLE IF NOT EXISTS `queue` (`roomId` TEXT NOT NULL, " +
                    "`room` TEXT, `patient` TEXT, `added` INTEGER NOT NULL, PRIMARY KEY(`roomId`))");
        }
    };

    private static final Migration MIGRATION_8_9 = new Migration(8, 9) {
        @Override
        public void migrate(@NonNull SupportSQLiteDatabase database) {
            //add new fields
            database.execSQL("ALTER TABLE `media` ADD COLUMN `title` TEXT");
            database.execSQL("ALTER TABLE `media` ADD COLUMN `description` TEXT");
            database.execSQL("ALTER TABLE `media` ADD COLUMN `source_orig` TEXT");
            database.execSQL("ALTER TABLE `media` ADD COLUMN `news_id` TEXT");
            database.execSQL("ALTER TABLE `media` ADD COLUMN `duration` INTEGER " +
                    "NOT NULL DEFAULT 0");


            //create table
            database.execSQL("CREATE TABLE IF NOT EXISTS `media_messages` (" +
                    "`parent_id` TEXT, " +
                    "`id` TEXT NOT NULL, " +
                    "`start` TEXT, " +
                    "`end` TEXT, " +
                    "`message` TEXT," +
                    " PRIMARY KEY(`id`), FOREIGN KEY(`parent_id`) REFERENCES `media`(`media_id`) " +
                    "ON UPDATE NO ACTION ON DELETE CASCADE )");
            database.execSQL("CREATE  INDEX `index_media_messages_parent_id` ON " +
                    "`media_messages` (`parent_id`)");
        }
    };

    private static final Migration MIGRATION_9_10 = new Migration(9, 10) {

        @Override
        public void migrate(@NonNull SupportSQLiteDatabase database) {

            //Create table
            database.execSQL("CREATE TABLE IF NOT EXISTS `PlaylistDB` (`id` TEXT NOT NULL, " +
                    "`parentId` TEXT, `name` TEXT, `updated` INTEGER, `isRegular` INTEGER NOT NULL, " +
                    "`displayTimer` INTEGER NOT NULL, `widgetLogoMediaId` TEXT, `md5` TEXT, " +
                    "PRIMARY KEY(`id`))");
            database.execSQL("CREATE  INDEX `index_PlaylistDB_parentId` ON `PlaylistDB` (`parentId`)");

            //Create table
            database.execSQL("CREATE TABLE IF NOT EXISTS `PlaylistItemDB` (`order` INTEGER NOT NULL, " +
                    "`playlistId` TEXT NOT NULL, `mediaId` TEXT, `duration` REAL NOT NULL, " +
                    "`dayOfWeek` INTEGER NOT NULL, `start` INTEGER NOT NULL, `stop` INTEGER NOT NULL, " +
                    "`displayTimer` INTEGER NOT NULL, `widgetLogoMediaId` TEXT, PRIMARY KEY(`order`, `playlistId`), " +
                    "FOREIGN KEY(`playlistId`) REFERENCES `PlaylistDB`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )");
            database.execSQL("CREATE  INDEX `index_PlaylistItemDB_playlistId` ON `PlaylistItemDB` (`playlistId`)");
            database.execSQL("CREATE  INDEX `index_PlaylistItemDB_dayOfWeek_start_stop` ON `PlaylistItemDB` (`dayOfWeek`, `start`, `stop`)");
        }
    };

    private static final Migration MIGRATION_10_11 = new Migration(10, 11) {

        @Override
        public void migrate(@NonNull SupportSQLiteDatabase database) {
            /*
            - create the new table
            - copy data from old table to new one
            - delete old table
            - rename new table to old name
            */
            database.execSQL("CREATE TABLE `media_backup` (`media_id` TEXT NOT NULL, " +
                    "`playlist_id` TEXT, `media_type` TEXT, `source` TEXT, " +
                    "`cloudinary_name` TEXT, `cloudinary_id` TEXT, " +
                    "`title` TEXT, `description` TEXT, `screen_width` INTEGER NOT NULL, " +
                    "`screen_height` INTEGER NOT NULL, `duration` INTEGER NOT NULL, " +
                    "`date_cached` INTEGER, `date_retrieved` INTEGER, `date_updated` INTEGER NOT NULL, " +
                    "`created` INTEGER, `likes` INTEGER NOT NULL, `shares` INTEGER NOT NULL, `comments` INTEGER NOT NULL, " +
                    "`author_name` TEXT, `author_avatar` TEXT, " +
                    "PRIMARY KEY(`media_id`))");
            database.execSQL("INSERT INTO media_backup (media_id,playlist_id,media_type,source," +
                    "cloudinary_name,cloudinary_id,title,description,screen_width,screen_height," +
                    "duration,date_cached,date_retrieved,date_updated) " +
                    "SELECT media_id,playlist_id,media_type,source," +
                    "cloudinary_name,cloudinary_id,title,description,screen_width,screen_height," +
                    "duration,date_cached,date_retrieved,date_updated " +
                    "FROM media");
            database.execSQL("DROP TABLE media");
            database.execSQL("ALTER TABLE media_backup RENAME TO media");
        }
    };

    public static void initialize(final Context context) {
        synchronized (sLock) {
            // Each call builds and publishes a new instance under sLock. The application context
            // keeps the singleton from holding on to the passed context.
            instance = Room.databaseBuilder(context.getApplicationContext(), AppDatabase.class, DATABASE_NAME)
                    .fallbackToDestructiveMigrationFrom(1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11)
                    .addMigrations(getMigrations())
                    .setQueryExecutor(Executors.newSingleThreadExecutor())
                    .build();
        }
    }

    private static Migration[] getMigrations() {

        ArrayList<Migration> migrations = new ArrayList<>();

        // Direct steps from 12 and 13 up to 14 and 15. The MigrateSafe lists below are built with
        // start versions 14, 18, 19 and 20.
        migrations.add(MIGRATION_12_13);
        migrations.add(MIGRATION_12_14);
        migrations.add(MIGRATION_12_15);
        migrations.add(MIGRATION_13_14);
        migrations.add(MIGRATION_13_15);

        // Room takes the longest step first, so each MigrateSafe starts where the one before ends;
        // otherwise a version 12..19 database would jump straight to 21 and skip the earlier repairs.
        migrations.addAll(MIGRATION_18.getMigrations(14));

        migrations.addAll(MIGRATION_19.getMigrations(18));

        migrations.addAll(MIGRATION_20.getMigrations(19));
        migrations.addAll(MIGRATION_21.getMigrations(20));


        // now create an array from the list.
        //
        return migrations.toArray(new Migration[0]);
    }
}
