/*
 * Model record for the TransactionLogs collection, keyed by TransactionLogId, that logs one action
 * on a row of a named table, along with a URL and timestamps. The is* helpers compare Action with
 * the four action constants, and isTransferred is true once Transferred holds a date.
 */
package de.brinobex.common.models;

import de.brinobex.model.Model;
import de.brinobex.model.annotations.Collection;
import de.brinobex.model.annotations.Id;
import de.brinobex.model.annotations.Ignore;

import java.util.Date;

@Collection("TransactionLogs")
@Id("TransactionLogId")
public class TransactionLog extends Model {
	private static final long serialVersionUID = 4755004687228451150L;

	@Ignore
	public static final int ACTION_READ = 1;

	@Ignore
	public static final int ACTION_INSERT = 2;

	@Ignore
	public static final int ACTION_UPDATE = 3;

	@Ignore
	public static final int ACTION_DELETE = 4;

	public Date Created;

	public String TableName;

	public Long RowId;

	public Integer Action;
	
	public String Url;

	public Date Transferred;
	
	public Boolean Delayed;
	
	/**
	 * Action is an Integer, so comparing it with an int constant unboxes it, and a null Action
	 * throws NullPointerException in each of these four checks.
	 */
	public boolean isRead() { return Action == ACTION_READ; }
	
	public boolean isInsert() { return Action == ACTION_INSERT; }
	
	public boolean isUpdate() { return Action == ACTION_UPDATE; }
	
	public boolean isDelete() { return Action == ACTION_DELETE; }
	
	public boolean isTransferred() { return Transferred != null; }
}
