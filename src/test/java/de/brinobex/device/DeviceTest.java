/*
 * Checks the device patterns against manufacturer and model pairs, and against the build values
 * Robolectric reports. Matching is a case-insensitive search inside each string, so "mt-kt50b"
 * matches a KT50 pattern. isCurrentDevice reads the values set through ShadowBuild.
 */
package de.brinobex.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class DeviceTest {
    @Test
    public void patternsMatchManufacturerAndModelAnywhereIgnoringCase() {
        assertTrue(AS2.DEVICE_PATTERN.matches(new DeviceId("ALPS", "KT45Q")));
        assertFalse(AS2.DEVICE_PATTERN.matches(new DeviceId("alps", "KT50")));
        assertTrue(AS3.DEVICE_PATTERN.matches(new DeviceId("Alps Electric", "mt-kt50b")));
        assertFalse(AS3.DEVICE_PATTERN.matches(new DeviceId("Samsung", "KT50")));
        assertTrue(AS4.DEVICE_PATTERN.matches(new DeviceId("handheld-wireless", "C6000")));
        assertFalse(AS4.DEVICE_PATTERN.matches(new DeviceId("Handheld-Wireless", "D60")));

        // ShadowBuild sets the Build fields that DeviceId.current and isCurrentDevice read.
        // Changing only the model is enough to make AS4 stop matching.
        ShadowBuild.setManufacturer("Handheld-Wireless");
        ShadowBuild.setModel("C61");
        assertTrue(AS4.isCurrentDevice());
        assertEquals(new DeviceId("Handheld-Wireless", "C61"), DeviceId.current());
        ShadowBuild.setModel("KT45");
        assertFalse(AS4.isCurrentDevice());
    }
}
