/*
 * Each test opens the app's database with open() and does all its reads and writes through get and
 * run. These wrap the work in a FutureTask, hand it to AppDatabase.execute and block the test
 * thread until it finishes. After each test, close() shuts the database the same way. The tests
 * cover an alternative playlist and its ordered items, media with their messages, today's courses
 * with holiday changes, the order of the SD-card journal, the cap and clearing of the queue, and
 * an upgrade of a hand-built version-20 file. The builders at the end fill only the fields these
 * tests read.
 */
package de.belvirel.database;

import android.os.SystemClock;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import de.belvirel.database.model.CourseDB;
import de.belvirel.database.model.MediaDB;
import de.belvirel.database.model.PlaylistDB;
import de.belvirel.database.model.QueueDB;
import de.belvirel.jobs.QueueJob;
import de.belvirel.model.Media;
import de.belvirel.model.MediaType;
import de.belvirel.model.Message;
import de.belvirel.model.playlist.Playlist;
import de.lorletec.api.model.QueueItem;
import de.lorletec.api.model.playlist.PlaylistItem;
import de.lorletec.api.model.playlist.PlaylistType;
import de.lorletec.common.utils.DateUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Opens the database as the app does (AppDatabase.initialize) and runs what the playlist, media,
 * course, SD-card and queue jobs do. Room refuses queries on the main thread, which is the test
 * thread here, so all work goes through AppDatabase.execute like in PlaylistManager.
 * The plain Application keeps DigitalSignageApp's network and UI setup out of these tests.
 */
@RunWith(org.robolectric.RobolectricTestRunner.class)
@Config(application = Application.class)
public class AppDatabaseTest {

    /**
     * Set by open(); it stays null in a test that never opened the database, and close() checks
     * for that.
     */
    private AppDatabase db;

    /**
     * Every test calls this before it touches db, because get and run submit their work to this
     * instance.
     */
    private AppDatabase open() {
        AppDatabase.initialize(RuntimeEnvironment.getApplication());
        db = AppDatabase.getInstance();
        return db;
    }

    /**
     * Shutting down goes through the database's executor like all other work and is skipped when
     * nothing was opened.
     */
    @After
    public void close() throws Exception {
        if (db != null) {
            run(db::close);
        }
    }

    /**
     * task.get blocks until the executor has run the work. An exception thrown by the work comes
     * back wrapped in an ExecutionException, and a TimeoutException follows after 20 s, so a stuck
     * executor fails the test rather than hanging it.
     */
    private <T> T get(Callable<T> work) throws Exception {
        FutureTask<T> task = new FutureTask<>(work);
        db.execute(task);
        return task.get(20, TimeUnit.SECONDS);
    }

    /**
     * Wraps work with no result as a Callable that returns null, so it waits and fails exactly
     * like get.
     */
    private void run(Runnable work) throws Exception {
        get(() -> {
            work.run();
            return null;
        });
    }

    // --- playlists (PlaylistManager.setAltPlaylist / getAltPlaylist, AppDatabase.clear) ---

    @Test
    public void altPlaylistIsStoredWithItemsInOrderAndCleared() throws Exception {
        open();
        Playlist alt = new Playlist();
        alt._id = "alt";
        alt.name = "Alternative";
        alt.updated = new Date(5000);
        alt.playlist_type = PlaylistType.regular;
        // the same media twice: positions, not media ids, key the items
        alt.items = new ArrayList<>(Arrays.asList(item("m1", 10), item("m2", 20), item("m1", 30)));

        // Any alternative playlist already stored under parent "main" is deleted first. The new
        // one is inserted under that parent and read back by parent id, with its items loaded
        // through the items DAO.
        Playlist read = get(() -> {
            db.playlistDao().deleteByParentId("main");
            PlaylistDB.insert(alt, "main", db.playlistDao(), db.playlistItemsDao());
            return db.playlistDao().getByParentId("main").toPlaylist(db.playlistItemsDao());
        });

        assertEquals("alt", read._id);
        assertEquals(new Date(5000), read.updated);
        assertTrue(read.isRegular());
        assertEquals(3, read.items.size());
        assertEquals("m1", read.items.get(0).media);
        assertEquals("m2", read.items.get(1).media);
        // Only the third item carries 30, so this shows the second m1 kept its own row and its
        // place.
        assertEquals(30f, read.items.get(2).duration, 0f);
        assertTrue(get(() -> db.playlistDao().hasAltPlaylist("main")));

        db.clear();
        assertTrue(get(() -> db.playlistDao().getAll()).isEmpty());
        assertTrue(get(() -> db.playlistItemsDao().getAll()).isEmpty());
    }

