package de.brinobex.abfallkalenderapp;

import android.view.KeyEvent;
import android.widget.Filterable;
import android.widget.ListView;
import android.widget.TextView;

/**
 * Filters the list's adapter (a SimpleAdapterWithIndexer) with the typed text when the field's
 * editor action is triggered.
 */
public class TextOnEditorActionListener implements TextView.OnEditorActionListener
{
	private ListView listView;

	public TextOnEditorActionListener(ListView listView)
	{
		this.listView = listView;
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
	{
		((Filterable) listView.getAdapter()).getFilter().filter(v.getText());

		// Not consumed, so the keyboard still handles the action (e.g. closes on "Done").
		return false;
	}
}
