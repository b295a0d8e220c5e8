/*
 * Plain Model record with no logic, keyed by the Integer TelematikFahrzeugeId that @Id names,
 * holding Kennzeichen, Aenderungsdatum, UebertragungsStatus and SystemId.
 */
package de.brinobex.common.models;

import de.brinobex.model.Model;
import de.brinobex.model.annotations.Collection;
import de.brinobex.model.annotations.Id;

import java.util.Date;

@Collection(value="TelematikFahrzeuge")
@Id(value="TelematikFahrzeugeId")
public class TelematikFahrzeug extends Model {
	private static final long serialVersionUID = -7824285945894141076L;
	public String Kennzeichen;
	public Date Aenderungsdatum;
	
	public Integer TelematikFahrzeugeId;
	
	public String UebertragungsStatus;
    public String SystemId;
}
