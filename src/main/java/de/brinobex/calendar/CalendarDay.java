package de.brinobex.calendar;

import java.util.Calendar;
import java.util.Date;

/**
 * A day without time: year, month (0-based as in {@link Calendar}) and day of month.
 */
public final class CalendarDay {

    private final int year;
    private final int month;
    private final int day;

    private CalendarDay(int year, int month, int day) {
        this.year = year;
        this.month = month;
        this.day = day;
    }

    /**
     * @return today in the default time zone
     */
    public static CalendarDay today() {
        return from(CalendarUtils.getInstance());
    }

    /**
     * @param calendar the date to take; its time of day is ignored
     */
    public static CalendarDay from(Calendar calendar) {
        return new CalendarDay(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH));
    }

    /**
     * @param month 0-based, as in {@link Calendar#MONTH}
     */
    public static CalendarDay from(int year, int month, int day) {
        return new CalendarDay(year, month, day);
    }

    public int getYear() {
        return year;
    }

    /**
     * @return the month, 0-based as in {@link Calendar#MONTH}
     */
    public int getMonth() {
        return month;
    }

    /**
     * @return a new Calendar set to the start of this day
     */
    public Calendar getCalendar() {
        Calendar calendar = CalendarUtils.getInstance();
        calendar.clear();
        calendar.set(year, month, day);
        return calendar;
    }

    /**
     * @return the start of this day
     */
    public Date getDate() {
        return getCalendar().getTime();
    }

    public boolean isBefore(CalendarDay other) {
        return compare(other) < 0;
    }

    public boolean isAfter(CalendarDay other) {
        return compare(other) > 0;
    }

    private int compare(CalendarDay other) {
        if (year != other.year) {
            return year < other.year ? -1 : 1;
        }
        if (month != other.month) {
            return month < other.month ? -1 : 1;
        }
        return day == other.day ? 0 : (day < other.day ? -1 : 1);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof CalendarDay)) {
            return false;
        }
        CalendarDay other = (CalendarDay) o;
        return year == other.year && month == other.month && day == other.day;
    }

    @Override
    public int hashCode() {
        return (year * 100 + month) * 100 + day;
    }

    /**
     * Holds no '|', callers use that as a delimiter after it.
     */
    @Override
    public String toString() {
        return "CalendarDay{" + year + "-" + month + "-" + day + "}";
    }
}