    // --- media with messages (GetMediaJob, PlaylistCache) ---

    @Test
    public void mediaIsStoredWithMessagesAndDeletedWithThem() throws Exception {
        open();
        Media api = media("m1", message("x1", "first"), message("x2", "second"));

        // Building the MediaDB with the DAOs is enough to store it: the row is read back by id
        // straight after the constructor.
        MediaDB stored = get(() -> {
            new MediaDB("m1", "p1", api, 1920, 1080, db.mediaDao(), db.messagesDao(), true);
            MediaDB m = db.mediaDao().getById("m1");
            m.loadMessages(db.messagesDao());
            return m;
        });
        // The API's media_type "image" comes back as MediaType.IMAGE, and its updated time of 1000
        // ms becomes the stored update date.
        assertEquals(MediaType.IMAGE, stored.getMediaType());
        assertEquals(new Date(1000), stored.getDateUpdated());
        assertEquals("p1", stored.getPlaylistId());
        assertEquals(1920, stored.getScreenWidth());
        assertEquals(2, stored.getMessages().size());

        // update from the server: the messages are replaced
        Media changed = media("m1", message("x3", "third"));
        MediaDB updated = get(() -> {
            stored.update(changed, "p1", 1280, 720, db.mediaDao(), db.messagesDao(), false);
            MediaDB m = db.mediaDao().getById("m1");
            m.loadMessages(db.messagesDao());
            return m;
        });
        assertEquals(1280, updated.getScreenWidth());
        assertEquals(1, updated.getMessages().size());
        assertEquals("third", updated.getMessages().get(0).message);

        // media of other playlists are removed, their messages go with them
        run(() -> db.mediaDao().deleteExceptPlaylist("p2"));
        // m1 belongs to p1, not p2, so it is deleted, and the empty message list shows its
        // messages were removed with it.
        assertNull(get(() -> db.mediaDao().getById("m1")));
        assertTrue(get(() -> db.messagesDao().getMessages("m1")).isEmpty());
    }

    // --- courses for today (LoadCoursesJob, AppDatabase.getCoursesListToday) ---

    @Test
    public void todaysCoursesTakeTheHolidayChanges() throws Exception {
        open();
        Calendar cal = Calendar.getInstance();
        int weekDay = DateUtils.getWeekDay(cal);
        // Minutes since midnight of the current time, for example 14:20 gives 860; cal is then cut
        // back to midnight to serve as the holiday's date.
        int min = cal.get(Calendar.HOUR_OF_DAY) * 60 + cal.get(Calendar.MINUTE);
        DateUtils.resetToDay(cal);

        CourseDB regular = course("c1", "yoga", weekDay, min + 60, null, "Room A");
        CourseDB holiday = course("h_c1", "yoga", weekDay, min + 90, cal.getTime(), "Room B");
        CourseDB over = course("c2", "spinning", weekDay, min - 60, null, "Room C");
        run(() -> db.coursesDao().insertAll(Arrays.asList(regular, holiday, over)));

        HashMap<Integer, ArrayList<CourseDB>> today = get(db::getCoursesListToday);

        assertNotNull(today);
        assertEquals(1, today.size());
        CourseDB course = today.values().iterator().next().get(0);
        assertEquals("c1", course.getId());
        assertEquals("Room B", course.getLocation());
        // The single course keeps the regular id c1 but takes the holiday row's room and start,
        // and c2, already started, is not listed.
        assertEquals(min + 90, course.getStart());
        assertTrue(course.otherDays.isEmpty());

        // Removes every course by first reading all of their ids.
        run(() -> db.coursesDao().deleteByIds(db.coursesDao().getAllIds()));
        assertTrue(get(() -> db.coursesDao().getAll()).isEmpty());

        // on a day with only a holiday course, that course is today's
        CourseDB only = course("h_c3", "pilates", weekDay, min + 30, cal.getTime(), "Room D");
        run(() -> db.coursesDao().insertAll(Arrays.asList(only)));
        today = get(db::getCoursesListToday);
        assertNotNull(today);
        assertEquals("h_c3", today.values().iterator().next().get(0).getId());
    }

