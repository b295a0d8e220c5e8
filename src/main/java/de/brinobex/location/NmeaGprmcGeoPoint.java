package de.brinobex.location;

import android.location.Location;

import com.google.android.gms.maps.model.LatLng;

import java.util.Date;
import java.util.Locale;

public class NmeaGprmcGeoPoint {
	private int latitudeE6;

	private int longitudeE6;

	private String nmeaGprmc;

	private static final int multiplikator = 1000000;

	private static final double erdRadius = 6371000d;

	/**
	 * Konstruktor fuer GeoPoint aus Mercator-Koordinaten
	 * 
	 * @param longitudeE6
	 *            Hohe Genauigkeit in East-West Richtung, Nullpunkt ist
	 *            Greenwich-Meridian, linear im Modell
	 * @param latitudeE6
	 *            Hohe Genauigkeit in North-South Richtung, Nullpunkt ist der
	 *            Equator, wird verarbeitet mit Mercator Formel
	 */
	public NmeaGprmcGeoPoint(long longitudeE6, long latitudeE6) {
		// Both long arguments are Web-Mercator metres, with X first. Calls with int arguments pick
		// the latitude/longitude constructor instead, so argument types choose the meaning.
		this.latitudeE6 = NmeaGprmcGeoPoint.getLatitudeE6(latitudeE6);
		this.longitudeE6 = NmeaGprmcGeoPoint.getLongitudeE6(longitudeE6);
		this.nmeaGprmc = calculateNmeaGprmc();
	}

	/**
	 * @param latitudeE6
	 *            Latitude with floating point delta 6, i.e. without decimal
	 *            point
	 * @param longitudeE6
	 *            Longitude with floating point delta 6, i.e. without decimal
	 *            point
	 */
	public NmeaGprmcGeoPoint(int latitudeE6, int longitudeE6) {
		// The sentence is built here, with the current time, and isValid later re-parses it.
		this.latitudeE6 = latitudeE6;
		this.longitudeE6 = longitudeE6;
		this.nmeaGprmc = calculateNmeaGprmc();
	}

	/**
	 * The sentence is kept as given. Unparseable or invalid input gives 0 for both coordinates.
	 */
	public NmeaGprmcGeoPoint(String nmeaGprmc) {
		this.latitudeE6 = NmeaGprmcGeoPoint.getLatitudeE6(nmeaGprmc);
		this.longitudeE6 = NmeaGprmcGeoPoint.getLongitudeE6(nmeaGprmc);
		this.nmeaGprmc = nmeaGprmc;
	}

	public NmeaGprmcGeoPoint(float latitude, float longitude) {
		// The cast truncates toward zero, so -7.0916669 becomes -7091666.
		this((int) (latitude * multiplikator), (int) (longitude * multiplikator));
	}

	public NmeaGprmcGeoPoint(Location location) {
		this((float) location.getLatitude(), (float) location.getLongitude());
	}

	/**
	 * Berechnung des Latitude-Wertes mittels Mercator Formel aus y-Achse
	 * 
	 * @param mercatorY
	 *            y-Achse im WebMercator (EPSG:3857)
	 * @return Latitude, North-South direction, equator is 0, Wert ist mit dem
	 *         Faktor 1000000 multipliziert, also E6
	 */
	private static int getLatitudeE6(long mercatorY) {
		if (mercatorY == 0d)
			return 0;

		// Inverse Mercator: lat = 2·atan(e^(y/R)) − π/2. For example, y = 0 gives 0.
		return (int) (ToDegrees(2
				* (Math.atan(Math.exp(mercatorY / NmeaGprmcGeoPoint.erdRadius)) - Math.PI / 4)) * multiplikator);
	}

