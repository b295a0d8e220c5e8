/*
 * Stores model objects in one SQLite database, one table per registered class, with tables and
 * columns built from each class's fields through SQLiteRecordHelper and ModelHelper. One shared
 * instance is made per process, and its constructor re-applies the schema, adding missing tables
 * and columns. Every write takes the public locked flag through getDatabase(true), runs inside an
 * explicit BEGIN IMMEDIATE transaction and releases the flag in closeDatabase. Reads skip the
 * flag, so a write can call get() while holding it. Read methods swallow SQLite errors and return
 * null, 0 or whatever was read so far.
 */
package de.brinobex.sqlite;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import de.brinobex.common.StringHelper;
import de.brinobex.model.ModelHelper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicBoolean;

public class SQLiteHelper extends SQLiteOpenHelper {

	private static final int version = 1;

	private static final String primaryKey = "PRIMARY KEY";
	private static final String definitionSeparator = ",\n";
	private static final String createFormat = "CREATE TABLE IF NOT EXISTS %s(\n%s\n);";
	private static final String addColumnFormat = "ALTER TABLE %s ADD COLUMN %s;";
	private static final String whereIdClause = "_id = ?";
	private static final String getFormat = "SELECT * FROM %s WHERE " + whereIdClause;
	private static final String getMultipleFormat = "SELECT * FROM %s WHERE _id IN (%s)";
	private static final String countClause = "COUNT(*) AS count";

	private static final String seqTableName = "sqlite_sequence";
	private static final String seqFieldName = "seq";
	private static final String seqClause = "name = ?";

	private static final String beginTransactionStatement = "BEGIN IMMEDIATE TRANSACTION";
	private static final String commitTransactionStatement = "COMMIT TRANSACTION";
	private static final String rollbackTransactionStatement = "ROLLBACK TRANSACTION";

	private static final String pragmaReadUncommittedStatement = "PRAGMA read_uncommitted = TRUE";

	private static SQLiteHelper instance;

	/**
	 * Later calls return the first instance and ignore all their arguments, including a different
	 * database name or type list.
	 */
	public static synchronized SQLiteHelper getInstance(Context context, String dbName, Class<?>[] types, TimeZone timeZone) {
		if (instance == null) {
			instance = new SQLiteHelper(context, dbName, types, timeZone);
		}
		return instance;
	}

	public static SQLiteHelper getInstance(Context context, String dbName, Class<?>[] types) {
		// The null time zone is handed on unchanged to SQLiteRecordHelper for every value
		// conversion.
		return getInstance(context, dbName, types, null);
	}

	/**
	 * Registered model classes; write methods reject any class not in this list, while the read
	 * methods don't check it.
	 */
	private List<Class<?>> types;
	private TimeZone timeZone;

	/**
	 * Writer flag: true while one thread holds a write; set by getDatabase(true) and cleared by
	 * closeDatabase(db, true).
	 */
	public final AtomicBoolean locked = new AtomicBoolean();

