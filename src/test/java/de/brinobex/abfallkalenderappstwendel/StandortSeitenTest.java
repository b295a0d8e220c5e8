/*
 * Tests StartActivity's location pages against stored Preferences. Each test stores locations from
 * the STANDORTE table through speichern, builds the activity, and drives menus, swipes, back keys
 * and dialogs. It reads the outcome from the shown page, the dot row, freshly built Preferences
 * and the FirebaseMessaging log. topicAufrufe empties that log on every call, so each call sees
 * only the topic calls made since the previous one. Tests call it once right after starting, to
 * drop the calls made at launch.
 */
package de.brinobex.abfallkalenderappstwendel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.appcompat.widget.Toolbar;

import de.brinobex.StandIn;
import de.brinobex.abfallkalenderapp.data.Benachrichtigung;
import de.brinobex.abfallkalenderapp.data.FilePreferences;
import de.brinobex.abfallkalenderapp.data.Preferences;
import de.brinobex.abfallkalenderapp.data.Standort;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Push topics, swiping between pages, deleting, info pages, calendar download and the old settings
 * file, each from StartActivity as a user reaches it.
 */
@RunWith(RobolectricTestRunner.class)
public class StandortSeitenTest {
    /**
     * Each row holds town, street, HausNr and HausNrKomplett in the order fuellen reads them.
     * speichern(n) uses the first n rows.
     */
    private static final String[][] STANDORTE = {
            {"Musterstadt", "Am Markt", "2", "2a"},
            {"Beispieldorf", "Hauptstraße", "24", "24a"},
            {"Musterstadt", "Lindenweg", "3", "3"}};

    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        StandIn.start();
    }

    /** The topic calls since the last look, as the messaging stand-in logs them. */
    static List<String> topicAufrufe() {
        // Collects every message logged under the tag "FirebaseMessaging", then clears the whole
        // ShadowLog. Assertions on exact lists depend on this reset between steps.
        List<String> aufrufe = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FirebaseMessaging"))
            aufrufe.add(item.msg);
        ShadowLog.clear();
        return aufrufe;
    }

    /** Stores the first n locations of STANDORTE as the street selection does; the last one becomes current. */
    private Preferences speichern(int n) {
        Preferences p = new Preferences(context);
        for (int i = 0; i < n; i++) fuellen(p.addStandort(), STANDORTE[i]);
        p.write();
        return p;
    }

    private static void fuellen(Standort s, String[] werte) {
        s.Ort = werte[0];
        s.Strasse = werte[1];
        s.HausNr = werte[2];
        s.HausNrKomplett = werte[3];
        // Gives each location one Benachrichtigung with default values.
        // oldSettingsFileIsMigratedAndShown changes its Aktiv and Stunde afterwards.
        s.Benachrichtigungen = new Benachrichtigung[] {new Benachrichtigung()};
    }

    private static StartActivity starten(Intent intent) {
        StartActivity activity = Robolectric.buildActivity(StartActivity.class, intent).setup().get();
        // Idles once, so work posted while the activity was set up has run before the test looks
        // at it.
        idle();
        return activity;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Menu menu(StartActivity activity) {
        return ((Toolbar) activity.findViewById(androidx.appcompat.R.id.action_bar)).getMenu();
    }

    /** The shown page, checked against the filled dot. */
    private static int seite(StartActivity activity) {
        ViewFlipper vf = activity.findViewById(R.id.vfStandorte);
        LinearLayout dots = activity.findViewById(R.id.llStandorte);
        // The dot row must have one dot per page; the loop below pairs dot i with page i.
        assertEquals(vf.getChildCount(), dots.getChildCount());
        for (int i = 0; i < dots.getChildCount(); i++) {
            int bild = shadowOf(((ImageView) dots.getChildAt(i)).getDrawable()).getCreatedFromResId();
            // Exactly the displayed page's dot must be filled_circle, and every other dot circle.
            assertEquals(i == vf.getDisplayedChild() ? R.drawable.filled_circle : R.drawable.circle, bild);
        }
        return vf.getDisplayedChild();
    }

    private static ViewFlipper aktuelleSeite(StartActivity activity) {
        ViewFlipper vf = activity.findViewById(R.id.vfStandorte);
        // Each page of vfStandorte is itself a ViewFlipper. Side 1 is the starting side, side 0
        // shows after ivBenachrichtigung and side 2 shows after ivKalender.
        return (ViewFlipper) vf.getCurrentView();
    }

    /** Swipes along the page's top padding, where no child takes the touch (the calendar days do). */
    private static void wischen(StartActivity activity, float dx, float dy) {
        ViewFlipper vf = activity.findViewById(R.id.vfStandorte);
        // A left swipe (dx < 0) starts 10 px from the right edge, any other 10 px from the left,
        // so the full dx stays inside the flipper. y = 4 keeps the touch in the top padding.
        float x = dx < 0 ? vf.getWidth() - 10 : 10, y = 4;
        long t = SystemClock.uptimeMillis();
        vf.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // A single MOVE at half the offset, then UP at the full offset, 20 ms apart. All events
        // share the same down time t.
        vf.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, x + dx / 2, y + dy / 2, 0));
        vf.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, x + dx, y + dy, 0));
        // Advances the looper clock by one second, so delayed tasks posted by the swipe also run
        // before the page and Preferences are checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private static void zurueck(StartActivity activity) {
        // A full back press is sent as a down event followed by an up event.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        idle();
    }

    @Test
    public void topicsAgainOnRebuildAndTopicPicksThePage() {
        speichern(2);
        Preferences p = new Preferences(context);
        String topic0 = p.Standorte.get(0).getNotificationTopic();
        StartActivity activity = starten(null);
        topicAufrufe();

        // The result of the street selection rebuilds the pages and subscribes every topic again.
        menu(activity).performIdentifierAction(R.id.menuAdd, 0);
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), 1, null);
        idle();
        // Both stored topics are subscribed again, in storage order, and the shown page stays 1
        // because no location was added.
        assertEquals(List.of("subscribeToTopic " + topic0, "subscribeToTopic " + p.Standorte.get(1).getNotificationTopic()), topicAufrufe());
        assertEquals(1, seite(activity));

        // A push tap carries the topic, which picks its page over the stored current one.
        assertEquals(1, p.AktuellerStandort);
        // The stored current location is 1. Starting with extra "topic" set to location 0's topic
        // shows page 0 and also stores 0 as current.
        assertEquals(0, seite(starten(new Intent(context, StartActivity.class).putExtra("topic", topic0))));
        assertEquals(0, new Preferences(context).AktuellerStandort);
    }

    @Test
    public void swipeWrapsStoresPageAndBackFlipsToCalendarFirst() {
        speichern(3);
        StartActivity activity = starten(null);
        assertEquals(2, seite(activity));

        // Each row is {dx, dy, expected page}. Traced from page 2 of 3: -400 wraps to 0, +400
        // wraps back to 2, +400 goes to 1, +400 with dy 300 stays on 1, and a -100 move stays on
        // 1. After each swipe the stored AktuellerStandort must equal the shown page.
        int[][] wische = {{-400, 0, 0}, {400, 0, 2}, {400, 0, 1}, {400, 300, 1}, {-100, 0, 1}};
        for (int[] w : wische) {
            wischen(activity, w[0], w[1]);
            assertEquals(w[2], seite(activity));
            assertEquals(w[2], new Preferences(context).AktuellerStandort);
        }
        // Page 1 is STANDORTE row 1, shown as street followed by HausNrKomplett.
        assertEquals("Hauptstraße 24a", ((TextView) aktuelleSeite(activity).findViewById(R.id.tvStandort)).getText().toString());

        // Back flips the reminder and the list side back to the calendar, then leaves.
        ViewFlipper seite = aktuelleSeite(activity);
        seite.findViewById(R.id.ivBenachrichtigung).performClick();
        assertEquals(0, seite.getDisplayedChild());
        zurueck(activity);
        assertEquals(1, seite.getDisplayedChild());
        seite.findViewById(R.id.ivKalender).performClick();
        assertEquals(2, seite.getDisplayedChild());
        zurueck(activity);
        assertEquals(1, seite.getDisplayedChild());
        // Back only finishes the activity when pressed while side 1 is already shown.
        assertFalse(activity.isFinishing());
        zurueck(activity);
        assertTrue(activity.isFinishing());
    }

    private static void loeschen(StartActivity activity, int button) {
        // Opens the delete dialog through the menu, checks its message, presses the given button
        // and idles, so the rebuild and topic calls have happened before the asserts.
        menu(activity).performIdentifierAction(R.id.menuDelete, 0);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.dialog_delete_standort), shadowOf(dialog).getMessage().toString());
        dialog.getButton(button).performClick();
        idle();
    }

    @Test
    public void deleteAsksAndRebuilds() {
        speichern(2);
        StartActivity activity = starten(null);
        // topic1 is given as a literal rather than read from Preferences, so its exact text is
        // checked through the unsubscribe call.
        String topic0 = new Preferences(context).Standorte.get(0).getNotificationTopic(), topic1 = "Beispieldorf%Hauptstrae%24a";
        topicAufrufe();

        // The negative button leaves both locations stored and page 1 shown.
        loeschen(activity, DialogInterface.BUTTON_NEGATIVE);
        assertEquals(2, new Preferences(context).Standorte.size());
        assertEquals(1, seite(activity));

        loeschen(activity, DialogInterface.BUTTON_POSITIVE);
        Preferences p = new Preferences(context);
        assertEquals(1, p.Standorte.size());
        assertEquals("Am Markt", p.Standorte.get(0).Strasse);
        // Deleting the current location 1 unsubscribes its topic, subscribes the remaining one
        // again and moves to page 0.
        assertEquals(List.of("unsubscribeFromTopic " + topic1, "subscribeToTopic " + topic0), topicAufrufe());
        assertEquals(0, seite(activity));
        assertEquals("Am Markt 2a", ((TextView) aktuelleSeite(activity).findViewById(R.id.tvStandort)).getText().toString());

        // Deleting the last location only unsubscribes its topic. The flipper then holds the
        // tvNewStandort page and the menu has no delete item.
        loeschen(activity, DialogInterface.BUTTON_POSITIVE);
        assertEquals(List.of("unsubscribeFromTopic " + topic0), topicAufrufe());
        ViewFlipper vf = activity.findViewById(R.id.vfStandorte);
        assertTrue(vf.findViewById(R.id.tvNewStandort) != null);
        assertNull(menu(activity).findItem(R.id.menuDelete));
    }

    @Test
    public void infoItemsOpenWebView() {
        speichern(1);
        StartActivity activity = starten(null);
        String basis = "https://www.sankt-wendel.de/";
        // The popup must be opened before the table is built, because its second row reads the
        // menu from getLatestPopupMenu.
        aktuelleSeite(activity).findViewById(R.id.ivPopupMenu).performClick();
        // Each row holds a menu, an item id and the path appended to basis. One item sits in the
        // toolbar menu, the other in the page's popup.
        Object[][] eintraege = {
                {menu(activity), R.id.menuDatenschutzerklaerung, "datenschutz/"},
                {ShadowPopupMenu.getLatestPopupMenu().getMenu(), R.id.menuAbfrageGewichtsdaten, "buergerservice/abfallentsorgung/gewichtsdaten/"}};
        Intent i = null;
        for (Object[] e : eintraege) {
            Menu m = (Menu) e[0];
            int id = (Integer) e[1];
            assertTrue(m.performIdentifierAction(id, 0));
            // i keeps the last intent, the popup item's, which is then used to build
            // WebViewActivity.
            i = shadowOf(activity).getNextStartedActivity();
            assertEquals(WebViewActivity.class.getName(), i.getComponent().getClassName());
            assertEquals(m.findItem(id).getTitle().toString(), i.getStringExtra("title"));
            assertEquals(basis + e[2], i.getStringExtra("url"));
        }

        WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class, i).setup().get();
        // The title matches the popup item's title, which was passed in the "title" extra.
        assertEquals("Abfrage Gewichtsdaten", web.getTitle().toString());
        // The WebView is the first child of the content frame, and its last loaded URL must be the
        // "url" extra.
        WebView webView = (WebView) ((android.view.ViewGroup) web.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(basis + "buergerservice/abfallentsorgung/gewichtsdaten/", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void kalenderUebernehmenOpensDownloadUrl() {
        speichern(2);
        StartActivity activity = starten(null);
        ViewFlipper seite = aktuelleSeite(activity);
        // Switches to side 2, where btKalenderUebernehmen sits. The current location is row 1, so
        // the expected URI carries its street and HausNrKomplett.
        seite.findViewById(R.id.ivKalender).performClick();
        seite.findViewById(R.id.btKalenderUebernehmen).performClick();

        Intent i = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        assertEquals(Uri.parse("https://apps.vendor.example/web.town/abfallkalender/downloadcal?strasse=Hauptstra%C3%9Fe&hausnr=24a"), i.getData());
    }

    @Test
    public void oldSettingsFileIsMigratedAndShown() {
        // Writes two locations in the old FilePreferences format, the second with Aktiv 1 and
        // Stunde 18, and current location 0.
        FilePreferences alt = new FilePreferences(context);
        fuellen(alt.addStandort(), STANDORTE[0]);
        Standort zweiter = alt.addStandort();
        fuellen(zweiter, STANDORTE[1]);
        zweiter.Benachrichtigungen[0].Aktiv = 1;
        zweiter.Benachrichtigungen[0].Stunde = 18;
        alt.AktuellerStandort = 0;
        alt.write();

        // Only starting StartActivity happens between the old file and the checks. Afterwards
        // Preferences must hold both locations, current 0, and the reminder values, with Aktiv
        // shown as a checked cbBenachrichtigung on page 1.
        StartActivity activity = starten(null);
        assertEquals(0, seite(activity));
        ViewFlipper vf = activity.findViewById(R.id.vfStandorte);
        assertEquals(2, vf.getChildCount());
        assertEquals("Am Markt 2a", ((TextView) aktuelleSeite(activity).findViewById(R.id.tvStandort)).getText().toString());

        Preferences p = new Preferences(context);
        assertEquals(0, p.AktuellerStandort);
        assertEquals("Hauptstraße", p.Standorte.get(1).Strasse);
        assertEquals(18, p.Standorte.get(1).Benachrichtigungen[0].Stunde);
        assertTrue(((android.widget.CheckBox) ((ViewFlipper) vf.getChildAt(1)).findViewById(R.id.cbBenachrichtigung)).isChecked());
    }
}
