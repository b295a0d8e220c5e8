/*
 * Drives the adding of a location end to end. Each test starts StandIn, builds every activity
 * itself from the intent the previous one recorded, and waits on the main looper until the lists,
 * which fill later, appear. The first test runs from StartActivity's add menu through
 * StrassenActivity and HausnummernActivity, then checks the stored Preferences, the topic
 * subscription and the rebuilt pages. The second checks OrteActivity's town list and how it passes
 * the result on. The static await helper is also used by StandortViewTest.
 */
package de.brinobex.abfallkalenderappstwendel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.appcompat.widget.Toolbar;

import de.brinobex.StandIn;
import de.brinobex.abfallkalenderapp.data.Benachrichtigung;
import de.brinobex.abfallkalenderapp.data.Preferences;
import de.brinobex.abfallkalenderapp.data.Standort;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * Picking a location through the street, house number and town lists.
 */
@RunWith(RobolectricTestRunner.class)
public class StandortAnlegenTest {
    @Before
    public void setUp() throws Exception {
        StandIn.start();
    }

    /** Street list with index and filter, house numbers, saved Standort, one page and dot each. */
    @Test
    public void strasseUndHausnummerWaehlenLegtStandortAn() throws Exception {
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        Preferences preferences = new Preferences(start);
        // One location is stored before adding, so the new one lands at index 1 and the start
        // screen must end with two pages and two dots.
        Standort vorhanden = preferences.addStandort();
        vorhanden.Ort = "St. Wendel";
        vorhanden.Strasse = "Lindenweg";
        vorhanden.HausNr = vorhanden.HausNrKomplett = "3";
        vorhanden.Benachrichtigungen = new Benachrichtigung[] { new Benachrichtigung() };
        preferences.write();
        ((Toolbar) start.findViewById(androidx.appcompat.R.id.action_bar)).getMenu().performIdentifierAction(R.id.menuAdd, 0);

        // Robolectric only records the started intent, so each next activity is built here from
        // that intent by hand.
        Intent strassenIntent = shadowOf(start).getNextStartedActivity();
        StrassenActivity strassen = Robolectric.buildActivity(StrassenActivity.class, strassenIntent).setup().get();
        await(() -> strassen.getListAdapter() != null);
        // Once the adapter is set, the latest dialog must already be closed.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(Arrays.asList("Am Markt", "Bahnhofstraße", "Hauptstraße", "Lindenweg", "Schulstraße", "Zum Weiher"), namen(strassen.getListAdapter(), "Name"));

        LinearLayout sideIndex = strassen.findViewById(R.id.sideIndex);
        // One index entry per distinct initial of the six streets (A, B, H, L, S, Z). "S" sits at
        // index 4, and clicking it selects row 4, Schulstraße, the first street starting with S.
        assertEquals(6, sideIndex.getChildCount());
        assertEquals("S", ((TextView) sideIndex.getChildAt(4)).getText().toString());
        sideIndex.getChildAt(4).performClick();
        idle();
        assertEquals(4, strassen.getListView().getSelectedItemPosition());

        EditText filter = strassen.findViewById(R.id.editTextStrassen);
        // "Schul Str" with a search action leaves only Schulstraße, although that name does not
        // contain "Schul Str" as one piece. Hauptstraße and Bahnhofstraße contain "Str" but not
        // "Schul".
        filter.setText("Schul Str");
        filter.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        await(() -> strassen.getListAdapter().getCount() == 1);
        strassen.getListView().performItemClick(null, 0, 0);

        Intent hausnummernIntent = shadowOf(strassen).getNextStartedActivity();
        HausnummernActivity hausnummern = Robolectric.buildActivity(HausnummernActivity.class, hausnummernIntent).setup().get();
        await(() -> hausnummern.getListAdapter() != null);
        assertEquals("Schulstraße", ((TextView) hausnummern.findViewById(R.id.textViewStrasse)).getText().toString());
        assertEquals(Arrays.asList("1", "11b"), namen(hausnummern.getListAdapter(), "Hausnummer"));
        // Row 1 is "11b". The stored location is then expected to hold HausNr "11" and
        // HausNrKomplett "11b".
        hausnummern.getListView().performItemClick(null, 1, 1);
        assertTrue(hausnummern.isFinishing());

        // Reloads from storage, so the checks see what the activities wrote rather than the values
        // this instance held before.
        preferences.read();
        assertEquals(2, preferences.Standorte.size());
        assertEquals(1, preferences.AktuellerStandort);
        Standort neu = preferences.Standorte.get(1);
        assertEquals(Arrays.asList("St. Wendel", "Schulstraße", "11", "11b"), Arrays.asList(neu.Ort, neu.Strasse, neu.HausNr, neu.HausNrKomplett));
        assertEquals(1, neu.Benachrichtigungen.length);
        assertEquals(0, neu.Benachrichtigungen[0].Aktiv);
        // The new location's topic must appear among the logged subscribe calls.
        assertTrue(StandortSeitenTest.topicAufrufe().contains("subscribeToTopic " + neu.getNotificationTopic()));

        // Results are handed back by hand in reverse order. The house number result finishes
        // StrassenActivity, and its result then reaches StartActivity, which rebuilds the pages.
        shadowOf(strassen).receiveResult(hausnummernIntent, shadowOf(hausnummern).getResultCode(), null);
        assertTrue(strassen.isFinishing());
        shadowOf(start).receiveResult(strassenIntent, shadowOf(strassen).getResultCode(), null);

        ViewFlipper vfStandorte = start.findViewById(R.id.vfStandorte);
        LinearLayout punkte = start.findViewById(R.id.llStandorte);
        assertEquals(2, vfStandorte.getChildCount());
        assertEquals(1, vfStandorte.getDisplayedChild());
        assertEquals(2, punkte.getChildCount());
        // Only the displayed page's dot uses filled_circle; every other dot uses circle.
        assertEquals(R.drawable.circle, shadowOf(((ImageView) punkte.getChildAt(0)).getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.filled_circle, shadowOf(((ImageView) punkte.getChildAt(1)).getDrawable()).getCreatedFromResId());
        View seite = vfStandorte.getChildAt(1);
        assertEquals("Schulstraße 11b", ((TextView) seite.findViewById(R.id.tvStandort)).getText().toString());
        ListView lvKalender = seite.findViewById(R.id.lvKalender);
        // The calendar lists of both pages fill later, so the test waits for both adapters before
        // reading the counts.
        await(() -> lvKalender.getAdapter() != null && ((ListView) vfStandorte.getChildAt(0).findViewById(R.id.lvKalender)).getAdapter() != null);
        assertTrue(lvKalender.getAdapter().getCount() > 0);
    }

    /** Towns sorted by name, the picked town opens the streets, the result passes back. */
    @Test
    public void ortWaehlenOeffnetStrassenUndGibtErgebnisZurueck() throws Exception {
        OrteActivity orte = Robolectric.buildActivity(OrteActivity.class).setup().get();
        await(() -> orte.getListAdapter() != null);
        // "Beispieldorf" comes before "Musterstadt", which shows the list is sorted by name.
        assertEquals(Arrays.asList("Beispieldorf", "Musterstadt"), namen(orte.getListAdapter(), "Name"));

        orte.getListView().performItemClick(null, 1, 1);
        Intent intent = shadowOf(orte).getNextStartedActivity();
        assertEquals(StrassenActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("Musterstadt", intent.getStringExtra("ort"));

        // Result code 1 from the street screen finishes OrteActivity, which passes the same code
        // on as its own result.
        shadowOf(orte).receiveResult(intent, 1, null);
        assertTrue(orte.isFinishing());
        assertEquals(1, shadowOf(orte).getResultCode());
    }

    @SuppressWarnings("unchecked")
    private static List<String> namen(ListAdapter adapter, String key) {
        List<String> namen = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++)
            namen.add(((Map<String, String>) adapter.getItem(i)).get(key));
        return namen;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until the condition holds, at most 10 s. */
    static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls every 10 ms: each round first runs the pending main-looper tasks, then checks the
        // condition. After 10_000_000_000 ns (10 s) it fails with "timeout". The deadline is only
        // checked after a failed check, so a condition that already holds never sleeps.
        for (long ende = System.nanoTime() + 10_000_000_000L; ; Thread.sleep(10)) {
            idle();
            if (condition.getAsBoolean())
                return;
            assertTrue("timeout", System.nanoTime() < ende);
        }
    }
}
