/*
 * Model record for the TourStatus collection, keyed by TelematikTourenId. AktuellerStatus holds a
 * tour state, and the two constants give the values 1 (gestartet) and 2 (gestoppt) for it.
 */
package de.brinobex.common.models;

import de.brinobex.model.Model;
import de.brinobex.model.annotations.Collection;
import de.brinobex.model.annotations.Id;
import de.brinobex.model.annotations.Ignore;

@Collection("TourStatus")
@Id("TelematikTourenId")
public class TourStatus extends Model {
	private static final long serialVersionUID = 6336729570099763565L;
	
	@Ignore
	public static final int TOUR_STATUS_GESTARTET = 1;

	@Ignore
	public static final int TOUR_STATUS_GESTOPPT = 2;

	@Ignore(1)
	public Integer TelematikTourenId;
	
	@Ignore(1)
	public Integer AktuellerStatus;
}
