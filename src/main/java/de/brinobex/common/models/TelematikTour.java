/*
 * Model record for a tour, keyed by TelematikTourenId. Its arrays of Auftraege, Ereignisse and
 * Personal are marked @Ignore, while TelematikAuftrag, TelematikEreignis, TelematikPersonal and
 * TelematikMeldung each carry their own TelematikTour field. Its one method, sort, orders a list
 * in place by two dates and then TourNr.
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

@Collection(value="TelematikTouren")
@Id(value="TelematikTourenId")
public class TelematikTour extends Model {
	private static final long serialVersionUID = -2078610133205697090L;
	public String FremdKey;
	public String Kennzeichen;
	public String TourNr;
	public String TourartenId;
	public String Tourart;
	public Date Datum;
	public Date Ersatzdatum;
	public Date Aenderungsdatum;
	public String Bemerkungen;
	public String TourNr2;
	public Boolean Fremdtour;
	
	public Integer TelematikTourenId;
	@Ignore public TelematikAuftrag[] TelematikAuftraege;
	@Ignore public TelematikEreignis[] TelematikEreignisse;
	@Ignore public TelematikPersonal[] TelematikPersonal;
	
	public String UebertragungsStatus;
    public String SystemId;

	/**
	 * Sorts in place by Datum, then Ersatzdatum, then TourNr. A tour without a key sorts after one
	 * that has it.
	 */
	public static void  sort(List<? extends TelematikTour> touren) {
		Collections.sort(touren, new Comparator<TelematikTour>() {
			@Override
			public int compare(TelematikTour t1, TelematikTour t2) {
				if (t1.Datum != null && t2.Datum != null) {
					if (t1.Datum.before(t2.Datum))
						return -1;
					if (t1.Datum.after(t2.Datum))
						return 1;
				} else if (t1.Datum != null || t2.Datum != null) {
					return t1.Datum == null ? 1 : -1;
				}

				// Reached only when Datum is equal or null on both. With equal Datum and
				// Ersatzdatum null on t1 only, this block returns 1 and t1 goes after t2.
				if (t1.Ersatzdatum != null && t2.Ersatzdatum != null) {
					if (t1.Ersatzdatum.before(t2.Ersatzdatum))
						return -1;
					if (t1.Ersatzdatum.after(t2.Ersatzdatum))
						return 1;
				} else if (t1.Ersatzdatum != null || t2.Ersatzdatum != null) {
					return t1.Ersatzdatum == null ? 1 : -1;
				}
				
				if (t1.TourNr != null && t2.TourNr != null) {
					// TourNr compares as text, so "10" sorts before "9", unlike AuftragsNr, which
					// TelematikAuftrag.sort parses as a number.
					return t1.TourNr.compareTo(t2.TourNr);							
				} else if (t1.TourNr != null || t2.TourNr != null) {
					return t1.TourNr == null ? 1 : -1;
				}
				
				return 0;
			}
		});
	}
}
