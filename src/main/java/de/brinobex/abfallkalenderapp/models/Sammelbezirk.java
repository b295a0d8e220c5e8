/*
 * Server record of a collection district with its name, from the collection Sammelbezirke keyed by
 * SammelbezirkeId.
 */
package de.brinobex.abfallkalenderapp.models;

import de.brinobex.model.Model;
import de.brinobex.model.annotations.Collection;
import de.brinobex.model.annotations.Id;

@Collection("Sammelbezirke")
@Id("SammelbezirkeId")
public class Sammelbezirk extends Model
{
	private static final long serialVersionUID = -6919206122975875786L;

	public Integer SammelbezirkeId;
	public String Name;
}
