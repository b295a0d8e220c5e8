/*
 * Checks a location page against pickup dates the test computes itself from the rule in ERSTER's
 * comment, and checks the empty screens once StandIn is stopped. seite() stores one location,
 * builds StartActivity and waits until the page's llProgress is gone. The test then compares the
 * date list rows, the dot spans in the month grid and the day panels shown after clicking each
 * enabled cell. StandIn is started before each test and again after it, including after
 * ohneServerKeineDaten stopped it.
 */
package de.brinobex.abfallkalenderappstwendel;

import static de.brinobex.abfallkalenderappstwendel.StandortAnlegenTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.text.Spanned;
import android.text.format.DateFormat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import de.brinobex.StandIn;
import de.brinobex.abfallkalenderapp.data.Benachrichtigung;
import de.brinobex.abfallkalenderapp.data.Preferences;
import de.brinobex.abfallkalenderapp.data.Standort;
import de.brinobex.calendar.CalendarDay;
import de.brinobex.calendar.spans.DotSpan;

import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * The location page with its date list, calendar dots and day panels; and the pages without
 * the server.
 */
@RunWith(RobolectricTestRunner.class)
public class StandortViewTest {
    /** The stand-in's rules: Rest and Bio alternate on Tuesdays from 2020-01-07, Papier with Rest every 4th week, Gelb every other Friday. */
    private static final LocalDate ERSTER = LocalDate.of(2020, 1, 7);

    @Before
    public void setUp() throws Exception {
        StandIn.start();
    }

    @After
    public void tearDown() throws Exception {
        StandIn.start();
    }

    @Test
    public void seiteZeigtTermineKalenderUndTag() throws Exception {
        View seite = seite();
        ListView lvKalender = seite.findViewById(R.id.lvKalender);

        // Pickup days of this year and the next as the app sees the server's dates, each with its kinds.
        TreeMap<CalendarDay, String> erwartet = new TreeMap<>((a, b) -> a.isBefore(b) ? -1 : a.equals(b) ? 0 : 1);
        // Covers 1 January of the current year through 31 December of the next year.
        for (LocalDate d = LocalDate.of(LocalDate.now().getYear(), 1, 1); d.getYear() <= LocalDate.now().getYear() + 1; d = d.plusDays(1)) {
            long t = ChronoUnit.DAYS.between(ERSTER, d);
            // t is the day offset from ERSTER. A multiple of 28 gives "RP", else a multiple of 14
            // gives "R", else a multiple of 7 gives "B", and "G" is added when t - 3 is a multiple
            // of 14. So t=0 gives "RP", 7 "B", 14 "R", 3 and 17 "G". Negative offsets still work,
            // since Java's % gives 0 for any multiple: t=-14 gives "R", t=-11 gives "G".
            String arten = (t % 28 == 0 ? "RP" : t % 14 == 0 ? "R" : t % 7 == 0 ? "B" : "") + ((t - 3) % 14 == 0 ? "G" : "");
            if (!arten.isEmpty())
                erwartet.put(tag(d), arten);
        }
        // One row per pickup day, so the row count must equal the number of expected days.
        assertEquals(erwartet.size(), lvKalender.getAdapter().getCount());

        // Every row shows its date and its kinds in their columns; other columns are hidden.
        List<CalendarDay> tage = new ArrayList<>(erwartet.keySet());
        for (int i = 0; i < tage.size(); i++) {
            // A null convertView makes the adapter build a fresh row for each index.
            View zeile = lvKalender.getAdapter().getView(i, null, lvKalender);
            String arten = erwartet.get(tage.get(i));
            // Only the part of tvDatum after its first ", " is compared with the device date
            // format.
            assertEquals(DateFormat.getDateFormat(seite.getContext()).format(tage.get(i).getDate()),
                    text(zeile, R.id.tvDatum).substring(text(zeile, R.id.tvDatum).indexOf(", ") + 2));
            // Kinds on that day must show their column text with two trailing spaces; all other
            // columns must be GONE.
            spalte(zeile, R.id.textRest, arten.contains("R") ? "Restmüll  " : null);
            spalte(zeile, R.id.textBio, arten.contains("B") ? "Bioabfall  " : null);
            spalte(zeile, R.id.textPapier, arten.contains("P") ? "Papier (blaue Tonne)  " : null);
            spalte(zeile, R.id.textGelb, arten.contains("G") ? "Gelber Sack  " : null);
        }

        // The shown month marks exactly the pickup days with a dot.
        ViewGroup grid = (ViewGroup) ((ViewGroup) seite.findViewById(R.id.calendarView)).getChildAt(2);
        CalendarDay heute = CalendarDay.today();
        Map<CalendarDay, TextView> zellen = new TreeMap<>(erwartet.comparator());
        for (int r = 0; r < grid.getChildCount(); r++) {
            for (int c = 0; c < 7; c++) {
                TextView zelle = (TextView) ((ViewGroup) grid.getChildAt(r)).getChildAt(c);
                // Invisible cells are skipped. Visible ones are read as day numbers of today's
                // month.
                if (zelle.getVisibility() != View.VISIBLE)
                    continue;
                CalendarDay tag = CalendarDay.from(heute.getYear(), heute.getMonth(), Integer.parseInt(zelle.getText().toString()));
                // Only enabled cells are clicked later, but every visible cell is checked for
                // dots.
                if (zelle.isEnabled())
                    zellen.put(tag, zelle);
                Spanned text = (Spanned) zelle.getText();
                // The day's string is the failure message, and a dot must appear exactly on the
                // expected days.
                assertEquals(tag.toString(), erwartet.containsKey(tag), text.getSpans(0, text.length(), DotSpan.class).length > 0);
            }
        }

        // Picking a day shows the panels of its kinds only.
        for (Map.Entry<CalendarDay, TextView> zelle : zellen.entrySet()) {
            // Days without a pickup map to "", so all four panels must be GONE after the click.
            String arten = erwartet.getOrDefault(zelle.getKey(), "");
            zelle.getValue().performClick();
            tafel(seite, R.id.llRest, R.id.tvRestBezeichnung, arten.contains("R") ? "Restmüll" : null);
            tafel(seite, R.id.llBio, R.id.tvBioBezeichnung, arten.contains("B") ? "Bioabfall" : null);
            tafel(seite, R.id.llPapier, R.id.tvPapierBezeichnung, arten.contains("P") ? "Papier (blaue Tonne)" : null);
            tafel(seite, R.id.llGelb, R.id.tvGelbBezeichnung, arten.contains("G") ? "Gelber Sack" : null);
        }
    }

