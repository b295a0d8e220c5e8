/*
 * Model record for one Ereignis, whose kind is one of the int codes below, stored as a decimal
 * string in EreignistypenId. The constructors stamp the current time converted to UTC, optional
 * coordinates from a Location, the linked TelematikAuftrag or TelematikTour, and the SystemId from
 * Login. The picture constructors add BILD data through setBild, which puts the bytes in RawData
 * with their Md5 and writes name, size and MIME type to Wert1 to Wert3. The descriptor setters
 * write semicolon-separated strings into Wert2, Wert3 or Wert15, the same fields setBild uses, so
 * the later call wins. Static helpers filter lists by type and sort them by Datum.
 */
package de.brinobex.common.models;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;

import de.brinobex.common.BitmapHelper;
import de.brinobex.common.Login;
import de.brinobex.common.StringHelper;
import de.brinobex.common.TimeZoneHelper;
import de.brinobex.location.NmeaGprmcGeoPoint;
import de.brinobex.model.Model;
import de.brinobex.model.ModelHelper;
import de.brinobex.model.annotations.Collection;
import de.brinobex.model.annotations.Id;
import de.brinobex.model.annotations.Ignore;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

@Collection(value="TelematikEreignisse")
@Id(value="TelematikEreignisseId")
public class TelematikEreignis extends Model {
	private static final long serialVersionUID = 5632191358004967438L;
	/**
	 * These are type codes: a constructor stores the chosen one as a decimal string, and isOfType
	 * compares against it.
	 */
	@Ignore
	public static final int IWS2_LEERUNG = 7400;
	@Ignore
	public static final int LEERUNG = 7002;
	@Ignore
	public static final int GPS = 4401;
	@Ignore
	public static final int TOUR_STATUS_IMPORT = 1001;
	@Ignore
	public static final int TOUR_STATUS_START = 1100;
	@Ignore
	public static final int TOUR_STATUS_ENDE = 1101;
	@Ignore
	public static final int TOUR_STATUS_UNTERBRECHUNG = 1102;
	@Ignore
	public static final int TOUR_STATUS_FORTGESETZT = 1103;
	@Ignore
	public static final int VERSION_INFO = 4003;
	@Ignore
	public static final int BILD = 8050;
	@Ignore
	public static final int GEFAESS_EREIGNIS = 8051;
	@Ignore
	public static final int CHIPCODE = 8075;
	@Ignore
	public static final int OHNE_CHIP = 8077;
	@Ignore
	public static final int BARCODE = 8070;
	@Ignore
	public static final int MODEM_STATUS = 7627;
	@Ignore
	public static final int MELDUNG = 8003;
	@Ignore
	public static final int MELDUNG_FREITEXT = 8004;
	@Ignore
	public static final int AUFTRAG_IMPORTIERT = 2001;
	@Ignore
	public static final int AUFTRAG_STATUS_START = 2100;
	@Ignore
	public static final int AUFTRAG_STATUS_ENDE = 2101;
	@Ignore
	public static final int AUFTRAG_STATUS_STORNO = 2106;
	@Ignore
	public static final int AUFTRAG_STATUS_UNBEARBEITET = 2105;
	@Ignore
	public static final int SAUBERKEIT = 10001;
	@Ignore
	public static final int FUELLSTAND = 10002;
	@Ignore
	public static final int LEERUNG_ERFORDERLICH = 10003;
	@Ignore
	public static final int ANZAHL_FUNDSTUECKE = 10008;
	@Ignore
	public static final int PERSONAL_ANMELDUNG_V2 = 9011;
	@Ignore
	public static final int PERSONAL_TAETIGKEIT = 9012;
	@Ignore
	public static final int REPARATUR_ERFORDERLICH = 10004;
	@Ignore
	public static final int GRAFFITI_ENTFERNEN = 10005;
	@Ignore
	public static final int FUNDORT = 10007;
	@Ignore
	public static final int NEUER_FUND = 10006;
	@Ignore
	public static final int FUND_VERGEHEN = 10009;
	@Ignore
	public static final int FUND_BILD = 10010;

