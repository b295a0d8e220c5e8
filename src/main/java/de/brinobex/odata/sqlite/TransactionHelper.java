/*
 * Keeps a per-row journal in the transaction_logs table: read logs record which local rows were
 * fetched from a given URL, and write logs record pending inserts, updates and deletes that must
 * reach the server. A write log counts as pending until setTransferred stamps its transfer time.
 * The query helpers select pending logs by age and delayed flag in creation order, and
 * getRecordType maps a log's table name back to a registered model class. Statistics counts
 * pending writes and feeds two things: archiving, which is refused while any write is pending, and
 * the traffic-light text view. addStatusEvents stores two status events and queues a write log for
 * each.
 */
package de.brinobex.odata.sqlite;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import de.brinobex.R;
import de.brinobex.common.models.TelematikAuftrag;
import de.brinobex.common.models.TelematikEreignis;
import de.brinobex.common.models.TransactionLog;
import de.brinobex.model.ModelHelper;
import de.brinobex.sqlite.SQLiteHelper;
import de.brinobex.sqlite.SQLiteRecordHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TransactionHelper {
    private SQLiteHelper dbHelper;
    /**
     * Read logs are rows with action 1, matched here by URL alone, so deleteReadLogs clears them
     * for every table at once.
     */
    private static final String readLogsClause = "url = ? AND action = 1";
    /**
     * Same filter as tableReadLogsClause, but the values are formatted into the text rather than
     * bound, so the returned string carries its own arguments.
     */
    private static final String readLogsSubquery = "SELECT row_id FROM transaction_logs WHERE table_name = '%s' AND url = '%s' AND action = 1";
    private static final String tableReadLogsClause = "table_name = ? AND url = ? AND action = 1";
    /**
     * Pending writes have an action above 1, no transfer time, a non-negative row id, a creation
     * time at or before the cutoff, and a delayed value of 0 or the requested flag. With "0" only
     * non-delayed logs match; with "1" both kinds match.
     */
    private static final String untransferredWriteLogsClause = "action > 1 AND transferred IS NULL AND row_id >= 0 " +
            "AND created <= ? AND (delayed = 0 OR delayed = ?)";
    /**
     * This clause and the next split pending writes for the statistics: NULL or 0 counts as
     * non-delayed, 1 as delayed.
     */
    private static final String untransferredWriteNonDelayedClause = "action > 1 AND transferred IS NULL AND row_id >= 0 " +
            "AND (delayed = 0 OR delayed IS NULL)";
    private static final String untransferredWriteDelayedClause = "action > 1 AND transferred IS NULL AND row_id >= 0 " +
            "AND delayed = 1";
    /**
     * Unlike the batch clauses, this has no row-id sign check and no delay filter, so any pending
     * write for the row matches.
     */
    private static final String untransferredSingleWriteLogsClause = "table_name = ? AND row_id = ? " +
            "AND action > 1 AND transferred IS NULL";
    /**
     * Matches transferred and untransferred write logs alike.
     */
    private static final String singleWriteLogsClause = "table_name = ? AND row_id = ? " +
            "AND action > 1";
    private static final String untransferredWriteLogsOrder = "created";

    /**
     * Counts of pending write logs, filled by getWriteStatistics; Total is the sum of the other
     * two.
     */
    public static class Statistics {
        public long RecordsToTransferTotal;
        public long RecordsToTransferDelayed;
        public long RecordsToTransferNonDelayed;
    }

    public TransactionHelper(SQLiteHelper dbHelper) {
        this.dbHelper = dbHelper;
    }

    /**
     * Returns false without writing when the record has no internal id. Otherwise it returns true
     * if the insert gives a non-negative id.
     */
    public <T> boolean insertReadLog(Class<T> recordType, T record, String url) {
        TransactionLog log = this.getReadLog(recordType, record, url);

        if (log == null) return false;

        return dbHelper.insert(TransactionLog.class, log) >= 0;
    }

    /**
     * If any record lacks an internal id, it returns false before anything is inserted. An empty
     * list goes straight to insertAll with no logs.
     */
    public <T> boolean insertReadLogs(Class<T> recordType, List<T> records, String url) {
        List<TransactionLog> logs = new ArrayList<>();

        for (T record : records) {
            TransactionLog log = this.getReadLog(recordType, record, url);

            if (log == null) return false;

            logs.add(log);
        }

        return dbHelper.insertAll(TransactionLog.class, logs);
    }

    public boolean deleteReadLogs(String url) {
        return dbHelper.deleteAll(TransactionLog.class, readLogsClause, new String[] { url });
    }

    public <T> List<TransactionLog> getReadLogs(Class<T> recordType, String url) {
        String tableName = SQLiteRecordHelper.getTableName(recordType);
        String[] argValues = new String[] { tableName, url };

        return dbHelper.find(TransactionLog.class, tableReadLogsClause, argValues);
    }

    /**
     * Example: the url a'b becomes 'a''b' inside the query. A null url is formatted as the word
     * null.
     */
    public <T> String getReadLogsSubquery(Class<T> recordType, String url) {
        String tableName = SQLiteRecordHelper.getTableName(recordType);
        // Escape quotes so the URL stays a single SQL string literal.
        String escapedUrl = url == null ? null : url.replace("'", "''");
        return String.format(readLogsSubquery, tableName, escapedUrl);
    }

    /**
     * Returns an unsaved read log, or null when the record has no internal id; callers turn that
     * null into a false result.
     */
    private <T> TransactionLog getReadLog(Class<T> recordType, T record, String url) {
        String tableName = SQLiteRecordHelper.getTableName(recordType);

        Long internalId = ModelHelper.getInternalId(record);

        if (internalId == null) return null;

        TransactionLog log = new TransactionLog();

        log.Action = TransactionLog.ACTION_READ;
        log.Created = new Date();
        log.TableName = tableName;
        log.RowId = internalId;
        // We use Transferred as time of receiving data.
        log.Transferred = log.Created;
        log.Url = url;

        return log;
    }

    /**
     * Transferred stays null, which marks the log pending. The batch queries only pick up actions
     * above 1. Returns false without writing when the record has no internal id.
     */
    public <T> boolean insertWriteLog(Class<T> recordType, T record, String url, int action, boolean delayed) {
        String tableName = SQLiteRecordHelper.getTableName(recordType);

        Long internalId = ModelHelper.getInternalId(record);

        if (internalId == null) return false;

        TransactionLog log = new TransactionLog();

        log.Action = action;
        log.Created = new Date();
        log.TableName = tableName;
        log.RowId = internalId;
        log.Transferred = null;
        log.Url = url;
        log.Delayed = delayed;

        return dbHelper.insert(TransactionLog.class, log) >= 0;
    }

    /**
     * Logs created after the cutoff, which is derived from now with an offset of -10, are left for
     * a later run. Sorting by created replays the writes in the order they were made.
     */
    public List<TransactionLog> getUntransferredWriteLogs(boolean delayed, TimeZone timeZone) {
        Long dateLong = SQLiteRecordHelper.getDateLong(new Date(), timeZone, -10);

        // This becomes the second argument of untransferredWriteLogsClause: "1" admits delayed
        // logs as well as non-delayed ones, and "0" admits only non-delayed ones.
        String delayedString = delayed ? "1" : "0";

        String[] argValues = new String[] { dateLong.toString(), delayedString };

        return dbHelper.find(TransactionLog.class,
                untransferredWriteLogsClause, argValues, untransferredWriteLogsOrder);
    }

    /**
     * A record without an internal id is reported as still to be transferred (true), with no
     * lookup. Otherwise the result is true if any untransferred write log exists for the row.
     */
    public <T> boolean isToBeTransferred(Class<T> recordType, T record) {
        String tableName = SQLiteRecordHelper.getTableName(recordType);

        Long internalId = ModelHelper.getInternalId(record);

        if (internalId == null) return true;

        String[] argValues = new String[] { tableName, internalId.toString() };

        return dbHelper.exists(TransactionLog.class, untransferredSingleWriteLogsClause, argValues);
    }

    /**
     * A record without an internal id returns false here, the opposite default to
     * isToBeTransferred.
     */
    public <T> boolean hasWriteLogs(Class<T> recordType, T record) {
        String tableName = SQLiteRecordHelper.getTableName(recordType);

        Long internalId = ModelHelper.getInternalId(record);

        if (internalId == null) return false;

        String[] argValues = new String[] { tableName, internalId.toString() };

        return dbHelper.exists(TransactionLog.class, singleWriteLogsClause, argValues);
    }

    /**
     * The time is set on the passed object before its row is updated, so the caller's instance
     * also shows the transfer.
     */
    public boolean setTransferred(TransactionLog log) {
        log.Transferred = new Date();

        return dbHelper.update(TransactionLog.class, log);
    }

    /**
     * Linear search over the registered types by table name. It returns null when no type maps to
     * the log's table, and the transfer loop skips such logs.
     */
    public Class<?> getRecordType(TransactionLog log) {
        for (Class<?> type : dbHelper.getTypes()) {
            String tableName = SQLiteRecordHelper.getTableName(type);
            if (tableName.equals(log.TableName)) return type;
        }

        return null;
    }

    /**
     * Returns false when any write is pending, when the file is missing, or when the rename fails.
     * Otherwise the database file is renamed to a timestamped backup.
     */
    public boolean archiveDatabase() {
        Statistics stats = this.getWriteStatistics();

        if (stats.RecordsToTransferTotal > 0) return false;

        SQLiteDatabase db = dbHelper.getReadableDatabase();

        db.close();

        String path = db.getPath();

        File dbFile = new File(path);

        // Appends the local time as year, month, day, hour (24-hour), minute and second, then
        // .bak. For example, app.db becomes app.db.<yyyyMMddHHmmss>.bak.
        File dbArchiveFile =  new File(path + String.format(".%1$tY%1$tm%1$td%1$tH%1$tM%1$tS.bak", new Date()));

        if (dbFile.exists())
            return dbFile.renameTo(dbArchiveFile);

        return false;
    }

    public Statistics getWriteStatistics() {
        Statistics stats = new Statistics();

        stats.RecordsToTransferDelayed = dbHelper.getCount(TransactionLog.class,
                untransferredWriteDelayedClause, (String[]) null);

        stats.RecordsToTransferNonDelayed = dbHelper.getCount(TransactionLog.class,
                untransferredWriteNonDelayedClause, (String[]) null);

        // The two counts come from disjoint clauses, so 3 delayed and 2 non-delayed give a total
        // of 5.
        stats.RecordsToTransferTotal = stats.RecordsToTransferDelayed + stats.RecordsToTransferNonDelayed;

        return stats;
    }

    public static void updateStatistics(Activity activity, SQLiteHelper dbHelper) {
        // Count records to be transferred.
        Statistics statistics;

        // The counting runs on the calling thread; only the view update is posted to the UI
        // thread. A null helper shows zeros and a green light.
        if (dbHelper != null) {
            TransactionHelper transactionHelper = new TransactionHelper(dbHelper);
            statistics = transactionHelper.getWriteStatistics();
        }
        else
            statistics = new Statistics();

        final Statistics finalStats = statistics;

        // Update UI.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                TextView tvTransactionCount = (TextView)activity.findViewById(R.id.tvTransferCount);
                tvTransactionCount.setText(activity.getString(R.string.text_progress_count,
                        finalStats.RecordsToTransferTotal, finalStats.RecordsToTransferDelayed));

                // Red when any non-delayed write is pending, yellow when only delayed ones are,
                // and green when none are. Example: 0 non-delayed and 4 delayed give yellow.
                tvTransactionCount.setCompoundDrawablesWithIntrinsicBounds(0, 0,
                        finalStats.RecordsToTransferNonDelayed > 0 ? R.drawable.traffic_light_red :
                            finalStats.RecordsToTransferDelayed > 0 ? R.drawable.traffic_light_yellow :
                                    R.drawable.traffic_light_green, 0);
            }
        });
    }

    /**
     * Adds status events.
     * @param activity
     */
    public static <T extends TelematikEreignis> void addStatusEvents(Activity activity, Class<T> modelType, BufferedODataService service) {
        // Retrieve SQLite Helper from service ...
        SQLiteHelper dbHelper = service.getSQLiteHelper();

        TransactionHelper transactionHelper = new TransactionHelper(dbHelper);

        // Add event for hardware information.
        TelematikEreignis hardwareEvent = new TelematikEreignis(activity, TelematikEreignis.MODEM_STATUS, (TelematikAuftrag) null);
        // Wert4 to Wert6 get placeholder texts first, so they keep them when the telephony block
        // is skipped or throws.
        hardwareEvent.Wert1 = android.os.Build.MANUFACTURER;
        hardwareEvent.Wert2 = android.os.Build.MODEL;
        hardwareEvent.Wert4 = "IMEI not available.";
        hardwareEvent.Wert5 = "IMSI not available.";
        hardwareEvent.Wert6 = "SIM serial no. not available.";

        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
            // Get IMEI. Requires sdk version <= 28.
            try {
                // Any exception in this block, such as a refused permission, is swallowed, and the
                // fields set before it keep their values.
                TelephonyManager telephonyManager = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);

                hardwareEvent.Wert3 = telephonyManager.getDeviceSoftwareVersion();
                hardwareEvent.Wert4 = telephonyManager.getImei();
                hardwareEvent.Wert5 = telephonyManager.getSubscriberId();
                hardwareEvent.Wert6 = telephonyManager.getSimSerialNumber();
            }
            catch (Exception ignored) {}
        }

        // The id returned by insert goes into LfdNr, and the follow-up update writes the row again
        // with that value set.
        hardwareEvent.LfdNr = dbHelper.insert(modelType, (T) hardwareEvent);
        dbHelper.update(modelType, (T) hardwareEvent);

        // Queued as a non-delayed insert, so the next transfer run picks it up whatever its
        // delayed setting.
        transactionHelper.insertWriteLog(modelType, (T) hardwareEvent, service.getUrl(modelType),
                TransactionLog.ACTION_INSERT, false);

        // Add event for version number.
        TelematikEreignis appEvent = new TelematikEreignis(activity, TelematikEreignis.VERSION_INFO, (TelematikAuftrag) null);
        try {
            PackageInfo pInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), PackageManager.GET_META_DATA);

            appEvent.Wert1 = pInfo.packageName;
            String version = pInfo.versionName;

            // Example: versionName "1.4.2 (57)" gives Wert2 "1.4.2" and Wert3 "57". Because find
            // searches anywhere, "beta 1.4.2 (57)" matches too. A name such as "1.4" goes whole
            // into Wert2, and Wert3 stays unset.
            Pattern pattern = Pattern.compile("(\\d+\\.\\d+\\.\\d+) \\((\\d+)\\)");
            Matcher matcher = pattern.matcher(version);
            if (matcher.find()) {
                appEvent.Wert2 = matcher.group(1);
                appEvent.Wert3 = matcher.group(2);
            }
            else {
                appEvent.Wert2 = version;
            }
        }
        catch (Exception ex) {
            // On failure the event is stored with the data collected so far.
        }

        // Stored and logged in the same insert, update and write-log order as the hardware event.
        appEvent.LfdNr = dbHelper.insert(modelType, (T) appEvent);
        dbHelper.update(modelType, (T) appEvent);

        transactionHelper.insertWriteLog(modelType, (T) appEvent, service.getUrl(modelType),
                TransactionLog.ACTION_INSERT, false);
    }
}
