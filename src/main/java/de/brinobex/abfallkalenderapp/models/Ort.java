/*
 * Server record of a place with its streets, from the collection Orte keyed by OrteId.
 */
package de.brinobex.abfallkalenderapp.models;

import de.brinobex.model.Model;
import de.brinobex.model.annotations.Collection;
import de.brinobex.model.annotations.Id;

@Collection("Orte")
@Id("OrteId")
public class Ort extends Model
{
	private static final long serialVersionUID = -211034254930570072L;

	public Integer OrteId;
	public String Name;

	public Strasse[] Strassen;
}
