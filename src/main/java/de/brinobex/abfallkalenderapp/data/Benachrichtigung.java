/*
 * Holds one notification setting of a saved Standort; the StWendel receiver reads Vortag 1 as a
 * pickup tomorrow.
 */
package de.brinobex.abfallkalenderapp.data;

import java.io.Serializable;

public class Benachrichtigung implements Serializable
{
	private static final long serialVersionUID = 4772048818309562752L;

	public int Vortag;
	public int Stunde;
	public int Minute;
	public int Aktiv;
	public String Abfallart;
}
