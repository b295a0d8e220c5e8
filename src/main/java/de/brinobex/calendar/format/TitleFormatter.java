/*
 * Contract for turning a calendar day into title text.
 */
package de.brinobex.calendar.format;

import de.brinobex.calendar.CalendarDay;

/**
 * Format the title
 */
public interface TitleFormatter {
    CharSequence format(CalendarDay day);
}
