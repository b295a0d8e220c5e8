package de.brinobex.calendar.format;

import de.brinobex.calendar.CalendarUtils;

/**
 * Format weekday labels for requested weekday
 */
public interface WeekDayFormatter {

    /**
     * Default formatter, used when no other formatter is set
     */
    WeekDayFormatter DEFAULT = new CalendarWeekDayFormatter(CalendarUtils.getInstance());

    /**
     * Format a weekday for display. This value can be null for a blank column in the calendar header.
     *
     * @param dayOfWeek a {@link java.util.Calendar#DAY_OF_WEEK} constant
     * @return the formatted weekday text
     */
    CharSequence format(int dayOfWeek);
}