	/**
	 * Height handed to BitmapHelper when setBild loads a picture from a file.
	 */
	@Ignore private static final int imageHeight = 920;
	
	@Ignore private static final String imageMimeTypeJpeg = "image/jpeg";
	@Ignore private static final String imageMimeTypePng = "image/png";

	@Ignore(value=1)
	public String Filename;
	
	/**
	 * One Short per picture byte, keeping the signed value -128..127 written by setBinaerdaten.
	 */
	public Short[] RawData;
	public String Md5;
	
	public String EreignistypenId;
	public Date Datum;
	public Float Breitengrad;
	public Float Laengengrad;
	
	public Long LfdNr;
	public Date ExportDatum;
	
	public String Wert1;
	public String Wert2;
	public String Wert3;
	public String Wert4;
	public String Wert5;
	public String Wert6;
	public String Wert7;
	public String Wert8;
	public String Wert9;
	public String Wert10;
	public String Wert11;
	public String Wert12;
	public String Wert13;
	public String Wert14;
	public String Wert15;

	public String SystemId;
	
	public Integer TelematikEreignisseId;
	public TelematikTour TelematikTour;
	public TelematikAuftrag TelematikAuftrag;

	public TelematikEreignis()
	{
	}

	/**
	 * Used when the event belongs to an Auftrag. The tour is taken from that Auftrag, so both stay
	 * null when auftrag is null, and a null location leaves both coordinates null.
	 */
	public TelematikEreignis(Activity context, int ereignistypenId, TelematikAuftrag auftrag, Location location)
	{
		this();
		
		this.EreignistypenId = Integer.toString(ereignistypenId);
		// Datum is kept in UTC, and getDatumString converts it back before formatting.
		this.Datum = TimeZoneHelper.convertToUTC(new Date());//System Date
		this.Breitengrad = location == null ? null : (float)location.getLatitude();
		this.Laengengrad = location == null ? null : (float)location.getLongitude();
		this.TelematikAuftrag = auftrag;
		this.TelematikTour = auftrag == null ? null : auftrag.TelematikTour;
        SystemId = Login.getSystemId(context);
	}
	
	public TelematikEreignis(Activity context, int ereignistypenId, TelematikAuftrag auftrag)
	{
		this(context, ereignistypenId, auftrag, null);
	}
	
	/**
	 * Creates a BILD event and loads the picture; if BitmapHelper returns no bytes, only Filename
	 * is set.
	 */
	public TelematikEreignis(Activity context, TelematikAuftrag auftrag, Location location, File bildFile)
	{
		this(context, BILD, auftrag, location);
		setBild(bildFile);
	}
	
	public TelematikEreignis(Activity context, TelematikAuftrag auftrag, File bildFile)
	{
		this(context, auftrag, null, bildFile);
	}
	
	public TelematikEreignis(Activity context, int ereignistypenId, TelematikTour tour, Location location)
	{
		this();
		
		this.EreignistypenId = Integer.toString(ereignistypenId);
		this.Datum = TimeZoneHelper.convertToUTC(new Date());
        this.Breitengrad = location == null ? null : (float)location.getLatitude();
        this.Laengengrad = location == null ? null : (float)location.getLongitude();
        this.TelematikTour = tour;
        SystemId = Login.getSystemId(context);
	}
	
	public TelematikEreignis(Activity context, int ereignistypenId, TelematikTour tour)
	{
		this(context, ereignistypenId, tour, null);
	}


	public TelematikEreignis(Activity context, TelematikTour tour, Location location, File bildFile)
	{
		this(context, BILD, tour, location);
		setBild(bildFile);
	}
	
	public TelematikEreignis(Activity context, TelematikTour tour, File bildFile)
	{
		this(context, tour, null, bildFile);
	}

	public void setBild(File bildFile)
	{
		// Set before loading, so it holds the path even when no picture bytes result.
		Filename = bildFile.getPath();

		byte[] bild = BitmapHelper.getScaledBitmap(Filename, imageHeight, true);
		if (bild != null)
		{
			setBinaerdaten(bild);
			
			Wert1 = bildFile.getName();
			// Size of the stored bytes in KiB: 51200 bytes give "50.0".
			Wert2 = Float.toString((float)RawData.length / 1024);
			Wert3 = imageMimeTypeJpeg;
		}
	}

