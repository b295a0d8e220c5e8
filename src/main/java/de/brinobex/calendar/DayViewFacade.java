package de.brinobex.calendar;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects the spans a decorator adds to a day's text
 */
public class DayViewFacade {

    final List<Object> spans = new ArrayList<>();

    DayViewFacade() {
    }

    /**
     * @param span a span applied to the whole day text
     */
    public void addSpan(Object span) {
        spans.add(span);
    }
}
