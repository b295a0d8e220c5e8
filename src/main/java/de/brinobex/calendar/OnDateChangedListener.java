package de.brinobex.calendar;

/**
 * Called when the user picks a day
 */
public interface OnDateChangedListener {

    /**
     * @param widget the view the day was picked in
     * @param date   the picked day
     */
    void onDateChanged(MaterialCalendarView widget, CalendarDay date);
}
