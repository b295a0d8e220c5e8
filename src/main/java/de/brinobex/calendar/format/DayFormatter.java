package de.brinobex.calendar.format;

import de.brinobex.calendar.CalendarDay;

/**
 * Format numbers in day grid
 */
public interface DayFormatter {

    /**
     * Default formatter, used if no other formatter is specified
     */
    DayFormatter DEFAULT = new DateFormatDayFormatter();

    /**
     * Format a day for display in the grid
     *
     * @param day the {@link CalendarDay calendar day} to display
     * @return the text representation of the date
     */
    String format(CalendarDay day);
}
