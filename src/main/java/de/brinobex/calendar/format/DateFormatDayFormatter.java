package de.brinobex.calendar.format;

import de.brinobex.calendar.CalendarDay;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Format the day of month with SimpleDateFormat
 */
public class DateFormatDayFormatter implements DayFormatter {

    private final DateFormat dateFormat;

    /**
     * Format a day with: d in the default locale
     */
    public DateFormatDayFormatter() {
        dateFormat = new SimpleDateFormat("d", Locale.getDefault());
    }

    @Override
    public String format(CalendarDay day) {
        return dateFormat.format(day.getDate());
    }
}
