package de.brinobex.odata.sqlite;

import android.util.Log;

import de.brinobex.common.StringHelper;
import de.brinobex.common.models.TransactionLog;
import de.brinobex.model.ModelHelper;
import de.brinobex.odata.ODataQuery;
import de.brinobex.odata.ODataService;
import de.brinobex.sqlite.SQLiteHelper;
import de.brinobex.sqlite.SQLiteRecordHelper;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads records from the service and mirrors them into SQLite, with read logs keyed by the request
 * uri. The flags decide whether the database is read first, read only, or used as the fallback
 * when the network fails.
 */
public class BufferedODataQuery<T> extends ODataQuery<T> {
	public static final int QUERY_FLAG_NONE = 0;
	public static final int QUERY_FLAG_BUFFERED = 1;					// Save retrieved records locally and read them back if the network fails
	public static final int QUERY_FLAG_ONLY_DB = 2;						// Read only from the local database
	public static final int QUERY_FLAG_FORCE_UPDATE = 4;				// Rethrow network errors instead of ignoring them
	public static final int QUERY_FLAG_PREFER_DB = 8;					// Try to retreive from database instead of newly from the service
	public static final int QUERY_FLAG_CLEAR_BEFORE_INSERT = 16;		// Clears the saved data before inserting the new data
	
	private static final String getByIdFormat = "%s = ?";
	private static final int ACTION_NONE = 0;
	private static final int ACTION_INSERT_RECORD = 1;
	private static final int ACTION_UPDATE_RECORD = 2;

	private int queryFlags;
	private TransactionHelper transactionHelper;
	private SQLiteHelper dbHelper;

	public BufferedODataQuery(ODataService service, SQLiteHelper dbHelper, Class<T> classT) {
		this(service, dbHelper, QUERY_FLAG_BUFFERED, classT);
	}

	public BufferedODataQuery(ODataService service, SQLiteHelper dbHelper, int queryFlags, Class<T> classT) {
		this(service, dbHelper, queryFlags, classT, null);
	}

	public BufferedODataQuery(ODataService service, SQLiteHelper dbHelper, int queryFlags, Class<T> classT, String path) {
		this(service, dbHelper, queryFlags, classT, path, null);
	}

	public BufferedODataQuery(ODataService service, SQLiteHelper dbHelper, int queryFlags, Class<T> classT, String path, String expand) {
		super(service, classT, path);
		this.expand = expand;
		
		this.dbHelper = dbHelper;
		this.transactionHelper = new TransactionHelper(dbHelper);
		this.queryFlags = queryFlags;
	}

	@Override
	public List<T> retreive() throws Exception
	{
		List<T> records = null;
		
		// Build the url
		String uri = service.createUrl(path, buildQuery()).toString();
		
		// First try to retrieve the records from the database
		boolean retreivedFromLogs = false;
		// With PREFER_DB an empty cached result counts as a miss, so an empty list always triggers
		// a network fetch.
		if (onlyDb() || preferDb())
		{
			records = retreiveFromReadLogs(uri);
			// Retreived the records
			if (records != null && records.size() > 0)
			{
				retreivedFromLogs = true;
			}
		}
			
		// If not only from the database or didn't retreive anything
		if (!onlyDb() && !retreivedFromLogs)
		{
			// Returns null on a network error unless FORCE_UPDATE is set.
			records = retreiveFromNetwork();
		}
		
		// Create a read log from the updated records
		if (buffered() && !retreivedFromLogs)
		{
			// Null here means the network failed, so the last stored result for this uri is
			// returned. Any network result, even an empty one, replaces the stored read logs.
			if (records != null)
			{
				writeToReadLogs(records, uri);
			}
			else
			{
				// Read from the read logs
				records = retreiveFromReadLogs(uri);
			}
		}
		
		return records;
	}
	
	private List<T> retreiveFromNetwork() throws Exception
	{
		List<T> records = null;
		
		try {
			// Errors are only logged here. Without FORCE_UPDATE the caller sees null instead of an
			// exception.
			records = super.retreive();
			Log.d("BufferedODataQuery", "Records received");
		} catch (Exception e) {
			Log.d("BufferedODataQuery", "Network error, no records received");
			if (forceUpdate()) {
				// No network connection available
    			throw e;
			}
		}
		
		return records;
	}
	
