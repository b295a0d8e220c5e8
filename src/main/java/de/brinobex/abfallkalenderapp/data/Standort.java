/*
 * Describes one saved address with its notification settings; it is stored as a Java-serialized
 * object in the old file and as JSON through Gson.
 */
package de.brinobex.abfallkalenderapp.data;

import de.brinobex.common.StringHelper;

import java.io.Serializable;

public class Standort implements Serializable
{
	private static final long serialVersionUID = -8291508974166592231L;
	
	private static final String TOPIC_REGEX = "[^a-zA-Z0-9-_.~]";

	public String Ort;
	public String Strasse;
	public String HausNr;
	public String HausNrKomplett;
	public String HausNrZusatz;
	public String Sammelbezirk;
	public Integer SammelbezirkId;
	public Benachrichtigung[] Benachrichtigungen;
	
	public String getNotificationTopic()
	{
		// Removes every character outside A–Z, a–z, digits and a few symbols from Ort, Strasse and
		// HausNrKomplett, so "Hauptstraße" becomes "Hauptstrae", then joins the parts with "%";
		// all three fields must be non-null.
		return StringHelper.joinIfNotIsNullOrEmpty("%", Ort.replaceAll(TOPIC_REGEX, ""), Strasse.replaceAll(TOPIC_REGEX, ""), HausNrKomplett.replaceAll(TOPIC_REGEX, ""));
	}
}
