/*
 * Lists the house numbers of one street and saves the picked one as a new location. The place and
 * street arrive as intent extras. onCreate starts an asynchronous OData query whose onPostExecute
 * fills the list, and the text field is tied to the list through TextOnEditorActionListener. A
 * click creates a Standort through Preferences, attaches one default notification setting,
 * registers the location's topic, writes the preferences and finishes with result code 1.
 */
package de.brinobex.abfallkalenderappstwendel;

import android.app.ListActivity;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import de.brinobex.abfallkalenderapp.AbfallkalenderMessagingService;
import de.brinobex.abfallkalenderapp.TextOnEditorActionListener;
import de.brinobex.abfallkalenderapp.data.Benachrichtigung;
import de.brinobex.abfallkalenderapp.data.Preferences;
import de.brinobex.abfallkalenderapp.data.Standort;
import de.brinobex.abfallkalenderapp.models.Objekt;
import de.brinobex.common.MetadataHelper;
import de.brinobex.common.SimpleAdapterWithIndexer;
import de.brinobex.odata.ODataQuery;
import de.brinobex.odata.ODataService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HausnummernActivity extends ListActivity
{
	private String ort;
	private String strasse;
	
	/**
	 * Loaded in onCreate; onListItemClick adds to and writes this same instance.
	 */
	private Preferences preferences = null;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.hausnummern);

		// Keeps the keyboard hidden when the screen opens.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

		preferences = new Preferences(this);

		ort = getIntent().getStringExtra("ort");
		strasse = getIntent().getStringExtra("strasse");

		ODataService service = new ODataService(MetadataHelper.getUrl(this), this);

		// Hausnummern anzeigen
		ObjekteODataQuery query = new ObjekteODataQuery(service, "AktuelleObjekte", this);
		// Only the street name goes into the query; the place from the extras is not sent.
		query.params(new ODataQuery.Param("strasse", strasse)).execute();

		EditText editText = (EditText) findViewById(R.id.editTextHausnummern);
		editText.setOnEditorActionListener(new TextOnEditorActionListener(getListView()));
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		
		TextView textView = (TextView) findViewById(R.id.textViewStrasse);
		
		textView.setText(strasse);
	}

	@Override
	protected void onListItemClick(ListView listView, View view, int position, long id)
	{
		@SuppressWarnings("unchecked")
		HashMap<String, String> hausnummer = (HashMap<String, String>) listView.getAdapter().getItem(position);

		Standort standort = preferences.addStandort();
		standort.Ort = ort;
		standort.Strasse = strasse;
		standort.HausNr = hausnummer.get("HausnummerOhneZusatz");
		// For example, a house with HausNr "12" and suffix "a" is saved with HausNr "12" and
		// HausNrKomplett "12a".
		standort.HausNrKomplett = hausnummer.get("Hausnummer");

		// The receiver reads Benachrichtigungen[0], so one entry is created; its int fields keep
		// Java's default 0, and Vortag 0 selects the "today" text.
		standort.Benachrichtigungen = new Benachrichtigung[1];

		Benachrichtigung benachrichtigung = new Benachrichtigung();
		standort.Benachrichtigungen[0] = benachrichtigung;
		
		AbfallkalenderMessagingService.registerTopic(standort);

		// Stores the new location, which addStandort already made the current one.
		preferences.write();

		setResult(1);
		finish();
	}

	class ObjekteODataQuery extends ODataQuery<Objekt>
	{
		private HausnummernActivity activity;

		ObjekteODataQuery(ODataService oDataService, String tableName, HausnummernActivity activity)
		{
			// The string handed to the base class is the loading text for house numbers.
			super(oDataService, Objekt.class, tableName, HausnummernActivity.this.getString(R.string.loading_hausnummer));

			this.activity = activity;
		}

		@Override
		protected void onPostExecute(List<Objekt> objekte)
		{
			List<Map<String, String>> listItems = new ArrayList<Map<String, String>>();
			for(Objekt objekt : objekte)
			{
				Map<String, String> listItem = new HashMap<String, String>();
				
				// A missing number becomes "0" and a missing suffix an empty string, so each row
				// has text.
				String hausnummer = objekt.HausNr == null ? "0" : objekt.HausNr;
				String hausnummerZusatz = objekt.HausNrZus == null ? "" : objekt.HausNrZus;
				String hausnummerNormalized = hausnummer + hausnummerZusatz;
				
				// For example, "12" with suffix " b" gives Hausnummer "12 b" and Normalized "12b";
				// only Hausnummer is bound to the row text.
				listItem.put("Normalized", hausnummerNormalized.replace(" ", "").toLowerCase());
				listItem.put("Hausnummer", hausnummer + hausnummerZusatz);
				listItem.put("HausnummerOhneZusatz", hausnummer);

				listItems.add(listItem);
			}

			SimpleAdapterWithIndexer hausnummernAdapter = new SimpleAdapterWithIndexer(activity, listItems, android.R.layout.simple_list_item_1, new String[] { "Hausnummer" }, new int[] { android.R.id.text1 });

			activity.setListAdapter(hausnummernAdapter);
			
			// The base class method runs after the adapter is set.
			super.onPostExecute(objekte);
		}
	}
}