	/**
	 * Berechnung des Longitude-Wertes aus x-Achse
	 * 
	 * @param mercatorX
	 *            x-Achse im WebMercator (EPSG:3857)
	 * @return Longitude, East-West direction, Nullpunkt liegt zu Greenwich,
	 *         Wert ist mit dem Faktor 1000000 multipliziert, also E6
	 */
	private static int getLongitudeE6(long mercatorX) {
		if (mercatorX == 0d)
			return 0;

		// Longitude in radians is x/R. For example, x ≈ 788560 m gives about 7.0917°.
		return (int) (ToDegrees(mercatorX / NmeaGprmcGeoPoint.erdRadius) * multiplikator);
	}

	/**
	 * Modell-Wert zur Latitude bestimmen aus NMEA-GPRMC Daten ($GPRMC)
	 * 
	 * @param nmeaGprmc
	 *            NMEA-GPRMC Daten ($GPRMC)
	 */
	private static int getLatitudeE6(String nmeaGprmc) {
		if (nmeaGprmc != null && nmeaGprmc.startsWith("$GPRMC")) {
			final String[] entries = nmeaGprmc.split(",");
			// Field 3 is ddmm.mmmm. For example, "5107.1234" gives 51e6 + 7.1234/0.6·1e4 =
			// 51118723. Any hemisphere other than "N" is negative. Non-numeric text throws
			// NumberFormatException.
			if (entries.length >= 12 && entries[2].equals("A") && entries[3].length() >= 6) // A=gueltige Position
				return (int) ((Double.valueOf(entries[3].substring(0, 2)) * multiplikator + Double.valueOf(entries[3]
						.substring(2, entries[3].length())) / 0.6 * 10000d)
						* (entries[4].equals("N") ? 1d : -1d));
			// North=positiver Wert, South=negativer Wert
			else
				return 0;
		} else
			return 0;
	}

	/**
	 * Modell-Wert zur Longitude bestimmen aus NMEA-GPRMC Daten ($GPRMC)
	 * 
	 * @param nmeaGprmc
	 *            NMEA-GPRMC Daten ($GPRMC)
	 */
	private static int getLongitudeE6(String nmeaGprmc) {
		if (nmeaGprmc != null && nmeaGprmc.startsWith("$GPRMC")) {
			final String[] entries = nmeaGprmc.split(",");
			// Field 5 is dddmm.mmmm. For example, "00705.5000" gives 7e6 + 5.5/0.6·1e4 = 7091666.
			// Anything other than "E" is negative.
			if (entries.length >= 12 && entries[2].equals("A") && entries[5].length() >= 7)
				return (int) ((Double.valueOf(entries[5].substring(0, 3)) * multiplikator + Double.valueOf(entries[5]
						.substring(3, entries[5].length())) / 0.6 * 10000d)
						* (entries[6].equals("E") ? 1d : -1d));
			// East=positiver Wert, West=negativer Wert
			else
				return 0;
		} else
			return 0;
	}

	private String calculateNmeaGprmc() {
		final double latitude = getLatitude();
		final double longitude = getLongitude();
		// Locale.US keeps "." as the decimal mark. A comma would split the number at the commas.
		// For example, 51.118723 gives "5107.1234". The time and date are the moment of
		// construction. The sentence has 13 fields, which passes the 12-field checks.
		return String
				.format(Locale.US,
						"$GPRMC,%1$tH%1$tM%1$tS,A,%2$02d%3$07.4f,%4$s,%5$03d%6$07.4f,%7$s,0.0,0.0,%1$td%1$tm%1$ty,0.4,E,A*",
						new Date(), (int) Math.abs(latitude), Math.abs(latitude - (int) latitude) * 60,
						latitude >= 0 ? "N" : "S", (int) Math.abs(longitude), Math.abs(longitude - (int) longitude) * 60,
						longitude >= 0 ? "E" : "W");
	}

	public String getCoordinateString() {
		final double latitude = getLatitude();
		final double longitude = getLongitude();
		// The default precision is six decimals, for example "51.118723°N, 7.091666°E".
		return String.format(Locale.US, "%1$8f\u00b0%2$s, %3$8f\u00b0%4$s", Math.abs(latitude), latitude >= 0 ? "N" : "S",
				Math.abs(longitude), longitude >= 0 ? "E" : "W");
	}

