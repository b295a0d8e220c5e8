/*
 * Server record of one pickup date of a plan, from the Abfuhrtermine collection keyed by
 * AbfuhrtermineId; the StWendel receiver filters on Termin and expands Abfuhrplan.
 */
package de.brinobex.abfallkalenderapp.models;

import de.brinobex.model.Model;
import de.brinobex.model.annotations.Collection;
import de.brinobex.model.annotations.Id;

import java.util.Date;

@Collection("Abfuhrtermine")
@Id("AbfuhrtermineId")
public class Abfuhrtermin extends Model
{
	private static final long serialVersionUID = -8375837391281571385L;

	public Integer AbfuhrtermineId;
	public Date TerminOri;
	public Date Termin;
	public Date Beginn;
	public Date Ende;
	public String Zusatz;
	public String Name;
	public Abfuhrplan Abfuhrplan;
}
