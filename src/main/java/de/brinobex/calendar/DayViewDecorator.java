package de.brinobex.calendar;

/**
 * Decorates the days it accepts
 */
public interface DayViewDecorator {

    /**
     * @return true if {@link #decorate(DayViewFacade)} should be applied to this day
     */
    boolean shouldDecorate(CalendarDay day);

    /**
     * Adds the decoration for an accepted day through the facade.
     */
    void decorate(DayViewFacade view);
}