	public LatLng getLatLng() {
		return new LatLng(getLatitude(), getLongitude());
	}

	/**
	 * Getter
	 * 
	 * @return Latitude in Grad, North-South direction, equator is 0
	 */
	public double getLatitude() {
		return latitudeE6 / (double) multiplikator;
	}

	/**
	 * Getter
	 * 
	 * @return Longitude in Grad, East-West direction, Nullpunkt ist Greenwich
	 */
	public double getLongitude() {
		return longitudeE6 / (double) multiplikator;
	}

	/**
	 * Getter
	 * 
	 * @return x-Achse des Koordinatensystems, orientiert an Web-Mercator,
	 *         Nullpunkt Greenwich Meridian, linear
	 */
	public int getMercatorX() {
		final double a = ToRadians(getLongitude());
		if (a == 0d)
			return 0;
		// Longitude radians times R. Within ±180° the result stays below about 2.0e7, which fits
		// an int.
		return (int) (a * erdRadius);
	}

	/**
	 * Getter
	 * 
	 * @return y-Koordinate des Koordinatensystems, orientiert an WebMercator,
	 *         Nullpunkt am Equator
	 */
	public int getMercatorY() {
		final double b = ToRadians(getLatitude());
		if (b == 0d)
			return 0;
		// At ±90° the log goes to infinity, and the int cast then yields Integer.MAX_VALUE or
		// MIN_VALUE.
		return (int) (erdRadius * Math.log(Math.tan(Math.PI / 4 + b / 2)));
	}

	public String getNmeaGprmc() {
		return nmeaGprmc;
	}

	/**
	 * Trace-Daten verwenden nicht unbedingt NMEA-GPRMC als Datenquelle, deshalb
	 * noch Plausibilitätschecks auf die GPS-Koordinaten durchführen, da
	 * 0,0-Positionen auf den Karten stören und auch eigentlich nicht sinnvoll.
	 */
	public boolean isValid() {
		// String.split drops trailing empty fields, so a sentence ending in empty fields can fall
		// below 12 and be rejected.
		if (nmeaGprmc != null && nmeaGprmc.startsWith("$GPRMC")) {
			String[] daten = nmeaGprmc.split(",");
			if (daten.length >= 12) {
				// Status A = gueltige Position
				if (daten[2].equals("A")) {
					// Only the exact 0,0 position is rejected. A point on the equator or the prime
					// meridian alone still passes.
					if (getLatitudeE6(nmeaGprmc) != 0 || getLongitudeE6(nmeaGprmc) != 0)
						return true;
				}
			}
		}
		return false;
	}

	/**
	 * Berechnung der Distanz auf einer Kugel
	 * 
	 * @param target
	 * @return Distanz in Meter
	 */
	public double getDistanceTo(NmeaGprmcGeoPoint target) {
		final double lat1 = this.getLatitude();
		final double lat2 = target.getLatitude();
		final double lon1 = this.getLongitude();
		final double lon2 = target.getLongitude();
		final double dLat = ToRadians(lat2 - lat1);
		final double dLon = ToRadians(lon2 - lon1);
		// Haversine on a sphere of 6371 km. One degree of latitude gives about 111195 m. target
		// must be non-null.
		final double a = (Math.sin(dLat / 2) * Math.sin(dLat / 2)) + Math.cos(ToRadians(lat1))
				* Math.cos(ToRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
		final double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
		return erdRadius * c;
	}

	/**
	 * Umrechnen des Winkels von Radiant zu Grad
	 * 
	 * @param radiant
	 *            Wert des Winkels im Radiant
	 * @return Winkel in Grad
	 */
	private static double ToDegrees(double radiant) {
		return radiant * 180d / Math.PI;
	}

	/**
	 * Umrechnen des Winkels von Grad zu Radiant
	 * 
	 * @param grad
	 *            Wert des Winkels im Grad
	 * @return Winkel im Radiant
	 */
	private static double ToRadians(double grad) {
		return grad * Math.PI / 180d;
	}
}
