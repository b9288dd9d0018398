/*
 * Downloads the courses of one poi, expands each into dated CourseDB rows for the coming week, and
 * syncs those rows into the local courses table. Holiday entries come first: only dates from today
 * on are kept, and today's entry is dropped if its start hour has passed. Regular entries are then
 * produced by the schedule for the window from today to one week ahead. publishResult reports
 * whether the table changed, unless forcePublish overrides it.
 */
package de.belvirel.jobs;

import android.util.Log;

import de.belvirel.api.RestClient;
import de.belvirel.database.AppDatabase;
import de.belvirel.database.CoursesDao;
import de.belvirel.database.model.CourseDB;
import de.lorletec.api.jobs.BaseEvent;
import de.lorletec.api.jobs.BaseJob;
import de.lorletec.api.model.Course;
import de.lorletec.api.model.HoursScheduleHolidaysItem;
import de.lorletec.api.model.HoursScheduleItem;
import de.lorletec.common.model.DiffResult;
import de.lorletec.common.utils.DateUtils;
import de.lorletec.common.utils.DiffUtil;
import de.lorletec.common.utils.Empty;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class LoadCoursesJob extends BaseJob<Void, LoadCoursesJob.LoadCoursesEvent> {
    private static final String TAG = "DBG.LoadCoursesJob";
    private static final boolean DEBUG = true;

    public static class LoadCoursesEvent extends BaseEvent<Void> {
    }

    private String poiId;

    /**
     * When true, publishResult ends up true even if the API returned nothing or nothing changed.
     */
    private boolean forcePublish;

    public LoadCoursesJob(String poiId, boolean forcePublish) {
        this.poiId = poiId;
        this.forcePublish = forcePublish;
    }

    @Override
    protected Void getApiResult() {
        List<Course> courses = RestClient.getInstance().getCoursesForPoi(poiId);
        if (courses != null) {
            ArrayList<CourseDB> courseDBs = new ArrayList<>();

            // end is now plus one week, passed through resetToDay. startDay and hours are read
            // from the current time before today is reset.
            Calendar end = Calendar.getInstance();
            int startDay = DateUtils.getWeekDay(end);
            end.add(Calendar.WEEK_OF_YEAR, 1);
            DateUtils.resetToDay(end);
            Calendar today = Calendar.getInstance();
            int hours = today.get(Calendar.HOUR_OF_DAY);
            DateUtils.resetToDay(today);
            final Date todayStart = today.getTime();

            for (Course c : courses) {
                if (c == null) {
                    continue;
                }

                if (!Empty.is(c.holiday_schedule)) {
                    // erst die Sonderfaelle
                    for (HoursScheduleHolidaysItem hs : c.holiday_schedule) {
                        // Holiday dates are compared with todayStart using before and equals, so
                        // today's entry matches only if it holds exactly that instant.
                        if (hs.date != null
                                && !hs.date.before(todayStart)) {
                            if (hs.date.equals(todayStart)) {
                                // Example: at 14:30, hours is 14. A today entry whose start parses
                                // to 13 is skipped, while one at 14 or later is kept, because
                                // whole hours are compared and the test is strict.
                                if (hours > DateUtils.parseCourseTime(hs.start)) {
                                    // wir sind zu spaet, ueberspringen Kurs.
                                    continue;
                                }
                            }
                            courseDBs.add(new CourseDB(c, hs));
                        }
                    }
                }

                if (c.hours_schedule != null) {
                    // dann die regulaeren
                    for (HoursScheduleItem hs : c.hours_schedule.getSchedule(startDay, today, end)) {
                        courseDBs.add(new CourseDB(c, hs));
                    }
                }
            }

            // If no rows are left, because there were no courses or all had expired, the table is
            // not touched and publishResult becomes false.
            if (Empty.is(courseDBs)) {
                publishResult = false;
            } else {
                publishResult = insertCourses(courseDBs);
            }
        }

        if (forcePublish) {
            publishResult = true;
        }

        return null;
    }

    /**
     * Syncs rows against the ids already stored. An empty table gets every row inserted. Otherwise
     * DiffUtil compares the lists, removed entries are deleted before new ones are inserted, and
     * true is returned only when the diff reports changes. Rows present on both sides are not
     * rewritten.
     */
    private boolean insertCourses(List<CourseDB> courses) {
        CoursesDao dao = AppDatabase.getInstance().coursesDao();

        List ids = dao.getAllIds();

        // ist die Liste in der DB leer?
        if (Empty.is(ids)) {
            Log.d(TAG, "inserted Courses: " + courses.size());
            dao.insertAll(courses);
            return true;
        }

        DiffResult diffResult = DiffUtil.calculateDiff(courses, ids);

        if (diffResult.hasChanges()) {
            // wir bearbeiten die ausgaenge zuerst
            if (!Empty.is(diffResult.removedItemsIds)) {
                Log.d(TAG, "delete courses: " + diffResult.removedItemsIds.size());
                dao.deleteByIds(diffResult.removedItems);
            }

            if (!Empty.is(diffResult.newItemsIds)) {
                Log.d(TAG, "insert courses: " + diffResult.newItemsIds.size());
                dao.insertAll(diffResult.newItems);
            }

            return true;
        }

        Log.d(TAG, "insertCourses: NO CHANGES");
        return false;
    }

}
