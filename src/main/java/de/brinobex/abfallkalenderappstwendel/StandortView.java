/*
 * Shows one stored location's waste collection plan inside a ViewFlipper whose children are the
 * location list (0), the calendar (1) and the notification settings (2). The constructor wires the
 * flip icons, starts an OData query for the location's pickup dates from the current year, sets up
 * the notification switch and then calls initialize for labels, the calendar widget and the
 * notification text. When the query's onPostExecute runs, it fills kalenderMap, the list adapter
 * and the calendar range and markers, and later date taps read kalenderMap through
 * neuesDatumAnzeigen. Notification settings are re-read from Preferences on every access, and each
 * change is written back before alarms are rescheduled.
 */
package de.brinobex.abfallkalenderappstwendel;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.text.Spannable;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.format.DateFormat;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.ViewFlipper;

import de.brinobex.abfallkalenderapp.data.Benachrichtigung;
import de.brinobex.abfallkalenderapp.data.Preferences;
import de.brinobex.abfallkalenderapp.data.Standort;
import de.brinobex.abfallkalenderapp.models.Abfuhrtermin;
import de.brinobex.calendar.CalendarDay;
import de.brinobex.calendar.MaterialCalendarView;
import de.brinobex.calendar.OnDateChangedListener;
import de.brinobex.calendar.decorators.EventDecorator;
import de.brinobex.calendar.decorators.HighlightWeekendsDecorator;
import de.brinobex.common.MetadataHelper;
import de.brinobex.odata.ODataQuery;
import de.brinobex.odata.ODataService;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

public class StandortView {
    private ViewFlipper viewFlipper;
    private int standortId;
    private Preferences preferences;
    /**
     * Filled by onPostExecute: the key is CalendarDay.toString() plus "|" plus a running counter,
     * and the value is the plan's Bezeichnung2. The counter keeps several pickups on the same day
     * as separate entries.
     */
    private HashMap<String, String> kalenderMap;
    /**
     * The day whose pickups are shown. It stays null until the user taps a date or onPostExecute
     * sets it to today.
     */
    private CalendarDay checkday;
    /**
     * Assigned in initialize and later read by onPostExecute to apply the date range and
     * decorators.
     */
    private MaterialCalendarView widget;
    private Activity activity;

