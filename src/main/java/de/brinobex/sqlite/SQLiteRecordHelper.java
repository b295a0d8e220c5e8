/*
 * Maps reflected model fields to SQLite columns and converts whole model objects to and from rows.
 * Column names, types and definitions come from each field's name and boxed type, with field
 * lists, ignore flags, model detection, collection names and internal ids supplied by ModelHelper.
 * getValues turns an instance into ContentValues for writing, and getObject rebuilds an instance
 * from ContentValues or from the current cursor row. Booleans are stored as 1 or 0, dates as whole
 * seconds since the epoch, and Byte or Short arrays as blobs.
 */
package de.brinobex.sqlite;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.text.TextUtils;

import de.brinobex.model.ModelHelper;

import java.lang.reflect.Field;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Pattern;

public class SQLiteRecordHelper {
    /**
     * A field with exactly this name becomes the "_id" column, which gets the primary key clause.
     */
    private static final String internalIdName = "InternalId";
    private static final String id = "_id";
    /**
     * Filled with the referenced table name, so every foreign key points at that table's _id
     * column.
     */
    private static final String referenceFormat = " REFERENCES %s(_id)";
    private static final String primaryKey = " PRIMARY KEY AUTOINCREMENT";
    private static final String integerType = "INTEGER";
    private static final String realType = "REAL";
    private static final String textType = "TEXT";
    private static final String blobType = "BLOB";
    // Splits camel case names between a lower case letter or digit and an upper case letter
    private static final Pattern namePattern = Pattern.compile("(?<=[a-z0-9])(?=[A-Z])");

    /**
     * Splits a camel case name into lower case words joined by underscores, e.g. "dueDate" becomes
     * "due_date". A field whose type is a model gets "_id" appended, e.g. "parentTask" becomes
     * "parent_task_id".
     */
    public static String getColumnName(Field field) {
        String name = field.getName();
        if (name.equals(internalIdName)) return id;

        String collectedName = TextUtils.join("_", namePattern.split(name)).toLowerCase(Locale.US);
        return ModelHelper.isModelType(field.getType()) ? collectedName + "_id" : collectedName;
    }

    /**
     * Only boxed and reference types are matched, so a primitive int or boolean field yields null.
     * Model references take INTEGER because getValues stores the referenced object's internal id.
     */
    public static String getColumnType(Field field) {
        Class classType = field.getType();
        if (classType == Boolean.class || classType == Integer.class || classType == Long.class ||
                classType == Date.class) {
            return integerType;
        } else if (ModelHelper.isModelType(classType)) {
            return integerType;
        } else if (classType == Float.class) {
            return realType;
        } else if (classType == String.class) {
            return textType;
        } else if (classType.isArray() && (classType.getComponentType() == Byte.class ||
                classType.getComponentType() == Short.class)) {
            return blobType;
        } else {
            return null;
        }
    }

    /**
     * Returns null for ignored fields or unmapped types, so callers building a CREATE TABLE
     * statement must skip nulls. For example, "parentTask" of a model whose collection is
     * "TaskItems" gives "parent_task_id INTEGER REFERENCES task_items(_id)".
     */
    public static String getColumnDefinition(Field field) {
        if (ModelHelper.isIgnoredSQLite(field)) {
            return null;
        }

        String columnName = getColumnName(field);
        String columnType = getColumnType(field);
        if (columnType == null) {
            return null;
        }

        String columnDefinition = columnName + " " + columnType;
        // A model field whose type has no collection gets no reference clause. Only the "_id"
        // column is made the auto-increment primary key.
        if (ModelHelper.isModelType(field.getType()) && getTableName(field.getType()) != null) {
            columnDefinition += String.format(referenceFormat, getTableName(field.getType()));
        } else if (columnName.equals(id)) {
            columnDefinition += primaryKey;
        }

        return columnDefinition;
    }

    /**
     * Applies the same camel case conversion as column names to the collection name, or returns
     * null when the model declares none.
     */
    public static String getTableName(Class<?> modelType) {
        String modelCollectionName = ModelHelper.getCollection(modelType);
        if (modelCollectionName != null) {
            return TextUtils.join("_", namePattern.split(modelCollectionName)).toLowerCase(Locale.US);
        } else {
            return null;
        }
    }

