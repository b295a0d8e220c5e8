/*
 * Tests SQLiteHelper, which maps model classes to SQLite tables. It covers inserting and reading,
 * resolving references to a chosen depth, finding with SQL where clauses on snake_case column
 * names, counting, updating and deleting. It also covers refusals for unknown types or missing
 * ids, adding tables on a later start, and the SQLiteIterable cursor wrapper and ModelHelper
 * utilities. Each helper is built on "telematik.db" in UTC through newHelper, and tearDown clears
 * the singleton again.
 */
package de.brinobex.sqlite;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.database.Cursor;

import org.robolectric.RuntimeEnvironment;

import de.brinobex.common.models.TelematikAuftrag;
import de.brinobex.common.models.TelematikEreignis;
import de.brinobex.common.models.TelematikTour;
import de.brinobex.common.models.TourStatus;
import de.brinobex.model.ModelHelper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SQLiteHelperTest {
    private SQLiteHelper db;

    /** The helper is a singleton of the JVM; each test gets one on its own fresh context and leaves none. */
    public static void resetHelper() throws Exception {
        Field instance = SQLiteHelper.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    @After
    public void tearDown() throws Exception {
        resetHelper();
    }

    private SQLiteHelper newHelper(Class<?>... types) throws Exception {
        // Cleared first, so getInstance builds a helper for exactly these types instead of handing
        // back one made earlier.
        resetHelper();
        return SQLiteHelper.getInstance(RuntimeEnvironment.getApplication(), "telematik.db", types, TimeZone.getTimeZone("UTC"));
    }

    @Before
    public void setUp() throws Exception {
        db = newHelper(TelematikTour.class, TelematikAuftrag.class, TelematikEreignis.class);
    }

    private TelematikTour tour(String nr) {
        TelematikTour tour = new TelematikTour();
        tour.TourNr = nr;
        db.insert(TelematikTour.class, tour);
        return tour;
    }

    @Test
    public void modelsAreStoredReadAndResolved() {
        TelematikTour tour = tour("T1");
        TelematikAuftrag auftrag = new TelematikAuftrag();
        auftrag.AuftragsNr = "10";
        auftrag.TelematikTour = tour;
        auftrag.AdHoc = true;
        auftrag.ErzeugerBreitengrad = 49.47f;
        db.insert(TelematikAuftrag.class, auftrag);
        TelematikEreignis ereignis = new TelematikEreignis();
        ereignis.EreignistypenId = "7002";
        ereignis.Datum = new Date(1717236000000L);
        // 5000000000 does not fit in an int, so reading it back checks that the column keeps the
        // full long; the RawData values span -128 to 127.
        ereignis.LfdNr = 5000000000L;
        ereignis.RawData = new Short[] { -128, 0, 127 };
        ereignis.TelematikEreignisseId = 42;
        ereignis.TelematikTour = tour;
        ereignis.TelematikAuftrag = auftrag;
        long id = db.insert(TelematikEreignis.class, ereignis);

        // insert returns the new row id and also writes it into InternalId, and getLastId reports
        // the same id.
        assertEquals(Long.valueOf(id), ereignis.InternalId);
        assertEquals(Long.valueOf(id), db.getLastId(TelematikEreignis.class));
        TelematikEreignis read = db.get(TelematikEreignis.class, id);
        assertEquals(ereignis.Datum, read.Datum);
        assertEquals(ereignis.LfdNr, read.LfdNr);
        assertArrayEquals(ereignis.RawData, read.RawData);
        assertEquals(Integer.valueOf(42), read.TelematikEreignisseId);
        // A plain get leaves references unset even though the row stored them.
        assertNull(read.TelematikAuftrag);

        // depth 0 sets the direct references only, depth 1 also theirs
        read = db.getWithReferences(TelematikEreignis.class, id, 0);
        assertEquals("10", read.TelematikAuftrag.AuftragsNr);
        assertNull(read.TelematikAuftrag.TelematikTour);
        read = db.getWithReferences(TelematikEreignis.class, id, 1);
        assertEquals("T1", read.TelematikTour.TourNr);
        assertEquals("T1", read.TelematikAuftrag.TelematikTour.TourNr);
        assertTrue(read.TelematikAuftrag.AdHoc);
        assertEquals(49.47f, read.TelematikAuftrag.ErzeugerBreitengrad, 0f);

        tour("T3");
        tour("T2");
        List<String> nummern = new ArrayList<>();
        // Where clause, arguments and order column go to SQLite as given: tour_nr > 'T1' ordered
        // by tour_nr yields T2 before T3, although T3 was inserted first.
        for (TelematikTour t : db.find(TelematikTour.class, "tour_nr > ?", new String[] { "T1" }, "tour_nr"))
            nummern.add(t.TourNr);
        assertEquals(List.of("T2", "T3"), nummern);
        // Reference columns are named after the field plus _id and hold the referenced row's
        // InternalId.
        List<TelematikAuftrag> mitTour = db.findWithReferences(TelematikAuftrag.class, "telematik_tour_id = ?", new String[] { tour.InternalId.toString() }, 0);
        assertEquals("T1", mitTour.get(0).TelematikTour.TourNr);

        ereignis.Wert1 = "geändert";
        assertTrue(db.update(TelematikEreignis.class, ereignis));
        assertEquals("geändert", db.get(TelematikEreignis.class, id).Wert1);
        assertEquals(3, db.getCount(TelematikTour.class, null, null));
        // The count falls from 3 (T1, T3, T2) to 2, and a get by the deleted id gives null.
        assertTrue(db.delete(TelematikTour.class, tour));
        assertNull(db.get(TelematikTour.class, tour.InternalId));
        assertEquals(2, db.getCount(TelematikTour.class, null, null));
    }

    @Test
    public void listsSinglesAndRefusals() throws Exception {
        List<TelematikTour> touren = new ArrayList<>();
        for (String nr : new String[] { "A", "B", "B" }) {
            TelematikTour t = new TelematikTour();
            t.TourNr = nr;
            touren.add(t);
        }
        // insertAll also sets InternalId on each list item, which the id list below relies on.
        assertTrue(db.insertAll(TelematikTour.class, touren));
        List<Long> ids = List.of(touren.get(0).InternalId, touren.get(2).InternalId);
        assertEquals(2, db.get(TelematikTour.class, ids).size());
        try {
            // Two rows have tour_nr B, so findSingle throws instead of picking one; with no match
            // it returns null.
            db.findSingle(TelematikTour.class, "tour_nr = ?", new String[] { "B" });
            fail();
        } catch (SQLiteHelper.SQLiteSingleRecordException expected) {
        }
        assertNull(db.findSingle(TelematikTour.class, "tour_nr = ?", new String[] { "C" }));
        assertTrue(db.exists(TelematikTour.class, "tour_nr = ?", new String[] { "A" }));

        touren.get(0).Kennzeichen = "WND-X 1";
        assertTrue(db.updateAll(TelematikTour.class, touren));
        assertEquals("WND-X 1", touren.get(0).Kennzeichen);
        // insertOrUpdate on a record that already has an InternalId updates it, so the count stays
        // at 3.
        assertTrue(db.insertOrUpdate(TelematikTour.class, touren.get(1)));
        assertEquals(3, db.getCount(TelematikTour.class, null, null));

        // without an internal id nothing is updated or deleted; unknown types are refused
        TelematikTour neu = new TelematikTour();
        assertFalse(db.update(TelematikTour.class, neu));
        assertFalse(db.delete(TelematikTour.class, neu));
        // TourStatus is not among this helper's types, so insert gives -1 and getLastId gives
        // null.
        assertEquals(-1, db.insert(TourStatus.class, new TourStatus()));
        assertNull(db.getLastId(TourStatus.class));

        // Deleting by list removes the A row, and deleting by where clause removes both B rows,
        // leaving 0.
        assertTrue(db.deleteAll(TelematikTour.class, touren.subList(0, 1)));
        assertTrue(db.deleteAll(TelematikTour.class, "tour_nr = ?", new String[] { "B" }));
        assertEquals(0, db.getCount(TelematikTour.class, null, null));

        // a second start on the same file adds the tables and columns of new types
        db = newHelper(TelematikTour.class, TourStatus.class);
        TourStatus status = new TourStatus();
        status.AktuellerStatus = TourStatus.TOUR_STATUS_GESTARTET;
        status.TelematikTourenId = 7;
        assertTrue(db.insert(TourStatus.class, status) > 0);
        assertEquals(Integer.valueOf(7), db.findSingle(TourStatus.class, "telematik_touren_id = ?", new String[] { "7" }).TelematikTourenId);
    }

    @Test
    public void iterableRewindsTheCursor() {
        tour("A");
        tour("B");
        Cursor cursor = db.getReadableDatabase().rawQuery("SELECT * FROM telematik_touren ORDER BY tour_nr", null);
        // The iterable wraps a cursor over raw SQL; the test keeps the cursor and closes it at the
        // end.
        SQLiteIterable<TelematikTour> iterable = new SQLiteIterable<>(cursor, TelematikTour.class, null);
        // Both passes over the same iterable yield A, B, so each new iterator starts again from
        // the first row.
        for (int pass = 0; pass < 2; pass++) {
            List<String> nummern = new ArrayList<>();
            for (TelematikTour t : iterable)
                nummern.add(t.TourNr);
            assertEquals(List.of("A", "B"), nummern);
        }
        cursor.close();
    }

    @Test
    public void modelAndRecordRules() throws Exception {
        TelematikTour tour = new TelematikTour();
        ModelHelper.setId(TelematikTour.class, tour, 12);
        assertEquals(Integer.valueOf(12), ModelHelper.getId(TelematikTour.class, tour));
        // getMd5 gives the digest as 32 lowercase hex characters, and checkMd5 compares bytes
        // against such a text.
        assertEquals("900150983cd24fb0d6963f7d28e17f72", ModelHelper.getMd5("abc".getBytes("UTF-8")));
        assertTrue(ModelHelper.checkMd5("abc".getBytes("UTF-8"), "900150983cd24fb0d6963f7d28e17f72"));
        assertEquals(Long.valueOf(1060), SQLiteRecordHelper.getDateLong(new Date(1000999), TimeZone.getTimeZone("UTC"), 60));
        // a model without an id still equals itself
        TelematikTour neu = new TelematikTour();
        assertTrue(List.of(neu).contains(neu));
    }
}