    /** Error path: without the server the screens stay empty, the progress goes away, nothing crashes. */
    @Test
    public void ohneServerKeineDaten() throws Exception {
        // Stopped before any screen is built. The street list must still get an adapter, empty,
        // and its dialog must be closed.
        StandIn.stop();
        StrassenActivity strassen = Robolectric.buildActivity(StrassenActivity.class).setup().get();
        await(() -> strassen.getListAdapter() != null);
        assertEquals(0, strassen.getListAdapter().getCount());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        View seite = seite();
        // Without data the page's list is empty and all four panels are GONE.
        assertEquals(0, ((ListView) seite.findViewById(R.id.lvKalender)).getAdapter().getCount());
        for (int id : new int[] { R.id.llRest, R.id.llBio, R.id.llPapier, R.id.llGelb })
            assertEquals(View.GONE, seite.findViewById(id).getVisibility());
    }

    /** Stores Am Markt 2a and starts the app; returns its page once its query has ended. */
    private static View seite() throws Exception {
        Preferences preferences = new Preferences(RuntimeEnvironment.getApplication());
        Standort standort = preferences.addStandort();
        standort.Ort = "St. Wendel";
        standort.Strasse = "Am Markt";
        standort.HausNr = "2";
        standort.HausNrKomplett = "2a";
        standort.Benachrichtigungen = new Benachrichtigung[] { new Benachrichtigung() };
        preferences.write();

        StartActivity activity = Robolectric.buildActivity(StartActivity.class).setup().get();
        View seite = ((ViewFlipper) activity.findViewById(R.id.vfStandorte)).getChildAt(0);
        // llProgress turning GONE marks the end of the page's query, and the list adapter must be
        // set by then.
        await(() -> seite.findViewById(R.id.llProgress).getVisibility() == View.GONE);
        assertNotNull(((ListView) seite.findViewById(R.id.lvKalender)).getAdapter());
        return seite;
    }

    /** The day the app shows for a server date: its midnight UTC in the device's time zone. */
    private static CalendarDay tag(LocalDate d) {
        // The date's 00:00 UTC instant is read as a Calendar in the default zone. At UTC-5,
        // 2020-01-07T00:00Z is 2020-01-06 19:00 local, so the day becomes the 6th.
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(d.atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli());
        return CalendarDay.from(c);
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    private static void spalte(View zeile, int id, String text) {
        // A null text means the column must be GONE. Otherwise it must be VISIBLE with exactly
        // that text. tafel does the same for a page panel and its label.
        assertEquals(text == null ? View.GONE : View.VISIBLE, zeile.findViewById(id).getVisibility());
        if (text != null)
            assertEquals(text, text(zeile, id));
    }

    private static void tafel(View seite, int panel, int bezeichnung, String text) {
        assertEquals(text == null ? View.GONE : View.VISIBLE, seite.findViewById(panel).getVisibility());
        if (text != null)
            assertEquals(text, text(seite, bezeichnung));
    }
}
