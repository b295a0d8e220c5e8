/*
 * Keeps the current location index and the list of saved locations in an app-private file, using
 * Java object serialization. The constructor loads the file at once. Callers then change the
 * public fields or use addStandort and removeStandort, and write saves the whole state back. The
 * file holds one int followed by the Standort objects in list order, the same layout that
 * Preferences.readOldPreferences reads.
 */
package de.brinobex.abfallkalenderapp.data;

import android.content.Context;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

public class FilePreferences
{
	private Context context;
	
	private static final String FILENAME = "preferences";

	public int AktuellerStandort;

	public List<Standort> Standorte;

	public FilePreferences(Context context)
	{
		this.context = context;
		
		read();
	}
	
	public synchronized void read()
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
			// If the file is missing or unreadable, Standorte may stay null or be only partly
			// filled, and AktuellerStandort keeps its earlier value; the error is only printed.
			while ((s = (Standort)oIn.readObject()) !=  null)
				Standorte.add(s);
		}
		catch (IOException | ClassNotFoundException e)
		{
			e.printStackTrace();
		}
	}

	public synchronized void write()
	{
		try
		{
			// MODE_PRIVATE replaces the file's content, so each write stores the full current
			// state.
			FileOutputStream fOut = this.context.openFileOutput(FILENAME, Context.MODE_PRIVATE);

			ObjectOutputStream oOut = new ObjectOutputStream(fOut);

			// Aktueller Standort des Benutzers
			oOut.writeInt(AktuellerStandort);

			// Standorte des Benutzers
			for(Standort standort : Standorte)
				oOut.writeObject(standort);

			oOut.close();
			fOut.close();
		} catch (IOException e)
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
			// Removing any entry resets the selection to the first one, even when the list is now
			// empty.
			AktuellerStandort = 0;
		}
	}
}
