/*
 * Marks each calendar day in a fixed set with a colored dot. shouldDecorate checks whether the day
 * is in the set, and decorate adds a DotSpan of radius 5 to the days it accepted.
 */
package de.brinobex.calendar.decorators;

import de.brinobex.calendar.CalendarDay;
import de.brinobex.calendar.DayViewDecorator;
import de.brinobex.calendar.DayViewFacade;
import de.brinobex.calendar.spans.DotSpan;

import java.util.Collection;
import java.util.HashSet;

public class EventDecorator implements DayViewDecorator {

    private int color;
    private HashSet<CalendarDay> dates;

    public EventDecorator(int color, Collection<CalendarDay> dates) {
        this.color = color;
        // The copy into a HashSet gives constant-time lookups, and later changes to the caller's
        // collection do not affect it.
        this.dates = new HashSet<>(dates);
    }

    @Override
    public boolean shouldDecorate(CalendarDay day) {
        return dates.contains(day);
    }

    @Override
    public void decorate(DayViewFacade view) {
        view.addSpan(new DotSpan(5, color));
    }
}
