/*
 * Merges the seven per-day item lists into one list for a single displayed week, leaving out items
 * cancelled on that week's date and applying instructor replacements. getSchedule walks from
 * monday to sunday. For each item with cancellation dates or a replacement date, addDay gets that
 * weekday's calendar date from getConsideredDate and compares it with the item's dates after
 * DateUtils.resetToDay. The two Calendars stand for the weeks on either side of the firstDay
 * boundary.
 */
package de.lorletec.api.model;

import de.lorletec.common.utils.DateUtils;
import de.lorletec.common.utils.Empty;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;

public class HoursScheduleSimple {

    public ArrayList<HoursScheduleItem> monday;
    public ArrayList<HoursScheduleItem> tuesday;
    public ArrayList<HoursScheduleItem> wednesday;
    public ArrayList<HoursScheduleItem> thursday;
    public ArrayList<HoursScheduleItem> friday;
    public ArrayList<HoursScheduleItem> saturday;
    public ArrayList<HoursScheduleItem> sunday;

    /**
     * firstDay is a weekday number from 1 to 7. Days numbered firstDay or later take their date
     * from cal, and earlier days take it from copy. For example, with firstDay 3, monday and
     * tuesday use copy while wednesday to sunday use cal. The result is a new list, and a null day
     * list adds nothing to it.
     */
    public ArrayList<HoursScheduleItem> getSchedule(int firstDay, Calendar cal, Calendar copy) {
        ArrayList<HoursScheduleItem> list = new ArrayList<>();

        // week days are numbered 1 (monday) to 7 (sunday)
        addDay(list, monday, 1, firstDay, cal, copy);
        addDay(list, tuesday, 2, firstDay, cal, copy);
        addDay(list, wednesday, 3, firstDay, cal, copy);
        addDay(list, thursday, 4, firstDay, cal, copy);
        addDay(list, friday, 5, firstDay, cal, copy);
        addDay(list, saturday, 6, firstDay, cal, copy);
        addDay(list, sunday, 7, firstDay, cal, copy);

        return list;
    }

    /**
     * Cancelled items are left out of l and stay in toAdd for other weeks. Kept items get week_day
     * set and may have instructor_profile replaced.
     */
    private void addDay(ArrayList<HoursScheduleItem> l, ArrayList<HoursScheduleItem> toAdd, int weekDay, int firstDay, Calendar weekWithOffset, Calendar weekWithoutOffset) {
        if (toAdd == null) return;
        Iterator<HoursScheduleItem> it = toAdd.iterator();
        while (it.hasNext()) {
            HoursScheduleItem item = it.next();
            if (item == null) continue;

            boolean cancelled = false;
            Date consideredDate = null;
            // The considered date is computed only for items that have cancellation dates, and the
            // replacement check below reuses it.
            if (!Empty.is(item.cancellation_dates)) {
                consideredDate = getConsideredDate(weekDay, firstDay, weekWithoutOffset, weekWithOffset);
                for (Date cd : item.cancellation_dates) {
                    if (cd == null) continue;
                    Calendar c = Calendar.getInstance();
                    c.setTime(cd);
                    DateUtils.resetToDay(c);
                    // The match uses Date.equals, so both sides need the same truncation. A null
                    // entry is skipped, and the first match ends the loop.
                    if (c.getTime().equals(consideredDate)) {
                        cancelled = true;
                        break;
                    }
                }
            }

            if (!cancelled) {
                if (item.replacement_date != null) {
                    // This branch runs when the item had no cancellation dates, so the date has
                    // not been computed yet.
                    if (consideredDate == null) {
                        consideredDate = getConsideredDate(weekDay, firstDay, weekWithoutOffset, weekWithOffset);
                    }
                    Calendar c = Calendar.getInstance();
                    c.setTime(item.replacement_date);
                    DateUtils.resetToDay(c);
                    // The replacement applies only on its own date and only when a replacement
                    // instructor is set. Otherwise instructor_profile keeps the value it had.
                    if (c.getTime().equals(consideredDate)) {
                        if (item.replacement_instructor != null) {
                            item.instructor_profile = item.replacement_instructor;
                        }
                    }
                }

                // The weekday is written into the shared item, so the last call that keeps the
                // item decides its week_day.
                item.week_day = weekDay;
                l.add(item);
            }
        }
    }

    /**
     * For example, weekDay 2 with firstDay 5 picks weekWithoutOffset, because tuesday falls before
     * the boundary day. The date itself comes from DateUtils.setDayOfWeek applied to the chosen
     * Calendar.
     */
    private Date getConsideredDate(int weekDay, int firstDay, Calendar weekWithoutOffset, Calendar weekWithOffset) {
        Calendar c = weekDay >= firstDay ? weekWithOffset : weekWithoutOffset;
        return DateUtils.setDayOfWeek(c, weekDay).getTime();
    }

}
