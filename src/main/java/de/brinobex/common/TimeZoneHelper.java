package de.brinobex.common;

import java.util.Date;
import java.util.TimeZone;

/**
 * Shifts a Date by the device zone's offset, so that its local reading shows UTC (and back). In
 * Berlin in winter, 12:00 local becomes 11:00.
 */
public class TimeZoneHelper {
    public static Date convertToUTC(Date date) {
        return new Date(date.getTime() - TimeZone.getDefault().getOffset(date.getTime()));
    }

    public static Date convertFromUTC(Date date) {
        return new Date(date.getTime() + TimeZone.getDefault().getOffset(date.getTime()));
    }
}
