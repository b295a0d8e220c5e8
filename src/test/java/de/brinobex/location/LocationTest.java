/*
 * Drives LocationService, TrackingService, LocationRetreiver and the coordinate helpers with fixes
 * simulated through Robolectric's location manager. fix builds a GPS fix dated a given age in the
 * past. feed advances the main looper past the services' update interval, hands over the fix and
 * runs the posted callbacks, so each fed fix is delivered. The binder from startService returns
 * the service's newest accepted fix. The tracking test calls the private tick method by reflection
 * instead of waiting for its timer.
 */
package de.brinobex.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLocationManager;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.Timer;

@RunWith(RobolectricTestRunner.class)
public class LocationTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowLocationManager locations = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));

    /**
     * accuracy is in metres. ageMs moves the wall-clock time back, so 20000 makes the fix 20 s
     * old.
     */
    private static Location fix(double lat, double lon, float accuracy, long ageMs) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lon);
        l.setAccuracy(accuracy);
        l.setTime(new Date().getTime() - ageMs);
        return l;
    }

    private void feed(Location l) {
        // the services ask for at most one fix per 10 s
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        // The elapsed-realtime stamp is taken after the looper jump, so it matches the advanced
        // clock rather than the moment the fix was built.
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        locations.simulateLocation(l);
        // Runs the listener callbacks that the simulation posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private LocationService.LocationBinder startService(ServiceController<LocationService> controller) {
        // Fine location is granted before the service is created and started. onBind is then
        // called directly, so no client connection is involved.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        controller.create().startCommand(0, 1);
        return (LocationService.LocationBinder) controller.get().onBind(controller.getIntent());
    }

    @Test
    public void foregroundLocationServiceGivesNewestFixThroughBinder() {
        Intent start = new Intent(app, LocationService.class).putExtra(LocationService.EXTRA_START_IN_FOREGROUND, true);
        ServiceController<LocationService> controller = Robolectric.buildService(LocationService.class, start);
        LocationService.LocationBinder binder = startService(controller);
        // The start extra makes the service run in the foreground with a notification.
        assertNotNull(shadowOf(controller.get()).getLastForegroundNotification());

        feed(fix(49.46, 7.17, 10, 1000));
        // The second fix is newer and replaces the first.
        feed(fix(49.47, 7.18, 10, 0));
        assertEquals(49.47, binder.getLocation().getLatitude(), 1e-9);
        // NMEA writes degrees and minutes. 49.47° is 49° 28.2', giving "4928."; 7.18° is 7° 10.8',
        // giving "00710." with three degree digits.
        assertTrue(binder.getNmeaGprmcGeoPoint(), binder.getNmeaGprmcGeoPoint().matches("\\$GPRMC,\\d{6},A,4928\\.\\d{4},N,00710\\.\\d{4},E,.*"));

        // A start command carrying the stop extra makes the service stop itself.
        controller.withIntent(new Intent().putExtra(LocationService.EXTRA_STOP_IN_FOREGROUND, true)).startCommand(0, 2);
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
    }

    @Test
    public void binderOnlyGivesAccurateFreshFixesInAnyZoneAndResumesWithGps() {
        TimeZone zone = TimeZone.getDefault();
        // The checks run with a default zone away from UTC, and the age checks must still accept
        // fresh fixes. The original zone is restored in finally.
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Berlin"));
        try {
            ServiceController<LocationService> controller = Robolectric.buildService(LocationService.class);
            LocationService.LocationBinder binder = startService(controller);
            // 60 m accuracy is too coarse, so no fix is given.
            feed(fix(49.46, 7.17, 60, 0));
            assertNull(binder.getLocation());
            // 10 m accuracy but 20 s old is too stale, so there is still none.
            feed(fix(49.465, 7.17, 10, 20000));
            assertNull(binder.getLocation());
            feed(fix(49.47, 7.17, 10, 0));
            assertEquals(49.47, binder.getLocation().getLatitude(), 1e-9);

            feed(fix(49.47, 7.17, 5, 0)); // not moved
            // A fix at the same place with better accuracy still replaces the stored one.
            assertEquals(5, binder.getLocation().getAccuracy(), 0);

            // GPS is turned off and on again. The next fix is then taken, so the service listens
            // again after the provider returns.
            locations.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
            shadowOf(Looper.getMainLooper()).idle();
            locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
            feed(fix(49.48, 7.17, 10, 0));
            assertEquals(49.48, binder.getLocation().getLatitude(), 1e-9);
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void trackingReportsFirstMovedAndOverduePoints() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ServiceController<LocationService> controller = Robolectric.buildService(LocationService.class);
        LocationService.LocationBinder binder = startService(controller);
        LocationService service = controller.get();
        // bindService from the activity then connects straight to this binder.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(activity, LocationService.class), binder);
        List<Location> points = new ArrayList<>();
        // Each reported tracking point is added to points.
        TrackingService tracking = new TrackingService(activity, points::add);

        tracking.startTracking();
        // the timer ticks every 20 s: stop it before the binder connects and drive the ticks by hand
        Field timer = TrackingService.class.getDeclaredField("trackingTimer");
        timer.setAccessible(true);
        ((Timer) timer.get(tracking)).cancel();
        // startTracking starts the location service in the foreground.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(LocationService.class.getName(), started.getComponent().getClassName());
        assertTrue(started.getBooleanExtra(LocationService.EXTRA_START_IN_FOREGROUND, false));
        // Delivers the bind connection to TrackingService.
        shadowOf(Looper.getMainLooper()).idle();
        Method tick = TrackingService.class.getDeclaredMethod("trackingPointReached");
        tick.setAccessible(true);
        Field lastTime = TrackingService.class.getDeclaredField("lastLocationTime");
        lastTime.setAccessible(true);

        // Two ticks with the same fix report it once: the first fix is reported, and a repeat
        // without movement is not.
        service.onLocationChanged(fix(49.46, 7.17, 10, 0));
        tick.invoke(tracking);
        tick.invoke(tracking);
        assertEquals(1, points.size());
        service.onLocationChanged(fix(49.46003, 7.17, 10, 0)); // about 3 m
        tick.invoke(tracking);
        // 0.00003° of latitude is about 3.3 m, too little movement for a new point.
        assertEquals(1, points.size());
        service.onLocationChanged(fix(49.46006, 7.17, 10, 0)); // about 7 m from the last report
        tick.invoke(tracking);
        // 0.00006° is about 6.7 m from the last reported point, which is enough to report.
        assertEquals(2, points.size());
        // Moving the last report time 120 s back makes a point overdue, so it is reported even
        // though the position did not change.
        lastTime.setLong(tracking, lastTime.getLong(tracking) - 120 * 1000);
        tick.invoke(tracking);
        assertEquals(3, points.size());

        // Stopping unbinds and stops the service. Later fixes and ticks report nothing.
        tracking.stopTracking();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
        assertEquals(LocationService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        service.onLocationChanged(fix(49.5, 7.17, 10, 0));
        tick.invoke(tracking);
        assertEquals(3, points.size());
    }

    @Test
    public void retreiverGivesAccurateFixesOfTheLastMinuteOnlyWithPermission() {
        // Without a location permission the retriever gives null, even though a last known fix
        // exists.
        locations.setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(49.46, 7.17, 10, 0));
        assertNull(new LocationRetreiver(app).getLocation());

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationRetreiver retreiver = new LocationRetreiver(app);
        // With the coarse permission the last known fix is returned.
        assertEquals(49.46, retreiver.getLocation().getLatitude(), 1e-9);
        // A fix 50 s old is inside the last minute and is accepted.
        feed(fix(-33.9, -70.5, 10, 50000));
        assertEquals(-33.9, retreiver.getLocation().getLatitude(), 1e-9);
        // -33.9° is 33° 54.0' and -70.5° is 70° 30.0'. The signs become the S and W letters.
        assertTrue(retreiver.getNmeaGprmcGeoPoint().matches("\\$GPRMC,\\d{6},A,3354\\.0000,S,07030\\.0000,W,.*"));
        // A fix 70 s old is past the minute, so nothing is returned.
        feed(fix(49.46, 7.17, 10, 70000));
        assertNull(retreiver.getNmeaGprmcGeoPoint());
        // 50 m accuracy is refused even when the fix is fresh.
        feed(fix(49.46, 7.17, 50, 0));
        assertNull(retreiver.getLocation());
    }

    @Test
    public void helperAndNmeaPointConvertCompareAndMeasure() {
        // A null longitude becomes 0.
        Location a = LocationHelper.getLocation(49.46f, null);
        assertEquals(49.46f, a.getLatitude(), 0);
        assertEquals(0, a.getLongitude(), 0);
        // Two nulls count as equal, and a null against a location does not. Coordinates are
        // compared exactly, so a 1e-6 degree difference is unequal.
        assertTrue(LocationHelper.equalsCoordinates(null, null));
        assertTrue(LocationHelper.equalsCoordinates(a, LocationHelper.getLocation(49.46f, 0f)));
        assertFalse(LocationHelper.equalsCoordinates(a, LocationHelper.getLocation(49.46f, 1e-6f)));
        assertFalse(LocationHelper.equalsCoordinates(a, null));

        // int arguments are microdegrees: 51118723 is 51.118723° N and -7091666 is 7.091666° W.
        NmeaGprmcGeoPoint p = new NmeaGprmcGeoPoint(51118723, -7091666);
        String sentence = p.getNmeaGprmc();
        // 0.118723° × 60 = 7.12338', printed as 5107.1234. 0.091666° × 60 = 5.49996', printed as
        // 00705.5000. The negative longitude gives W.
        assertTrue(sentence, sentence.matches("\\$GPRMC,\\d{6},A,5107\\.1234,N,00705\\.5000,W,0\\.0,0\\.0,\\d{6},0\\.4,E,A\\*"));
        // Parsing the sentence gives back the same point within a microdegree.
        NmeaGprmcGeoPoint parsed = new NmeaGprmcGeoPoint(sentence);
        assertEquals(51.118723, parsed.getLatitude(), 1e-6);
        assertEquals(-7.091666, parsed.getLongitude(), 1e-6);
        // The coordinate string shows unsigned degrees with N/S and E/W letters.
        assertEquals("51.118723°N, 7.091666°W", p.getCoordinateString());
        // The float lies a fraction past -7.091666, and the constructor keeps -7091666, so parts
        // of a microdegree are cut off rather than rounded.
        assertEquals(-7091666, (int) Math.round(new NmeaGprmcGeoPoint(51.118723f, -7.0916669f).getLongitude() * 1e6));

        // long arguments select the Mercator constructor, unlike the int microdegree one. The
        // point's x and y in metres convert back to the same degrees within 1e-5.
        NmeaGprmcGeoPoint mercator = new NmeaGprmcGeoPoint((long) p.getMercatorX(), (long) p.getMercatorY());
        // At -7.091666° the Mercator x lies about 788560 m west of zero.
        assertEquals(-788560, p.getMercatorX(), 10);
        assertEquals(51.118723, mercator.getLatitude(), 1e-5);
        assertEquals(-7.091666, mercator.getLongitude(), 1e-5);

        // One degree of latitude along a meridian measures about 111195 m.
        assertEquals(111195, new NmeaGprmcGeoPoint(0, 7000000).getDistanceTo(new NmeaGprmcGeoPoint(1000000, 7000000)), 1);

        // (0, 0) counts as invalid and a nonzero coordinate as valid. A sentence with status V
        // instead of A is invalid too.
        assertFalse(new NmeaGprmcGeoPoint(0, 0).isValid());
        assertTrue(new NmeaGprmcGeoPoint(0, 7000000).isValid());
        assertFalse(new NmeaGprmcGeoPoint(sentence.replace(",A,5", ",V,5")).isValid());
        // A sentence of another type leaves the latitude at 0.
        assertEquals(0, new NmeaGprmcGeoPoint("$GPGGA,1,2").getLatitude(), 0);
    }
}
