package de.brinobex.model;

import de.brinobex.model.annotations.Collection;
import de.brinobex.model.annotations.Id;
import de.brinobex.model.annotations.Ignore;
import de.brinobex.model.annotations.Length;
import de.brinobex.model.annotations.Precision;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Diese Klasse stellt diverse Methoden zur Verfügung, um direkt mit 
 * MODEL-Objekten arbeiten zu können.<br>
 * Unter anderem können diese auch verschiedene Felder-Informationen
 * generieren. Darüber hinaus ist es möglich Hashwerte (MD5) zu bilden
 * mit denen man zum Beispiel Daten auf Veränderung überprüfen kann.
 *
 */
public class ModelHelper {
    /**
     * Diese Liste beinhaltet alle Felder, die die Klasse zugeordnet sind.
     * Somit muss nicht jedes Mal wieder java-reflection verwendet werden, sondern nur ein
     * einziges Mal pro Klasse.
     */
    public static HashMap<Class<?>, Field[]> classFields = new HashMap<Class<?>, Field[]>();

    /**
     * Diese Methode liefert alle öffentlichen Felder zurück, die für eine bestimmte Klasse
     * (inklusive ihrer Oberklassen) angelegt wurden. Das Ergebnis wird pro Klasse
     * zwischengespeichert.
     * @param objClass
     * @return   Alle Felder die dieser Klassen zugeordnet wurden.
     */
    public synchronized static Field[] getFields(Class<?> objClass) {
        Field[] fields;
        // Each class is scanned only once. Later calls return the same cached array, so callers
        // must not modify it.
        if (classFields.containsKey(objClass)) {
            fields = classFields.get(objClass);
        } else {
            List<Field> fieldList = getFields(objClass, new ArrayList<Field>(), new ArrayList<String>());
            fields = fieldList.toArray(new Field[fieldList.size()]);
            classFields.put(objClass, fields);
        }
        return fields;
    }

    /**
     * Diese Methode wird zur Ermittlung der Felder verwendet.<br>
     * Per Rekursion werden alle übergeordneten Klassen berücksichtigt bis
     * die oberste Klasse im Vererbungsbaum erreicht wurde.
     */
    private static List<Field> getFields(Class<?> objClass, List<Field> currentFields, List<String> fieldNames) {
        Field[] wfields = objClass.getDeclaredFields();
        for (Field field : wfields) {
            // Only public fields count. A name already taken by a subclass hides the superclass
            // field of the same name, so subclass fields win and come first in the result.
            if (Modifier.isPublic(field.getModifiers()) && !fieldNames.contains(field.getName())) {
                currentFields.add(field);
                fieldNames.add(field.getName());
            }
        }
        Class<?> superClass = objClass.getSuperclass();
        // The recursion stops once the superclass of Object, null, is reached.
        if (superClass != null) {
            currentFields = getFields(superClass, currentFields, fieldNames);
        }
        return currentFields;
    }

    /**
     * Diese Methode überprüft, ob eine bestimmte Klasse Einflussbereich
     * der Model-Hirarchie ist. Das bedeutet, ob die Klasse von
     * {@link Model} abgeleitet ist oder nicht.<br>
     * Das InternalId-Feld ist nur dann verfügbar, wenn man innerhalb dieser
     * Hirarchie steht.
     * @param objClass
     * @return <b>true</b>, wenn die Klasse sich innerhalb er {@link Model} - Hirarchie befindet.
     */
    public static boolean isModelType(Class<?> objClass) {
        // True for Model itself and for every subclass.
        return Model.class.isAssignableFrom(objClass);
    }

    /**
     * Diese Methode liefert die interne ID (InternalId) eines übergebenen MODEL-Objektes zurück.
     * Leitet das Objekt nicht von {@link Model} ab, so wird <b>null</b> geliefert.
     * @param item
     * @return     Interne ID (InternalId) des übergebenen Items.
     */
    public static Long getInternalId(Object item) {
        // item must not be null. For classes outside the Model hierarchy the result is null.
        if (isModelType(item.getClass())) {
            return ((Model) item).InternalId;
        }
        return null;
    }

