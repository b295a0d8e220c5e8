/*
 * Server record of a tour type, bound by its annotations to the collection FahrAuftragsTourArten
 * with FahrAuftragsTourArtenId as key.
 */
package de.brinobex.abfallkalenderapp.models;

import de.brinobex.model.Model;
import de.brinobex.model.annotations.Collection;
import de.brinobex.model.annotations.Id;

@Collection("FahrAuftragsTourArten")
@Id("FahrAuftragsTourArtenId")
public class FahrAuftragsTourArt extends Model
{
	private static final long serialVersionUID = 2221726253358824489L;

	public Integer FahrAuftragsTourArtenId;
	public String Bezeichnung;
}
