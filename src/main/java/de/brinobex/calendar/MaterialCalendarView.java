/*
 * Month calendar built from plain LinearLayouts and TextViews. Most setters change one piece of
 * state (selection, minimum and maximum date, decorators, text appearance) and then call showMonth
 * or update, which rebuild the whole view. showMonth keeps the requested month within the date
 * range and stores its first day in month. update then redraws the title, enables or disables the
 * two buttons and builds the grid anew, starting at the first week day on or before the 1st. Each
 * day cell asks every decorator for spans. A click on a cell selects the day, redraws the view and
 * then tells the listener.
 */
package de.brinobex.calendar;

import android.content.Context;
import android.text.SpannableString;
import android.text.Spanned;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.brinobex.calendar.format.DateFormatTitleFormatter;
import de.brinobex.calendar.format.DayFormatter;
import de.brinobex.calendar.format.TitleFormatter;
import de.brinobex.calendar.format.WeekDayFormatter;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Shows one month at a time, built from plain views. Children in order: the header (button to the
 * previous month, title, button to the next month), the row of weekday names and the day grid with
 * one row of seven day cells per week.
 */
public class MaterialCalendarView extends LinearLayout {

    private final TitleFormatter titleFormatter = new DateFormatTitleFormatter();
    private final List<DayViewDecorator> decorators = new ArrayList<>();
    /**
     * Read once from the default locale. The weekday row and the grid start both use it, so the
     * columns line up.
     */
    private final int firstDayOfWeek = CalendarUtils.getInstance().getFirstDayOfWeek();

    private final Button buttonPast;
    private final TextView title;
    private final Button buttonFuture;
    private final LinearLayout weekDays;
    private final LinearLayout grid;

    /**
     * First day of the shown month.
     */
    private CalendarDay month;
    /**
     * Null until a date is set or picked. No cell is marked while it is null.
     */
    private CalendarDay selectedDate;
    /**
     * A null minDate or maxDate means no bound on that side.
     */
    private CalendarDay minDate;
    private CalendarDay maxDate;
    private boolean showOtherDates = true;
    /**
     * 0 means no appearance was set; dayView then leaves the cell's default style.
     */
    private int dateTextAppearance;
    /**
     * May be null; clicks then only select the day.
     */
    private OnDateChangedListener listener;

