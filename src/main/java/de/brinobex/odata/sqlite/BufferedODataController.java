/*
 * Sends inserts, updates and deletes of one model type straight into SQLite, into SQLite plus a
 * transaction log for the service, or to the OData service through the base class. The choice
 * comes from the bit flags given at construction. In buffered mode each write first upserts the
 * record locally, matching it by internal id or else by service id, so the log refers to a stored
 * row. The log's URI is built from the record's service id, and the DELAYED bit is passed along
 * with it.
 */
package de.brinobex.odata.sqlite;

import de.brinobex.common.models.TransactionLog;
import de.brinobex.model.ModelHelper;
import de.brinobex.odata.ODataController;
import de.brinobex.odata.ODataService;
import de.brinobex.sqlite.SQLiteHelper;
import de.brinobex.sqlite.SQLiteRecordHelper;

public class BufferedODataController<T> extends ODataController<T> {
	/**
	 * The flags are bits and may be combined; a value of 0 sends every write straight to the
	 * service.
	 */
	public static final int UPDATE_FLAG_NONE = 0;
	public static final int UPDATE_FLAG_BUFFERED = 1;		// Save new records locally and write a transaction log for the service
	/**
	 * ONLY_DB is tested before BUFFERED, so a value of 3 (both bits) writes locally without a log.
	 */
	public static final int UPDATE_FLAG_ONLY_DB = 2;		// Save new records locally, but do not transfer them
	/**
	 * DELAYED has effect only together with BUFFERED, since only the buffered path writes logs.
	 */
	public static final int UPDATE_FLAG_DELAYED = 4;		// Mark the written transaction logs as delayed
	
	private static final String getByIdFormat = "%s = ?";

	private int updateFlags;
	private TransactionHelper transactionHelper;
	private SQLiteHelper dbHelper;

	public BufferedODataController(ODataService service, SQLiteHelper dbHelper, Class<T> classT) {
		this(service, dbHelper, UPDATE_FLAG_BUFFERED, classT);
	}

	public BufferedODataController(ODataService service, SQLiteHelper dbHelper, int updateFlags, Class<T> classT) {
		this(service, dbHelper, updateFlags, classT, null);
	}

	public BufferedODataController(ODataService service, SQLiteHelper dbHelper, int updateFlags, Class<T> classT, String path) {
		super(service, classT, path);
		
		this.dbHelper = dbHelper;
		this.transactionHelper = new TransactionHelper(dbHelper);
		this.updateFlags = updateFlags;
	}
	
	@Override
	public void insert(T record)
	{
		if (onlyDb())
		{
			dbHelper.insert(classT, record);
		}
		else if (buffered())
		{
			// Record existiert in SQLite?
			T localRecord = insertOrUpdateRecord(record);
			// Transaction Log anlegen bzw. updaten
			insertWriteLog(localRecord, TransactionLog.ACTION_INSERT);
		}
		else
		{
			super.insert(record);
		}
	}
	
	@Override
	public void update(T record)
	{
		if (onlyDb())
		{
			dbHelper.update(classT, record);
		}
		else if (buffered())
		{
			// Record existiert in SQLite?
			T localRecord = insertOrUpdateRecord(record);
			// Transaction Log anlegen bzw. updaten
			insertWriteLog(localRecord, TransactionLog.ACTION_UPDATE);
		}
		else
		{
			super.update(record);
		}
	}
	
	@Override
	public void delete(T record)
	{
		if (onlyDb())
		{
			dbHelper.delete(classT, record);
		}
		else if (buffered())
		{
			// Record existiert in SQLite?
			T localRecord = insertOrUpdateRecord(record);
			
			// Transaction Log anlegen bzw. updaten
			insertWriteLog(localRecord, TransactionLog.ACTION_DELETE);
		}
		else
		{
			super.delete(record);
		}
	}
	
	/**
	 * Runs after insertOrUpdateRecord, so the id used in the URI already includes any id copied
	 * from a matching local row.
	 */
	private void insertWriteLog(T record, int transactionType)
	{
		Integer id = ModelHelper.getId(classT, record);
		String uri = service.createUrl(buildPath(id), null).toString();
		transactionHelper.insertWriteLog(classT, record, uri, transactionType, delayed());
	}
	
	/**
	 * Copies the stored id and internal id onto the incoming record, then inserts it if it still
	 * has no internal id and updates it otherwise. It returns the same object, now carrying its
	 * row's ids.
	 */
	private T insertOrUpdateRecord(T record)
	{
		T localRecord = getExistingRecord(record);
		if (localRecord != null)
		{
			ModelHelper.setId(classT, record, ModelHelper.getId(classT, localRecord));
			ModelHelper.setInternalId(record, ModelHelper.getInternalId(localRecord));
		}
		
		if (ModelHelper.getInternalId(record) == null)
		{
			dbHelper.insert(classT, record);
		}
		else
		{
			dbHelper.update(classT, record);
		}
		
		return record;
	}
	
	/**
	 * A set internal id is the only key used, with no fallback to the service id; with neither id
	 * set, null is returned.
	 */
	private T getExistingRecord(T record)
	{
		//Try to get the existing record
		T localRecord = null;
		
		Long internalId = ModelHelper.getInternalId(record);
		if (internalId != null)
		{
			localRecord = dbHelper.get(classT, internalId);
		}
		else
		{
			String idFieldName = SQLiteRecordHelper.getColumnName(ModelHelper.getIdField(classT));
			String cond = String.format(getByIdFormat, idFieldName);
			Integer id = ModelHelper.getId(classT, record);
			
			if (id != null)
			{
				localRecord = dbHelper.findSingle(classT, cond, new String[] { id.toString() });
			}
		}
		return localRecord;
	}
	
	private boolean buffered()
	{
		return (updateFlags & UPDATE_FLAG_BUFFERED) == UPDATE_FLAG_BUFFERED;
	}
	
	private boolean delayed()
	{
		return (updateFlags & UPDATE_FLAG_DELAYED) == UPDATE_FLAG_DELAYED;
	}
	
	private boolean onlyDb()
	{
		return (updateFlags & UPDATE_FLAG_ONLY_DB) == UPDATE_FLAG_ONLY_DB;
	}
}
