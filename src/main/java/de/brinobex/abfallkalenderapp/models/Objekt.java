/*
 * Server record of one house number with its suffix and collection district, from Objekte keyed by
 * ObjekteId; HausnummernActivity lists these.
 */
package de.brinobex.abfallkalenderapp.models;

import de.brinobex.model.Model;
import de.brinobex.model.annotations.Collection;
import de.brinobex.model.annotations.Id;

@Collection("Objekte")
@Id("ObjekteId")
public class Objekt extends Model
{
	private static final long serialVersionUID = -6519206122975875786L;

	public Integer ObjekteId;
	public String HausNr;
	public String HausNrZus;

	public Sammelbezirk Sammelbezirk;
}
