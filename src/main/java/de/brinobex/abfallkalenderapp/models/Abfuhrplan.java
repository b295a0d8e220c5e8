/*
 * Server record of a pickup plan for one waste type and year, with its street sections and dates,
 * from the Abfuhrplaene collection keyed by AbfuhrplaeneId.
 */
package de.brinobex.abfallkalenderapp.models;

import de.brinobex.model.Model;
import de.brinobex.model.annotations.Collection;
import de.brinobex.model.annotations.Id;

@Collection("Abfuhrplaene")
@Id("AbfuhrplaeneId")
public class Abfuhrplan extends Model
{
	private static final long serialVersionUID = 2221720253358824489L;

	public Integer AbfuhrplaeneId;
	public String Bezeichnung;
	public AbfuhrStrassenabschnitt[] AbfuhrStrassenabschnitte;
	public Abfallart Abfallart;
	public Integer Jahr;
	public Integer AbfuhrrhythmusArtenId;
	/**
	 * The StWendel receiver puts Bezeichnung2 into its notification text.
	 */
	public String Bezeichnung2;
	public String Bezeichnung3;
	public FahrAuftragsTourArt FahrAuftragsTourArt;
	public Abfuhrtermin[] Abfuhrtermine;
}
