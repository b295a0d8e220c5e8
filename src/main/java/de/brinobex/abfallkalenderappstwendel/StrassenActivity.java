/*
 * Lists streets fetched from an OData service in name order, with a side index of initial letters
 * that jumps through the list. When the query delivers its result in onPostExecute, it fills the
 * list adapter and builds the index. Tapping a street opens the house number screen with the place
 * and the street. Whatever result comes back is passed on to this screen's caller and this screen
 * closes.
 */
package de.brinobex.abfallkalenderappstwendel;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import de.brinobex.abfallkalenderapp.TextOnEditorActionListener;
import de.brinobex.abfallkalenderapp.models.Strasse;
import de.brinobex.common.MetadataHelper;
import de.brinobex.common.SimpleAdapterWithIndexer;
import de.brinobex.odata.ODataQuery;
import de.brinobex.odata.ODataService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class StrassenActivity extends ListActivity {
	
	private String ort;
	/**
	 * Maps each initial letter to the position of the first street with it; the LinkedHashMap
	 * keeps the letters in list order, and it is only filled once the query result arrives.
	 */
	Map<String, Integer> mapIndex;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.strassen);    
        
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);    	
        
        // The place is fixed from a string resource, shown in onResume and passed on with each
        // chosen street.
        ort = getString(R.string.search_place);
        String url = MetadataHelper.getUrl(this);

        ODataService service = new ODataService(url, this);
        StrasseODataQuery query = new StrasseODataQuery(service, "Strassen", this);
        // The name sort lets each letter's first position in mapIndex mark where that letter's
        // block starts.
        query.orderby("Name asc").execute();

        EditText editText = (EditText) findViewById(R.id.editTextStrassen);
    	editText.setOnEditorActionListener(new TextOnEditorActionListener(getListView()));   
    }
    
    @Override
    public void onResume() {
    	super.onResume();
    	
    	TextView textViewOrt = (TextView)findViewById(R.id.textViewOrt);
    	textViewOrt.setText(ort);
    }
    
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
       	// The list items are the maps built in onPostExecute, and "Name" holds the shown street
       	// name.
       	@SuppressWarnings("unchecked")
    	HashMap<String, Object> item = (HashMap<String, Object>)l.getAdapter().getItem(position);
        
        Intent intent = new Intent(this, HausnummernActivity.class);
        intent.putExtra("ort", ort);
        intent.putExtra("strasse", (String)item.get("Name"));

        startActivityForResult(intent, 0);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// The result code is passed on unchanged, cancellation included, and this screen closes,
		// so the caller sees the whole pick as one step.
		setResult(resultCode);
		finish();
	}
	
	class StrasseODataQuery extends ODataQuery<Strasse> implements View.OnClickListener {
		private List<String> strassenlist;
		private StrassenActivity activity;

		StrasseODataQuery(ODataService service, String table, StrassenActivity activity) {
			super(service, Strasse.class, table, getString(R.string.loading_strasse));
			
	        this.activity = activity;
		}
	
		@Override
		protected void onPostExecute(List<Strasse> result) {
            List<Map<String, String>> data = new ArrayList<>();

			strassenlist = new ArrayList<>();
			mapIndex = new LinkedHashMap<>();		
			
			for (Strasse strasse : result) {
                Map<String, String> map = new HashMap<>();
                
                // Stores a second form of the name with spaces removed and lowercase letters, for
                // example "Am Markt" becomes "ammarkt"; only "Name" is bound to the row view.
                map.put("Normalized", strasse.Name.replace(" ", "").toLowerCase());
                map.put("Name", strasse.Name);
                data.add(map);
                
                strassenlist.add(strasse.Name);
            }
			
			// Index of the first street for each initial letter
			for (int index = 0; index < strassenlist.size(); index++) {
				// The key is the first character exactly as written, so letters that differ only
				// in case would become separate index entries.
				String key = strassenlist.get(index).substring(0, 1);  

				// Only the first occurrence is kept: "Am Markt" at 0, "Auweg" at 1 and
				// "Bahnhofstraße" at 2 give A to 0 and B to 2.
				if (mapIndex.get(key) == null)
					mapIndex.put(key, index);
			}
			
			SimpleAdapterWithIndexer adapter = new SimpleAdapterWithIndexer(activity, data, R.layout.strassen_item, new String[] {"Name"}, new int[] {R.id.text1});
		    
			// Adds one clickable letter view per key each time it runs; it runs once for each
			// query result.
			displayIndex();
		       
		    activity.setListAdapter(adapter);

		    super.onPostExecute(result);
		}
	
		private void displayIndex() {
			LinearLayout indexLayout = (LinearLayout) findViewById(R.id.sideIndex);
			TextView textView;
		     
			List<String> indexList = new ArrayList<String>(mapIndex.keySet());

			for (String index : indexList) {
				textView = (TextView) getLayoutInflater().inflate(R.layout.side_index_item, null);
				textView.setText(index);
				textView.setOnClickListener(this);
				indexLayout.addView(textView);
			}
		}
	
		@Override
		public void onClick(View view) {
			TextView selectedIndex = (TextView) view;
			// Scrolls the list to the stored position of the first street with the tapped letter.
			activity.setSelection(mapIndex.get(selectedIndex.getText()));
		}
	}
}