	private List<T> retreiveFromReadLogs(String uri)
	{
		List<Long> rowIds = new ArrayList<Long>();
		for (TransactionLog readLog : transactionHelper.getReadLogs(classT, uri))
		{
			// Should this operation be cancelled?
			if (this.isCancelled())
			{
				// Return an empty collection, do not record any failures
				return new ArrayList<T>();
			}
			
			// Collect the row ids of the logged records
			rowIds.add(readLog.RowId);
		}
		
		return dbHelper.get(classT, rowIds);
	}
	
	/*
	 * Replaces the read logs for the given uri with the given records
	 * and saves the records and their expanded children in the database.
	 */
	private void writeToReadLogs(List<T> records, String uri)
	{
		// A cancelled query keeps the stored read logs, because it would not write new ones.
		if (this.isCancelled())
		{
			return;
		}
		
		// Delete all current Read Logs for the given URI
		transactionHelper.deleteReadLogs(uri);
		
		// Clear the database before saving
		if (clearBeforeInsert())
		{
			// Only the table of the top-level type is cleared. Expanded child types keep their
			// rows.
			dbHelper.deleteAll(classT, "", new String[0]);
		}
		
		// Save all records recursively in the transaction table
		insertOrUpdateForTransaction(classT, records, uri, "");
	}
	
	/**
	 * Two passes. The first collects every record and its children together with the action for
	 * each. The second writes them grouped by class, using one insertAll and one updateAll per
	 * class.
	 */
	private <R, S> void insertOrUpdateForTransaction(Class<R> classT, List<R> records, String uri, String path)
	{
		List<RecordToSave<?>> records2transfer2db = new ArrayList<BufferedODataQuery<T>.RecordToSave<?>>();
		for (R record : records)
		{
			// Should this operation be cancelled?
			if (this.isCancelled())
			{
				return;
			}
			
			insertOrUpdateForTransaction(classT, record, path, records2transfer2db);
		}
		
		// Classes come in first-seen order. Children are collected before their parent, so child
		// tables are written first.
		for (Class<?> c : getClasses(records2transfer2db))
		{
			// Should this operation be cancelled?
			if (this.isCancelled())
			{
				return;
			}
			
			// Get all records to be inserted
			List records2insert = getRecords(records2transfer2db, c, ACTION_INSERT_RECORD);
			// Insert the records
			if (records2insert.size() > 0)
			{
				dbHelper.insertAll(c, records2insert);
			}
			
			// Get all records to be updated
			List records2update = getRecords(records2transfer2db, c, ACTION_UPDATE_RECORD);
			// Update the records
			if (records2update.size() > 0)
			{
				dbHelper.updateAll(c, records2update);
			}
			
			// Create read logs for all read records
			List records2read = getRecords(records2transfer2db, c, null);
			if (records2read.size() > 0)
			{
				transactionHelper.insertReadLogs(c, records2read, uri);
			}
		}
	}
	
	private List<Class<?>> getClasses(List<RecordToSave<?>> records)
	{
		List<Class<?>> classes = new ArrayList<Class<?>>();
		for (RecordToSave<?> record2save : records)
		{
			if (!classes.contains(record2save.Class))
			{
				classes.add(record2save.Class);
			}
		}
		return classes;
	}
	
	/**
	 * Keeps only the first record for each id within the given class; records without an id are
	 * all kept. A null action matches every action.
	 */
	private <R> List<R> getRecords(List<RecordToSave<?>> records, Class<R> classT, Integer action)
	{
		List<R> filteredRecords = new ArrayList<R>();
		List<Object> ids = new ArrayList<Object>();
		for (RecordToSave<?> item : records)
		{
			// Should this operation be cancelled?
			if (this.isCancelled())
			{
				// After a cancel an empty list comes back, so the caller skips the write.
				return new ArrayList<R>();
			}

			Object record = item.Record;
			Object id = ModelHelper.getId(classT, record);
			
			if ((id == null || !ids.contains(id)) && (item.Class == classT) &&
				(action == null || item.Action.equals(action)))
			{
				filteredRecords.add((R) record);
				ids.add(id);
			}
		}
		
		return filteredRecords;
	}
	
