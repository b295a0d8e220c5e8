package de.brinobex.calendar;

import java.util.Calendar;

/**
 * Calendar helpers
 */
public class CalendarUtils {

    private CalendarUtils() {
    }

    /**
     * @return a new Calendar for now, in the default time zone and locale
     */
    public static Calendar getInstance() {
        return Calendar.getInstance();
    }
}
