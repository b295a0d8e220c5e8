/*
 * Keeps the current location index and the saved locations in the default SharedPreferences, with
 * the list stored as JSON through Gson. The constructor reads at once. Callers change the fields
 * or use addStandort and removeStandort, then call write. When no index is stored yet, read falls
 * back to the older serialized file and saves what it found into SharedPreferences.
 */
package de.brinobex.abfallkalenderapp.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class Preferences
{
	private Context context;
	
	private static final String FILENAME = "preferences";

	public int AktuellerStandort;

	public List<Standort> Standorte;

	public Preferences(Context context)
	{
		this.context = context;
		
		read();
	}
	
	public synchronized void read()
	{
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this.context);
		
		// -1 means no index has been stored in SharedPreferences yet, and it triggers the
		// migration below.
		AktuellerStandort = preferences.getInt("AktuellerStandort", -1);
		
		Gson gson = new Gson();
		// The TypeToken keeps the generic element type, so Gson builds Standort objects rather
		// than plain maps; a missing key passes null to fromJson, which then returns null.
		Type listType = new TypeToken<List<Standort>>(){}.getType();
		Standorte = gson.fromJson(preferences.getString("Standorte", null), listType);
		
		// Migrieren der Daten aus den alten Einstellungen
		if(AktuellerStandort == -1)
		{
			readOldPreferences();

			// If the old file is absent, the values stay as they are and -1 is written back, so
			// the next read tries the migration again.
			write();
		}
	}

	public synchronized void write()
	{
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this.context);
		SharedPreferences.Editor editor = preferences.edit();
		
		editor.putInt("AktuellerStandort", AktuellerStandort);

		Gson gson = new Gson();
		editor.putString("Standorte", gson.toJson(Standorte));
		
		// apply updates the in-memory values at once and writes to disk in the background.
		editor.apply();
	}
	
	
	/**
	 * Reads the layout FilePreferences writes: one int, then Standort objects until the stream
	 * ends.
	 */
	public synchronized void readOldPreferences()
	{
		// The loop ends by end of file, so the streams close with the try.
		try (FileInputStream fIn = this.context.openFileInput(FILENAME);
			ObjectInputStream oIn = new ObjectInputStream(fIn))
		{
			// Aktueller Standort des Benutzers
			AktuellerStandort = oIn.readInt();

			// Standorte des Benutzers
			Standorte = new ArrayList<Standort>();
			
			Standort s;
			while ((s = (Standort)oIn.readObject()) !=  null)
				Standorte.add(s);
		}
		catch (IOException | ClassNotFoundException e)
		{
			e.printStackTrace();
		}
	}

	public Standort getAktuellerStandort()
	{
		// Returns null when there is no list or the index lies past its end.
		if(Standorte != null && Standorte.size() - 1 >= AktuellerStandort)
			return Standorte.get(AktuellerStandort);

		return null;
	}

	public Standort addStandort()
	{
		if(Standorte == null)
			Standorte = new ArrayList<Standort>();

		Standort standort = new Standort();
		Standorte.add(standort);
		// The new entry becomes the current one.
		AktuellerStandort = Standorte.size() - 1;

		return standort;
	}

	public void removeStandort(int index)
	{
		if(Standorte != null && index >= 0 && index < Standorte.size())
		{
			Standorte.remove(index);
			// Removing any entry resets the selection to the first one.
			AktuellerStandort = 0;
		}
	}
}
