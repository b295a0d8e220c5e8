/*
 * Plain Model record with no logic, keyed by TelematikPersonalId as @Id names it. It holds
 * PersonalNr, names, role fields, TaetigkeitsArten and UebertragungsStatus, and refers to one
 * TelematikTour.
 */
package de.brinobex.common.models;

import de.brinobex.model.Model;
import de.brinobex.model.annotations.Collection;
import de.brinobex.model.annotations.Id;

import java.util.Date;

@Collection(value="TelematikPersonals")
@Id(value="TelematikPersonalId")
public class TelematikPersonal extends Model {
	private static final long serialVersionUID = 7548937418894550412L;
	public String PersonalNr;
	public String Name;
	public String Vorname;
	public String Rolle;
	public Date Aenderungsdatum;
	
	public Integer TelematikPersonalId;
	public TelematikTour TelematikTour;
	
	public String UebertragungsStatus;
	
	public String RollenId;
	public String TaetigkeitsArten;
}
