/*
 * Runs as a background Android service that periodically pushes pending write logs to an OData
 * server. onStartCommand reads the connection, database and schedule settings from the intent and
 * builds a TransactionTask. On a single-thread scheduler, the task loads untransferred write logs
 * in creation order, sends each referenced record as an insert, update or delete, and marks the
 * log transferred. The loop stops at the first failure, so later operations never overtake an
 * earlier one. Destroying the service shuts the scheduler down.
 */
package de.brinobex.odata.sqlite;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import de.brinobex.common.models.TelematikEreignis;
import de.brinobex.common.models.TransactionLog;
import de.brinobex.model.ModelHelper;
import de.brinobex.odata.ODataController;
import de.brinobex.odata.ODataService;
import de.brinobex.sqlite.SQLiteHelper;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class TransactionsService extends Service {
    public static final String URL_EXTRA = "url";
    public static final String USERNAME_EXTRA = "username";
    public static final String PASSWORD_EXTRA = "password";
    public static final String DB_NAME_EXTRA = "dbName";
    public static final String TYPES_EXTRA = "types";
    public static final String TIMEZONE_EXTRA = "timezone";
    public static final String REQUEST_COMPRESSION_EXTRA = "requestCompression";
    public static final String WITH_PHOTOS_EXTRA = "withPhotos";
    public static final String DELAYED_EXTRA = "delayed";
    public static final String INSTANT_EXTRA = "instant";

    /**
     * Created on the first start and shared by all later starts; null means nothing has been
     * scheduled yet.
     */
    private ScheduledExecutorService executorService;

    @Override
    public IBinder onBind(Intent intent) {
        // Binding returns a plain Binder with no methods, so work is driven only through start
        // intents.
        return new Binder();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The system can redeliver a sticky start with a null intent. That start is ignored, and
        // any schedule already running continues.
        if (intent == null) return Service.START_STICKY;

        Log.d("TransactionsService", "Start transfer");

        String url = intent.getStringExtra(URL_EXTRA);
        String username = intent.getStringExtra(USERNAME_EXTRA);
        String password = intent.getStringExtra(PASSWORD_EXTRA);
        String dbName = intent.getStringExtra(DB_NAME_EXTRA);
        Serializable typesExtra = intent.getSerializableExtra(TYPES_EXTRA);
        Class<?>[] types = castTypes(typesExtra);

        // An unrecognised time zone ID yields GMT.
        TimeZone timeZone = TimeZone.getTimeZone(intent.getStringExtra(TIMEZONE_EXTRA));
        boolean requestCompression = intent.getBooleanExtra(REQUEST_COMPRESSION_EXTRA, false);
        // When true, delayed write logs are sent along with non-delayed ones.
        boolean delayed = intent.getBooleanExtra(DELAYED_EXTRA, false);
        // Only sets the interval of the repeating run, and that run is scheduled on the first
        // start alone.
        boolean instant = intent.getBooleanExtra(INSTANT_EXTRA, false);

        final TransactionTask task = new TransactionTask(url, username, password,
                getBaseContext(), dbName, types, timeZone, requestCompression, delayed);

        // Only the first start schedules the repeating run, every 10 or 60 seconds. Later starts
        // queue one extra run on the same thread, so runs never overlap, and the repeating run
        // keeps the first task's settings. A run that throws ends only itself; an exception let
        // through would cancel every later run.
        if (executorService == null) {
            executorService = Executors.newSingleThreadScheduledExecutor();
            executorService.scheduleWithFixedDelay(new Runnable() {
                public void run() {
                    try {
                        task.run();
                    } catch (RuntimeException ex) {
                    }
                }
            }, 0, instant ? 10 : 60, TimeUnit.SECONDS);
        }
        else {
            executorService.submit(task);
        }

        return Service.START_STICKY;
    }

    @Override
    public void onDestroy() {
        // shutdown lets a run in progress finish but starts no new ones.
        if (this.executorService != null) this.executorService.shutdown();
    }

    /**
     * Keeps only the Class elements of the array extra. For example, {A.class, "x"} becomes
     * {A.class}.
     */
    private Class<?>[] castTypes(Serializable typesExtra) {
        Object[] extras = (Object[]) typesExtra;

        List<Class<?>> types = new ArrayList<>();

        for(Object extra : extras) {
            if (extra instanceof Class<?>) types.add((Class<?>) extra);
        }

        return types.toArray(new Class<?>[types.size()]);
    }

    /**
     * Each start builds a new task with its own ODataService, using the settings from that intent.
     */
    private class TransactionTask implements Runnable {
        private ODataService service;
        private SQLiteHelper dbHelper;
        private boolean delayed;

        public TransactionTask(String url, String username, String password,
                               Context context, String dbName, Class<?>[] types,
                               TimeZone timeZone, boolean requestCompression, boolean delayed) {
            dbHelper = SQLiteHelper.getInstance(context, dbName, types);
            service = new ODataService(url, username, password, context, timeZone, requestCompression);
            this.delayed = delayed;
        }

        @Override
        public void run() {
            Log.d("TransactionsService", "Run transfer");

            TransactionHelper transactionHelper = new TransactionHelper(dbHelper);

            // Get all write logs to transfer.
            List<TransactionLog> logs = transactionHelper
                    .getUntransferredWriteLogs(delayed, service.getTimeZone());

            // We iterate all log entries and stop if one fails to avoid mixing up the order of
            // operations.
            for (TransactionLog log : logs) {
                // Logs whose table maps to no registered type, or whose row no longer loads, are
                // skipped without being marked. Later runs meet them again.
                Class<?> recordType = transactionHelper.getRecordType(log);

                if (recordType == null) continue;

                Object ref = dbHelper.getWithReferences(recordType, log.RowId, 1);

                if (ref == null) continue;

                // Consolidate ID.
                this.consolidateSystemId(ref);

                Object result = null;

                try {
                    ODataController controller = service.getController(recordType);

                    if (log.isInsert()) {
                        result = controller.insertSync(ref);
                        // The server's id goes to the local row, so that later logs of the record
                        // address it on the server.
                        if (result != null) {
                            Object row = dbHelper.get(recordType, log.RowId);
                            ModelHelper.setId(recordType, row, ModelHelper.getId(recordType, result));
                            dbHelper.update((Class<Object>) recordType, row);
                        }
                    }
                    else if (log.isUpdate())
                        result = controller.updateSync(ref);
                    else if (log.isDelete())
                        result = controller.deleteSync(ref);

                    // An update or delete counts as done once the call returns without throwing,
                    // whatever its result; an insert also needs a non-null result. A null insert
                    // result or any exception ends the run and leaves this log and all later ones
                    // for the next run.
                    if (!log.isInsert() || result != null) {
                        transactionHelper.setTransferred(log);
                    }
                    else break;
                } catch (Exception ex) {
                    break;
                }
            }
        }

        /**
         * Cuts a status event's SystemId to its first 15 characters; a 20-character id keeps
         * characters 0 to 14. Null or shorter ids are left alone. Only the loaded object that is
         * sent is changed, and nothing here writes it back.
         */
        private void consolidateSystemId(Object ref) {
            if (ref instanceof TelematikEreignis) {
                TelematikEreignis e = (TelematikEreignis)ref;

                if (e.SystemId != null && e.SystemId.length() > 15)
                    e.SystemId = e.SystemId.substring(0, 15);
            }
        }
    }
}
