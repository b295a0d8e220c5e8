/*
 * Model record for one Auftrag, keyed by the Integer TelematikAuftraegeId that @Id names. It holds
 * container, producer, stand and street-segment fields, a status and a reference to its
 * TelematikTour. Its events sit in TelematikEreignisse, which is marked @Ignore. The only logic is
 * the static sort, which orders a list in place first by Reihenfolge and then by AuftragsNr.
 */
package de.brinobex.common.models;

import de.brinobex.model.Model;
import de.brinobex.model.annotations.Collection;
import de.brinobex.model.annotations.Id;
import de.brinobex.model.annotations.Ignore;

import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

@Collection(value="TelematikAuftraege")
@Id(value="TelematikAuftraegeId")
public class TelematikAuftrag extends Model {
	private static final long serialVersionUID = 8245027103637476837L;
	public Long BehaelterNr;
	public String Abfallart;
	public Boolean AdHoc;
	public String Aktion;
	public Date Aenderungsdatum;
	/**
	 * Held as text, but sort parses it with Long.parseLong. When two compared orders both have
	 * one, it must be a decimal number within long range, or the sort throws
	 * NumberFormatException.
	 */
	public String AuftragsNr;
	public String Behaeltertyp;
	public String Bemerkungen;
	public String Bemerkungen10;
	public String Bemerkungen2;
	public String Bemerkungen3;
	public String Bemerkungen4;
	public String Bemerkungen5;
	public String Bemerkungen6;
	public String Bemerkungen7;
	public String Bemerkungen8;
	public String Bemerkungen9;
	public Long DauerSoll;
	public String FremdKey;
	public Float ErzeugerBreitengrad;
	public Long ErzeugerHausNr;
	public String ErzeugerHausNrZus;
	public String ErzeugerId;
	public Float ErzeugerLaengengrad;
	public String ErzeugerName1;
	public String ErzeugerName2;
	public String ErzeugerStrasse;
	public String ErzeugerPlz;
	public String ErzeugerOrt;
	public String ErzeugerLand;
	public Date EndeServiceFenster;
	public Boolean Neu;
	public Long Reihenfolge;
	public Float StandplatzBreitengrad;
	public String StandplatzBezeichnung;
	public String StandplatzBemerkung;
	public Long StandplatzHausNr;
	public String StandplatzHausNrZus;
	public String StandplatzId;
	public Float StandplatzLaengengrad;
	public String StandplatzOrt;
	public String StandplatzOrtsteilName;
	public String StandplatzPlz;
	public String StandplatzLand;
	public String StandplatzStrasse;
	public Float StrassenabschnittBreitengradBis;
	public Float StrassenabschnittBreitengradVon;
	public Long StrassenabschnittHausNrBis;
	public Long StrassenabschnittHausNrVon;
	public Float StrassenabschnittLaengengradBis;
	public Float StrassenabschnittLaengengradVon;
	public String StrassenabschnittOrt;
	public String StrassenabschnittPlz;
	public String StrassenabschnittLand;
	public String StrassenabschnittStrasse;
	public String StrassenabschnittStrassenseite;
	public String Status;
	public Date StartServiceFenster;
	public String Rhythmus;
	public Long Volumen;
	
	public Integer TelematikAuftraegeId;
	public TelematikTour TelematikTour;
	
	@Ignore
	public TelematikEreignis[] TelematikEreignisse;
	
	public String UebertragungsStatus;
    public Float AuftragLaengengrad;
    public Float AuftragBreitengrad;
    public String ChipNr;
    public String DeckelNr;
    public String StatusId;
    public String AktionenId;
    public String BehaeltertypenId;
    public String TaetigkeitsArten;
    public String ServiceFenster;

	/**
	 * Sorts in place by Reihenfolge, then by AuftragsNr compared as a number, so "9" comes before
	 * "10". An order without a key sorts after one that has it.
	 */
	public static void  sort(List<? extends TelematikAuftrag> auftraege) {
		Collections.sort(auftraege, new Comparator<TelematikAuftrag>() {
			@Override
	        public int compare(TelematikAuftrag t1, TelematikAuftrag t2) {
				// With both set, the smaller Reihenfolge goes first, and equal values fall through
				// to AuftragsNr.
				if (t1.Reihenfolge != null && t2.Reihenfolge != null) {
					if (t1.Reihenfolge < t2.Reihenfolge)
						return -1;
					if (t1.Reihenfolge > t2.Reihenfolge)
						return 1;
				} else if (t1.Reihenfolge != null || t2.Reihenfolge != null) {
					// Exactly one is null here: for t1 = null and t2 = 3 this returns 1, which
					// places t1 after t2.
					return t1.Reihenfolge == null ? 1 : -1;
				}
				
				if (t1.AuftragsNr != null && t2.AuftragsNr != null) {
					// Numeric compare: for AuftragsNr "10" and "9" the first test fails and the
					// second returns 1, so "9" goes first.
					if (Long.parseLong(t1.AuftragsNr) < Long.parseLong(t2.AuftragsNr))
						return -1;
					if (Long.parseLong(t1.AuftragsNr) > Long.parseLong(t2.AuftragsNr))
						return 1;
				} else if (t1.AuftragsNr != null || t2.AuftragsNr != null) {
					return t1.AuftragsNr == null ? 1 : -1;
				}
				
				// Reached when both keys are equal or null on both sides. Collections.sort is
				// stable, so such orders keep their input order.
				return 0;
			}
		});
	}
}
