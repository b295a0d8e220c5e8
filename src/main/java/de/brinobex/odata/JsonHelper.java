package de.brinobex.odata;

import android.util.Base64;

import de.brinobex.model.ModelHelper;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Diese Klasse ermöglicht es MODELL-Objekte in JSON zu konvertieren und von
 * JSON in MODELL-Objekte zu konvertieren.<br>
 * MODELL-Objekte sind Java-Objekte, die Daten innerhalb eines OData-Dienstes repräsentieren.
 *
 */
public class JsonHelper {
    /**
     * Diese Konstante definiert das Ausgabe-Format für Datumswerte, wenn dies in
     * JSON konvertiert werden soll.
     */
    private static final String dateFormat = "%tFT%1$tT%1$tz";
    /**
     * Dies ist der reguläre Ausdruck um Datumswerte von JSON in Java-Objekte zu konvertieren.
     * Da Datumswerte bei JSON nicht vernünftig übermittelt werden können, wird hier ein Mix
     * aus String / Zahlen verwendet.
     */
    private static final Pattern datePattern = Pattern.compile("\\/Date\\((\\d+)((\\+|-)\\d+)?\\)\\/");

    /**
     * Diese Methode wandelt ein JSON-Objekt in ein Java-Objekte (MODELL aktuell) um.<br>
     * Datumswerte, die nicht mit einem TIMEZONE-Wert übertragen sind, werden als UTC interpetiert und
     * in die entsprechende Zeitzone umgerechnet.
     *
     * @param <O>      Klassenname des MODELLS.
     * @param json     Das JSON-Objekt, welches konvertiert werden soll.
     * @param objClass Klasse des Objektes, welches am Ende enstehen soll. (muss von JSON entsprechend übergeben werden können).
     * @param timezone Zeitzone wie Datumswerte interpetiert werden sollen.
     * @return         Ein Java-Objekt, welches den JSON-Daten entspricht.
     */
    public static <O> O getObject(JSONObject json, Class<O> objClass, TimeZone timezone, ODataService service) {
        if (json == null) {
            return null;
        }
        try {
            // Requires an accessible no-argument constructor. Any exception here or below discards
            // the whole object and returns null.
            O object = objClass.newInstance();
            for (Field field : ModelHelper.getFields(objClass)) {
                if (field.isSynthetic() || ModelHelper.isIgnoredOData(field)) {
                    continue;
                }
                Class<?> fieldClass = field.getType();
                Object fieldValue = json.opt(field.getName());
                // JSON null arrives as JSONObject.NULL. Its class matches none of the branches
                // below for typed fields, so the field keeps its default.
                if (fieldValue != null) {
                    Class<?> valClass = fieldValue.getClass();
                    // This check comes first so that a value that already fits, such as a String
                    // for a String field, is stored as is. A number fits only if org.json produced
                    // exactly the field's class.
                    if (fieldClass.isAssignableFrom(valClass)) {
                        field.set(object, fieldValue);
                    } else if (fieldClass == Long.class && valClass == String.class) {
                        field.set(object, Long.parseLong(fieldValue.toString()));
                    } else if (fieldClass == Float.class && valClass == String.class) {
                        field.set(object, Float.parseFloat(fieldValue.toString()));
                    } else if (fieldClass == Date.class && valClass == String.class) {
                        field.set(object, getDate(fieldValue.toString(), timezone));
                    } else if (valClass == JSONObject.class) {
                        JSONObject refObject = (JSONObject) fieldValue;
                        Object subobject = getObject(refObject, fieldClass, timezone, service);
                        Object id = ModelHelper.getId(fieldClass, subobject);
                        // A reference that yields no ID, such as a bare __metadata link, leaves
                        // the field null.
                        if (id != null) {
                            field.set(object, subobject);
                        }
                    } else if (fieldClass.isArray() && valClass == JSONArray.class) {
                        JSONArray array = (JSONArray) fieldValue;
                        field.set(object, Array.newInstance(fieldClass.getComponentType(), array.length()));
                        for (int i = 0; i < array.length(); i++) {
                            // Elements that are not JSON objects become null.
                            Array.set(field.get(object), i, getObject(array.optJSONObject(i), fieldClass.getComponentType(), timezone, service));
                        }
                    } else if (fieldClass.isArray() && fieldClass.getComponentType() == Short.class && valClass == String.class) {
                        String base64 = (String) fieldValue;
                        byte[] byteArray = Base64.decode(base64, Base64.DEFAULT);
                        field.set(object, Array.newInstance(fieldClass.getComponentType(), byteArray.length));
                        for (int i = 0; i < byteArray.length; i++) {
                            // Bytes are sign-extended, so 0xFF becomes -1, not 255.
                            Array.set(field.get(object), i, (short) byteArray[i]);
                        }
                    }
                }
            }
            return object;
        } catch (Exception ex) {
            // Rückwärts parsen nicht möglich
        }
        return null;
    }