    public static <O> O getObject(ContentValues values, Class<O> modelType, TimeZone timeZone) {
        if (values == null) {
            return null;
        }

        try {
            // Needs an accessible no-argument constructor. Any failure here or later, including a
            // number format error while parsing, makes the whole method return null instead of a
            // partial object.
            O instance = modelType.newInstance();

            for (Field field : ModelHelper.getFields(modelType)) {
                if (ModelHelper.isIgnoredSQLite(field)) {
                    continue;
                }

                String columnName = getColumnName(field);
                Object value = values.get(columnName);
                Class classType = field.getType();

                // Columns that are missing or NULL leave the field at whatever the constructor
                // set.
                if (value == null) {
                    continue;
                }

                Class valueType = value.getClass();
                // Values already of the field's type are set directly. The string branches below
                // exist because cursor rows arrive as strings.
                if (classType.isAssignableFrom(valueType)) {
                    field.set(instance, value);
                } else if (classType == Integer.class && valueType == String.class) {
                    field.set(instance, Integer.parseInt((String) value));
                } else if (classType == Long.class && valueType == String.class) {
                    field.set(instance, Long.parseLong((String) value));
                } else if (classType == Float.class && valueType == String.class) {
                    field.set(instance, Float.parseFloat((String) value));
                } else if (classType == Boolean.class && valueType == String.class) {
                    // Only "1" maps to true, and any other integer text maps to false.
                    int integerValue = Integer.parseInt((String) value);
                    Boolean booleanValue = (integerValue == 1);
                    field.set(instance, booleanValue);
                } else if (classType == String.class && valueType == String.class) {
                    field.set(instance, (String) value);
                } else if (classType == Date.class && valueType == String.class) {
                    // The text is read as seconds since the epoch, matching what getValues writes.
                    field.set(instance, getDate(Long.parseLong((String) value), timeZone));
                } else if (classType.isArray() && classType.getComponentType() == Byte.class) {
                    field.set(instance, getByteArray((byte[]) value));
                } else if (classType.isArray() && classType.getComponentType() == Short.class) {
                    field.set(instance, getShortArray((byte[]) value));
                }
            }

            return instance;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * DatabaseUtils.cursorRowToContentValues stores blob columns as byte arrays and every other
     * column as a String. That is why getObject converts from text. The cursor must already be
     * positioned on a row.
     */
    public static <O> O getObject(Cursor cursor, Class<O> modelType, TimeZone timeZone) {
        ContentValues values = new ContentValues();
        DatabaseUtils.cursorRowToContentValues(cursor, values);
        return getObject(values, modelType, timeZone);
    }

    /**
     * Multiplies by 1000 to get milliseconds, e.g. 1500 seconds becomes 1,500,000 ms. The time
     * zone does not change the instant returned.
     */
    private static Date getDate(Long seconds, TimeZone timeZone) {
        GregorianCalendar calendar = new GregorianCalendar();
        calendar.setTimeInMillis(seconds * 1000);
        return calendar.getTime();
    }

    /**
     * Fields holding null are skipped, so their columns are absent from the result rather than set
     * to NULL. An exception ends the loop but still returns the columns gathered so far.
     */
    public static <O> ContentValues getValues(O instance, TimeZone timeZone) {
        ContentValues values = new ContentValues();
        try {
            for (Field field : ModelHelper.getFields(instance.getClass())) {
                if (ModelHelper.isIgnoredSQLite(field)) {
                    continue;
                }

                Object value = field.get(instance);
                String columnName = getColumnName(field);
                Class classType = field.getType();
                if (value == null) {
                    continue;
                }

                if (classType == Integer.class) {
                    values.put(columnName, (Integer) value);
                } else if (classType == Long.class) {
                    values.put(columnName, (Long) value);
                } else if (classType == Float.class) {
                    values.put(columnName, (Float) value);
                } else if (classType == Boolean.class) {
                    values.put(columnName, (Boolean) value ? 1 : 0);
                } else if (classType == String.class) {
                    values.put(columnName, (String) value);
                } else if (classType == Date.class) {
                    values.put(columnName, getDateLong((Date) value, timeZone));
                } else if (classType.isArray() && classType.getComponentType() == Byte.class) {
                    values.put(columnName, getByteArray((Byte[]) value));
                } else if (classType.isArray() && classType.getComponentType() == Short.class) {
                    values.put(columnName, getByteArray((Short[]) value));
                } else if (ModelHelper.isModelType(classType)) {
                    Long modelId = ModelHelper.getInternalId(value);
                    if (modelId != null) {
                        values.put(columnName, modelId);
                    }
                }
            }
        } catch (Exception e) { }

        return values;
    }

    private static byte[] getByteArray(Byte[] bytes) {
        byte[] nativeBytes = new byte[bytes.length];
        for (int i = 0; i < bytes.length; ++i) {
            // Unboxing throws NullPointerException on a null element.
            nativeBytes[i] = bytes[i];
        }
        return nativeBytes;
    }

    private static byte[] getByteArray(Short[] shorts) {
        byte[] bytes = new byte[shorts.length];
        for (int i = 0; i < shorts.length; ++i) {
            // Keeps only the low eight bits, e.g. 300 is stored as 44.
            bytes[i] = (byte) shorts[i].shortValue();
        }
        return bytes;
    }

    private static Byte[] getByteArray(byte[] nativeBytes) {
        Byte[] bytes = new Byte[nativeBytes.length];
        for (int i = 0; i < nativeBytes.length; ++i) {
            bytes[i] = nativeBytes[i];
        }
        return bytes;
    }

    private static Short[] getShortArray(byte[] nativeBytes) {
        Short[] shorts = new Short[nativeBytes.length];
        for (int i = 0; i < nativeBytes.length; ++i) {
            // Bytes are sign extended, so a short stored as 200 comes back as -56.
            shorts[i] = (short) nativeBytes[i];
        }
        return shorts;
    }

    // Returns the date as seconds since the epoch
    private static Long getDateLong(Date date, TimeZone timeZone) {
        GregorianCalendar calendar = new GregorianCalendar();
        calendar.setTime(date);
        // Integer division drops the milliseconds, e.g. 1999 ms gives 1 second.
        return calendar.getTimeInMillis() / 1000;
    }

    public static Long getDateLong(Date date, TimeZone timeZone, int secondsDelay) {
        GregorianCalendar calendar = new GregorianCalendar();
        calendar.setTime(date);
        // Setting the zone leaves the instant unchanged. Only the added seconds move the result,
        // e.g. 1,000,000 ms with a delay of 30 gives 1030.
        calendar.setTimeZone(timeZone);
        calendar.add(Calendar.SECOND, secondsDelay);
        return calendar.getTimeInMillis() / 1000;
    }
}
