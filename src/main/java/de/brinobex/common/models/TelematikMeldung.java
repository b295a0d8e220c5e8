/*
 * Plain Model record with no logic, keyed by the Integer TelematikMeldungenId that @Id names. It
 * holds MeldungsId and MeldungsText, Eingabetyp, four Boolean kind flags and a TelematikTour
 * reference.
 */
package de.brinobex.common.models;

import de.brinobex.model.Model;
import de.brinobex.model.annotations.Collection;
import de.brinobex.model.annotations.Id;

@Collection(value="TelematikMeldungen")
@Id(value="TelematikMeldungenId")
public class TelematikMeldung extends Model {
	private static final long serialVersionUID = -1820744220661899032L;
	public String MeldungsId;
	public String MeldungsText;
	public String Eingabetyp;
	public String AktionenId;
	public String TourartenId;
	public Boolean AuftragsMeldung;
	public Boolean Fertigmeldung;
	public Boolean Stornierungsmeldung;
	public Boolean TourMeldung;
	public Integer TelematikMeldungenId;
	public TelematikTour TelematikTour;
}
