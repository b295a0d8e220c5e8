/*
 * Builds the pickup notification for one saved location and a given day. It asks the OData service
 * for that address's pickup dates, narrowed by a filter to the day in tag, and turns each result
 * into one line of a single notification. On a failed request it schedules a retry. Both outcomes
 * call releaseWakeLock.
 */
package de.brinobex.abfallkalenderappstwendel;

import android.content.Context;

import de.brinobex.abfallkalenderapp.BenachrichtigungReceiver;
import de.brinobex.abfallkalenderapp.data.Benachrichtigung;
import de.brinobex.abfallkalenderapp.data.Standort;
import de.brinobex.abfallkalenderapp.models.Abfuhrtermin;
import de.brinobex.common.MetadataHelper;
import de.brinobex.odata.ODataQuery;
import de.brinobex.odata.ODataService;

import java.util.Calendar;
import java.util.List;

public class BenachrichtigungReceiverStWendel extends BenachrichtigungReceiver
{
	@Override
	protected void loadData(final Context context, final int standorteId, final Standort standort, Calendar tag)
	{
		// Only the first notification setting is used, so Benachrichtigungen must hold at least
		// one entry.
		final Benachrichtigung benachrichtigung = standort.Benachrichtigungen[0];
		
		ODataService service = new ODataService(MetadataHelper.getUrl(context));
		// The year parameter is the current year, not tag's year, while the filter matches tag
		// exactly; Calendar months count from zero, so 5 March gives MONTH 2 and the filter reads
		// "month(Termin) eq 3".
		service.getQuery(Abfuhrtermin.class, "AbfuhrtermineAbJahr")
		.params(
			new ODataQuery.Param("strasse", standort.Strasse),
			new ODataQuery.Param("hausNr", standort.HausNr, false),
			new ODataQuery.Param("abfuhrplaeneid", "0", false),
			new ODataQuery.Param("jahr", Integer.toString(Calendar.getInstance().get(Calendar.YEAR)), false))
		.filter(
			"day(Termin) eq " + tag.get(Calendar.DAY_OF_MONTH) + 
			" and month(Termin) eq " + (tag.get(Calendar.MONTH) + 1) + 
			" and year(Termin) eq " + tag.get(Calendar.YEAR)).expand("Abfuhrplan")
		.execute(new ODataQuery.OnResultListener<Abfuhrtermin>()
		{
			@Override
			public void onSuccess(List<Abfuhrtermin> termine)
			{
				StringBuilder textBuilder = new StringBuilder();
				
				for(Abfuhrtermin termin : termine)
				{
					// Each further date goes on its own line.
					if (textBuilder.length() > 0)
						textBuilder.append("\n");
					
					// Vortag 1 selects the "tomorrow" text; any other value selects "today".
					textBuilder.append(context.getString(R.string.notification_ticker, termin.Abfuhrplan.Bezeichnung2, standort.Strasse, standort.HausNrKomplett, benachrichtigung.Vortag == 1 ? context.getString(R.string.notification_tomorrow) : context.getString(R.string.notification_today)));
				}				
				
				// No notification is shown when no date matched.
				if(textBuilder.length() > 0)
					createNotification(context, StartActivity.class, standorteId, context.getString(R.string.app_title), textBuilder.toString());

				releaseWakeLock();
			}
			
			@Override
			public void onError(String message)
			{
				// On failure no notification is built; retryAlarm gets this receiver class and the
				// same location id.
				retryAlarm(context, BenachrichtigungReceiverStWendel.class, standorteId);

				releaseWakeLock();
			}
		});
	}
}
