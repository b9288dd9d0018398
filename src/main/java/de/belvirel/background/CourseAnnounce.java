/*
 * Base for a Runnable task that works on a list of CourseDB records passed in at construction,
 * with subclasses supplying run.
 */
package de.belvirel.background;

import de.belvirel.database.model.CourseDB;

import java.util.ArrayList;

public abstract class CourseAnnounce implements Runnable {
    public ArrayList<CourseDB> courses;

    public CourseAnnounce(ArrayList<CourseDB> courses) {
        this.courses = courses;
    }

    @Override
    public abstract void run();
}