    // --- SD-card journal (SdCardCache) ---

    @Test
    public void sdCardJournalKeepsOldestFirst() throws Exception {
        open();
        SdCardJournalDao journal = db.sdCardJournal();
        run(() -> journal.insertList(new HashSet<>(Arrays.asList(
                new SdCardJournal("a", 10, new Date(1000)),
                new SdCardJournal("b", 20, new Date(2000))))));
        // a is stored again now, so it becomes the newest
        run(() -> journal.upsert("a", 15));

        // getAllOrdered puts the oldest entry first. b keeps its time of 2000 ms after the epoch,
        // while a, stored again, is now newer.
        List<SdCardJournal> ordered = get(journal::getAllOrdered);
        assertEquals(2, ordered.size());
        assertEquals("b", ordered.get(0).name);
        assertEquals("a", ordered.get(1).name);
        assertEquals(15, ordered.get(1).size);

        // removeList and delete each remove one name, and both must work for the list to end
        // empty.
        run(() -> journal.removeList(new HashSet<>(Collections.singleton("b"))));
        run(() -> journal.delete("a"));
        assertTrue(get(journal::getAllOrdered).isEmpty());
    }

    // --- queue (QueueJob) ---

    @Test
    public void queueKeepsTheNewestRoomsAndHidesAndClears() throws Exception {
        open();
        // The loop stores two rooms more than MAX_ROOMS_ITEMS. Each job's onRun is called directly
        // on the database executor, as a job would write from its own thread.
        for (int i = 0; i < QueueJob.MAX_ROOMS_ITEMS + 2; i++) {
            QueueJob job = new QueueJob(queueItem("r" + i, "P" + i, null));
            run(job::onRun);
            SystemClock.sleep(5); // distinct call times (the app reads the Robolectric clock)
        }
        List<QueueDB> all = get(() -> db.queueDao().getAll());
        assertEquals(QueueJob.MAX_ROOMS_ITEMS, all.size());
        // The newest room comes first, and it is r(MAX_ROOMS_ITEMS + 1), so this id holds for a
        // MAX_ROOMS_ITEMS of 6. Its room name is the section title set by queueItem.
        assertEquals("r7", all.get(0).getRoomId());
        assertEquals("P7", all.get(0).getPatient());
        assertEquals("Room r7", all.get(0).getRoom());

        // An item with status "hide" for r7 takes that room off, so the next room, r6, becomes the
        // last item.
        QueueJob hide = new QueueJob(queueItem("r7", null, "hide"));
        run(hide::onRun);
        assertEquals("r6", get(() -> db.queueDao().getLastItem()).getRoomId());

        // A job with no item removes every queued row.
        QueueJob clear = new QueueJob(null);
        run(clear::onRun);
        assertTrue(get(() -> db.queueDao().getAll()).isEmpty());
    }

    // --- upgrade from version 20 through the app's migrations ---

