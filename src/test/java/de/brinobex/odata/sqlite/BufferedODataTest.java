/*
 * Tests BufferedODataService against the OData server on localhost, with a new SQLiteHelper in
 * each test. Buffered queries copy server answers into the store and answer from it when the
 * server cannot be reached. Query flags choose between the store and the server. Local changes
 * that are still pending win over server data in the store. Buffered writes are logged and later
 * sent by TransactionsService. setUp and tearDown both call StandIn.start() and clear the
 * SQLiteHelper singleton, so a test that stops the server or opens a helper leaves nothing behind
 * for the next one.
 */
package de.brinobex.odata.sqlite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.widget.TextView;

import de.brinobex.R;
import de.brinobex.StandIn;
import de.brinobex.abfallkalenderapp.models.Ort;
import de.brinobex.abfallkalenderapp.models.Strasse;
import de.brinobex.common.TransactionsStatus;
import de.brinobex.common.models.TelematikEreignis;
import de.brinobex.common.models.TelematikTour;
import de.brinobex.common.models.TransactionLog;
import de.brinobex.odata.ODataService;
import de.brinobex.sqlite.SQLiteHelper;
import de.brinobex.sqlite.SQLiteHelperTest;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BufferedODataTest {
    private static final String URL = "https://localhost:48443/odata/";
    /**
     * Model types the store keeps tables for; the same array goes to TransactionsService through
     * TYPES_EXTRA, so the service opens "puffer.db" with the same tables as the test's service.
     */
    private static final Class<?>[] TYPES = { Strasse.class, Ort.class, TelematikTour.class, TelematikEreignis.class, TransactionLog.class };
    private Activity activity;
    private BufferedODataService service;
    private SQLiteHelper db;

    @Before
    public void setUp() throws Exception {
        StandIn.start();
        // Cleared before the service is created, so the service does not pick up a helper built on
        // an earlier test's context.
        SQLiteHelperTest.resetHelper();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        service = new BufferedODataService(URL, null, null, activity, "puffer.db", TYPES, TimeZone.getTimeZone("Europe/Berlin"));
        db = service.getSQLiteHelper();
    }

    @After
    public void tearDown() throws Exception {
        // Several tests stop the server; starting it again here keeps later tests from finding it
        // stopped.
        StandIn.start();
        SQLiteHelperTest.resetHelper();
    }

    private static List<String> namen(List<Strasse> strassen) {
        List<String> namen = new ArrayList<>();
        for (Strasse s : strassen)
            namen.add(s.Name);
        return namen;
    }

    @Test
    public void bufferedQueryAnswersFromStoreWhenServerIsDown() throws Exception {
        // Four streets of Ort 1 come back, each carrying its expanded Ort, yet the store keeps
        // that Ort once, so the counts are 4 and 1.
        List<Strasse> online = service.getBufferedQuery(Strasse.class, "Strassen", "Ort").filter("Ort/OrteId eq 1").orderby("Name").retreive();
        assertEquals(List.of("Am Markt", "Bahnhofstraße", "Lindenweg", "Schulstraße"), namen(online));
        assertEquals(4, db.getCount(Strasse.class, null, null));
        assertEquals(1, db.getCount(Ort.class, null, null));

        StandIn.stop();
        // The same query text as above, answered from what the first call stored, since the server
        // can no longer be reached.
        List<Strasse> offline = service.getBufferedQuery(Strasse.class, "Strassen", "Ort").filter("Ort/OrteId eq 1").orderby("Name").retreive();
        assertEquals(namen(online), namen(offline));
        // another query has nothing stored; FORCE_UPDATE passes the network error on
        assertTrue(service.getBufferedQuery(Strasse.class).filter("Ort/OrteId eq 2").retreive().isEmpty());
        try {
            service.getBufferedQuery(Strasse.class, BufferedODataQuery.QUERY_FLAG_BUFFERED | BufferedODataQuery.QUERY_FLAG_FORCE_UPDATE).retreive();
            fail();
        } catch (IOException expected) {
        }
        // ONLY_DB never asks the server
        StandIn.start();
        // Empty although four Strasse rows are stored: this unfiltered query was never answered by
        // the server, and the test expects ONLY_DB to give nothing for it rather than rows stored
        // for other queries.
        assertTrue(service.getBufferedQuery(Strasse.class, BufferedODataQuery.QUERY_FLAG_ONLY_DB).retreive().isEmpty());
    }

    @Test
    public void expandedListsAndRecordsWithoutIdAreStored() throws Exception {
        // Ort 19 is created on the server with two streets embedded, and the expanding query
        // brings both Strasse records into the store; deleting the Ort on the server afterwards
        // leaves them stored.
        service.postData("PUT", "Orte", "{\"OrteId\":19,\"Name\":\"Neudorf\",\"Strassen\":"
                + "[{\"StrassenId\":1,\"Name\":\"Am Markt\"},{\"StrassenId\":2,\"Name\":\"Bahnhofstraße\"}]}");
        service.getBufferedQuery(Ort.class, "Orte", "Strassen").filter("OrteId eq 19").retreive();
        service.postData("DELETE", "Orte(19)", "{}");
        assertEquals(2, db.getCount(Strasse.class, null, null));
        // $select leaves the id out
        assertEquals(6, service.getBufferedQuery(Strasse.class).select("Name").retreive().size());
        assertEquals(8, db.getCount(Strasse.class, null, null));
    }

    @Test
    public void pendingLocalChangeIsKeptOverServerData() throws Exception {
        TelematikTour tour = new TelematikTour();
        tour.TourNr = "W8-K1";
        tour.Kennzeichen = "WND-S 1";
        // Written with a plain ODataService, so the tour goes straight to the server, past the
        // store.
        new ODataService(URL, null, null, null, TimeZone.getTimeZone("Europe/Berlin")).getController(TelematikTour.class).insertSync(tour);
        String filter = "TourNr eq 'W8-K1'";
        TelematikTour local = service.getBufferedQuery(TelematikTour.class).filter(filter).retreive().get(0);
        // Reloaded by InternalId, so the update below starts from the record as the store holds
        // it.
        local = db.get(TelematikTour.class, local.InternalId);
        local.Kennzeichen = "WND-L 1";
        // The buffered update changes the stored record but, as the next assertion shows, the
        // server keeps the old value, so the change is still pending.
        service.getBufferedController(TelematikTour.class).update(local);

        // Default flags answer with the server's value but leave the pending stored record alone;
        // PREFER_DB answers from the store. The count of 1 shows that the server copy and the
        // local one share one row.
        assertEquals("WND-S 1", service.getBufferedQuery(TelematikTour.class).filter(filter).retreive().get(0).Kennzeichen);
        assertEquals("WND-L 1", db.get(TelematikTour.class, local.InternalId).Kennzeichen);
        assertEquals("WND-L 1", service.getBufferedQuery(TelematikTour.class, BufferedODataQuery.QUERY_FLAG_BUFFERED | BufferedODataQuery.QUERY_FLAG_PREFER_DB)
                .filter(filter).retreive().get(0).Kennzeichen);
        assertEquals(1, db.getCount(TelematikTour.class, null, null));
    }

    private void assertStatus(String text, int ampel) {
        TransactionHelper.updateStatistics(activity, db);
        // Idling the main looper runs what updateStatistics queued there before the TextView is
        // read; index 2 of the compound drawables is the right-hand one, whose resource id tells
        // the traffic-light colour.
        shadowOf(Looper.getMainLooper()).idle();
        TextView tv = activity.findViewById(R.id.tvTransferCount);
        assertEquals(text, tv.getText().toString());
        assertEquals(ampel, shadowOf(tv.getCompoundDrawables()[2]).getCreatedFromResId());
    }

    /** Moves every log a minute back, in its order, so that the next run takes it. */
    private void ageLogs() {
        for (TransactionLog log : db.find(TransactionLog.class, null, null)) {
            log.Created = new Date(log.Created.getTime() - 60000);
            db.update(TransactionLog.class, log);
        }
    }

    /**
     * Starts TransactionsService with the same URL, file name, types and time zone as the test's
     * service, then polls done every 20 ms for at most 500 rounds (10 seconds) before destroying
     * the service; delayed chooses whether delayed writes are sent too.
     */
    private void transfer(boolean delayed, BooleanSupplier done) throws InterruptedException {
        Intent intent = new Intent(activity, TransactionsService.class)
                .putExtra(TransactionsService.URL_EXTRA, URL).putExtra(TransactionsService.DB_NAME_EXTRA, "puffer.db")
                .putExtra(TransactionsService.TYPES_EXTRA, TYPES).putExtra(TransactionsService.TIMEZONE_EXTRA, "Europe/Berlin")
                .putExtra(TransactionsService.DELAYED_EXTRA, delayed);
        var controller = Robolectric.buildService(TransactionsService.class, intent).create().startCommand(0, 1);
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++)
            Thread.sleep(20);
        controller.destroy();
        assertTrue(done.getAsBoolean());
    }

    @Test
    public void bufferedWritesAreLoggedAndTransferred() throws Exception {
        // Fixed so that the server count by SystemId further down finds the events of this run.
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "w8-puffer-00001");
        // TransactionsStatus supplies the tvTransferCount view that assertStatus reads.
        activity.setContentView(new TransactionsStatus(activity));
        TransactionHelper helper = new TransactionHelper(db);
        TelematikTour tour = new TelematikTour();
        tour.TourNr = "W8-P1";
        service.getBufferedController(TelematikTour.class).insert(tour);
        assertEquals("W8-P1", db.get(TelematikTour.class, tour.InternalId).TourNr);
        TelematikEreignis ereignis = new TelematikEreignis();
        ereignis.EreignistypenId = "4401";
        ereignis.SystemId = "w8-puffer-00001";
        // A controller with the DELAYED flag: its insert is logged as a delayed write, the "1
        // verzögert" in the status texts.
        new BufferedODataController<>(service, db, BufferedODataController.UPDATE_FLAG_BUFFERED | BufferedODataController.UPDATE_FLAG_DELAYED,
                TelematikEreignis.class).insert(ereignis);
        // With the tour and the delayed event these make the 4 open records: the server later
        // holds 3 events for this SystemId, the delayed one and two added here.
        TransactionHelper.addStatusEvents(activity, TelematikEreignis.class, service);
        TelematikEreignis version = db.findSingle(TelematikEreignis.class, "ereignistypen_id = ?", new String[] { "4003" });
        assertEquals("1.26", version.Wert2);
        assertEquals(version.InternalId, version.LfdNr);

        assertStatus("4 offen (1 verzögert)", R.drawable.traffic_light_red);
        // writes of the last ten seconds wait for the next run
        assertTrue(helper.getUntransferredWriteLogs(true, TimeZone.getDefault()).isEmpty());
        // Refused while logs are still untransferred, in contrast to the call after both runs.
        assertFalse(helper.archiveDatabase());
        ageLogs();

        // The first run leaves delayed writes alone: the tour and the two status events go,
        // leaving 1 open record (the delayed event) and a yellow light.
        transfer(false, () -> helper.getWriteStatistics().RecordsToTransferNonDelayed == 0);
        assertStatus("1 offen (1 verzögert)", R.drawable.traffic_light_yellow);
        ODataService odata = new ODataService(URL);
        assertEquals(1, odata.getQuery(TelematikTour.class).filter("TourNr eq 'W8-P1'").count());
        // The second run, with delayed set, sends the delayed event too, so the total reaches 0
        // and the light turns green.
        transfer(true, () -> helper.getWriteStatistics().RecordsToTransferTotal == 0);
        assertEquals(3, odata.getQuery(TelematikEreignis.class).filter("SystemId eq 'w8-puffer-00001'").count());
        assertStatus("0 offen (0 verzögert)", R.drawable.traffic_light_green);

        File file = new File(db.getReadableDatabase().getPath());
        // Once everything is sent, archiving moves the database to a single puffer.db.*.bak file
        // beside it, and the old path no longer exists.
        assertTrue(helper.archiveDatabase());
        assertFalse(file.exists());
        assertEquals(1, file.getParentFile().list((dir, name) -> name.startsWith("puffer.db.") && name.endsWith(".bak")).length);
    }

    @Test
    public void offlineInsertAndChangeReachServerWithItsId() throws Exception {
        // With the server stopped, the insert and the update are only stored and logged.
        StandIn.stop();
        TelematikTour tour = new TelematikTour();
        tour.TourNr = "W8-O1";
        service.getBufferedController(TelematikTour.class).insert(tour);
        tour.Kennzeichen = "WND-O 1";
        service.getBufferedController(TelematikTour.class).update(tour);
        StandIn.start();
        ageLogs();

        TransactionHelper helper = new TransactionHelper(db);
        // One tour carrying the new Kennzeichen shows that the update log was applied to the
        // entity the insert log created, rather than posting a second tour.
        transfer(false, () -> helper.getWriteStatistics().RecordsToTransferTotal == 0);
        List<TelematikTour> touren = new ODataService(URL).getQuery(TelematikTour.class).filter("TourNr eq 'W8-O1'").retreive();
        assertEquals(1, touren.size());
        assertEquals("WND-O 1", touren.get(0).Kennzeichen);
    }
}
