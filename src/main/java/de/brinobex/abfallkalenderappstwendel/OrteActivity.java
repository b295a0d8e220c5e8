/*
 * Shows all places from the server, sorted by name, and opens StrassenActivity for the place the
 * user taps. The list loads asynchronously and is put into the adapter in onPostExecute. Whatever
 * result the street screen returns is passed on, and this screen then closes.
 */
package de.brinobex.abfallkalenderappstwendel;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ListView;

import de.brinobex.abfallkalenderapp.TextOnEditorActionListener;
import de.brinobex.abfallkalenderapp.models.Ort;
import de.brinobex.common.MetadataHelper;
import de.brinobex.common.SimpleAdapterWithIndexer;
import de.brinobex.odata.ODataQuery;
import de.brinobex.odata.ODataService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class OrteActivity extends ListActivity
{
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.orte);
		
		// Keeps the keyboard hidden when the screen opens.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

		ODataService service = new ODataService(MetadataHelper.getUrl(this), this);

		// Orte eintragen
		OrtODataQuery query = new OrtODataQuery(service, "Orte", this);
		// The server sorts the places through the orderby option.
		query.orderby("Name asc").execute();
		
		EditText editText = (EditText) findViewById(R.id.editTextOrte);
		editText.setOnEditorActionListener(new TextOnEditorActionListener(getListView()));
	}

	@Override
	@SuppressWarnings("unchecked")
	protected void onListItemClick(ListView listView, View view, int position, long id)
	{
		// Straßen des gewählten Ortes anzeigen
		HashMap<String, String> ort = (HashMap<String, String>) listView.getAdapter().getItem(position);

		Intent intent = new Intent(this, StrassenActivity.class);
		// The place's display name from the row map is passed under the key "ort".
		intent.putExtra("ort", ort.get("Name"));
		// Starting for a result makes onActivityResult run when the street screen ends.
		startActivityForResult(intent, 0);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
		// Any result, a cancel included, closes this screen too and hands the same code to its own
		// caller.
		setResult(resultCode);
        finish();
	}
	
	class OrtODataQuery extends ODataQuery<Ort>
	{
		private OrteActivity activity;

		OrtODataQuery(ODataService oDataService, String tableName, OrteActivity activity)
		{
			// The string handed to the base class is the loading text for places.
			super(oDataService, Ort.class, tableName, OrteActivity.this.getString(R.string.loading_ort));

			this.activity = activity;
		}

		@Override
		protected void onPostExecute(List<Ort> orte)
		{
			List<Map<String, String>> listItems = new ArrayList<Map<String, String>>();
			for(Ort ort : orte)
			{
				Map<String, String> listItem = new HashMap<String, String>();
				// For example, "St. Wendel" gives Normalized "st.wendel"; Name must be non-null
				// here.
				listItem.put("Normalized", ort.Name.replace(" ", "").toLowerCase());
				listItem.put("Name", ort.Name);

				listItems.add(listItem);
			}

			SimpleAdapterWithIndexer orteAdapter = new SimpleAdapterWithIndexer(activity, listItems, android.R.layout.simple_list_item_1, new String[] { "Name" }, new int[] { android.R.id.text1 });

			activity.setListAdapter(orteAdapter);

			// The base class method runs after the adapter is set.
			super.onPostExecute(orte);
		}
	}
}