    /**
     * Diese (private) Methode wandelt Datumswerte von JSON nach java (Date) um.
     *
     * @param value     Datums-Zahlenformat von JSON.
     * @param timezone  Zeitzone wie Datumswerte interpetiert werden sollen.
     * @return          Ein Date-Objekt von Java
     */
    private static Date getDate(String value, TimeZone timezone) {
        Matcher dateMatcher = datePattern.matcher(value);
        if (dateMatcher.find()) {
            GregorianCalendar date = new GregorianCalendar();
            date.setTimeInMillis(Long.parseLong(dateMatcher.group(1)));
            int offset = 0;
            // Only a sign plus exactly four digits is used. Any other offset length falls back to
            // the given time zone.
            if (dateMatcher.group(2) != null && dateMatcher.group(2).length() == 5) {
                String szOffset = dateMatcher.group(2);
                // The offset is "+hhmm" or "-hhmm": hours and minutes, so "+0130" gives
                // 3600000 + 1800000 = 5400000 ms.
                int iOffset = Integer.parseInt(szOffset.substring(1, 3)) * 3600000;
                iOffset += Integer.parseInt(szOffset.substring(3)) * 60000;
                // 0,1 ist das Vorzeichen
                if (szOffset.substring(0, 1).equals("-")) {
                    iOffset *= -1;
                }
                offset = iOffset;
            } else {
                // UTC fix wieder zurück rechnen
                if (timezone != null) {
                    // The zone's offset at that instant is subtracted, e.g. 3600000 ms for a zone
                    // one hour ahead. Without a zone nothing is subtracted.
                    offset = timezone.getOffset(date.getTimeInMillis());
                }
            }
            date.add(GregorianCalendar.MILLISECOND, -offset);
            return date.getTime();
        } else {
            return null;
        }
    }

    /**
     * Diese Methode konvertiert ein beliebiges Java-Objekt in ein JSON-Objekt.<br>
     * Dabei werden Datumswerte in der übergebenen Zeitzone versendet.
     *
     * @param object   Das Objekt welches in JSON konvertiert werden soll.
     * @param timezone Zeitzone wie Datumswerte interpetiert werden sollen.
     * @return         Ein JSON-Objekt welches die Daten beinhaltet.
     */
    public static <O> JSONObject getObject(O object, Class<O> objClass, TimeZone timezone, ODataService service) {
        JSONObject json = new JSONObject();
        try {
            for (Field field : ModelHelper.getFields(objClass)) {
                if (field.isSynthetic() || ModelHelper.isIgnoredOData(field)) {
                    continue;
                }
                Class<?> fieldClass = field.getType();
                Object fieldValue = field.get(object);
                String fieldName = field.getName();
                if (fieldValue != null) {
                    if (fieldClass == Integer.class || fieldClass == String.class || fieldClass == Boolean.class) {
                        json.put(fieldName, fieldValue);
                    } else if (fieldClass == Long.class || fieldClass == Float.class) {
                        // Long and Float are sent as strings, matching the string-parsing branches
                        // used when reading.
                        json.put(fieldName, fieldValue.toString());
                    } else if (fieldClass == Date.class) {
                        json.put(fieldName, getDateString((Date) fieldValue, timezone));
                    } else {
                        if (fieldClass.isArray()) {
                            // Always an array, also with one element or none. Model elements become
                            // JSON objects, as the reading getObject expects them.
                            JSONArray array = new JSONArray();
                            for (int i = 0; i < Array.getLength(fieldValue); i++) {
                                Object element = Array.get(fieldValue, i);
                                array.put(element != null && ModelHelper.isModelType(fieldClass.getComponentType())
                                        ? getObject(element, (Class<Object>) fieldClass.getComponentType(), timezone, service) : element);
                            }
                            json.put(fieldName, array);
                        } else {
                            JSONObject meta = new JSONObject();
                            // Any other object is sent only as a deferred reference carrying its
                            // URI.
                            meta.put("uri", service.getUrl(fieldClass, fieldValue));
                            JSONObject value = new JSONObject();
                            value.put("__metadata", meta);
                            json.put(fieldName, value);
                        }
                    }
                } else if (!ModelHelper.isId(objClass, field)) {
                    json.put(fieldName, JSONObject.NULL);
                }
            }
        } catch (Exception ex) {
            // Vorwärts parsen / serialisieren nicht möglich
        }
        // An exception stops the loop, so a partially filled object may be returned.
        return json;
    }

    /**
     * Liefert die Namen aller Felder, deren Wert im JSON-Objekt als Referenz (JSONObject) vorliegt.
     */
    public static <O> List<String> getReferenceKeyList(JSONObject json, Class<O> objClass) {
        if (json == null) {
            return null;
        }
        try {
            List<String> result = new ArrayList<String>();
            for (Field field : ModelHelper.getFields(objClass)) {
                if (field.isSynthetic() || ModelHelper.isIgnoredOData(field)) {
                    continue;
                }
                Object fieldValue = json.opt(field.getName());
                if (fieldValue != null) {
                    Class<?> valClass = fieldValue.getClass();
                    // In data built by the serializer these are the __metadata references, which
                    // ODataController drops on retries.
                    if (valClass == JSONObject.class) {
                        result.add(field.getName());
                    }
                }
            }
            return result;
        } catch (Exception ex) {
            // Rückwärts parsen nicht möglich
        }
        return null;
    }

    /**
     * Diese (private) Methode wandelt Datumswerte von Java nach JSON (String) um.
     *
     * @param date     Das Datum, welches konvertiert werden soll.
     * @param timezone Zeitzone wie Datumswerte interpetiert werden sollen.
     * @return         Ein String im JSON-Format, welches dem Datum entspricht.
     */
    private static String getDateString(Date date, TimeZone timezone) {
        GregorianCalendar cal = new GregorianCalendar();
        cal.setTime(date);
        // Setting the zone after setTime keeps the instant and only changes how it is rendered.
        // Locale.US keeps the digits ASCII.
        cal.setTimeZone(timezone);
        return String.format(Locale.US, dateFormat, cal);
    }
}