    public MaterialCalendarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);

        LinearLayout header = new LinearLayout(context);
        header.setGravity(Gravity.CENTER_VERTICAL);
        buttonPast = new Button(context);
        buttonPast.setText("<");
        title = new TextView(context);
        title.setGravity(Gravity.CENTER);
        buttonFuture = new Button(context);
        buttonFuture.setText(">");
        header.addView(buttonPast);
        header.addView(title, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        header.addView(buttonFuture);
        addView(header, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        weekDays = new LinearLayout(context);
        for (int i = 0; i < 7; i++) {
            TextView weekDay = new TextView(context);
            weekDay.setGravity(Gravity.CENTER);
            // Turns column i into a Calendar weekday (1 to 7), starting at firstDayOfWeek. With
            // Monday (2) first: i=0 gives (1+0)%7+1=2, Monday, and i=6 gives (1+6)%7+1=1, Sunday.
            weekDay.setText(WeekDayFormatter.DEFAULT.format((firstDayOfWeek - 1 + i) % 7 + 1));
            weekDays.addView(weekDay, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        }
        addView(weekDays, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        grid = new LinearLayout(context);
        grid.setOrientation(VERTICAL);
        addView(grid, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        buttonPast.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // A month of -1 or 12 is allowed here; showMonth rolls it into the neighbouring
                // year.
                showMonth(month.getYear(), month.getMonth() - 1);
            }
        });
        buttonFuture.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showMonth(month.getYear(), month.getMonth() + 1);
            }
        });

        // Must come after the header, weekday row and grid exist, because update writes to all of
        // them; it also sets month, which the setters and click handlers read.
        CalendarDay today = CalendarDay.today();
        showMonth(today.getYear(), today.getMonth());
    }

    /**
     * Selects the day and shows its month. The listener is not called.
     */
    public void setSelectedDate(Date date) {
        // toDay drops the time of day, so any moment of that day selects it.
        selectedDate = toDay(date);
        showMonth(selectedDate.getYear(), selectedDate.getMonth());
    }

    public void setMinimumDate(Date date) {
        setMinimumDate(toDay(date));
    }

    /**
     * Days before it can't be picked and earlier months can't be shown.
     */
    public void setMinimumDate(CalendarDay date) {
        minDate = date;
        // Redraws the current month so the new bound clamps it and updates buttons and cells.
        // month is never null here, because the constructor already set it.
        showMonth(month.getYear(), month.getMonth());
    }

    public void setMaximumDate(Date date) {
        setMaximumDate(toDay(date));
    }

    /**
     * Days after it can't be picked and later months can't be shown.
     */
    public void setMaximumDate(CalendarDay date) {
        maxDate = date;
        showMonth(month.getYear(), month.getMonth());
    }

    /**
     * @param showOtherDates false hides the days of the previous and next month in the grid
     */
    public void setShowOtherDates(boolean showOtherDates) {
        this.showOtherDates = showOtherDates;
        // Only the cells change, so the shown month is kept.
        update();
    }

    public void setOnDateChangedListener(OnDateChangedListener listener) {
        this.listener = listener;
    }

    /**
     * Every day the decorator accepts gets the spans of its decorate() on its text.
     */
    public void addDecorator(DayViewDecorator decorator) {
        // Decorators run in the order they were added, so a later one's spans are set after an
        // earlier one's on the same text.
        decorators.add(decorator);
        update();
    }

    /**
     * Asks all decorators again and applies their spans anew.
     */
    public void invalidateDecorators() {
        // No answers are cached: update asks shouldDecorate again for every cell.
        update();
    }

    public void setHeaderTextAppearance(int resId) {
        title.setTextAppearance(getContext(), resId);
    }

    public void setDateTextAppearance(int resId) {
        dateTextAppearance = resId;
        update();
    }

    public void setWeekDayTextAppearance(int resId) {
        // Only reaches the seven weekday labels that exist now; the header row is built once, in
        // the constructor.
        for (int i = 0; i < weekDays.getChildCount(); i++) {
            ((TextView) weekDays.getChildAt(i)).setTextAppearance(getContext(), resId);
        }
    }

    private static CalendarDay toDay(Date date) {
        // Read in the default time zone, so the day is the local date of that moment.
        Calendar calendar = CalendarUtils.getInstance();
        calendar.setTime(date);
        return CalendarDay.from(calendar);
    }

    /**
     * Shows the month (0-based, may run over the year), kept within the minimum and maximum date.
     */
    private void showMonth(int year, int monthOfYear) {
        Calendar calendar = CalendarUtils.getInstance();
        calendar.clear();
        // clear() drops the time fields first. The lenient Calendar turns month -1 into December
        // of the year before and month 12 into January of the year after.
        calendar.set(year, monthOfYear, 1);
        CalendarDay first = CalendarDay.from(calendar);
        // Compared with the 1st of minDate's month, so the month that holds minDate can still be
        // shown.
        if (minDate != null && first.isBefore(CalendarDay.from(minDate.getYear(), minDate.getMonth(), 1))) {
            first = CalendarDay.from(minDate.getYear(), minDate.getMonth(), 1);
        }
        // Compared with maxDate itself: the 1st of maxDate's month is never after maxDate, and any
        // later 1st is. With maxDate on the 15th, asking for the next month gives its 1st, which
        // is after the 15th, so the view goes back to the 1st of maxDate's month.
        if (maxDate != null && first.isAfter(maxDate)) {
            first = CalendarDay.from(maxDate.getYear(), maxDate.getMonth(), 1);
        }
        month = first;
        update();
    }

    private boolean inRange(CalendarDay day) {
        // Both bounds are inclusive; a day equal to minDate or maxDate is in range.
        return (minDate == null || !day.isBefore(minDate)) && (maxDate == null || !day.isAfter(maxDate));
    }

    /**
     * Rebuilds title, buttons and day grid of the shown month.
     */
    private void update() {
        title.setText(titleFormatter.format(month));

        Calendar calendar = month.getCalendar();
        calendar.add(Calendar.MONTH, 1);
        // On only when minDate lies in an earlier month. A minDate on the 1st of the shown month
        // is not before it, so the button is off.
        buttonPast.setEnabled(minDate == null || minDate.isBefore(month));
        // calendar now holds the 1st of the next month. The button stays on while maxDate is on or
        // after that day.
        buttonFuture.setEnabled(maxDate == null || !maxDate.isBefore(CalendarDay.from(calendar)));

        grid.removeAllViews();
        calendar = month.getCalendar();
        // Steps back to the start of the week. If the 1st is a Wednesday (4) and Monday (2) comes
        // first, (4-2+7)%7=2, so the grid starts two days earlier. A Sunday (1) 1st gives 6 days
        // back.
        calendar.add(Calendar.DATE, -((calendar.get(Calendar.DAY_OF_WEEK) - firstDayOfWeek + 7) % 7));
        // After each row, calendar points to the first day of the next row. The loop stops once
        // that day falls outside the shown month, so the grid has four to six rows. A 28-day month
        // that starts on firstDayOfWeek fills exactly four.
        do {
            LinearLayout row = new LinearLayout(getContext());
            for (int i = 0; i < 7; i++) {
                row.addView(dayView(CalendarDay.from(calendar)), new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
                calendar.add(Calendar.DATE, 1);
            }
            grid.addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        } while (calendar.get(Calendar.MONTH) == month.getMonth());
    }

    private TextView dayView(final CalendarDay day) {
        TextView view = new TextView(getContext());
        view.setGravity(Gravity.CENTER);
        // Room under the number for a DotSpan.
        int padding = (int) (8 * getResources().getDisplayMetrics().density);
        view.setPadding(0, padding, 0, padding);
        if (dateTextAppearance != 0) {
            view.setTextAppearance(getContext(), dateTextAppearance);
        }
        boolean otherMonth = day.getMonth() != month.getMonth();
        // INVISIBLE rather than GONE keeps the cell's share of the row, so the seven columns stay
        // aligned. Such a cell also gets no text and no click listener.
        if (otherMonth && !showOtherDates) {
            view.setVisibility(INVISIBLE);
            return view;
        }

        SpannableString text = new SpannableString(DayFormatter.DEFAULT.format(day));
        for (DayViewDecorator decorator : decorators) {
            if (decorator.shouldDecorate(day)) {
                // A new facade for each decorator and day, so one decorator's spans don't carry
                // over to another day or decorator.
                DayViewFacade facade = new DayViewFacade();
                decorator.decorate(facade);
                for (Object span : facade.spans) {
                    // Each span covers the whole day number.
                    text.setSpan(span, 0, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }
        }
        view.setText(text);

        if (otherMonth) {
            // Days of the neighbouring months are dimmed; an out-of-range day is set to 0.3 below,
            // because the later setAlpha call wins.
            view.setAlpha(0.5f);
        }
        // selectedDate may be null; equals then returns false.
        if (day.equals(selectedDate)) {
            view.setSelected(true);
            view.setBackgroundColor(0x5533B5E5);
        }
        if (!inRange(day)) {
            view.setEnabled(false);
            view.setAlpha(0.3f);
            // Returns before the listener is set, so days outside the range can't be picked,
            // though they still show decorations and the selection.
            return view;
        }
        view.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                selectedDate = day;
                // Clicking a day of a neighbouring month switches to that month. The grid, and
                // with it this view, is rebuilt before the listener is called.
                showMonth(day.getYear(), day.getMonth());
                if (listener != null) {
                    listener.onDateChanged(MaterialCalendarView.this, day);
                }
            }
        });
        return view;
    }
}