	/**
	 * Depth-first: expanded children, and each element of an expanded array, are added to the list
	 * before their parent.
	 */
	private <R> void insertOrUpdateForTransaction(Class<R> classT, Object record, String path, List<RecordToSave<?>> records2transfer)
	{
		// Get the instance
		R instance = classT.cast(record);
		
		// Write the children to the database
		for (String prop : getSubPaths(path))
		{
			try {
				// getField only finds public fields. Any reflection failure skips that child
				// silently.
				Field field = classT.getField(prop);
				if (field != null)
				{
					Object propValue = field.get(instance);
					if (propValue != null)
					{
						// The path grows, e.g. "" to "Items", so nested expand entries such as
						// "Items/Product" match one level down.
						String subPath = StringHelper.joinIfNotIsNullOrEmpty("/", path, prop);
						if (field.getType().isArray())
						{
							for (int i = 0; i < Array.getLength(propValue); i++)
							{
								if (Array.get(propValue, i) != null)
								{
									insertOrUpdateForTransaction(field.getType().getComponentType(), Array.get(propValue, i), subPath, records2transfer);
								}
							}
						}
						else
						{
							insertOrUpdateForTransaction(field.getType(), propValue, subPath, records2transfer);
						}
					}
				}
			} catch (NoSuchFieldException | IllegalAccessException e) {
				// Do nothing here
			}
		}
		
		String idFieldName = SQLiteRecordHelper.getColumnName(ModelHelper.getIdField(classT));
		String cond = String.format(getByIdFormat, idFieldName);
		Integer id = ModelHelper.getId(classT, instance);
		
		// Determine if this record is alreay in the db and if it is, was it modified
		if (id != null && idFieldName != null)
		{
			R savedRecord = dbHelper.findSingle(classT, cond, new String[] { id.toString() });
			if (savedRecord != null)
			{
				// ensure the correct internal id if it is set
				ModelHelper.setInternalId(instance, ModelHelper.getInternalId(savedRecord));
				// it is an already saved record, but was it modified?
				if (!transactionHelper.isToBeTransferred(classT, instance))
				{
					// It was not modified locally, so update it
					records2transfer.add(new RecordToSave<R>(classT, instance, ACTION_UPDATE_RECORD));
				}
				else
				{
					// It was modified locally, keep the local version
					records2transfer.add(new RecordToSave<R>(classT, instance, ACTION_NONE));
				}
			}
			else
			{
				// has a server generated id, but it is not in the database
				records2transfer.add(new RecordToSave<R>(classT, instance, ACTION_INSERT_RECORD));
			}
		}
		else
		{
			// has no server generated id
			records2transfer.add(new RecordToSave<R>(classT, instance, ACTION_INSERT_RECORD));
		}
	}
	
	/**
	 * Returns the property names from expand that sit one level below path. Names must be letters
	 * and digits only. Example with expand "Items, Items/Product": for path "", "Items" yields
	 * Items, while "Items/Product" yields nothing because matches() needs the whole entry. For
	 * path "Items", "Items/Product" yields Product.
	 */
	private List<String> getSubPaths(String path)
	{
		List<String> paths = new ArrayList<String>();
		
		if (expand == null)
		{
			return paths;
		}
		
		for (String prop : expand.split("\\s*,\\s*"))
		{
			// A null path counts as the top level.
			if (path == null)
			{
				path = "";
			}
			// Only the top level takes a name without a parent path before it.
			Pattern p = Pattern.compile("(" + (path.isEmpty() ? "" : Pattern.quote(path) + "\\/") + ")([a-z0-9]+)($|\\/)", Pattern.CASE_INSENSITIVE);
			Matcher m = p.matcher(prop);
			
			if (m.matches())
			{
				paths.add(m.group(2));
			}
		}
		return paths;
	}
	
	private boolean buffered()
	{
		return (queryFlags & QUERY_FLAG_BUFFERED) == QUERY_FLAG_BUFFERED;
	}
	
	private boolean clearBeforeInsert()
	{
		return (queryFlags & QUERY_FLAG_CLEAR_BEFORE_INSERT) == QUERY_FLAG_CLEAR_BEFORE_INSERT;
	}
	
	private boolean forceUpdate()
	{
		return (queryFlags & QUERY_FLAG_FORCE_UPDATE) == QUERY_FLAG_FORCE_UPDATE;
	}
	
	private boolean onlyDb()
	{
		return (queryFlags & QUERY_FLAG_ONLY_DB) == QUERY_FLAG_ONLY_DB;
	}
	
	private boolean preferDb()
	{
		return (queryFlags & QUERY_FLAG_PREFER_DB) == QUERY_FLAG_PREFER_DB;
	}
	
	/**
	 * A record paired with its class and the action to apply. Action is compared with equals
	 * because it is boxed.
	 */
	private class RecordToSave<R>
	{
		public Class<R> Class;
		public R Record;
		public Integer Action;
		
		public RecordToSave(Class<R> classT, R record, Integer action)
		{
			Class = classT;
			Record = record;
			Action = action;
		}
	}
}
