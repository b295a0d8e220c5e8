/*
 * Identifies a device whose manufacturer contains alps and whose model contains kt50, ignoring
 * case.
 */
package de.brinobex.device;

import java.util.regex.Pattern;

public class AS3 {
    public static final DevicePattern DEVICE_PATTERN = new DevicePattern(Pattern.compile("alps", Pattern.CASE_INSENSITIVE), Pattern.compile("kt50.*", Pattern.CASE_INSENSITIVE));
}
