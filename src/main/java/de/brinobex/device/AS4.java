/*
 * Describes one handheld device. Its pattern matches a manufacturer containing Handheld-Wireless
 * and a model containing C6, ignoring case, and isCurrentDevice checks that pattern against the
 * running device. The class also holds key code numbers and two intent action strings for this
 * device.
 */
package de.brinobex.device;

import java.util.regex.Pattern;

public class AS4 {
    public static final DevicePattern DEVICE_PATTERN = new DevicePattern(Pattern.compile("Handheld-Wireless", Pattern.CASE_INSENSITIVE), Pattern.compile("C6.*", Pattern.CASE_INSENSITIVE));

    public static final int KEYCODE_VOLUME = 24;
    public static final int KEYCODE_F1 = 131;
    public static final int KEYCODE_F2 = 132;
    public static final int KEYCODE_F3 = 133;
    public static final int KEYCODE_F4 = 134;
    public static final int KEYCODE_LEFT = 135;
    public static final int KEYCODE_RIGHT = 136;

    public static final String KEY_ACTION = "android.rfid.FUN_KEY";
    public static final String RFID_SCAN = "com.rfid.SCAN";

    /**
     * Reads the Build values on every call, so the result is never cached.
     */
    public static boolean isCurrentDevice(){
        return DEVICE_PATTERN.matches(DeviceId.current());
    }
}