	public void setBild(Bitmap bild, String name) {
		Filename = name;
				
		ByteArrayOutputStream imageByteStream = new ByteArrayOutputStream();
		// PNG is lossless, so the quality value has no effect, and Wert3 then reports image/png.
		bild.compress(Bitmap.CompressFormat.PNG, 100, imageByteStream);
		
		byte[] imageBytes = imageByteStream.toByteArray();
		if (imageBytes != null) {
			setBinaerdaten(imageBytes);
		
			Wert1 = name;
			Wert2 = Float.toString((float)RawData.length / 1024);
			Wert3 = imageMimeTypePng;
		}
	}
	
	/**
	 * Returns null when no image bytes are stored. decodeByteArray also returns null for bytes it
	 * cannot decode. A taller image is scaled down to a height of groesse.
	 */
	public Bitmap getBild(int groesse) {
		if (RawData == null) {
			return null;
		}

		int rawDataLenght = RawData.length;
		byte[] rawBytes = new byte[rawDataLenght];
		for (int i = 0; i < RawData.length; i++) {
			rawBytes[i] = RawData[i].byteValue();
		}
	
		return BitmapHelper.getScaledBitmap(BitmapFactory.decodeByteArray(rawBytes, 0, rawDataLenght), groesse, 0);
	}

	public void setBinaerdaten(byte[] binaerdaten)
	{
		// The plain cast keeps the sign, so byte -1 is stored as -1, where BinaerDaten stores 255.
		// byteValue in getBinaerdaten and getBild reverses it exactly.
		RawData = new Short[binaerdaten.length];
		for (int i = 0; i < binaerdaten.length; i++)
			RawData[i] = (short)binaerdaten[i];
		
		// Md5 is computed from the same bytes, so it matches RawData until removeBild clears both.
		Md5 = ModelHelper.getMd5(binaerdaten);
	}

	public byte[] getBinaerdaten()
	{
		// Without a picture this returns null, not an empty array.
		if (RawData == null)
			return null;

		byte[] result = new byte[RawData.length];

		for (int i = 0; i < RawData.length; i++)
			result[i] = RawData[i].byteValue();

		return result;
	}

	public boolean isOfType(int ereignistyp)
	{
		// A null id never matches, and a non-numeric id makes Integer.parseInt throw
		// NumberFormatException.
		return EreignistypenId != null && Integer.parseInt(EreignistypenId) == ereignistyp;
	}

	public static void  sort(List<? extends TelematikEreignis> ereignisse)
	{
		sortAscending(ereignisse);
	}

	public static void  sortAscending(List<? extends TelematikEreignis> ereignisse)
	{
		// Earlier Datum goes first. An event with a null Datum compares as equal to any other,
		// instead of being moved to the end as in the Auftrag and Tour sorts.
		Collections.sort(ereignisse, new Comparator<TelematikEreignis>() {
			@Override
			public int compare(TelematikEreignis e1, TelematikEreignis e2) {
				if (e1.Datum != null && e2.Datum != null)
				{
					if (e1.Datum.before(e2.Datum))
						return -1;
					if (e1.Datum.after(e2.Datum))
						return 1;
				}

				return 0;
			}
		});
	}

	public static void  sortDescending(List<? extends TelematikEreignis> ereignisse)
	{
		// Same rule as sortAscending with the order reversed, so the newest Datum comes first.
		Collections.sort(ereignisse, new Comparator<TelematikEreignis>() {
			@Override
			public int compare(TelematikEreignis e1, TelematikEreignis e2) {
				if (e1.Datum != null && e2.Datum != null)
				{
					if (e1.Datum.before(e2.Datum))
						return 1;
					if (e1.Datum.after(e2.Datum))
						return -1;
				}

				return 0;
			}
		});
	}

	public static <T extends TelematikEreignis> T getLastEreignisOfType(List<T> ereignisse, int ereignistypenId)
	{
		// Works on the new filtered list, so the caller's list keeps its order. After the
		// descending sort, index 0 holds the latest event: of events at 10:00 and 12:00, it is the
		// 12:00 one.
		List<T> ereignisseOfType = getEreignisseOfType(ereignisse, ereignistypenId);
		sortDescending(ereignisseOfType);
		
		return ereignisseOfType.isEmpty() ? null : ereignisseOfType.get(0);
	}
	
