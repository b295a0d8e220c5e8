/*
 * Extends the OData service with one SQLite helper, obtained from the database name, model classes
 * and time zone. It passes that same helper to each buffered query and controller it creates, so
 * all their local rows and transaction logs use one database.
 */
package de.brinobex.odata.sqlite;

import android.content.Context;

import de.brinobex.odata.ODataService;
import de.brinobex.sqlite.SQLiteHelper;

import java.util.TimeZone;

public class BufferedODataService extends ODataService {
	private SQLiteHelper dbHelper;
	
	public BufferedODataService(String serviceRoot, String username, String password, Context context, String dbName, Class<?>[] classes, TimeZone timeZone, boolean requestCompression) {
		super(serviceRoot, username, password, context, timeZone, requestCompression);
		
		// The field is assigned after the base constructor returns, so the helper is not set while
		// the base class initialises.
		dbHelper = SQLiteHelper.getInstance(context, dbName, classes, timeZone);
	}
	
	public BufferedODataService(String serviceRoot, String username, String password, Context context, String dbName, Class<?>[] classes, TimeZone timeZone) {
		// Request compression defaults to false.
		this(serviceRoot, username, password, context, dbName, classes, timeZone, false);
	}
	
	/**
	 * With no flag argument, QUERY_FLAG_BUFFERED is used: fetched records are stored, and when the
	 * network fails the records are read back from the read logs.
	 */
	public <T> BufferedODataQuery<T> getBufferedQuery(Class<T> classT) {
		return new BufferedODataQuery<T>(this, dbHelper, classT);
	}
	
	public <T> BufferedODataQuery<T> getBufferedQuery(Class<T> classT, int queryFlags) {
		return new BufferedODataQuery<T>(this, dbHelper, queryFlags, classT);
	}
	
	public <T> BufferedODataQuery<T> getBufferedQuery(Class<T> classT, String path) {
		return new BufferedODataQuery<T>(this, dbHelper, BufferedODataQuery.QUERY_FLAG_BUFFERED, classT, path);
	}
	
	public <T> BufferedODataQuery<T> getBufferedQuery(Class<T> classT, String path, String expand) {
		return new BufferedODataQuery<T>(this, dbHelper, BufferedODataQuery.QUERY_FLAG_BUFFERED, classT, path, expand);
	}
	
	public <T> BufferedODataQuery<T> getBufferedQuery(Class<T> classT, int queryFlags, String path, String expand) {
		return new BufferedODataQuery<T>(this, dbHelper, queryFlags, classT, path, expand);
	}
	
	/**
	 * Both controller factories use UPDATE_FLAG_BUFFERED, so writes go to SQLite with a
	 * transaction log; other flags require the constructor.
	 */
	public <T> BufferedODataController<T> getBufferedController(Class<T> classT) {
		return new BufferedODataController<T>(this, dbHelper, classT);
	}
	
	public <T> BufferedODataController<T> getBufferedController(Class<T> classT, String path) {
		return new BufferedODataController<T>(this, dbHelper, BufferedODataController.UPDATE_FLAG_BUFFERED, classT, path);
	}
	
	public SQLiteHelper getSQLiteHelper() {
		return dbHelper;
	}
}
