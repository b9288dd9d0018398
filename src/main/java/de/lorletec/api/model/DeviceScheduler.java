/*
 * Gson-mapped weekly schedule that holds a list of DaySchedule start and stop slots for each
 * weekday key from monday to sunday. Each getter returns the stored list itself, so a caller who
 * edits that list changes this object. A day absent from the JSON stays null, not an empty list.
 */
package de.lorletec.api.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class DeviceScheduler {
    /**
     * The fields are declared alphabetically by day, but the SerializedName values, not the order,
     * decide the JSON keys.
     */
    @SerializedName(value = "friday")
    private ArrayList<DaySchedule> friday;
    @SerializedName(value = "monday")
    private ArrayList<DaySchedule> monday;
    @SerializedName(value = "saturday")
    private ArrayList<DaySchedule> saturday;
    @SerializedName(value = "sunday")
    private ArrayList<DaySchedule> sunday;
    @SerializedName(value = "thursday")
    private ArrayList<DaySchedule> thursday;
    @SerializedName(value = "tuesday")
    private ArrayList<DaySchedule> tuesday;
    @SerializedName(value = "wednesday")
    private ArrayList<DaySchedule> wednesday;

    /**
     * The accessors run from sunday back to monday. Each setter stores the list it is given as is,
     * without copying it.
     */
    public ArrayList<DaySchedule> getSunday () {
        return sunday;
    }

    public void setSunday (ArrayList<DaySchedule> sunday) {
        this.sunday = sunday;
    }

    public ArrayList<DaySchedule> getSaturday () {
        return saturday;
    }

    public void setSaturday (ArrayList<DaySchedule> saturday) {
        this.saturday = saturday;
    }

    public ArrayList<DaySchedule> getFriday () {
        return friday;
    }

    public void setFriday (ArrayList<DaySchedule> friday) {
        this.friday = friday;
    }

    public ArrayList<DaySchedule> getThursday () {
        return thursday;
    }

    public void setThursday (ArrayList<DaySchedule> thursday) {
        this.thursday = thursday;
    }

    public ArrayList<DaySchedule> getWednesday () {
        return wednesday;
    }

    public void setWednesday (ArrayList<DaySchedule> wednesday) {
        this.wednesday = wednesday;
    }

    public ArrayList<DaySchedule> getTuesday () {
        return tuesday;
    }

    public void setTuesday (ArrayList<DaySchedule> tuesday) {
        this.tuesday = tuesday;
    }

    public ArrayList<DaySchedule> getMonday () {
        return monday;
    }

    public void setMonday (ArrayList<DaySchedule> monday) {
        this.monday = monday;
    }
}
