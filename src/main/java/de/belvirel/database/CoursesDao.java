/*
 * Room queries over the course table: a bulk insert that replaces on conflict, deletes, and the
 * lookups that getCoursesListToday combines. Those lookups return weekly rows (day IS NULL) for a
 * weekday, date-specific rows for one day, and a course's other weekly rows on the same weekday.
 */
package de.belvirel.database;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import de.belvirel.database.model.CourseDB;
import de.belvirel.database.model.CourseDBId;

import java.util.Collection;
import java.util.Date;
import java.util.List;

@Dao
public interface CoursesDao {

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insertAll(Collection<CourseDB> cm);

    @Query("DELETE FROM course")
    void deleteAll();

    @Query("SELECT * FROM course")
    List<CourseDB> getAll();

    @Query("DELETE FROM course WHERE course.id in (:cids)")
    void deleteByIds(Collection<CourseDBId> cids);

    /**
     * start + 30 >= min keeps a course listed until 30 minutes after it began, with both values in
     * minutes since midnight.
     */
    @Query("SELECT * FROM course WHERE (start + 30) >= :min AND week_day = :dayOfWeek " +
            "AND day IS NULL ORDER BY week_day ASC ")
    List<CourseDB> getCoursesListToday(int dayOfWeek, int min);

    @Query("SELECT course.id FROM course")
    List<CourseDBId> getAllIds();

    @Query("SELECT * FROM course WHERE (start + 30) >= :min AND day = :dayOfWeek ORDER BY week_day ASC ")
    List<CourseDB> getHolidaysToday(Date dayOfWeek, int min);

    @Query("SELECT * FROM course WHERE course_id = :courseId AND week_day = :dayOfWeek " +
            "AND id <> :id AND day IS NULL order by start ASC")
    List<CourseDB> getOtherDays(String courseId, int dayOfWeek, String id);
}