	private SQLiteHelper(Context context, String dbName, Class<?>[] types, TimeZone timeZone) {
		super(context, dbName, null, version);
		// Assigned before the database is opened, because opening a new database file runs
		// onCreate, which iterates these types.
		this.types = Arrays.asList(types);
		this.timeZone = timeZone;

		SQLiteDatabase db = getDatabase(true);
		int oldVersion = db.getVersion();
		int newVersion = oldVersion + 1;
		// This direct call stores no new version; it just re-runs onCreate on every construction,
		// which is harmless because table creation only adds what is missing.
		onUpgrade(db, oldVersion, newVersion);
		closeDatabase(db, true);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		for (Class<?> type : types) {
			createTable(db, type);
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		onCreate(db);
	}

	/**
	 * Writers poll the locked flag every 10 ms and take it atomically; closeDatabase(db, true)
	 * releases it. Readers never wait on it. Opening is retried every 10 ms until it succeeds. An
	 * interrupt ends the wait and returns what is held, which can be null.
	 */
	private SQLiteDatabase getDatabase(boolean write) {
		SQLiteDatabase db = null;
		try {
			if (write) {
				while (!locked.compareAndSet(false, true)) {
					Thread.sleep(10);
				}
			}
			while (db == null) {
				try {
					if (write) {
						db = getWritableDatabase();
					} else {
						db = getReadableDatabase();
					}
					// A SQLiteException from opening or from these setup calls is caught below,
					// and the open is retried.
					db.setLockingEnabled(false);
					db.execSQL(pragmaReadUncommittedStatement);
				} catch (SQLiteException ex) {
					Thread.sleep(10);
				}
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		return db;
	}

	private void beginTransaction(SQLiteDatabase db) {
		db.execSQL(beginTransactionStatement);
	}

	private void commitTransaction(SQLiteDatabase db) {
		db.execSQL(commitTransactionStatement);
	}

	private void rollbackTransaction(SQLiteDatabase db) {
		db.execSQL(rollbackTransactionStatement);
	}

	private void createTable(SQLiteDatabase db, Class<?> type) {
		String table = SQLiteRecordHelper.getTableName(type);
		// Types whose table name comes back null get no table.
		if (table != null) {
			ArrayList<String> fields = new ArrayList<String>();
			for (Field field : ModelHelper.getFields(type)) {
				String definition = SQLiteRecordHelper.getColumnDefinition(field);
				// Duplicate definitions are dropped so the CREATE statement and the ALTER loop see
				// each column once.
				if (definition != null && !fields.contains(definition)) {
					fields.add(definition);
				}
			}
			// For table t with definitions a and b this runs CREATE TABLE IF NOT EXISTS
			// t(\na,\nb\n); an existing table is left as it is.
			db.execSQL(String.format(createFormat, table, TextUtils.join(definitionSeparator, fields.toArray())));
			// Each non-key column is then added with ALTER TABLE, so fields added to a model reach
			// an existing table; for a column that already exists the ALTER fails and the failure
			// is ignored. Primary-key columns are skipped since SQLite cannot add them with ALTER
			// TABLE.
			for (String field : fields) {
				try {
					if (!field.contains(primaryKey)) {
						db.execSQL(String.format(addColumnFormat, table, field));
					}
				} catch (SQLException e) {
					// Column already exists
				}
			}
		}
	}

	/**
	 * Returns -1 for an unregistered class or on a SQLiteException. Otherwise it returns the id
	 * from SQLiteDatabase.insert, which is also written onto the object and is -1 when that insert
	 * failed without throwing.
	 */
	public <T> long insert(Class<T> aclass, T object) {
		if (!types.contains(aclass)) {
			return -1;
		}
		SQLiteDatabase db = getDatabase(true);
		beginTransaction(db);
		try {
			ContentValues values = SQLiteRecordHelper.getValues(object, timeZone);
			long id = db.insert(SQLiteRecordHelper.getTableName(aclass), null, values);
			ModelHelper.setInternalId(object, id);
			commitTransaction(db);
			return id;
		} catch (SQLiteException e) {
			rollbackTransaction(db);
			return -1;
		} finally {
			// Runs on every path, so the write flag is released even after a rollback.
			closeDatabase(db, true);
		}
	}

	@SuppressLint("UseValueOf")
	public <T> boolean insertAll(Class<T> aclass, List<T> objects) {
		if (!types.contains(aclass)) {
			return false;
		}
		SQLiteDatabase db = getDatabase(true);
		beginTransaction(db);
		try {
			Boolean result = true;
			for (int i = 0; i < objects.size(); i++) {
				T object = objects.get(i);
				ContentValues values = SQLiteRecordHelper.getValues(object, timeZone);
				long id = db.insert(SQLiteRecordHelper.getTableName(aclass), null, values);
				ModelHelper.setInternalId(object, id);
				result &= id >= 0;
			}
			if (result.booleanValue()) {
				commitTransaction(db);
			} else {
				rollbackTransaction(db);
			}
			return result;
		} catch (SQLiteException e) {
			rollbackTransaction(db);
			return false;
		} finally {
			closeDatabase(db, true);
		}
	}

	/**
	 * Needs the object's internal id; without one nothing is opened and false is returned. True
	 * only when exactly one row with that _id changed.
	 */
	public <T> boolean update(Class<T> aclass, T object) {
		if (!types.contains(aclass)) {
			return false;
		}
		Long id = ModelHelper.getInternalId(object);
		if (id == null) {
			return false;
		}
		SQLiteDatabase db = getDatabase(true);
		beginTransaction(db);
		try {
			ContentValues values = SQLiteRecordHelper.getValues(object, timeZone);
			int count = db.update(SQLiteRecordHelper.getTableName(aclass), values, whereIdClause, new String[] { Long.toString(id) });
			// get() reads through getDatabase(false), which ignores the locked flag this method
			// holds, so the call does not wait on itself.
			object = get(aclass, id);
			commitTransaction(db);
			return count == 1;
		} catch (SQLiteException e) {
			rollbackTransaction(db);
			return false;
		} finally {
			closeDatabase(db, true);
		}
	}

	@SuppressLint("UseValueOf")
	public <T> boolean updateAll(Class<T> aclass, List<T> objects) {
		if (!types.contains(aclass)) {
			return false;
		}
		SQLiteDatabase db = getDatabase(true);
		beginTransaction(db);
		try {
			Boolean result = true;
			for (int i = 0; i < objects.size(); i++) {
				T object = objects.get(i);
				Long id = ModelHelper.getInternalId(object);
				if (id == null) {
					rollbackTransaction(db);
					return false;
				}
				ContentValues values = SQLiteRecordHelper.getValues(object, timeZone);
				int count = db.update(SQLiteRecordHelper.getTableName(aclass), values, whereIdClause, new String[] { Long.toString(id) });
				objects.set(i, get(aclass, id));
				result &= count == 1;
			}
			if (result.booleanValue()) {
				commitTransaction(db);
			} else {
				rollbackTransaction(db);
			}
			return result;
		} catch (SQLiteException e) {
			rollbackTransaction(db);
			return false;
		} finally {
			closeDatabase(db, true);
		}
	}

	public <T> boolean insertOrUpdate(Class<T> aclass, T object) {
		Long id = ModelHelper.getInternalId(object);
		// An object with no internal id was never stored, so it is inserted, and insert's -1 maps
		// to false; otherwise it is updated.
		return id == null ? insert(aclass, object) >= 0 : update(aclass, object);
	}

	/**
	 * True only when exactly one row was deleted; an object without an id returns false without
	 * touching the database.
	 */
	public <T> boolean delete(Class<T> aclass, T object) {
		if (!types.contains(aclass)) {
			return false;
		}
		Long id = ModelHelper.getInternalId(object);
		if (id == null) {
			return false;
		}
		SQLiteDatabase db = getDatabase(true);
		beginTransaction(db);
		try {
			int count = db.delete(SQLiteRecordHelper.getTableName(aclass), whereIdClause, new String[] { Long.toString(id) });
			commitTransaction(db);
			return count == 1;
		} catch (SQLiteException e) {
			rollbackTransaction(db);
			return false;
		} finally {
			closeDatabase(db, true);
		}
	}

	/**
	 * Objects without an id are skipped and per-row counts are ignored, so the result is true
	 * unless SQLite throws, even if no row matched.
	 */
	public <T> boolean deleteAll(Class<T> aclass, List<T> objects) {
		if (!types.contains(aclass)) {
			return false;
		}
		SQLiteDatabase db = getDatabase(true);
		beginTransaction(db);
		try {
			for (int i = 0; i < objects.size(); i++) {
				T object = objects.get(i);
				Long id = ModelHelper.getInternalId(object);
				if (id == null) {
					continue;
				}
				db.delete(SQLiteRecordHelper.getTableName(aclass), whereIdClause, new String[] { Long.toString(id) });
			}
			commitTransaction(db);
			return true;
		} catch (SQLiteException e) {
			rollbackTransaction(db);
			return false;
		} finally {
			closeDatabase(db, true);
		}
	}

	/**
	 * where and whereArgs go straight to SQLiteDatabase.delete, where a null where deletes every
	 * row of the table.
	 */
	public <T> boolean deleteAll(Class<T> aclass, String where, String[] whereArgs) {
		if (!types.contains(aclass)) {
			return false;
		}
		SQLiteDatabase db = getDatabase(true);
		beginTransaction(db);
		try {
			db.delete(SQLiteRecordHelper.getTableName(aclass), where, whereArgs);
			commitTransaction(db);
			return true;
		} catch (SQLiteException e) {
			rollbackTransaction(db);
			return false;
		} finally {
			closeDatabase(db, true);
		}
	}

	/**
	 * Returns an object only when exactly one row has this _id; no row or a SQLiteException gives
	 * null.
	 */
	public <T> T get(Class<T> aclass, Long id) {
		SQLiteDatabase db = getDatabase(false);
		Cursor cursor = null;
		T object = null;
		try {
			cursor = db.rawQuery(String.format(getFormat, SQLiteRecordHelper.getTableName(aclass)), new String[] { Long.toString(id) });
			if (cursor.getCount() == 1) {
				cursor.moveToFirst();
				object = SQLiteRecordHelper.getObject(cursor, aclass, timeZone);
			}
		} catch (SQLiteException e) {
			// Do nothing
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			closeDatabase(db, false);
		}
		return object;
	}

	public <T> List<T> get(Class<T> aclass, List<Long> ids) {
		SQLiteDatabase db = getDatabase(false);
		List<T> objects = new ArrayList<T>();
		Cursor cursor = null;
		try {
			// The ids are joined by StringHelper into the SQL text itself instead of being bound
			// as arguments; ids with no row are simply absent from the result.
			cursor = db.rawQuery(String.format(getMultipleFormat, SQLiteRecordHelper.getTableName(aclass), getIdsString(ids)), new String[] {});
			for (T object : new SQLiteIterable<T>(cursor, aclass, timeZone)) {
				objects.add(object);
			}
		} catch (SQLiteException e) {
			// Do nothing
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			closeDatabase(db, false);
		}
		return objects;
	}

	private String getIdsString(List<Long> ids) {
		List<String> stringIds = new ArrayList<String>();
		for (Long id : ids) {
			stringIds.add(Long.toString(id));
		}
		return StringHelper.joinIfNotIsNullOrEmpty(", ", stringIds.toArray(new String[0]));
	}

	/**
	 * Re-reads the owning object's row by its internal id, takes the value in the column for field
	 * as the referenced row's id, then loads that row as aclass. The result is null when the owner
	 * has no id, its row is missing, the column is absent or the lookup fails.
	 */
	public <T, R> T getReferenced(R object, Field field, Class<T> aclass) {
		SQLiteDatabase db = getDatabase(false);
		Long id = ModelHelper.getInternalId(object);
		Cursor cursor = null;
		Long referencedId = null;
		if (id != null) {
			try {
				cursor = db.rawQuery(String.format(getFormat, SQLiteRecordHelper.getTableName(object.getClass())), new String[] { Long.toString(id.longValue()) });
				if (cursor.getCount() == 1) {
					cursor.moveToFirst();
					int index = cursor.getColumnIndex(SQLiteRecordHelper.getColumnName(field));
					if (index >= 0) {
						referencedId = cursor.getLong(index);
					}
				}
			} catch (SQLiteException e) {
				// Do nothing
			} finally {
				if (cursor != null) {
					cursor.close();
				}
				closeDatabase(db, false);
			}
		}
		return referencedId != null ? get(aclass, referencedId) : null;
	}

	public <T> T getWithReferences(Class<T> aclass, Long id, int depth) {
		T object = get(aclass, id);
		// Null when no row has this id; otherwise references are filled depth levels deep as
		// resolveReferences does.
		return object != null ? resolveReferences(aclass, object, depth) : object;
	}

	@SuppressWarnings("unchecked")
	public <T> T resolveReferences(Class<T> aclass, Object object, int depth) {
		for (Field field : ModelHelper.getFields(aclass)) {
			if (ModelHelper.isModelType(field.getType())) {
				Object referencedObject = getReferenced(object, field, field.getType());
				if (referencedObject != null) {
					if (depth > 0) {
						referencedObject = resolveReferences((Class<Object>) field.getType(), referencedObject, depth - 1);
					}
					try {
						field.set(object, referencedObject);
					} catch (Exception e) {
					}
				}
			}
		}
		return aclass.cast(object);
	}

	public <T> List<T> find(Class<T> aclass, String selection, String[] selectionArgs) {
		return find(aclass, selection, selectionArgs, null);
	}

	public <T> List<T> find(Class<T> aclass, String selection, String[] selectionArgs, String orderBy) {
		return find(aclass, selection, selectionArgs, orderBy, false, null);
	}

	public <T> List<T> find(Class<T> aclass, String selection, String[] selectionArgs, String orderBy, boolean distinct, String[] columns) {
		return find(aclass, selection, selectionArgs, orderBy, distinct, columns, null);
	}

	public <T> List<T> find(Class<T> aclass, String selection, String[] selectionArgs, String orderBy, boolean distinct, String[] columns, String limit) {
		List<T> objects = new ArrayList<T>();
		SQLiteDatabase db = getDatabase(false);
		Cursor cursor = null;
		try {
			cursor = db.query(distinct, SQLiteRecordHelper.getTableName(aclass), columns, selection, selectionArgs, null, null, orderBy, limit);
			for (T object : new SQLiteIterable<T>(cursor, aclass, timeZone)) {
				objects.add(object);
			}
		} catch (SQLiteException e) {
			// Do nothing
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			closeDatabase(db, false);
		}
		return objects;
	}

	public <T> List<T> findWithReferences(Class<T> aclass, String selection, String[] selectionArgs, int levels) {
		return findWithReferences(aclass, selection, selectionArgs, null, levels);
	}

	/*
	 * Computes a result of class aclass with selection statement and resolves
	 * references in field values if needed
	 * 
	 * @param aclass Object type to unpack result to
	 * @param selection - WHERE clause
	 * @param selectionArgs - WHERE arguments
	 * @param orderBy - ORDER BY clause
	 * @param levels - Level of reference resolution
	 * @return List of objects of type aclass
	 */
	public <T> List<T> findWithReferences(Class<T> aclass, String selection, String[] selectionArgs, String orderBy, int levels) {
		List<T> objects = new ArrayList<T>();
		SQLiteDatabase db = getDatabase(false);
		Cursor cursor = null;
		try {
			cursor = db.query(SQLiteRecordHelper.getTableName(aclass), null, selection, selectionArgs, null, null, orderBy, null);
			for (T object : new SQLiteIterable<T>(cursor, aclass, timeZone)) {
				objects.add(object);
			}
		} catch (SQLiteException e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			closeDatabase(db, false);
		}
		// References are resolved only after the cursor is closed, each through its own separate
		// reads.
		for (T object : objects) {
			resolveReferences(aclass, object, levels);
		}
		return objects;
	}

	/**
	 * Null for no match, the object for exactly one, and SQLiteSingleRecordException for two or
	 * more; a failed query counts as no match because find swallows the error.
	 */
	public <T> T findSingle(Class<T> aclass, String selection, String[] selectionArgs) throws SQLiteSingleRecordException {
		List<T> result = find(aclass, selection, selectionArgs);
		if (result.size() == 0) {
			return null;
		}
		if (result.size() != 1) {
			throw new SQLiteSingleRecordException();
		}
		return result.get(0);
	}

	public <T> boolean exists(Class<T> aclass, String selection, String[] selectionArgs) {
		return getCount(aclass, selection, selectionArgs) > 0;
	}

	/**
	 * COUNT(*) yields one row whose first column is the count. A failed query returns 0, which
	 * makes exists report false.
	 */
	public <T> long getCount(Class<T> aclass, String selection, String[] selectionArgs) {
		SQLiteDatabase db = getDatabase(false);
		Cursor cursor = null;
		long count = 0;
		try {
			cursor = db.query(SQLiteRecordHelper.getTableName(aclass), new String[] { countClause }, selection, selectionArgs, null, null, null, null);
			if (cursor.moveToFirst()) {
				count = cursor.getLong(0);
			}
		} catch (SQLiteException e) {
			// Do nothing
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			closeDatabase(db, false);
		}
		return count;
	}

	/**
	 * Reads the table's counter from SQLite's sqlite_sequence, which only holds rows for
	 * AUTOINCREMENT tables that have seen an insert; otherwise, or on error, the result is null.
	 */
	public <T> Long getLastId(Class<T> aclass) {
		SQLiteDatabase db = getDatabase(false);
		Cursor cursor = null;
		Long id = null;
		try {
			cursor = db.query(seqTableName, new String[] { seqFieldName }, seqClause, new String[] { SQLiteRecordHelper.getTableName(aclass) }, null, null, null, null);
			if (cursor.moveToFirst()) {
				id = cursor.getLong(0);
			}
		} catch (SQLiteException e) {
			// Do nothing
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			closeDatabase(db, false);
		}
		return id;
	}

	/**
	 * Never closes the SQLiteDatabase, which stays open in the helper. A write only clears the
	 * locked flag so the next writer can proceed, and a read does nothing.
	 */
	private void closeDatabase(SQLiteDatabase db, boolean write) {
		if (write) {
			locked.set(false);
		}
	}

	/**
	 * Returns the live fixed-size list from Arrays.asList, backed by the array given at
	 * construction.
	 */
	public List<Class<?>> getTypes() {
		return types;
	}

	/**
	 * Inner non-static class, so creating one needs an enclosing SQLiteHelper; as a
	 * SQLiteException it is unchecked.
	 */
	public class SQLiteSingleRecordException extends SQLiteException {

		private static final long serialVersionUID = 6242953353912861265L;

		public SQLiteSingleRecordException() {
			super("More than one record found");
		}
	}

}
