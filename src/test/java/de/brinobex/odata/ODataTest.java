/*
 * Runs ODataService queries, function calls and writes against the endpoint at URL, and checks how
 * JSON maps onto model classes. Queries are built from chained options and read synchronously with
 * retreive or count, or asynchronously with execute. For execute the test waits with get, then
 * idles the main looper to deliver listener calls. Controllers insert, update and delete entities,
 * sync or async. Dates are read in the Berlin zone given to the service unless the JSON carries
 * its own offset.
 */
package de.brinobex.odata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Looper;
import android.util.Base64;

import de.brinobex.StandIn;
import de.brinobex.abfallkalenderapp.models.Abfuhrtermin;
import de.brinobex.abfallkalenderapp.models.Objekt;
import de.brinobex.abfallkalenderapp.models.Ort;
import de.brinobex.abfallkalenderapp.models.Strasse;
import de.brinobex.common.JLinq;
import de.brinobex.common.models.BinaerDaten;
import de.brinobex.common.models.TelematikAuftrag;
import de.brinobex.common.models.TelematikEreignis;
import de.brinobex.common.models.TelematikTour;

import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLException;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ODataTest {
    static final String URL = "https://localhost:48443/odata/";
    static final TimeZone BERLIN = TimeZone.getTimeZone("Europe/Berlin");
    /**
     * The last argument sets the zone dates are read in. The other three are left null.
     */
    private final ODataService service = new ODataService(URL, null, null, null, BERLIN);

    @Before
    public void startServer() throws Exception {
        // Runs before every test, so each test can reach URL.
        StandIn.start();
    }

    private static Date berlin(int year, int month, int day) {
        Calendar c = Calendar.getInstance(BERLIN);
        c.clear();
        // clear zeroes the time fields, giving midnight in Berlin. Calendar months start at 0,
        // hence month - 1.
        c.set(year, month - 1, day);
        return c.getTime();
    }

    /** Records the listener calls of the async paths. */
    static class Listener<T> implements ODataQuery.OnResultListener<T>, ODataController.OnResultListener<T> {
        final List<Object> results = new ArrayList<>();
        final List<String> errors = new ArrayList<>();
        final List<Thread> threads = new ArrayList<>();
        public void onSuccess(List<T> data) { results.add(data); }
        /**
         * The single-result callbacks also record their thread, so the async test can check which
         * thread delivered them.
         */
        public void onSuccess(T result) { results.add(result); threads.add(Thread.currentThread()); }
        public void onError(String message) { errors.add(message); threads.add(Thread.currentThread()); }
    }

    @Test
    public void queryOptionsReachServerAndModelsComeBack() throws Exception {
        // In descending order, skip(1) drops 31 December and top(2) keeps the next two dates.
        List<Abfuhrtermin> termine = service.getQuery(Abfuhrtermin.class)
                .filter("year(Termin) eq 2024 and Abfuhrplan/AbfuhrplaeneId eq 3")
                .orderby("Termin desc").skip(1).top(2).expand("Abfuhrplan/Abfallart").retreive();
        assertEquals(2, termine.size());
        // Papier every 28 days, last 2024-12-31; the UTC midnight is read back in the service's zone
        assertEquals(berlin(2024, 12, 3), termine.get(0).Termin);
        assertEquals(berlin(2024, 11, 5), termine.get(1).Termin);
        // The two-level expand fills Abfuhrplan and, inside it, Abfallart.
        assertEquals("Papier", termine.get(1).Abfuhrplan.Abfallart.Name);

        // The second argument names a server function instead of an entity set, and the listed
        // parameters go with the request.
        Abfuhrtermin erster = service.getQuery(Abfuhrtermin.class, "AbfuhrtermineAbJahr").params(new ODataQuery.Param("strasse", "Am Markt"),
                new ODataQuery.Param("hausNr", "2a", false), new ODataQuery.Param("abfuhrplaeneid", 0), new ODataQuery.Param("jahr", 2024))
                .expand("Abfuhrplan").top(1).retreive().get(0);
        assertEquals(berlin(2024, 1, 2), erster.Termin);
        assertEquals("Restmüll", erster.Abfuhrplan.Bezeichnung2);

        // select returns only the listed fields, so the id stays null.
        List<Objekt> objekte = service.getQuery(Objekt.class, "AktuelleObjekte")
                .params(new ODataQuery.Param("strasse", "Hauptstraße")).select("HausNr,HausNrZus").retreive();
        List<String> nummern = new ArrayList<>();
        for (Objekt o : objekte)
            nummern.add(o.HausNr + (o.HausNrZus == null ? "" : o.HausNrZus));
        assertEquals(List.of("3", "5", "12", "21", "24a"), nummern);
        assertNull(objekte.get(0).ObjekteId);

        // count asks the server for the number of matches, not the entities.
        assertEquals(2, service.getQuery(Strasse.class).filter("Ort/OrteId eq 2").count());
        // retreiveJLinq wraps the result, so the JLinq methods can be run on it locally.
        JLinq<Strasse> strassen = service.getQuery(Strasse.class).orderby("Name").retreiveJLinq();
        assertEquals("Am Markt", strassen.first().Name);
        assertEquals(2, strassen.where(s -> "Oberdorf".equals(s.OrtsteilName)).size());
        // a deferred reference carries no id and leaves the field null
        assertNull(strassen.first().Ort);
    }

    @Test
    public void arraysBase64ShortsAndDateOffsetsAreMapped() throws Exception {
        BinaerDaten daten = new BinaerDaten();
        daten.setData("Hallo Welt".getBytes("UTF-8"));
        // CompressedData's elements are narrowed through short back to the raw gzip bytes, which
        // the request carries Base64-encoded.
        byte[] gzip = new byte[daten.CompressedData.length];
        for (int i = 0; i < gzip.length; i++)
            gzip[i] = (byte) (short) daten.CompressedData[i];
        // PUT writes the entity under the given id. Laenge 10 is the length of the 10-byte text.
        service.postData("PUT", "BinaerDatens", "{\"BinaerDatenId\":1,\"Laenge\":\"10\",\"CompressedData\":\""
                + Base64.encodeToString(gzip, Base64.NO_WRAP) + "\"}");
        service.postData("PUT", "Orte", "{\"OrteId\":9,\"Name\":\"Neudorf\",\"Strassen\":"
                + "[{\"StrassenId\":1,\"Name\":\"Am Markt\"},{\"StrassenId\":2,\"Name\":\"Bahnhofstraße\"}]}");

        BinaerDaten gelesen = service.getQuery(BinaerDaten.class).filter("BinaerDatenId eq 1").retreive().get(0);
        // Reading decodes the Base64 data into CompressedData, and getData unpacks it to the
        // original text.
        assertEquals("Hallo Welt", new String(gelesen.getData(), "UTF-8"));
        Ort ort = service.getQuery(Ort.class).filter("OrteId eq 9").retreive().get(0);
        // Deleting right after the read keeps the set as the other tests expect it. The checks
        // below use the copy already read.
        service.postData("DELETE", "Orte(9)", "{}");
        assertEquals(2, ort.Strassen.length);
        assertEquals("Bahnhofstraße", ort.Strassen[1].Name);
        // an array of one model is written as an array of objects, so it reads back
        ort.Strassen = new Strasse[] { ort.Strassen[1] };
        // The object goes to JSON and back, with the same zone and service both ways.
        ort = JsonHelper.getObject(JsonHelper.getObject(ort, Ort.class, BERLIN, service), Ort.class, BERLIN, service);
        assertEquals("Bahnhofstraße", ort.Strassen[0].Name);

        // an explicit offset "+hhmm" is taken in hours and minutes, instead of the service's zone
        Abfuhrtermin termin = JsonHelper.getObject(new JSONObject("{\"Termin\":\"/Date(1767225600000+0130)/\"}"), Abfuhrtermin.class, BERLIN, service);
        // +0130 is 1 h 30 min = 5 400 000 ms, which is subtracted from the millisecond value.
        assertEquals(new Date(1767225600000L - 90 * 60_000), termin.Termin);
    }

    @Test
    public void asyncQueryShowsProgressAndCallsListener() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // With a context, the query can show a progress dialog.
        ODataService withContext = new ODataService(URL, activity);
        Listener<Strasse> listener = new Listener<>();
        ODataQuery<Strasse> query = withContext.getQuery(Strasse.class, null, "Straßen werden geladen…");
        // execute runs in the background. get blocks up to 10 s for the list, and idling the main
        // looper then delivers onSuccess and closes the dialog.
        query.execute(listener);
        assertEquals(6, query.get(10, TimeUnit.SECONDS).size());
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(6, ((List<?>) listener.results.get(0)).size());
        ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertEquals("Straßen werden geladen…", shadowOf(dialog).getMessage());
        assertTrue(shadowOf(dialog).hasBeenDismissed());
    }

    @Test
    public void serverErrorsBecomeExceptions() throws Exception {
        try {
            // An unknown function name gives an IOException carrying the HTTP status text.
            service.getQuery(Strasse.class, "Unbekannt").retreive();
            fail();
        } catch (IOException e) {
            assertEquals("Not Found", e.getMessage());
        }
        ODataQuery<Strasse> query = service.getQuery(Strasse.class).filter("Name eq");
        // A malformed filter makes count return 0 instead of throwing.
        assertEquals(0, query.count());
        Listener<Strasse> listener = new Listener<>();
        query.execute(listener);
        // Asynchronously, the same failure gives an empty list from get and the status text to
        // onError.
        assertTrue(query.get(10, TimeUnit.SECONDS).isEmpty());
        assertEquals(List.of("Bad Request"), listener.errors);
    }

    @Test
    public void controllerWritesSync() throws Exception {
        ODataController<TelematikTour> controller = service.getController(TelematikTour.class);
        TelematikTour tour = new TelematikTour();
        tour.TourNr = "W8-1";
        tour.Fremdtour = true;
        tour.Datum = new Date(1717236000000L);
        // With no id set, insertOrUpdate inserts, and the returned copy carries the server's id.
        // The date and the boolean survive the round trip.
        TelematikTour saved = controller.insertOrUpdateSync(tour);
        assertNotNull(saved.TelematikTourenId);
        assertEquals(tour.Datum, saved.Datum);
        assertTrue(saved.Fremdtour);

        saved.Kennzeichen = "WND-W 8";
        // With an id present, the same call updates.
        assertEquals("WND-W 8", controller.insertOrUpdateSync(saved).Kennzeichen);
        String byId = "TelematikTourenId eq " + saved.TelematikTourenId;
        TelematikTour read = service.getQuery(TelematikTour.class).filter(byId).retreive().get(0);
        assertEquals("WND-W 8", read.Kennzeichen);
        assertEquals(tour.Datum, read.Datum);

        controller.deleteSync(saved);
        // After the delete, a filter on the id counts nothing.
        assertEquals(0, service.getQuery(TelematikTour.class).filter(byId).count());
        // a missing entity: 404 on every attempt, then the retries give up
        try {
            controller.updateSync(saved);
            fail();
        } catch (IOException expected) {
        }
        // other failures keep the status text: MERGE without an id
        try {
            controller.updateSync(tour);
            fail();
        } catch (IOException e) {
            assertEquals("Method Not Allowed", e.getMessage());
        }
    }

    @Test
    public void controllerWritesAsync() throws Exception {
        TelematikTour tour = new TelematikTour();
        tour.TourNr = "W8-2";
        Listener<TelematikTour> listener = new Listener<>();
        ODataController<TelematikTour> insert = service.getController(TelematikTour.class);
        insert.setOnResultListener(listener);
        // A fresh controller is used for each operation. get waits up to 10 s for the saved
        // entity.
        insert.insertOrUpdate(tour);
        TelematikTour saved = insert.get(10, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(saved, listener.results.get(0));

        saved.Kennzeichen = "WND-A 2";
        ODataController<TelematikTour> update = service.getController(TelematikTour.class);
        update.setOnResultListener(listener);
        update.insertOrUpdate(saved);
        assertEquals("WND-A 2", update.get(10, TimeUnit.SECONDS).Kennzeichen);

        ODataController<TelematikTour> delete = service.getController(TelematikTour.class);
        delete.setOnResultListener(listener);
        delete.delete(saved);
        delete.get(10, TimeUnit.SECONDS);
        ODataController<TelematikTour> again = service.getController(TelematikTour.class);
        again.setOnResultListener(listener);
        again.delete(saved);
        // Deleting an entity that is already gone gives null from get and an onError call instead
        // of onSuccess.
        assertNull(again.get(10, TimeUnit.SECONDS));
        shadowOf(Looper.getMainLooper()).idle();
        // The insert, the update and the first delete succeed, and the second delete fails.
        assertEquals(3, listener.results.size());
        assertEquals(1, listener.errors.size());
        // the listener may touch views: every call comes on the UI thread
        assertEquals(Set.of(Looper.getMainLooper().getThread()), Set.copyOf(listener.threads));
    }

    @Test
    public void queryLiteralsAndFailedReadsAndHandshakes() throws Exception {
        // A single quote is doubled inside the quoted literal, and the pair is URL-encoded as
        // %27%27.
        assertEquals("name='O%27%27Neill'", new ODataQuery.Param("name", "O'Neill").getUrlParam());
        try {
            // An IOException from the stream reaches the caller with its message unchanged.
            service.readData(new InputStream() { public int read() throws IOException { throw new IOException("Abbruch"); } });
            fail();
        } catch (Exception e) {
            assertEquals("Abbruch", e.getMessage());
        }
        // a server that answers every handshake, the retry's too, with plain text
        try (ServerSocket plain = new ServerSocket(0)) {
            // Port 0 lets the system pick a free port. The thread answers each connection with a
            // plain HTTP line and ends when closing the socket makes accept throw.
            new Thread(() -> {
                try { while (true) plain.accept().getOutputStream().write("HTTP/1.1 400\r\n\r\n".getBytes()); } catch (IOException e) { }
            }).start();
            ODataService down = new ODataService("https://localhost:" + plain.getLocalPort() + "/odata/");
            // Both the read path (method null) and the write path end in SSLException.
            for (String method : new String[] { null, "PUT" }) {
                try {
                    if (method == null) down.getData("Orte", null); else down.postData(method, "Orte", "{}");
                    fail();
                } catch (SSLException expected) {
                }
            }
        }
    }

    @Test
    public void insertRetriesWithoutMissingReference() throws Exception {
        TelematikTour tour = new TelematikTour();
        tour.TourNr = "W8-3";
        // insertSync returns the tour with its new id, so it can serve as a valid reference below.
        tour = service.getController(TelematikTour.class).insertSync(tour);
        TelematikAuftrag fehlt = new TelematikAuftrag();
        // No Auftrag with this id exists.
        fehlt.TelematikAuftraegeId = 99999;
        TelematikEreignis ereignis = new TelematikEreignis();
        ereignis.EreignistypenId = "8003";
        ereignis.TelematikTour = tour;
        ereignis.TelematikAuftrag = fehlt;

        // The event is saved although its Auftrag does not exist. Reading it back shows the tour
        // link kept and the Auftrag link gone.
        TelematikEreignis saved = service.getController(TelematikEreignis.class).insertSync(ereignis);
        TelematikEreignis read = service.getQuery(TelematikEreignis.class)
                .filter("TelematikEreignisseId eq " + saved.TelematikEreignisseId).expand("TelematikTour").retreive().get(0);
        assertEquals(tour.TelematikTourenId, read.TelematikTour.TelematikTourenId);
        assertNull(read.TelematikAuftrag);
        assertEquals("8003", read.EreignistypenId);
    }
}
