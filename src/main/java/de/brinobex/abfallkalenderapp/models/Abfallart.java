/*
 * Server record for a waste type, bound by its annotations to the collection Abfallarten with
 * AbfallartenId as key.
 */
package de.brinobex.abfallkalenderapp.models;

import de.brinobex.model.Model;
import de.brinobex.model.annotations.Collection;
import de.brinobex.model.annotations.Id;

@Collection("Abfallarten")
@Id("AbfallartenId")
public class Abfallart extends Model
{
	private static final long serialVersionUID = 2221726253358824489L;

	public Integer AbfallartenId;
	public String Name;
}
