/*
 * Marks weekend days: shouldDecorate gets the day's weekday from its Calendar, and decorate adds a
 * background span in one fixed translucent colour.
 */
package de.brinobex.calendar.decorators;

import android.graphics.Color;
import android.text.style.BackgroundColorSpan;

import de.brinobex.calendar.CalendarDay;
import de.brinobex.calendar.DayViewDecorator;
import de.brinobex.calendar.DayViewFacade;

import java.util.Calendar;

/**
 * Highlights Saturdays and Sundays with a light green background behind the day number.
 */
public class HighlightWeekendsDecorator implements DayViewDecorator {

    /**
     * Parsed once and shared by every span this instance creates.
     */
    private final int color = Color.parseColor("#228BC34A");

    @Override
    public boolean shouldDecorate(CalendarDay day) {
        // getCalendar gives the start of the day in the default zone, and its weekday is read from
        // there.
        int weekDay = day.getCalendar().get(Calendar.DAY_OF_WEEK);
        return weekDay == Calendar.SATURDAY || weekDay == Calendar.SUNDAY;
    }

    @Override
    public void decorate(DayViewFacade view) {
        // A new span for each decorated day.
        view.addSpan(new BackgroundColorSpan(color));
    }
}
