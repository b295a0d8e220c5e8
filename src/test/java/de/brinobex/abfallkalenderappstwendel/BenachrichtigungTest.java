/*
 * Robolectric tests of the daily reminder. The first test checks the reminder checkbox on
 * StartActivity and checks that the alarm is set and then cancelled. The second calls onReceive of
 * BenachrichtigungReceiverStWendel on chosen days, by moving the default time zone by whole days.
 * It compares the posted text with lines built from the server's data file and covers the same-day
 * and day-before modes, a pickup early next year, and the retry after the server is stopped. setUp
 * starts the StandIn server, at most once per JVM, and makes AsyncTasks run on the calling thread.
 */
package de.brinobex.abfallkalenderappstwendel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.CheckBox;

import de.brinobex.StandIn;
import de.brinobex.abfallkalenderapp.BenachrichtigungReceiver;
import de.brinobex.abfallkalenderapp.data.Benachrichtigung;
import de.brinobex.abfallkalenderapp.data.Preferences;
import de.brinobex.abfallkalenderapp.data.Standort;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowPowerManager;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneOffset;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class BenachrichtigungTest {
    private final Application context = RuntimeEnvironment.getApplication();
    private final ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
    private final NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    /**
     * Saved when the test is created, so tearDown can undo the zone changes made by receive.
     */
    private final TimeZone zone = TimeZone.getDefault();

    @Before
    public void setUp() throws Exception {
        // Does nothing if the server is already running.
        StandIn.start();
        // ODataQuery's AsyncTask runs at once on the calling thread.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void tearDown() throws Exception {
        // Every later Calendar.getInstance() in the JVM would read the shifted zone otherwise.
        TimeZone.setDefault(zone);
        // Starts the server again if a test stopped it.
        StandIn.start();
    }

    /** Stores a Standort as HausnummernActivity does, with one inactive reminder. */
    private static Benachrichtigung standort(Preferences preferences, String strasse, String hausNr) {
        Standort standort = preferences.addStandort();
        standort.Ort = "Musterstadt";
        standort.Strasse = strasse;
        standort.HausNr = hausNr;
        standort.HausNrKomplett = hausNr;
        // A single entry, since the receiver reads only index 0.
        standort.Benachrichtigungen = new Benachrichtigung[] {new Benachrichtigung()};
        // The returned object is the one held by the stored Standort, so a later change followed
        // by preferences.write() reaches the receiver.
        return standort.Benachrichtigungen[0];
    }

    @Test
    public void checkboxOnSetsAlarmAtTimeOfDayAndOffCancelsIt() {
        Preferences preferences = new Preferences(context);
        standort(preferences, "Am Markt", "1");
        // Stored without a reminder: the page shows the default one, and checking creates it.
        preferences.Standorte.get(0).Benachrichtigungen = null;
        preferences.write();
        StartActivity activity = Robolectric.buildActivity(StartActivity.class).setup().get();
        // Runs the tasks the activity posted to the main looper, so the page is filled before the
        // checkbox is read.
        shadowOf(Looper.getMainLooper()).idle();
        CheckBox cbBenachrichtigung = activity.findViewById(R.id.cbBenachrichtigung);
        assertFalse(cbBenachrichtigung.isChecked());

        cbBenachrichtigung.performClick();
        // A new reminder starts at 00:00, the next one is at midnight ahead.
        Calendar midnight = Calendar.getInstance();
        midnight.set(Calendar.HOUR_OF_DAY, 0);
        midnight.set(Calendar.MINUTE, 0);
        midnight.set(Calendar.SECOND, 0);
        midnight.set(Calendar.MILLISECOND, 0);
        // The new reminder's 00:00 today is never after now, so scheduleAlarm's "<= now" branch
        // moves it to tomorrow. This holds even at exactly 00:00:00.000.
        midnight.add(Calendar.DAY_OF_MONTH, 1);
        ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(midnight.getTimeInMillis(), alarm.getTriggerAtMs());
        assertEquals(BenachrichtigungReceiverStWendel.class.getName(),
                shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());

        cbBenachrichtigung.performClick();
        // The second click turns the reminder off, and the cancel finds the same PendingIntent,
        // with the same request code and target.
        assertNull(alarms.peekNextScheduledAlarm());
    }

    /** Names of the plans with a pickup on day, per the stand-in's rules (Am Markt is served by every plan). */
    private static List<String> abfuhren(LocalDate day) throws Exception {
        Map<String, String> plaene = new HashMap<>();
        List<String> namen = new ArrayList<>();
        String section = "";
        for (String line : Files.readAllLines(Paths.get("stubs/server/data.txt"))) {
            // Splits on '|' together with the spaces around it.
            String[] cells = line.split("\\s*\\|\\s*");
            // Section headers keep their brackets, such as "[Abfuhrplaene]"; lines of other
            // sections are skipped.
            if (line.startsWith("["))
                section = line.substring(0, line.indexOf(']') + 1);
            else if (line.isEmpty() || line.startsWith("#"))
                continue;
            else if (section.equals("[Abfuhrplaene]"))
                plaene.put(cells[0], cells[2]);
            else if (section.equals("[!Regeln]")
                    && ChronoUnit.DAYS.between(LocalDate.parse(cells[1]), day) % Integer.parseInt(cells[2]) == 0)
                namen.add(plaene.get(cells[0]));
        }
        // The day counts for a rule when its distance from the rule's start date is a multiple of
        // the interval, before or after the start. With an interval of 14, a day 28 days before
        // the start gives -28 % 14 == 0, so it matches.
        return namen;
    }

    /**
     * Delivers the alarm that scheduleAlarms sets for the active Standort, on the given day: the
     * receiver takes its day from Calendar.getInstance(), so the default zone is shifted by whole days.
     */
    private Notification receive(Preferences preferences, Benachrichtigung benachrichtigung, LocalDate day, int vortag) {
        // Offset = days from today (UTC) to day × 86,400,000 ms. A day three days ahead gives
        // 259,200,000 ms, so Calendar.getInstance() reads that date while the UTC time of day
        // stays the same.
        TimeZone.setDefault(new SimpleTimeZone((int) ChronoUnit.DAYS.between(LocalDate.now(ZoneOffset.UTC), day) * 86_400_000, "Tag"));
        benachrichtigung.Vortag = vortag;
        preferences.write();
        // The inactive first Standort gets its alarm cancelled, so the one alarm left is that of
        // index 1.
        BenachrichtigungReceiver.scheduleAlarms(context, BenachrichtigungReceiverStWendel.class);
        Intent intent = shadowOf(alarms.peekNextScheduledAlarm().operation).getSavedIntent();
        // Cleared first, so a day without a notification makes getNotification return null.
        notifications.cancelAll();

        // Called directly instead of waiting for the alarm time, with the intent the alarm would
        // deliver.
        new BenachrichtigungReceiverStWendel().onReceive(context, intent);
        // Runs the work loadData posted to the main looper before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        // A released wake lock shows that loadData's path ended with releaseWakeLock.
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        // The id is the standorteId, here 1.
        return shadowOf(notifications).getNotification(1);
    }

    private String text(LocalDate day, int word) throws Exception {
        List<String> lines = new ArrayList<>();
        for (String name : abfuhren(day))
            lines.add(context.getString(R.string.notification_ticker, name, "Am Markt", "1", context.getString(word)));
        // One line per pickup, in the order the data file lists the rules, joined by line breaks
        // as in the posted text.
        return String.join("\n", lines);
    }

    @Test
    public void alarmPostsThatDaysPickupsAndRetriesOnServiceError() throws Exception {
        // The nearest day with two pickups (their rhythms meet every 4 weeks).
        LocalDate heute = LocalDate.now(ZoneOffset.UTC);
        LocalDate abfuhrtag = heute;
        for (int i = 1; abfuhren(abfuhrtag).size() < 2; i++)
            abfuhrtag = heute.plusDays(i % 2 == 0 ? i / 2 : -(i + 1) / 2);
        LocalDate freierTag = abfuhrtag.plusDays(1);
        while (!abfuhren(freierTag).isEmpty())
            freierTag = freierTag.plusDays(1);

        Preferences preferences = new Preferences(context);
        // A second Standort puts the active one at index 1, so a request code or id of 0 would
        // fail the checks.
        standort(preferences, "Zum Weiher", "1");
        Benachrichtigung benachrichtigung = standort(preferences, "Am Markt", "1");
        benachrichtigung.Aktiv = 1;
        // Half a day ahead, far from the retry (the shifted zones keep the UTC time of day).
        benachrichtigung.Stunde = (LocalTime.now(ZoneOffset.UTC).getHour() + 12) % 24;

        // With Vortag 0 the receiver asks for the day itself.
        Notification notification = receive(preferences, benachrichtigung, abfuhrtag, 0);
        assertEquals(text(abfuhrtag, R.string.notification_today),
                notification.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
        Intent page = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(StartActivity.class.getName(), page.getComponent().getClassName());
        // The tap opens StartActivity with this Standort's index.
        assertEquals(1, page.getIntExtra("id", -1));

        // With Vortag 1 on the day before, the receiver adds one day and so lands on abfuhrtag
        // again.
        notification = receive(preferences, benachrichtigung, abfuhrtag.minusDays(1), 1);
        assertEquals(text(abfuhrtag, R.string.notification_tomorrow),
                notification.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());

        // A day without pickups posts nothing.
        assertNull(receive(preferences, benachrichtigung, freierTag, 0));

        // The day before a pickup of the next year: the receiver asks with this year's jahr. A shifted
        // zone reaches New Year's Eve only in the weeks around it, so loadData is handed that day.
        TimeZone.setDefault(zone);
        benachrichtigung.Vortag = 1;
        LocalDate neujahr = LocalDate.of(Calendar.getInstance().get(Calendar.YEAR) + 1, 1, 1);
        while (abfuhren(neujahr).isEmpty())
            neujahr = neujahr.plusDays(1);
        Calendar tag = Calendar.getInstance();
        // Sets only the date; the current time of day is kept.
        tag.set(neujahr.getYear(), Calendar.JANUARY, neujahr.getDayOfMonth());
        notifications.cancelAll();
        // Calls loadData without onReceive, so no wake lock is taken; releaseWakeLock accepts a
        // null wakeLock.
        new BenachrichtigungReceiverStWendel().loadData(context, 1, preferences.Standorte.get(1), tag);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(text(neujahr, R.string.notification_tomorrow),
                shadowOf(notifications).getNotification(1).extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());

        StandIn.stop();
        // With the server down, loading fails and nothing is posted.
        assertNull(receive(preferences, benachrichtigung, abfuhrtag, 0));
        List<ScheduledAlarm> scheduled = alarms.getScheduledAlarms();
        // One alarm is left: index 0's alarm was cancelled, and the retry, which uses index 1's
        // request code, replaced that Standort's daily alarm.
        assertEquals(1, scheduled.size());
        long delay = scheduled.get(0).getTriggerAtMs() - System.currentTimeMillis();
        // Measured after the retry was set, so the delay is just under 15 minutes. The reminder
        // hour 12 hours ahead keeps the daily alarm outside this window.
        assertTrue(String.valueOf(delay), delay > 14 * 60_000 && delay <= 15 * 60_000);
    }
}
