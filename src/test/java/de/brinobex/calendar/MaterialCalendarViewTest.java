/*
 * Robolectric tests of MaterialCalendarView that work through its child views instead of its API.
 * The helpers reach the header buttons and the title, and collect the visible day cells of the
 * shown month. One test checks that clicks outside the minimum and maximum dates neither select a
 * day nor reach the listener. Another checks that each decorator marks exactly the days it
 * accepts, and a third that the previous and next buttons stop and disable at the bounding months.
 * Months in CalendarDay.from and GregorianCalendar are zero-based here, so 4 is May, which matches
 * LocalDate month 5 in the weekend check.
 */
package de.brinobex.calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import de.brinobex.calendar.decorators.EventDecorator;
import de.brinobex.calendar.decorators.HighlightWeekendsDecorator;
import de.brinobex.calendar.format.DateFormatTitleFormatter;
import de.brinobex.calendar.spans.DotSpan;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MaterialCalendarViewTest {
    /**
     * JUnit builds a new test instance per method, so each test gets a fresh view, built with a
     * null attribute set.
     */
    private final MaterialCalendarView view = new MaterialCalendarView(RuntimeEnvironment.getApplication(), null);

    private static Date date(int year, int month, int day) {
        // GregorianCalendar takes a zero-based month, so date(2024, 4, 15) is 15 May 2024 at local
        // midnight.
        return new GregorianCalendar(year, month, day).getTime();
    }

    /** Children: header (past button, title, future button), weekday row, grid of week rows. */
    private View header(int index) {
        return ((ViewGroup) view.getChildAt(0)).getChildAt(index);
    }

    /** The visible day cells; with other dates hidden, index = day of month - 1. */
    private List<TextView> cells() {
        List<TextView> cells = new ArrayList<>();
        ViewGroup grid = (ViewGroup) view.getChildAt(2);
        for (int r = 0; r < grid.getChildCount(); r++) {
            ViewGroup row = (ViewGroup) grid.getChildAt(r);
            for (int c = 0; c < 7; c++) {
                TextView cell = (TextView) row.getChildAt(c);
                // With setShowOtherDates(false) the cells of neighbouring months are not VISIBLE,
                // so skipping them leaves only the shown month's days, in order.
                if (cell.getVisibility() == View.VISIBLE) cells.add(cell);
            }
        }
        return cells;
    }

    @Test
    public void pickingADayCallsListenerOnlyWithinMinAndMax() {
        // Hiding other dates makes cells() index i line up with day i + 1.
        view.setShowOtherDates(false);
        view.setMinimumDate(CalendarDay.from(2024, 4, 10));
        view.setMaximumDate(date(2024, 4, 20));
        view.setSelectedDate(date(2024, 4, 15));
        List<CalendarDay> picked = new ArrayList<>();
        view.setOnDateChangedListener((widget, day) -> picked.add(day));

        // May has 31 cells. Cell 14 is day 15, the selected date, whose selection also made May
        // the shown month.
        assertEquals(31, cells().size());
        assertTrue(cells().get(14).isSelected());
        // Day 12 (index 11) lies inside 10..20, so it is picked.
        cells().get(11).performClick();
        // Day 9 (index 8) is before the minimum and day 21 (index 20) is after the maximum, so
        // neither reaches the listener nor changes the selection.
        cells().get(8).performClick();
        cells().get(20).performClick();

        // Only the in-range click was delivered, as CalendarDay.from(2024, 4, 12), and the
        // selection moved from day 15 to day 12.
        assertEquals(Arrays.asList(CalendarDay.from(2024, 4, 12)), picked);
        assertTrue(cells().get(11).isSelected());
        assertFalse(cells().get(14).isSelected());
    }

    @Test
    public void decoratorsReachExactlyTheDaysTheyAccept() {
        view.setShowOtherDates(false);
        view.setSelectedDate(date(2024, 4, 1));
        // The third event date falls in June (month 5), so no May cell may carry its dot.
        view.addDecorator(new EventDecorator(Color.RED, Arrays.asList(
                CalendarDay.from(2024, 4, 3), CalendarDay.from(2024, 4, 17), CalendarDay.from(2024, 5, 3))));
        view.addDecorator(new HighlightWeekendsDecorator());

        List<TextView> cells = cells();
        assertEquals(31, cells.size());
        for (int i = 0; i < cells.size(); i++) {
            Spanned text = (Spanned) cells.get(i).getText();
            assertEquals(String.valueOf(i + 1), text.toString());
            // Indexes 2 and 16 are days 3 and 17, the two May event dates, and each gets exactly
            // one DotSpan. Every other day gets none.
            assertEquals("dot " + (i + 1), i == 2 || i == 16 ? 1 : 0, text.getSpans(0, text.length(), DotSpan.class).length);
            DayOfWeek weekDay = LocalDate.of(2024, 5, i + 1).getDayOfWeek();
            boolean weekend = weekDay == DayOfWeek.SATURDAY || weekDay == DayOfWeek.SUNDAY;
            // Weekends are worked out with java.time and must carry exactly one
            // BackgroundColorSpan. For example, 4 May 2024 is a Saturday, so index 3 has one span.
            assertEquals("weekend " + (i + 1), weekend ? 1 : 0, text.getSpans(0, text.length(), BackgroundColorSpan.class).length);
        }
    }

    @Test
    public void monthNavigationStopsAtTheBounds() {
        view.setMinimumDate(CalendarDay.from(2024, 2, 15));
        view.setMaximumDate(CalendarDay.from(2024, 4, 10));
        // Selecting 1 April shows April, which lies between the minimum's March (month 2) and the
        // maximum's May (month 4).
        view.setSelectedDate(date(2024, 3, 1));
        // The expected titles come from the same formatter for the first of each month, so they
        // follow whatever locale is in use.
        DateFormatTitleFormatter titles = new DateFormatTitleFormatter();
        TextView title = (TextView) header(1);

        // One step back reaches March, the minimum's month. The past button then turns disabled,
        // and a second click leaves the title unchanged.
        header(0).performClick();
        assertEquals(titles.format(CalendarDay.from(2024, 2, 1)).toString(), title.getText().toString());
        assertFalse(header(0).isEnabled());
        header(0).performClick();
        assertEquals(titles.format(CalendarDay.from(2024, 2, 1)).toString(), title.getText().toString());

        assertTrue(header(2).isEnabled());
        // From March, two forward clicks reach May and the third does nothing. The title stays at
        // May, the future button is disabled, and the past button is enabled again.
        header(2).performClick();
        header(2).performClick();
        header(2).performClick();
        assertEquals(titles.format(CalendarDay.from(2024, 4, 1)).toString(), title.getText().toString());
        assertFalse(header(2).isEnabled());
        assertTrue(header(0).isEnabled());
    }
}
