package de.brinobex.calendar.format;

import de.brinobex.calendar.CalendarDay;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Use SimpleDateFormat to format a title
 */
public class DateFormatTitleFormatter implements TitleFormatter {

    /**
     * SimpleDateFormat is not thread-safe, so one formatter instance should stay on one thread.
     */
    private final DateFormat dateFormat;

    /**
     * Format a title with: MMMM yyyy in the default locale
     */
    public DateFormatTitleFormatter() {
        // The default locale is read once here, so later locale changes are not reflected.
        dateFormat = new SimpleDateFormat("MMMM yyyy", Locale.getDefault());
    }

    /**
     * @param format the format to be used
     */
    public DateFormatTitleFormatter(DateFormat format) {
        dateFormat = format;
    }

    @Override
    public CharSequence format(CalendarDay day) {
        return dateFormat.format(day.getDate());
    }
}
