/*
 * Server record of a street with its district name, place, house objects and pickup sections, from
 * the collection Strassen keyed by StrassenId.
 */
package de.brinobex.abfallkalenderapp.models;

import de.brinobex.model.Model;
import de.brinobex.model.annotations.Collection;
import de.brinobex.model.annotations.Id;

@Collection("Strassen")
@Id("StrassenId")
public class Strasse extends Model
{
	private static final long serialVersionUID = 7293530302191343947L;

	public Integer StrassenId;
	public String Name;
	public String OrtsteilName;
	public Ort Ort;
	
	public Objekt[] Objekte;
	public AbfuhrStrassenabschnitt[] AbfuhrStrassenabschnitte;
}
