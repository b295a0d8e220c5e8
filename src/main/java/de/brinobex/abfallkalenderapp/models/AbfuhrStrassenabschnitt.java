/*
 * Server record linking a pickup plan to a street over the house numbers HausNrVon to HausNrBis,
 * from the AbfuhrStrassenabschnitte collection keyed by AbfuhrStrassenabschnitteId.
 */
package de.brinobex.abfallkalenderapp.models;

import de.brinobex.model.Model;
import de.brinobex.model.annotations.Collection;
import de.brinobex.model.annotations.Id;

@Collection("AbfuhrStrassenabschnitte")
@Id("AbfuhrStrassenabschnitteId")
public class AbfuhrStrassenabschnitt extends Model
{
	private static final long serialVersionUID = 5423038633827268011L;

	public Integer AbfuhrStrassenabschnitteId;
	public Abfuhrplan Abfuhrplan;
	public Integer HausnummernBereichId;
	public Strasse Strasse;
	public Long HausNrBis;
	public Long HausNrVon;
}
