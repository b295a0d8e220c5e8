/*
 * Value pair of manufacturer and model strings. current() builds one from android.os.Build, and
 * equals and hashCode both use the two fields through null-tolerant Objects helpers, so instances
 * can serve as hash keys.
 */
package de.brinobex.device;

import android.os.Build;

import java.util.Objects;

public class DeviceId {
    public static DeviceId current(){
        return new DeviceId(Build.MANUFACTURER, Build.MODEL);
    }

    private final String manufacturer;
    private final String model;

    public DeviceId(String manufacturer, String model) {
        this.manufacturer = manufacturer;
        this.model = model;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // The getClass comparison, rather than instanceof, means an instance of a subclass is
        // never equal to a plain DeviceId.
        if (o == null || getClass() != o.getClass()) return false;
        DeviceId deviceId = (DeviceId) o;
        return Objects.equals(manufacturer, deviceId.manufacturer) &&
                Objects.equals(model, deviceId.model);
    }

    @Override
    public int hashCode() {
        return Objects.hash(manufacturer, model);
    }

    public String getManufacturer() {
        return manufacturer;
    }

    public String getModel() {
        return model;
    }
}
