/*
 * Robolectric tests of the telematics models and helpers. They cover TelematikEreignis with its
 * image data, descriptors and geo point, and the helpers that filter and sort events, orders and
 * tours. They also cover TourStatusHelper on an SQLite database and BinaerDaten compression. The
 * factory methods give each event and order a fresh id from a shared static counter, while tours
 * take their id, dates and number as given. The database test resets the SQLiteHelper singleton
 * before and after its work so that its tables do not leak into other tests.
 */
package de.brinobex.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.provider.Settings;

import de.brinobex.common.models.BinaerDaten;
import de.brinobex.common.models.TelematikAuftrag;
import de.brinobex.common.models.TelematikEreignis;
import de.brinobex.common.models.TelematikPersonal;
import de.brinobex.common.models.TelematikTaetigkeitsArt;
import de.brinobex.common.models.TelematikTour;
import de.brinobex.common.models.TourStatus;
import de.brinobex.location.LocationHelper;
import de.brinobex.location.NmeaGprmcGeoPoint;
import de.brinobex.model.ModelHelper;
import de.brinobex.sqlite.SQLiteHelper;
import de.brinobex.sqlite.SQLiteHelperTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TelematikTest {
    private static int id;

    private static TelematikEreignis ereignis(int typ, long datum) {
        TelematikEreignis e = new TelematikEreignis();
        // Pre-incrementing the static counter gives every event and order built in this class a
        // distinct id.
        e.TelematikEreignisseId = ++id;
        e.EreignistypenId = Integer.toString(typ);
        e.Datum = new Date(datum);
        return e;
    }

    private static TelematikAuftrag auftrag(Long reihenfolge, String nr) {
        TelematikAuftrag a = new TelematikAuftrag();
        a.TelematikAuftraegeId = ++id;
        a.Reihenfolge = reihenfolge;
        a.AuftragsNr = nr;
        return a;
    }

    private static TelematikTour tour(Integer id, Long datum, Long ersatz, String nr) {
        TelematikTour t = new TelematikTour();
        t.TelematikTourenId = id;
        // Dates are epoch milliseconds, and null stays null so that sorting with missing dates can
        // be checked.
        t.Datum = datum == null ? null : new Date(datum);
        t.Ersatzdatum = ersatz == null ? null : new Date(ersatz);
        t.TourNr = nr;
        return t;
    }

    @Test
    public void imageEventCarriesScaledJpegAndDescriptors() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
        File file = new File(activity.getCacheDir(), "bild.jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // A tall 100 by 2000 pixel image, written as JPEG, serves as the event's picture file.
            Bitmap.createBitmap(100, 2000, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        TelematikAuftrag auftrag = auftrag(1L, "1");
        auftrag.TelematikTour = tour(3, null, null, "7");

        // Building an event from an order, a location and a file gives a BILD event. It carries
        // the order's tour, the system id cut to 15 characters and the latitude from the location.
        TelematikEreignis e = new TelematikEreignis(activity, auftrag, LocationHelper.getLocation(49.46f, 7.17f), file);
        assertTrue(e.isOfType(TelematikEreignis.BILD));
        assertSame(auftrag.TelematikTour, e.TelematikTour);
        assertEquals("0123456789abcde", e.SystemId);
        assertEquals(49.46f, e.Breitengrad, 0);
        byte[] jpeg = e.getBinaerdaten();
        // Byte 1 is 0xD8, the second byte of the JPEG start marker. Md5 matches the data, and
        // Wert1 to Wert3 hold the file name, the size in KiB as float text and the MIME type.
        assertEquals(0xD8, jpeg[1] & 0xFF);
        assertEquals(ModelHelper.getMd5(jpeg), e.Md5);
        assertEquals("bild.jpg", e.Wert1);
        assertEquals(Float.toString(jpeg.length / 1024f), e.Wert2);
        assertEquals("image/jpeg", e.Wert3);
        // Requesting height 100 returns a bitmap 100 pixels high from the 2000-pixel source.
        assertEquals(100, e.getBild(100).getHeight());

        // Setting a bitmap with a name switches the data to PNG, whose first byte is 0x89.
        e.setBild(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888), "unterschrift");
        assertEquals("image/png", e.Wert3);
        assertEquals(0x89, e.getBinaerdaten()[0] & 0xFF);
        // After removeBild no bitmap comes back. Setting a missing file records its name but
        // leaves RawData null.
        e.removeBild();
        assertNull(e.getBild(920));
        e.setBild(new File(activity.getCacheDir(), "fehlt.jpg"));
        assertTrue(e.Filename.endsWith("fehlt.jpg"));
        assertNull(e.RawData);

        // A given code is zero-padded to 16 characters. With null, the number 255 is written as
        // hex FF and padded the same way. The remaining fields differ between the two cases as the
        // expected strings show.
        e.setIdentDeskriptor("ABC", 255);
        assertEquals("V1;0000000000000ABC;254;Unknown;0;0000000000000ABC;;0;0;", e.Wert3);
        e.setIdentDeskriptor(null, 255);
        assertEquals("V1;00000000000000FF;128;Barcode;0;00000000000000FF;;0;0;", e.Wert3);
        e.setKonfigurationsDeskriptor(80, "60", "100", "70", 1);
        // The configuration descriptor goes into Wert15, with the five arguments at fields 5 to 9,
        // counting V3 as field 1.
        assertEquals("V3;1;0;0;80;60;100;70;1;0;2;0;0;0;0;0;0;", e.Wert15);
        e.setLeerungsDeskriptor();
        assertEquals("V1;0;0;;", e.Wert2);

        // A zero point counts as invalid, so latitude is cleared to null and the point read back
        // reports invalid.
        e.setGeoPoint(new NmeaGprmcGeoPoint(0, 0));
        assertNull(e.Breitengrad);
        assertFalse(e.getGeoPoint().isValid());
        // Coordinates here are millionths of a degree, so 49460000 reads back as 49.46.
        e.setGeoPoint(new NmeaGprmcGeoPoint(49460000, 7170000));
        assertEquals(49.46, e.getGeoPoint().getLatitude(), 1e-6);
    }

    @Test
    public void ereignisseAreFilteredByTypeAndSortedByDate() {
        TelematikEreignis alt = ereignis(TelematikEreignis.GPS, 1000), neu = ereignis(TelematikEreignis.GPS, 3000);
        TelematikEreignis bild = ereignis(TelematikEreignis.BILD, 5000);
        List<TelematikEreignis> list = new ArrayList<>(Arrays.asList(neu, bild, alt));

        List<TelematikEreignis> gps = TelematikEreignis.getEreignisseOfType(list, TelematikEreignis.GPS);
        // The filter keeps only GPS events and returns them oldest first. getLast returns the
        // newest, and the input list keeps its order, with neu still at index 0.
        assertEquals(Arrays.asList(alt, neu), gps);
        assertSame(neu, TelematikEreignis.getLastEreignisOfType(list, TelematikEreignis.GPS));
        assertSame(neu, list.get(0));
        // Without a LEERUNG event the result is null, and an event without a type matches no type.
        assertNull(TelematikEreignis.getLastEreignisOfType(list, TelematikEreignis.LEERUNG));
        assertFalse(new TelematikEreignis().isOfType(TelematikEreignis.GPS));

        // sortDescending puts the newest date first and sort puts the oldest first, both in place.
        TelematikEreignis.sortDescending(list);
        assertEquals(Arrays.asList(bild, neu, alt), list);
        TelematikEreignis.sort(list);
        assertEquals(Arrays.asList(alt, neu, bild), list);
    }

    @Test
    public void auftraegeAndTourenSortByTheirKeys() {
        TelematikAuftrag r2 = auftrag(2L, "5"), r1n50 = auftrag(1L, "50"), r1n9 = auftrag(1L, "9"), r1n10 = auftrag(1L, "10");
        List<TelematikAuftrag> auftraege = new ArrayList<>(Arrays.asList(r2, r1n50, r1n9, r1n10));
        TelematikAuftrag.sort(auftraege);
        // Orders sort by Reihenfolge, then by AuftragsNr as a number, so 9 comes before 10 and 50.
        assertEquals(Arrays.asList(r1n9, r1n10, r1n50, r2), auftraege);
        TelematikAuftrag ohne10 = auftrag(null, "10"), ohne9 = auftrag(null, "9");
        List<TelematikAuftrag> ohneReihenfolge = new ArrayList<>(Arrays.asList(ohne10, ohne9));
        TelematikAuftrag.sort(ohneReihenfolge);
        // Without a Reihenfolge, AuftragsNr still sorts numerically.
        assertEquals(Arrays.asList(ohne9, ohne10), ohneReihenfolge);
        TelematikAuftrag r1 = auftrag(1L, "9"), r2n1 = auftrag(2L, "1");
        List<TelematikAuftrag> gemischt = new ArrayList<>(Arrays.asList(auftrag(null, "5"), r1, r2n1));
        TelematikAuftrag.sort(gemischt);
        // Both orders with a Reihenfolge come before the one without.
        assertEquals(Arrays.asList(r1, r2n1), gemischt.subList(0, 2));

        TelematikTour spaet = tour(1, 2000L, null, "1"), frueh = tour(2, 1000L, 9000L, "9");
        TelematikTour ersatz = tour(3, 1000L, 5000L, "9"), nr10 = tour(4, 1000L, 5000L, "10");
        List<TelematikTour> touren = new ArrayList<>(Arrays.asList(spaet, frueh, ersatz, nr10));
        TelematikTour.sort(touren);
        // Earlier Datum sorts first, and equal Datum is broken by the earlier Ersatzdatum. The two
        // tours equal in both dates end up with nr10 ahead of ersatz.
        assertEquals(Arrays.asList(nr10, ersatz, frueh, spaet), touren);
        touren = new ArrayList<>(Arrays.asList(tour(5, null, null, "5"), frueh, spaet));
        TelematikTour.sort(touren);
        // A tour without dates sorts after the dated ones.
        assertEquals(Arrays.asList(frueh, spaet), touren.subList(0, 2));
    }

    @Test
    public void tourStatusIsStoredPerTour() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Clears the singleton so that getInstance opens this test's file with these four model
        // classes.
        SQLiteHelperTest.resetHelper();
        SQLiteHelper db = SQLiteHelper.getInstance(activity, "tourstatus.db", new Class<?>[]{TourStatus.class, TelematikTour.class, TelematikPersonal.class, TelematikTaetigkeitsArt.class});
        TelematikTaetigkeitsArt art = new TelematikTaetigkeitsArt();
        art.TaetigkeitsText = "Leeren";
        // insert returns a value above zero here.
        assertTrue(db.insert(TelematikTaetigkeitsArt.class, art) > 0);
        assertEquals(0, db.getCount(TelematikPersonal.class, null, null));
        TelematikTour t1 = tour(11, null, null, "1"), t2 = tour(12, null, null, "2"), t3 = tour(13, null, null, "3");
        for (TelematikTour t : Arrays.asList(t1, t2, t3)) db.insert(TelematikTour.class, t);
        TourStatusHelper helper = new TourStatusHelper(db);

        assertTrue(helper.isUndefiniert(t1));
        assertNull(helper.getStatus(tour(null, null, null, "x")));
        helper.setStatus(t1, TourStatus.TOUR_STATUS_GESTARTET);
        helper.setStatus(t2, TourStatus.TOUR_STATUS_GESTARTET);
        helper.setStatus(t3, TourStatus.TOUR_STATUS_GESTOPPT);
        // A second setStatus on the same tour replaces the first, so t2 keeps one TourStatus row,
        // now stopped.
        helper.setStatus(t2, TourStatus.TOUR_STATUS_GESTOPPT);
        assertTrue(helper.isGestartet(t1));
        assertFalse(helper.isGestoppt(t1));
        assertTrue(helper.isGestoppt(t2));
        assertEquals(1, db.getCount(TourStatus.class, "telematik_touren_id = ?", new String[]{"12"}));
        // After t2 was stopped only t1 is still started, so a single tour with TourNr 1 comes
        // back.
        List<TelematikTour> gestartet = helper.getGestarteteTouren(TelematikTour.class);
        assertEquals(1, gestartet.size());
        assertEquals("1", gestartet.get(0).TourNr);
        helper.setStatus(t1, TourStatus.TOUR_STATUS_GESTOPPT);
        assertTrue(helper.getGestarteteTouren(TelematikTour.class).isEmpty());
        // Reset again so the singleton does not carry this database into later tests.
        SQLiteHelperTest.resetHelper();
    }

    @Test
    public void binaerDatenRoundTripThroughCompressionAndFile() throws Exception {
        byte[] data = new byte[70000];
        for (int i = 0; i < data.length; i++) data[i] = (byte) (i * 31 + i / 7);
        BinaerDaten bd = new BinaerDaten();
        bd.setData(data);
        assertEquals(70000L, (long) bd.Laenge);
        // CompressedData stores each byte as a Short between 0 and 255, and getData restores all
        // 70000 original bytes.
        for (Short s : bd.CompressedData) assertTrue(s >= 0 && s <= 255);
        assertArrayEquals(data, bd.getData());
        // A BinaerDaten with no data returns an empty array.
        assertEquals(0, new BinaerDaten().getData().length);

        File file = File.createTempFile("binaer", ".bin");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data);
        }
        assertArrayEquals(data, BinaerDaten.createFromFile(file).getData());
        assertTrue(file.delete());
        // Once the file has been deleted, createFromFile returns null.
        assertNull(BinaerDaten.createFromFile(file));
    }
}