    /**
     * Setzt die interne ID (InternalId) auf den übergebenen Wert (id),
     * sofern das übergebene Objekt von {@link Model} ableitet.
     * @param item  Dieses Objekt wird verändert.
     * @param id    Die interne ID ein Long-Wert.
     */
    public static void setInternalId(Object item, Long id) {
        if (isModelType(item.getClass())) {
            ((Model) item).InternalId = id;
        }
    }

    /**
     * Diese Methode ermittelt die ID (PK) des übergebenen Objektes. Kann diese nicht ermittelt
     * werden, so wird <b>null</b> als Ergebnis verwendet.
     * @param objClass
     * @return         Der Wert des ID-Feldes (PK) des Objektes.
     */
    public static <T> Integer getId(Class<T> objClass, Object obj) {
        Field field = getIdField(objClass);
        if (field != null) {
            try {
                // The ID field must hold an Integer. Any other type or a failed read yields null.
                return (Integer) field.get(obj);
            } catch (Exception ex) {
            }
        }
        return null;
    }

    public static <T> boolean isId(Class<T> objClass, Field field) {
        if (!objClass.isAnnotationPresent(Id.class)) {
            return false;
        }
        // True only when the class carries @Id and its value equals this field's name.
        if ((field != null) && objClass.getAnnotation(Id.class).value().equals(field.getName())) {
            return true;
        }
        return false;
    }

    /**
     * Diese Methode ermittelt das ID-Feld einer Klasse. Hat eine Klasse kein ID-Feld,
     * so wird <b>null</b> als Ergebnis verwendet.
     * @param objClass
     * @return     Das Feld, welches als ID (PK) verwendet wird.
     */
    public static <T> Field getIdField(Class<T> objClass) {
        // Only an @Id on the class itself counts, because Id is not marked @Inherited. getField
        // then requires the named field to be public, though it may be inherited.
        if (objClass.isAnnotationPresent(Id.class)) {
            String name = objClass.getAnnotation(Id.class).value();
            try {
                return objClass.getField(name);
            } catch (Exception ex) {
            }
        }
        return null;
    }

