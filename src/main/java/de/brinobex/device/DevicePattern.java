/*
 * Pairs a manufacturer regex with a model regex and matches a DeviceId when both are found in its
 * fields.
 */
package de.brinobex.device;

import java.util.regex.Pattern;

public class DevicePattern {
    private final Pattern manufacturerPattern;
    private final Pattern modelPattern;

    public DevicePattern(Pattern manufacturerPattern, Pattern modelPattern) {
        this.manufacturerPattern = manufacturerPattern;
        this.modelPattern = modelPattern;
    }

    /**
     * find searches anywhere in the text, so an unanchored pattern such as alps also matches
     * longer manufacturer names; both fields must match.
     */
    public boolean matches(DeviceId id) {
        return manufacturerPattern.matcher(id.getManufacturer()).find()
                && modelPattern.matcher(id.getModel()).find();
    }
}
