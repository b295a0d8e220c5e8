/*
 * Plain Model record with no logic, keyed by TelematikTaetigkeitsArtenId as @Id names it. It pairs
 * a TaetigkeitsId with its TaetigkeitsText, plus Aenderungsdatum and UebertragungsStatus.
 */
package de.brinobex.common.models;

import de.brinobex.model.Model;
import de.brinobex.model.annotations.Collection;
import de.brinobex.model.annotations.Id;

import java.util.Date;

@Collection(value="TelematikTaetigkeitsArten")
@Id(value="TelematikTaetigkeitsArtenId")
public class TelematikTaetigkeitsArt extends Model {
	private static final long serialVersionUID = 7548937418894550412L;
	public String TaetigkeitsId;
	public String TaetigkeitsText;
	public Date Aenderungsdatum;
	
	public Integer TelematikTaetigkeitsArtenId;

	public String UebertragungsStatus;
}