    /**
     * Setzt das ID-Feld (PK) auf den übergebenen Wert (id).
     * @param item  Dieses Objekt wird verändert.
     * @param id    Die ID
     */
    public static <T> void setId(Class<T> objClass, Object item, Integer id) {
        Field field = getIdField(objClass);
        if (field != null) {
            try {
                // Failures are swallowed. An unknown field name or a field type that does not
                // accept an Integer leaves the object unchanged.
                field.set(item, id);
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Diese Methode ermittelt die Sammlung für eine Klasse. Ist keine Sammlung
     * angegeben, so wird <b>null</b> geliefert.<br>
     *
     * @param objClass
     * @return         Der Pfad der Kollektion als String.
     */
    public static <T> String getCollection(Class<T> objClass) {
        if (objClass.isAnnotationPresent(Collection.class)) {
            return objClass.getAnnotation(Collection.class).value();
        }
        return null;
    }

    /**
     * Diese Methode überprüft, ob ein Feld als ignoriert markiert wurde.<BR>
     * Sollte das Feld mit einem Null-Verweis belegt werden, so wird <b>false</b> returniert.
     * @param field Das Feld, welches ignoriert werden soll.
     * @return      true, wenn ignoriert werden soll, sonst false.
     */
    public static boolean isIgnored( Field field) {
        return ( field != null && field.getAnnotation(Ignore.class) != null);
    }

    public static boolean isIgnored( Field field, int value) {
        // All bits of value must be set in the annotation. Example: the default 3 (OData|SQLite)
        // matches both 1 and 2, while @Ignore(Ignore.OData) gives 1 & 2 = 0, so such a field still
        // counts for SQLite.
        return (  field != null &&  field.getAnnotation(Ignore.class) != null && (field.getAnnotation(Ignore.class).value() & value) == value);
    }
    /**
     * Diese Methode überprüft, ob ein Feld für OData als ignoriert markiert wurde.<BR>
     * Sollte das Feld mit einem Null-Verweis belegt werden, so wird <b>false</b> returniert.
     * @param field Das Feld, welches ignoriert werden soll.
     * @return      true, wenn ignoriert werden soll, sonst false.
     */
    public static boolean isIgnoredOData( Field field) {
        return isIgnored(field, Ignore.OData);
    }

    /**
     * Diese Methode überprüft, ob ein Feld für SQLite als ignoriert markiert wurde.<BR>
     * Sollte das Feld mit einem Null-Verweis belegt werden, so wird <b>false</b> returniert.
     * @param field Das Feld, welches ignoriert werden soll.
     * @return      true, wenn ignoriert werden soll, sonst false.
     */
    public static boolean isIgnoredSQLite( Field field) {
        return isIgnored(field, Ignore.SQLite);
    }

    /**
     * Diese Methode ermittelt die Länge, die für das Feld definiert wurde.
     * @param field  Das Feld nach welchem gesucht werden soll.
     * @return Wenn <b>null</b>, dann wurde nichts als Länge angegeben.
     */
    public static Integer getLength(Field field) {
        if ((field != null) && field.isAnnotationPresent(Length.class)) {
            return field.getAnnotation(Length.class).value();
        }
        return null;
    }

    /**
     * Diese Methode ermittelt die Dezimalstellen, die für das Feld definiert wurde.
     * @param field  Das Feld nach welchem gesucht werden soll.
     * @return Wenn <b>null</b>, dann wurde nichts als Dezimalstellen angegeben.
     */
    public static Integer getPrecision(Field field) {
        if ((field != null) && field.isAnnotationPresent(Precision.class)) {
            return field.getAnnotation(Precision.class).precision();
        }
        return null;
    }

    /**
     * Diese Methode ermittelt die Länge (incl. Dezimalstellen), die für das Feld definiert wurde.
     * @param field  Das Feld nach welchem gesucht werden soll.
     * @return Wenn <b>null</b>, dann wurde nichts als Länge angegeben.
     */
    public static Integer getPrecisionLength(Field field) {
        if ((field != null) && field.isAnnotationPresent(Precision.class)) {
            return field.getAnnotation(Precision.class).length();
        }
        return null;
    }

    /**
     * Diese Methode wird genutzt, um einen MD5-Hash über die Daten, die mit byte[]
     * übergeben werden, zu bilden. Als Resultat kommt ein String zurück, der alle
     * Bits in Hexadezimalschreibweise darstellt.
     * @param data Das Daten bei denen der MD5-Hash gebildet werden soll.
     * @return     Der Hash der entsprechenden Daten als String.
     */
    public static String getMd5(byte[] data) {
        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            byte[] bMd5Digest = md5.digest(data);
            StringBuilder szMd5Digest = new StringBuilder();
            for ( byte bMd5Digest1 : bMd5Digest ) {
                // %02x keeps leading zeros and prints negative bytes unsigned, so the 16-byte
                // digest always becomes 32 lowercase hex characters.
                szMd5Digest.append(String.format("%02x", bMd5Digest1));
            }
            return szMd5Digest.toString();
        } catch (NoSuchAlgorithmException ne) {
            // MD5 Algorithmus wurde nicht gefunden
        }
        return null;
    }

    /**
     * Diese Methode prüft, ob die übergebenen Daten den gleichen Hash-Wert (MD5) wie
     * die daten die überprüft werden sollen.<br>
     * Als Parameter werden also nur die Daten (byte[]) und der Hashwert (String) benötigt.
     * @param data Die Daten, dessen Hash-Wert bestimmt werden soll.
     * @param md5  Der Hash-Wert dessen, was überprüft werden soll als String.
     * @return     <b>true</b>, wenn die Daten den übergebenen Hash-Wert besitzen.
     */
    public static boolean checkMd5(byte[] data, String md5) {
        String hash = getMd5(data);
        // The comparison is case-sensitive, so md5 must be lowercase hex as produced by getMd5.
        return hash.equals(md5);
    }
}