    /**
     * The version-20 schema: version 21 without the queue table, which MIGRATION_21 adds.
     * Only one migration test may run per JVM: MigrateSafe drops a table name from its shared set
     * once it has created that table.
     */
    private static final String[] SCHEMA_20 = {
            "CREATE TABLE IF NOT EXISTS `media` (`media_id` TEXT NOT NULL, `media_type` TEXT, `source` TEXT, `description` TEXT, `title` TEXT, `playlist_id` TEXT, `date_updated` INTEGER, `cloudinary_name` TEXT, `cloudinary_id` TEXT, `screen_width` INTEGER NOT NULL, `screen_height` INTEGER NOT NULL, `date_retrieved` INTEGER, `date_cached` INTEGER, `duration` INTEGER NOT NULL, `created` INTEGER, `likes` INTEGER NOT NULL, `shares` INTEGER NOT NULL, `comments` INTEGER NOT NULL, `author_name` TEXT, `author_avatar` TEXT, `sub_project` TEXT, `title_color` INTEGER NOT NULL, `title_font_size` INTEGER NOT NULL, PRIMARY KEY(`media_id`))",
            "CREATE TABLE IF NOT EXISTS `media_messages` (`id` TEXT NOT NULL, `message` TEXT, `start` TEXT, `end` TEXT, `parent_id` TEXT, PRIMARY KEY(`id`), FOREIGN KEY(`parent_id`) REFERENCES `media`(`media_id`) ON UPDATE NO ACTION ON DELETE CASCADE )",
            "CREATE INDEX IF NOT EXISTS `index_media_messages_parent_id` ON `media_messages` (`parent_id`)",
            "CREATE TABLE IF NOT EXISTS `PlaylistDB` (`id` TEXT NOT NULL, `name` TEXT, `parentId` TEXT, `updated` INTEGER, `isRegular` INTEGER NOT NULL, `widgetLogoMediaId` TEXT, `displayTimer` INTEGER NOT NULL, `md5` TEXT, PRIMARY KEY(`id`))",
            "CREATE INDEX IF NOT EXISTS `index_PlaylistDB_parentId` ON `PlaylistDB` (`parentId`)",
            "CREATE TABLE IF NOT EXISTS `PlaylistItemDB` (`mediaId` TEXT, `widgetLogoMediaId` TEXT, `dayOfWeek` INTEGER NOT NULL, `start` INTEGER NOT NULL, `stop` INTEGER NOT NULL, `duration` REAL NOT NULL, `sequence` INTEGER NOT NULL, `displayTimer` INTEGER NOT NULL, `playlistId` TEXT NOT NULL, PRIMARY KEY(`sequence`, `playlistId`), FOREIGN KEY(`playlistId`) REFERENCES `PlaylistDB`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )",
            "CREATE INDEX IF NOT EXISTS `index_PlaylistItemDB_playlistId` ON `PlaylistItemDB` (`playlistId`)",
            "CREATE INDEX IF NOT EXISTS `index_PlaylistItemDB_dayOfWeek_start_stop` ON `PlaylistItemDB` (`dayOfWeek`, `start`, `stop`)",
            "CREATE TABLE IF NOT EXISTS `course` (`id` TEXT NOT NULL, `day` INTEGER, `title` TEXT, `desc` TEXT, `cloudinary_name` TEXT, `cloudinary_id` TEXT, `location` TEXT, `instructor` TEXT, `course_id` TEXT, `week_day` INTEGER NOT NULL, `start` INTEGER NOT NULL, PRIMARY KEY(`id`))",
            "CREATE INDEX IF NOT EXISTS `index_course_course_id_week_day_start` ON `course` (`course_id`, `week_day`, `start`)",
            "CREATE TABLE IF NOT EXISTS `sd_card_journal` (`name` TEXT NOT NULL, `size` INTEGER NOT NULL, `read` INTEGER, PRIMARY KEY(`name`))",
    };