	public static <T extends TelematikEreignis> List<T> getEreignisseOfType(List<T> ereignisse, int ereignistypenId)
	{
		// A fresh list is returned sorted ascending by Datum, and an input with no match gives an
		// empty list.
		List<T> result = new ArrayList<T>();

		for (T ereignis : ereignisse) {
			if (ereignis.isOfType(ereignistypenId))
				result.add(ereignis);
		}
		
		sort(result);
		
		return result;
	}

	@Override
	public String toString()
	{
		// Date and time on two lines, or null when Datum is unset.
		return getDatumString(true);
	}

	public String getDatumString(boolean withLineBreak)
	{
		if (Datum == null)
			return null;

		// Both formats use the default locale in MEDIUM style and apply to the UTC Datum converted
		// back by TimeZoneHelper.
		DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM);
		String result = dateFormat.format(TimeZoneHelper.convertFromUTC(Datum)) + (withLineBreak ? "\n" : " ");

		DateFormat timeFormat = DateFormat.getTimeInstance(DateFormat.MEDIUM);
		result += timeFormat.format(TimeZoneHelper.convertFromUTC(Datum));

		return result;
	}

	public NmeaGprmcGeoPoint getGeoPoint()
	{
		// A missing coordinate gives the point (0,0), not null.
		if (Breitengrad != null && Laengengrad != null)
			return new NmeaGprmcGeoPoint(Breitengrad, Laengengrad);
		
		return new NmeaGprmcGeoPoint(0,0);
	}

	public void setGeoPoint(NmeaGprmcGeoPoint gp)
	{
		// An invalid point clears both coordinates, so getGeoPoint then returns (0,0).
		Breitengrad = gp.isValid() ? (float)gp.getLatitude() : null;
		Laengengrad = gp.isValid() ? (float)gp.getLongitude() : null;
	}
	
    public void setIdentDeskriptor(String chipNr, Integer barcode) {
		// chipNr takes precedence. Otherwise the barcode is written in upper-case hex, so 255
		// gives "FF". With neither, the id is empty before it goes to padLeft with width 16 and
		// '0'.
		String deviceId = (chipNr != null) ? chipNr : (barcode != null) ? String.format("%X",barcode) : "";
		String deviceId16 = StringHelper.padLeft(deviceId, 16, '0');
		// Only a barcode without chipNr gives the 128/"Barcode" pair; every other case writes
		// 254/"Unknown".
		boolean isBarcode = (chipNr == null) && (barcode != null);
		
		// Locale.US keeps %d in ASCII digits whatever the device locale. Wert3 is also where
		// setBild stores the MIME type.
		Wert3 = String.format(Locale.US, "V1;%s;%d;%s;0;%s;;0;0;",
		                      deviceId16, 
		                      isBarcode ? 128 : 254,
		                      isBarcode ? "Barcode" : "Unknown",
		                      deviceId16
		);
	}
	
	public void setKonfigurationsDeskriptor(int fuellstand, String behaelterBreite, String behaelterHoehe, String behaelterTiefe, int impulsLeerung) {
        // The three size strings go in as given, and a null argument appears as "null".
        Wert15 = String.format(Locale.US, "V3;1;0;0;%d;%s;%s;%s;%d;0;2;0;0;0;0;0;0;", 
                fuellstand,
                behaelterBreite,
                behaelterHoehe,
                behaelterTiefe,
                impulsLeerung);
    }
	
	public void removeBild() {
		// This also clears Wert1 to Wert3, which drops any descriptor that setIdentDeskriptor put
		// into Wert3.
		Filename = null;
		RawData = null;
		Md5 = null;
		Wert1 = null;
		Wert2 = null;
		Wert3 = null;
	}
	
    public void setLeerungsDeskriptor() {
        // Overwrites Wert2, which setBild uses for the picture size.
        Wert2 = "V1;0;0;;";
    }	
}