    public StandortView(Activity activity, ViewFlipper viewFlipper, int standortId) {
        this.activity = activity;
        this.viewFlipper = viewFlipper;
        this.standortId = standortId;
        preferences = new Preferences(activity);

        // Only used for the query parameters. initialize and the notification helpers fetch the
        // location again after Preferences.read().
        final Standort standort = preferences.Standorte.get(standortId);

        // findViewById on the flipper searches all children, so these icons can sit on any page.
        // One flips a page back and the other flips a page forward, each with its own slide
        // animation.
        final ImageView ivBenachrichtigung = (ImageView) viewFlipper.findViewById(R.id.ivBenachrichtigung);
        ivBenachrichtigung.setOnClickListener(new OnClickListenerPrevious());

        final ImageView ivKalender = (ImageView) viewFlipper.findViewById(R.id.ivKalender);
        ivKalender.setOnClickListener(new OnClickListenerNext());

        // Every waste-type panel starts hidden. A panel only appears once the selected day turns
        // out to have a pickup of that type.
        viewFlipper.findViewById(R.id.llRest).setVisibility(View.GONE);
        viewFlipper.findViewById(R.id.llRest4).setVisibility(View.GONE);
        viewFlipper.findViewById(R.id.llBio).setVisibility(View.GONE);
        viewFlipper.findViewById(R.id.llPapier).setVisibility(View.GONE);
        viewFlipper.findViewById(R.id.llGelb).setVisibility(View.GONE);

        ListView lvKalender = (ListView) viewFlipper.findViewById(R.id.lvKalender);

        //Kalender befüllen
        ODataService oDataService = new ODataService(MetadataHelper.getUrl(activity), activity);
        // Queries the "AbfuhrtermineAbJahr" set by street, short house number, plan id "0" and the
        // current calendar year. Expanding Abfuhrplan gives each result its plan, whose
        // Bezeichnung2 onPostExecute reads.
        new AbfuhrterminODataQuery(oDataService, "AbfuhrtermineAbJahr", activity, lvKalender)
                .params(
                        new ODataQuery.Param("strasse", standort.Strasse),
                        new ODataQuery.Param("hausNr", standort.HausNr, false),
                        new ODataQuery.Param("abfuhrplaeneid", "0", false),
                        new ODataQuery.Param("jahr", Integer.toString(Calendar.getInstance().get(Calendar.YEAR)), false)
                )
                .expand("Abfuhrplan")
                .execute();

        //Benachrichtigung setzen
        Benachrichtigung b = getBenachrichtigung();
        // With no stored notification, both the text and the checkbox show the notification as
        // off.
        final TextView tvBenachrichtigung = (TextView) viewFlipper.findViewById(R.id.tvBenachrichtigung);
        tvBenachrichtigung.setEnabled(b != null ? b.Aktiv == 1 : false);
        final CheckBox cbBenachrichtigung = (CheckBox) viewFlipper.findViewById(R.id.cbBenachrichtigung);
        cbBenachrichtigung.setChecked(b != null ? b.Aktiv == 1 : false);
        cbBenachrichtigung.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Re-reads the entry so the toggle keeps the Vortag choice last saved from the
                // dialog. Only Aktiv changes, and the write also reschedules alarms.
                Benachrichtigung b = getBenachrichtigung();
                b = setBenachrichtigung(isChecked, b != null ? b.Vortag == 1 : false);
                tvBenachrichtigung.setEnabled(b != null ? b.Aktiv == 1 : false);
                updateBenachrichtigungText(b);
            }
        });

        // initialize creates kalenderMap and widget. Both are used by the query result handler
        // started above.
        initialize();
    }

    private void initialize() {
        viewFlipper.setDisplayedChild(1); //Kalenderansicht sichtbar machen

        kalenderMap = new HashMap<>();

        // Reloads stored data so the labels use the location's current state. The full house
        // number (HausNrKomplett) is used for display and download, while the query used HausNr.
        preferences.read();
        final Standort standort = preferences.Standorte.get(standortId);

        final String standortText = String.format("%s %s", standort.Strasse, standort.HausNrKomplett);
        ((TextView) viewFlipper.findViewById(R.id.tvStandort)).setText(standortText);
        ((TextView) viewFlipper.findViewById(R.id.tvKalenderStandort)).setText(standortText);
        ((TextView) viewFlipper.findViewById(R.id.tvBenachrichtigungStandort)).setText(standortText);

        // The popup menu's item clicks go to the Activity, so the Activity must implement
        // PopupMenu.OnMenuItemClickListener. Otherwise the cast throws on the first tap of the
        // icon.
        addListenerOnButton();

        Button bt = (Button) viewFlipper.findViewById(R.id.btKalenderUebernehmen);
        bt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Uri.encode percent-escapes spaces, umlauts and separators in street and house
                // number, so they can't break the query string. The resulting address opens in
                // whatever app handles ACTION_VIEW.
                String url = String.format("https://apps.vendor.example/web.town/abfallkalender/downloadcal?strasse=%s&hausnr=%s",
                        Uri.encode(standort.Strasse), Uri.encode(standort.HausNrKomplett));
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                activity.startActivity(intent);
            }
        });


        widget = (MaterialCalendarView) viewFlipper.findViewById(R.id.calendarView);
        widget.setShowOtherDates(false);
        Calendar cal = Calendar.getInstance();
        // Today starts out selected. neuesDatumAnzeigen is not called here, so the panels for
        // today are filled by onPostExecute instead.
        widget.setSelectedDate(cal.getTime());

        widget.setHeaderTextAppearance(R.style.TextAppearance_AppCompat_Large);
        widget.setDateTextAppearance(R.style.TextAppearance_AppCompat_Medium);
        widget.setWeekDayTextAppearance(R.style.TextAppearance_AppCompat_Medium);
        widget.setShowOtherDates(false);
        widget.invalidateDecorators();

        // This limits the calendar to the current year until results arrive.
        cal.set(cal.get(Calendar.YEAR), Calendar.JANUARY, 1);
        widget.setMinimumDate(cal.getTime());
        cal.set(cal.get(Calendar.YEAR), Calendar.DECEMBER, 31);
        widget.setMaximumDate(cal.getTime());

        // Stores the tapped day first, because neuesDatumAnzeigen and any later onPostExecute both
        // read checkday.
        widget.setOnDateChangedListener(new OnDateChangedListener() {
            @Override
            public void onDateChanged(MaterialCalendarView widget, CalendarDay date) {
                checkday = date;
                neuesDatumAnzeigen();
            }
        });

        // Without a stored entry the text shows the default one that the setters create.
        Benachrichtigung b = getBenachrichtigung();
        updateBenachrichtigungText(b != null ? b : new Benachrichtigung());
    }

    /**
     * Hides the type panels, then scans every kalenderMap entry for the selected day and shows one
     * panel per matching type. Before the query returns, the map is empty, so every panel stays
     * hidden.
     */
    private void neuesDatumAnzeigen() {
        //Daten ausblenden
        viewFlipper.findViewById(R.id.llRest).setVisibility(View.GONE);
        viewFlipper.findViewById(R.id.llBio).setVisibility(View.GONE);
        viewFlipper.findViewById(R.id.llPapier).setVisibility(View.GONE);
        viewFlipper.findViewById(R.id.llGelb).setVisibility(View.GONE);

        //Datum anzeigen
        final Date d = checkday.getDate();
        // Builds the weekday name, a comma, then the device's short date format for the chosen
        // day.
        final String datum = DateFormat.format("EEEE, ", d) + DateFormat.getDateFormat(activity).format(d);
        if (!kalenderMap.isEmpty()) {
            for (String key : kalenderMap.keySet()) {
                // Cuts the key at the first '|', which gives back the CalendarDay.toString()
                // stored by onPostExecute. The counter suffix is dropped, so every pickup on that
                // day matches.
                String tempDatum = key.substring(0, key.indexOf('|'));
                if (tempDatum.equals(checkday.toString())) {
                    String bezeichnung = kalenderMap.get(key);
                    // Checks run in the order rest, bio, blaue, gelbe, and only the first match
                    // counts. A name containing both "rest" and "bio" therefore fills only the
                    // Rest panel. If two entries of one type fall on the same day, the entry
                    // iterated later overwrites the panel text, and HashMap order is not defined.
                    if (bezeichnung.toLowerCase().contains("rest")) {
                        viewFlipper.findViewById(R.id.llRest).setVisibility(View.VISIBLE);
                        ((TextView) viewFlipper.findViewById(R.id.tvRestDatum)).setText(datum);
                        ((TextView) viewFlipper.findViewById(R.id.tvRestBezeichnung)).setText(bezeichnung);
                    } else if (bezeichnung.toLowerCase().contains("bio")) {
                        viewFlipper.findViewById(R.id.llBio).setVisibility(View.VISIBLE);
                        ((TextView) viewFlipper.findViewById(R.id.tvBioDatum)).setText(datum);
                        ((TextView) viewFlipper.findViewById(R.id.tvBioBezeichnung)).setText(bezeichnung);
                    } else if (bezeichnung.toLowerCase().contains("blaue")) {
                        viewFlipper.findViewById(R.id.llPapier).setVisibility(View.VISIBLE);
                        ((TextView) viewFlipper.findViewById(R.id.tvPapierDatum)).setText(datum);
                        ((TextView) viewFlipper.findViewById(R.id.tvPapierBezeichnung)).setText(bezeichnung);
                    } else if (bezeichnung.toLowerCase().contains("gelbe")) {
                        viewFlipper.findViewById(R.id.llGelb).setVisibility(View.VISIBLE);
                        ((TextView) viewFlipper.findViewById(R.id.tvGelbDatum)).setText(datum);
                        ((TextView) viewFlipper.findViewById(R.id.tvGelbBezeichnung)).setText(bezeichnung);
                    }
                }
            }
        }
    }

    private void addListenerOnButton() {
        ImageView imgPopupMenu = (ImageView) viewFlipper.findViewById(R.id.ivPopupMenu);

        imgPopupMenu.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                PopupMenu popup = new PopupMenu(activity, v);
                popup.getMenuInflater().inflate(R.menu.menu, popup.getMenu());
                popup.setOnMenuItemClickListener((PopupMenu.OnMenuItemClickListener) activity);
                popup.show();
            }
        });
    }

    /**
     * Fills the two placeholders of R.string.notification and makes each one a tappable span.
     * Vortag 0 picks the collection-day text, any other value the previous-day text.
     */
    private void updateBenachrichtigungText(Benachrichtigung b) {
        final TextView tvBenachrichtigung = (TextView) viewFlipper.findViewById(R.id.tvBenachrichtigung);
        String txtNotification = activity.getString(R.string.notification);
        String txtWhen = activity.getString(b.Vortag == 0 ? R.string.notification_collection_day : R.string.notification_previous_day);
        // start1 is taken before any replacement. start2 is taken after #tag# has been replaced,
        // so it already accounts for the length of txtWhen. Both spans land correctly only if the
        // template holds each placeholder once, with #tag# before #zeit#. If a placeholder is
        // absent, indexOf returns -1 and setSpan fails.
        final int start1 = txtNotification.indexOf("#tag#");
        txtNotification = txtNotification.replace("#tag#", txtWhen);
        // Stunde 7 and Minute 5 give "07:05". Locale.GERMAN keeps Western digits whatever the
        // device locale is.
        String txtAt = String.format(Locale.GERMAN, "%02d:%02d", b.Stunde, b.Minute);
        final int start2 = txtNotification.indexOf("#zeit#");
        txtNotification = txtNotification.replace("#zeit#", txtAt);

        Spannable spannablePreviousDay = new Spannable.Factory().newSpannable(txtNotification);
        ClickableSpan clickableSpanPreviousDay = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                //Tag des Erhalts der Benachrichtigung (Vortag oder Abfuhrtag) abfragen
                new AlertDialog.Builder(activity)
                        .setItems(new String[]{
                                activity.getString(R.string.notification_previous_day),
                                activity.getString(R.string.notification_collection_day)
                        }, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                // Item 0 is the previous day, so which == 0 means vortag. Choosing
                                // either day also switches the notification on. The text is then
                                // rebuilt from the returned entry.
                                Benachrichtigung b = setBenachrichtigung(true, which == 0);
                                updateBenachrichtigungText(b);
                            }
                        }).show();
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                // Uses the b this text was built from. Because every change rebuilds the text, the
                // colour follows the current Aktiv state: the first colour when active, the dimmer
                // one when off.
                ds.linkColor = b.Aktiv == 1 ? Color.rgb(249, 227, 16) : Color.rgb(136, 136, 0);
                super.updateDrawState(ds);
            }
        };

        ClickableSpan clickableSpanTime = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                //Uhrzeit der Benachrichtigung abfragen
                final TimePickerDialog timePickerDialog =
                        new TimePickerDialog(
                                activity,
                                new TimePickerDialog.OnTimeSetListener() {
                                    @Override
                                    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                                        // Only hour and minute are stored. Aktiv and Vortag keep
                                        // their saved values, and the dialog starts from the shown
                                        // time in 24-hour mode.
                                        Benachrichtigung b = setBenachrichtigung(hourOfDay, minute);
                                        updateBenachrichtigungText(b);
                                    }
                                },
                                b.Stunde,
                                b.Minute,
                                true);
                timePickerDialog.setTitle("");
                timePickerDialog.show();
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                ds.linkColor = b.Aktiv == 1 ? Color.rgb(249, 227, 16) : Color.rgb(136, 136, 0);
                super.updateDrawState(ds);
            }
        };

        spannablePreviousDay.setSpan(clickableSpanPreviousDay, start1, start1 + txtWhen.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannablePreviousDay.setSpan(clickableSpanTime, start2, start2 + txtAt.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        // LinkMovementMethod is needed for taps on ClickableSpans to reach their onClick. Without
        // it the spans are only drawn.
        tvBenachrichtigung.setText(spannablePreviousDay);
        // The whole text turns grey while the notification is off, but the spans still react to
        // taps.
        tvBenachrichtigung.setTextColor(b.Aktiv == 1 ? Color.BLACK : Color.rgb(136, 136, 136));
        tvBenachrichtigung.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * Reloads Preferences on every call, so it returns what the last write stored. It returns null
     * when the location is gone or has no notification entries. Only the first entry is ever used.
     */
    private Benachrichtigung getBenachrichtigung () {
        preferences.read();
        Standort standort = preferences.Standorte.get(standortId);
        if (standort != null) {
            if (standort.Benachrichtigungen != null && standort.Benachrichtigungen.length > 0) {
                return standort.Benachrichtigungen[0]; //aktuell gibt es nur eine Benachrichtigung
            }
        }

        return null;
    }

    /**
     * Read-modify-write: it reloads, creates a default entry if none exists, sets both flags as 1
     * or 0 and saves. Alarms are rescheduled only after the write, so they see the new values.
     * Stunde and Minute are left unchanged. It returns null if the location no longer exists, and
     * then nothing is written.
     */
    private Benachrichtigung setBenachrichtigung(boolean aktiv, boolean vortag) {
        preferences.read();
        Standort standort = preferences.Standorte.get(standortId);
        if (standort != null) {
            if (standort.Benachrichtigungen == null || standort.Benachrichtigungen.length == 0) {
                standort.Benachrichtigungen = new Benachrichtigung[] { new Benachrichtigung() };
            }

            standort.Benachrichtigungen[0].Aktiv = aktiv ? 1 : 0; //aktuell gibt es nur eine Benachrichtigung
            standort.Benachrichtigungen[0].Vortag = vortag ? 1 : 0; //aktuell gibt es nur eine Benachrichtigung
            preferences.write();

            BenachrichtigungReceiverStWendel.scheduleAlarms(activity, BenachrichtigungReceiverStWendel.class);
            return standort.Benachrichtigungen[0]; //aktuell gibt es nur eine Benachrichtigung
        }

        return null;
    }

    /**
     * Works like the flag setter, but changes only the time. A new entry created here keeps
     * whatever Aktiv and Vortag defaults Benachrichtigung has.
     */
    private Benachrichtigung setBenachrichtigung (int stunde, int minute) {
        preferences.read();
        Standort standort = preferences.Standorte.get(standortId);
        if (standort != null) {
            if (standort.Benachrichtigungen == null || standort.Benachrichtigungen.length == 0) {
                standort.Benachrichtigungen = new Benachrichtigung[] { new Benachrichtigung() };
            }

            standort.Benachrichtigungen[0].Stunde = stunde; //aktuell gibt es nur eine Benachrichtigung
            standort.Benachrichtigungen[0].Minute = minute; //aktuell gibt es nur eine Benachrichtigung
            preferences.write();

            BenachrichtigungReceiverStWendel.scheduleAlarms(activity, BenachrichtigungReceiverStWendel.class);
            return standort.Benachrichtigungen[0]; //aktuell gibt es nur eine Benachrichtigung
        }

        return null;
    }

    /**
     * Handles the back action: from the list (0) it flips forward to the calendar, and from the
     * notification page (2) it flips back to the calendar. On the calendar it returns false, so
     * the caller handles back. The listeners ignore their View argument, so passing the flipper is
     * enough.
     */
    boolean flipBack() {
        if (viewFlipper.getDisplayedChild() == 0) { //Standorte
            (new OnClickListenerNext()).onClick(viewFlipper);
            return true;
        } else if (viewFlipper.getDisplayedChild() == 2) { //Benachrichtigung
            (new OnClickListenerPrevious()).onClick(viewFlipper);
            return true;
        }

        return false;
    }

    View getView() {
        return viewFlipper;
    }

    /**
     * Loads Abfuhrtermin entities. context supplies the locale date format, and lvKalender
     * receives the resulting list.
     */
    class AbfuhrterminODataQuery extends ODataQuery<Abfuhrtermin> {
        private Context context;
        private ListView lvKalender;

        AbfuhrterminODataQuery(ODataService service, String entitySet, Context context, ListView lvKalender) {
            super(service, Abfuhrtermin.class, entitySet, null);
            this.context = context;
            this.lvKalender = lvKalender;
        }

        @Override
        protected void onPostExecute(List<Abfuhrtermin> results) {
            try {
                viewFlipper.findViewById(R.id.llProgress).setVisibility(View.GONE);

                // Clearing first keeps repeated results from piling up entries in the map.
                kalenderMap.clear();

                int counter = 0;
                Calendar c = Calendar.getInstance();
                c.set(Calendar.HOUR_OF_DAY, 0);
                c.set(Calendar.MINUTE, 0);
                c.set(Calendar.SECOND, 0);
                c.set(Calendar.MILLISECOND, 0);

                List<String> compareList = new ArrayList<>();
                List<CalendarDay> dates = new ArrayList<>();

                // Both bounds start at today and only ever widen, so the calendar range always
                // includes today.
                CalendarDay minDate = CalendarDay.today();
                CalendarDay maxDate = CalendarDay.today();
                if (checkday == null) {
                    checkday = CalendarDay.today();
                }

                // The TreeMap is keyed by "yyyyMMdd", so its values come out in date order. It
                // holds one row per day, which merges all pickup types on that date.
                Map<String, Map<String, String>> dateMap = new TreeMap<String, Map<String, String>>();
                for (Abfuhrtermin t : results) {
                    Calendar cal = Calendar.getInstance();
                    cal.setTime(t.Termin);

                    CalendarDay day = CalendarDay.from(cal);

                    dates.add(day);

                    // An earlier date pulls the lower bound back to the first of its month. If
                    // today is in May and a pickup falls in February, minDate becomes the first of
                    // February.
                    if (day.isBefore(minDate)) {
                        minDate = CalendarDay.from(day.getYear(), day.getMonth(), 1);
                    }

                    if (day.isAfter(maxDate)) {
                        // Moving to the first of the month, adding a month and stepping back one
                        // day gives the month's last day. For a pickup on the 18th of November,
                        // this goes to 1 November, then 1 December, then 30 November.
                        Calendar temp = day.getCalendar();
                        temp.set(Calendar.DAY_OF_MONTH, 1);
                        temp.add(Calendar.MONTH, 1);
                        temp.add(Calendar.DATE, -1);
                        maxDate = CalendarDay.from(temp);
                    }


                    counter++;
                    String tempDate = DateFormat.format("yyyyMMdd", t.Termin).toString();
                    Map<String, String> line = new HashMap<>();
                    final String datum = DateFormat.format("EEEE, ", t.Termin) + DateFormat.getDateFormat(context).format(t.Termin);

                    // A second pickup on the same day reuses that day's row. Only a new row gets
                    // the formatted "Termin" text.
                    if (dateMap.containsKey(tempDate)) {
                        line = dateMap.get(tempDate);
                    } else {
                        line.put("Termin", datum);
                    }

                    String bezeichnung = t.Abfuhrplan.Bezeichnung2;

                    //key: date + delimiter + counter, value: type of garbage
                    kalenderMap.put(day.toString() + "|" + counter, bezeichnung);

                    // Unlike neuesDatumAnzeigen, these four checks are independent, so a name
                    // containing two keywords fills two slots. The else branches put back the
                    // current value, which is null for a slot never filled. SimpleAdapter then
                    // binds null as an empty string.
                    if (t.Abfuhrplan.Bezeichnung2.toLowerCase().contains("rest")) {
                        line.put("AbfuhrplanRest", t.Abfuhrplan.Bezeichnung2 + "  ");
                    } else {
                        line.put("AbfuhrplanRest", line.get("AbfuhrplanRest"));
                    }
                    if (t.Abfuhrplan.Bezeichnung2.toLowerCase().contains("bio")) {
                        line.put("AbfuhrplanBio", t.Abfuhrplan.Bezeichnung2 + "  ");
                    } else {
                        line.put("AbfuhrplanBio", line.get("AbfuhrplanBio"));
                    }
                    if (t.Abfuhrplan.Bezeichnung2.toLowerCase().contains("blaue")) {
                        line.put("AbfuhrplanPapier", t.Abfuhrplan.Bezeichnung2 + "  ");
                    } else {
                        line.put("AbfuhrplanPapier", line.get("AbfuhrplanPapier"));
                    }
                    if (t.Abfuhrplan.Bezeichnung2.toLowerCase().contains("gelbe")) {
                        line.put("AbfuhrplanGelb", t.Abfuhrplan.Bezeichnung2 + "  ");
                    } else {
                        line.put("AbfuhrplanGelb", line.get("AbfuhrplanGelb"));
                    }

                    dateMap.put(tempDate, line);

                    //Set current date Information on Start
                    if (checkday.equals(day)) {
                        if (!compareList.contains(t.Abfuhrplan.Bezeichnung)) {
                            if (t.Abfuhrplan.Bezeichnung2.toLowerCase().contains("rest")) {
                                viewFlipper.findViewById(R.id.llRest).setVisibility(View.VISIBLE);
                                ((TextView) viewFlipper.findViewById(R.id.tvRestDatum)).setText(datum);
                                ((TextView) viewFlipper.findViewById(R.id.tvRestBezeichnung)).setText(bezeichnung);
                            } else if (t.Abfuhrplan.Bezeichnung2.toLowerCase().contains("bio")) {
                                viewFlipper.findViewById(R.id.llBio).setVisibility(View.VISIBLE);
                                ((TextView) viewFlipper.findViewById(R.id.tvBioDatum)).setText(datum);
                                ((TextView) viewFlipper.findViewById(R.id.tvBioBezeichnung)).setText(bezeichnung);
                            } else if (t.Abfuhrplan.Bezeichnung2.toLowerCase().contains("blaue")) {
                                viewFlipper.findViewById(R.id.llPapier).setVisibility(View.VISIBLE);
                                ((TextView) viewFlipper.findViewById(R.id.tvPapierDatum)).setText(datum);
                                ((TextView) viewFlipper.findViewById(R.id.tvPapierBezeichnung)).setText(bezeichnung);
                            } else if (t.Abfuhrplan.Bezeichnung2.toLowerCase().contains("gelbe")) {
                                viewFlipper.findViewById(R.id.llGelb).setVisibility(View.VISIBLE);
                                ((TextView) viewFlipper.findViewById(R.id.tvGelbDatum)).setText(datum);
                                ((TextView) viewFlipper.findViewById(R.id.tvGelbBezeichnung)).setText(bezeichnung);
                            }
                        }
                        compareList.add(bezeichnung);
                    }
                }


                // Copying the TreeMap values keeps the rows in date order for the ListView.
                ArrayList<Map<String, String>> list = new ArrayList<>(dateMap.values());

                // Each key feeds the TextView at the same position in the id array. Keys that a
                // row has no value for bind as empty, and KalenderAdapter hides those views.
                SimpleAdapter adapter = new KalenderAdapter(
                        context,
                        list,
                        R.layout.kalender_item,
                        new String[] { "Termin",
                                "AbfuhrplanRest",
                                "AbfuhrplanRest4",
                                "AbfuhrplanBio",
                                "AbfuhrplanPapier",
                                "AbfuhrplanGelb",
                                "AbfuhrplanGlas",
                                "AbfuhrplanSonderabfall",
                                "AbfuhrplanBaum"},
                        new int[] { R.id.tvDatum,
                                R.id.textRest,
                                R.id.textRest4,
                                R.id.textBio,
                                R.id.textPapier,
                                R.id.textGelb,
                                R.id.textGlas,
                                R.id.textSonderabfall,
                                R.id.textBaum}
                        );

                // The range is set from the results, replacing the current-year bounds from
                // initialize. Every pickup day gets a red marker, and weekends are highlighted.
                widget.setMinimumDate(minDate);
                widget.setMaximumDate(maxDate);
                widget.addDecorator(new EventDecorator(Color.RED, dates));
                widget.addDecorator(new HighlightWeekendsDecorator());
                lvKalender.setAdapter(adapter);
                super.onPostExecute(results);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Hides empty type labels, so each row shows only the types collected that day.
     */
    class KalenderAdapter extends SimpleAdapter {
        KalenderAdapter(Context context,
                        List<? extends Map<String, ?>> data,
                        int resource,
                        String[] from,
                        int[] to) {
            super(context, data, resource, from, to);
        }

        @Override
        public void setViewText(TextView v, String text) {
            super.setViewText(v, text);
            // SimpleAdapter binds null data as an empty string, so the isEmpty check covers slots
            // that were never filled.
            if (text == null || text.isEmpty())
                v.setVisibility(View.GONE);
            else
                v.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Slides the current page out to the left and shows the previous child.
     */
    class OnClickListenerPrevious implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            viewFlipper.setInAnimation(viewFlipper.getContext(), R.anim.slide_in_from_right);
            viewFlipper.setOutAnimation(viewFlipper.getContext(), R.anim.slide_out_to_left);
            viewFlipper.showPrevious();
        }
    }

    /**
     * Slides the current page out to the right and shows the next child.
     */
    class OnClickListenerNext implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            viewFlipper.setInAnimation(viewFlipper.getContext(), R.anim.slide_in_from_left);
            viewFlipper.setOutAnimation(viewFlipper.getContext(), R.anim.slide_out_to_right);
            viewFlipper.showNext();
        }
    }
}