    /**
     * Builds a version-20 file with raw SQL, puts one row in each table and closes it, so that
     * open() has to carry these rows through the app's migrations.
     */
    @Test
    public void version20DatabaseKeepsItsRowsThroughTheMigration() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File file = context.getDatabasePath(AppDatabase.DATABASE_NAME);
        // The databases folder may not exist before the app first opens a database, and
        // openOrCreateDatabase needs it.
        file.getParentFile().mkdirs();
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(file, null);
        for (String sql : SCHEMA_20) {
            old.execSQL(sql);
        }
        // The schema gives its NOT NULL columns no defaults, so every one of them gets an explicit
        // value.
        old.execSQL("INSERT INTO media (media_id, media_type, playlist_id, screen_width, screen_height, duration, likes, shares, comments, title_color, title_font_size) VALUES (?, ?, ?, 0, 0, 10, 0, 0, 0, 0, 0)",
                new Object[]{"m1", "IMAGE", "p1"});
        old.execSQL("INSERT INTO media_messages (id, message, parent_id) VALUES (?, ?, ?)", new Object[]{"x1", "hello", "m1"});
        old.execSQL("INSERT INTO PlaylistDB (id, parentId, isRegular, displayTimer) VALUES (?, ?, 1, 0)", new Object[]{"alt", "main"});
        old.execSQL("INSERT INTO PlaylistItemDB (mediaId, dayOfWeek, start, stop, duration, sequence, displayTimer, playlistId) VALUES (?, 0, 0, 0, 10, 0, 0, ?)",
                new Object[]{"m1", "alt"});
        old.execSQL("INSERT INTO course (id, course_id, week_day, start) VALUES (?, ?, 1, 600)", new Object[]{"c1", "yoga"});
        old.execSQL("INSERT INTO sd_card_journal (name, size, read) VALUES (?, 42, 1000)", new Object[]{"file1"});
        // This is the version Room compares with its own to choose the migrations to run.
        old.setVersion(20);
        old.close();

        open();

        MediaDB media = get(() -> {
            MediaDB m = db.mediaDao().getById("m1");
            m.loadMessages(db.messagesDao());
            return m;
        });
        assertEquals(MediaType.IMAGE, media.getMediaType());
        assertEquals("hello", media.getMessages().get(0).message);
        Playlist alt = get(() -> db.playlistDao().getByParentId("main").toPlaylist(db.playlistItemsDao()));
        assertEquals("m1", alt.items.get(0).media);
        assertEquals("c1", get(() -> db.coursesDao().getAll()).get(0).getId());
        // The journal row's size of 42 survives, and so do the media, message, playlist item and
        // course rows checked above.
        assertEquals(42, get(() -> db.sdCardJournal().getAllOrdered()).get(0).size);
        // the queue table added by the migration is usable
        run(() -> db.queueDao().insert(new QueueDB(queueItem("r1", "P1", null))));
        assertEquals("r1", get(() -> db.queueDao().getLastItem()).getRoomId());
    }

    // --- builders ---

    private static PlaylistItem item(String mediaId, float duration) {
        // Only the media id and the duration are set; the position in the list gives each item its
        // place.
        PlaylistItem item = new PlaylistItem();
        item.media = mediaId;
        item.duration = duration;
        return item;
    }

    private static Message message(String id, String text) {
        // Every message shows from 10:00 to 11:00; only its id differs.
        Message message = new Message(text, "10:00", "11:00");
        message._id = id;
        return message;
    }

    private static Media media(String id, Message... messages) {
        // The fixed update time of 1000 ms and the type "image" are what the media test expects to
        // read back.
        Media media = new Media();
        media._id = id;
        media.updated = new Date(1000);
        media.media_type = "image";
        media.setCloudinary_name("demo");
        media.setCloudinary_id("img-" + id);
        media.setMessages(Arrays.asList(messages));
        return media;
    }

    /**
     * day stays null for a regular course; a holiday course gets the date it applies to.
     */
    private static CourseDB course(String id, String courseId, int weekDay, int start, Date day, String location) {
        CourseDB course = new CourseDB();
        course.setId(id);
        course.setCourse_id(courseId);
        course.setWeek_day(weekDay);
        course.setStart(start);
        course.setDay(day);
        course.setLocation(location);
        return course;
    }

    /**
     * The room's id is the section's _id and its title is "Room " plus that id. A status of null
     * adds the room, and "hide" takes it off.
     */
    private static QueueItem queueItem(String roomId, String patient, String status) {
        QueueItem item = new QueueItem();
        item.section = new QueueItem.QueueSection();
        item.section._id = roomId;
        item.section.title = "Room " + roomId;
        item.patient_number = patient;
        item.status = status;
        return item;
    }
}
