package de.brinobex.odata;

import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import de.brinobex.common.CombinatoricalUtils;
import de.brinobex.model.ModelHelper;

import java.io.IOException;
import java.util.List;

import org.json.JSONObject;

/**
 * Diese Klasse ist ein Interface, welches den Zugriff auf Daten erlaubt.<br>
 * Um die P.O.J.O.s (<i>P</i>lain <i>O</i>ld <i>J</i>ava <i>O</i>bjects) in JSON-konforme
 * Objekte umzuwandeln, muss das Interface mit dem OData-Service gekoppelt werden.
 */
public class ODataController<T> extends AsyncTask<Object, Void, T> implements DialogInterface.OnCancelListener {
    /** Einbindung zum OData-Dienst */
    protected ODataService service;
    /** Welche Klasse (Type) wird als Ergebnis von der Abfrage erwartet */
    protected Class<T> classT;
    /** Ressource-Pfad innerhalb des OData-Dienstes */
    protected String path;
    /** Ein "Callback"-Listener bei eintreffen eines Ergebnisses */
    private OnResultListener<T> onResultListener = null;

    public ODataController(ODataService service, Class<T> classT) {
        this(service, classT, null);
    }

    public ODataController(ODataService service, Class<T> classT, String path) {
        this.service = service;
        this.classT = classT;
        if (path == null) {
            // Without @Collection the path stays null, and buildPath then returns null as well.
            path = ModelHelper.getCollection(classT);
        }
        this.path = path;
    }

    /**
     * Fügt das übergebene Objekt (data) in den Server online-seitig ein.<br>
     * Die Abarbeitung erfolgt asynchron.
     * @param data Ein P.O.J.O., welches abgespeichert werden soll.
     */
    public void insert(T data) {
        // An AsyncTask can be executed only once, so each controller instance serves a single
        // asynchronous call. PUT is sent without an ID in the path.
        execute(JsonHelper.getObject(data, classT, service.getTimeZone(), service), "PUT", null);
    }

    /**
     * Speichert die geänderten Objektdaten (data) online ab.<br>
     * Die Abarbeitung erfolgt asynchron.
     * @param data Ein P.O.J.O., welches modfiziert wurde.
     */
    public void update(T data) {
        execute(JsonHelper.getObject(data, classT, service.getTimeZone(), service), "MERGE", ModelHelper.getId(classT, data));
    }

    /**
     * Überprüft, ob das Objekt schon einen Identifizierer besitzt und führt
     * je nach Ergebnis das insert oder update aus.<br>
     * Somit ist es möglich, dass bei verschiedenen Zuständen des Objektes
     * immer der gleiche Schnittstellenaufruf verwendet werden kann.
     * @param data Ein P.O.J.O., welches modfiziert wurde.
     */
    public void insertOrUpdate(T data) {
        // A null ID means the object has not been stored yet.
        Integer id = ModelHelper.getId(classT, data);
        if (id == null) {
            insert(data);
        } else {
            update(data);
        }
    }

    /**
     * Löscht das Objekt beim Update-Server. <br>
     *
     * Die Abarbeitung erfolgt asynchron.
     * @param data Ein P.O.J.O., welches gelöscht werden soll.
     */
    public void delete(T data) {
        // The whole object is serialized even though DELETE addresses it by ID.
        execute(JsonHelper.getObject(data, classT, service.getTimeZone(), service), "DELETE", ModelHelper.getId(classT, data));
    }

    /**
     * Fügt das Objekt (data) beim Update-Server ein.<br>
     *
     * Diese Methode wird synchron ausgeführt und sollte daher nicht im UI-Thread
     * benutzt werden, um Blockierungen in der UI zu vermeiden.<br>
     * @param data Ein P.O.J.O., welches eingefügt werden soll.
     * @return     Das Objekt welches geändert/eingefügt wurde.
     * @throws Exception
     */
    public T insertSync(T data) throws Exception {
        return post(JsonHelper.getObject(data, classT, service.getTimeZone(), service), "PUT", null);
    }

    /**
     * Ändert / updatet das Objekt (data) beim Update-Server.<br>
     *
     * Diese Methode wird synchron ausgeführt und sollte daher nicht im UI-Thread
     * benutzt werden, um Blockierungen in der UI zu vermeiden.<br>
     * @param data Ein P.O.J.O., welches geändert werden soll.
     * @return     Das Objekt welches geändert/eingefügt wurde.
     * @throws Exception
     */
    public T updateSync(T data) throws Exception {
        return post(JsonHelper.getObject(data, classT, service.getTimeZone(), service), "MERGE", ModelHelper.getId(classT, data));
    }

    /**
     * Überprüft, ob das Objekt schon einen Identifizierer besitzt und führt
     * je nach Ergebnis das insert oder update aus.<br>
     * Somit ist es möglich, dass bei verschiedenen Zuständen des Objektes
     * immer der gleiche Schnittstellenaufruf verwendet werden kann.<br>
     *
     * Diese Methode wird synchron ausgeführt und sollte daher nicht im UI-Thread
     * benutzt werden, um Blockierungen in der UI zu vermeiden.<br>
     * @param data Ein P.O.J.O., welches eingefügt oder geändert werden soll.
     * @return     Das Objekt welches geändert/eingefügt wurde.
     * @throws Exception
     */
    public T insertOrUpdateSync(T data) throws Exception {
        Integer id = ModelHelper.getId(classT, data);
        if (id == null) {
            return insertSync(data);
        }
        return updateSync(data);
    }

    /**
     * Löscht das Objekt beim Update-Server. <br>
     *
     * Diese Methode wird synchron ausgeführt und sollte daher nicht im UI-Thread
     * benutzt werden, um Blockierungen in der UI zu vermeiden.<br>
     * @param data Ein P.O.J.O., welches gelöscht werden soll.
     * @return     Das Objekt welches geändert/eingefügt wurde.
     * @throws Exception
     */
    public T deleteSync(T data) throws Exception {
        return post(JsonHelper.getObject(data, classT, service.getTimeZone(), service), "DELETE", ModelHelper.getId(classT, data));
    }

    /**
     * Sendet an den Update-Server die folgenden Daten:<br>
     *
     * <li>Objekt wird im JSON-Format gesendet</li>
     * <li>Methode (PUT, MERGE, DELETE)</li>
     * <li>ID, welches gelöscht werden soll.</li>
     *
     * @param data   Die Daten, die gesendet werden sollen (PUT oder MERGE).
     * @param method Die zur ausführenden Methoden.
     * @param id     Die ID des Objektes, welches gelöscht werden soll (DELETE).
     * @return       T als Objekt, welches den Identifizierer enthält (PUT).
     */
    private T post(JSONObject data, String method, Integer id) throws Exception {
        String szBody = postData(data, method, id);
        if (szBody != null) {
            JSONObject json = new JSONObject(szBody);
            if (json.has("error")) {
                JSONObject jsonError = json.getJSONObject("error");
                // A service error becomes an exception carrying error.message.value, which the
                // asynchronous path reports through onError.
                throw new Exception(jsonError.getJSONObject("message").getString("value"));
            }
            // A cancelled task skips parsing and returns null.
            if (!isCancelled()) {
                json = json.getJSONObject("d");
                return JsonHelper.getObject(json, classT, service.getTimeZone(), service);
            }
        }
        return null;
    }

    /**
     * Sendet an den Update-Server die folgenden Daten und liefert die JSON-Antwort als String:<br>
     *
     * <li>Objekt wird im JSON-Format gesendet</li>
     * <li>Methode (PUT, MERGE, DELETE)</li>
     * <li>ID, welches gelöscht werden soll.</li>
     *
     * @param data   Die Daten, die gesendet werden sollen (PUT oder MERGE).
     * @param method Die zur ausführenden Methoden.
     * @param id     Die ID des Objektes, welches gelöscht werden soll (DELETE).
     * @return       String als JSON mit entsprechenten Daten (falls das der Fall sein sollte)
     */
    private String postData(JSONObject data, String method, Integer id) throws Exception {
        String result = postData( data, method, buildPath(id), 0, null);
        // An empty answer is returned before the cancellation check, so it never becomes
        // "Cancelled".
        if(result == null){
            return null;
        }
        if (isCancelled()) {
            throw new IOException("Cancelled");
        }
        return result;
    }

    /**
     * Sendet die Daten; meldet der Dienst "nicht gefunden", so wird erneut mit der
     * nächsten Kombination entfernter Referenzen gesendet.
     */
    private String postData(JSONObject data, String method, String path, int cancelIndex, List<List<String>> cancelList) throws Exception {
        // The combination list is rebuilt inside getReducedData on each attempt, because
        // cancelList is always passed on as null.
        String szData = getReducedData(data, cancelIndex, cancelList);
        try{
            return service.postData(method, path, szData);
        }catch(ODataService.NotFoundException ne){
            // Every "not found" answer leads to one more attempt with the next combination of
            // removed references. Other exceptions propagate to the caller.
            return postData(data, method, path, cancelIndex + 1, cancelList);
        }
    }

    /**
     * Liefert die Daten als String, wobei ab dem ersten Wiederholungsversuch die
     * Referenzen der jeweiligen Kombination entfernt werden.
     */
    private String getReducedData(JSONObject data, int cancelIndex, List<List<String>> cancelList) throws Exception {
        if( cancelIndex == 0 ){
            return data.toString();
        }
        if( cancelList == null){
            cancelList = CombinatoricalUtils.waysToChoose(JsonHelper.getReferenceKeyList(data, classT));
        }
        // Attempt k (k ≥ 1) uses combination k-1. Once all combinations have been tried, the
        // IOException ends the retries, so at most 1 + cancelList.size() requests are sent.
        if(cancelIndex > cancelList.size()){
            throw new IOException();
        }
        // The work is done on a copy, so each attempt starts from the full, unreduced data.
        JSONObject json = new JSONObject(data.toString());
        List<String> cancelKeys = cancelList.get(cancelIndex-1);
        for(String cancelKey : cancelKeys){
            // With org.json, putting null removes the key, so the reference is left out rather
            // than sent as null.
            json.put(cancelKey, null);
        }
        return json.toString();
    }

    /**
     * Diese Methode wird intern verwendet, um aus
     * einem Bezeichner die Ressource zusammen zu bauen.<br>
     *
     * <b>Beispiel:</b><br>
     * <i>path:</i> Test<br>
     * <i>ID (Param):</i> 100<br>
     * <i>Ressource:</i> Test(100)
     *
     * @param id Die ID (optional) des Objektes, welches erfragt werden soll.
     * @return   Ressource.
     */
    protected String buildPath(Integer id) {
        String resource = path;
        // Without an ID the plain collection path is used, as for PUT.
        if (resource != null && id != null) {
            resource += "(";
            resource += id;
            resource += ")";
        }
        return resource;
    }

    /**
     * Darin wird das Ergebnis asynchron ermittelt.<br>
     * Erwartet werden die JSON-Daten, die Methode und die (optionale) ID.
     */
    @SuppressWarnings("unchecked")
    @Override
    protected T doInBackground(Object... params) {
        // Parameters must come in the order passed by execute: JSONObject, method string, then an
        // Integer ID or null.
        if (params.length != 3) {
            if (onResultListener != null) {
                onResultListener.onError("Invalid Request");
            }
            return null;
        }
        Object json = params[0];
        if (!json.getClass().isAssignableFrom(JSONObject.class)) {
            if (onResultListener != null) {
                onResultListener.onError("Invalid Request");
            }
            return null;
        }
        Object method = params[1];
        if (!method.getClass().isAssignableFrom(String.class)) {
            if (onResultListener != null) {
                onResultListener.onError("Invalid Request");
            }
            return null;
        }
        Object _id = params[2];
        if (_id != null && !_id.getClass().isAssignableFrom(Integer.class)) {
            if (onResultListener != null) {
                onResultListener.onError("Invalid Request");
            }
            return null;
        }
        JSONObject data = (JSONObject) params[0];
        String szMethod = (String) params[1];
        Integer id = (Integer) params[2];
        try {
            final T result = post(data, szMethod, id);
            if (result != null) {
                if (onResultListener != null) {
                    // The listener set through setOnResultListener is called on the UI thread.
                    onResultListener.onSuccess(result);
                }
                return result;
            } else if ("DELETE".equals(szMethod) || "MERGE".equals(szMethod)) {
                if (onResultListener != null) {
                    onResultListener.onSuccess(null);
                }
            } else {
                if (onResultListener != null) {
                    onResultListener.onError("No Result");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (onResultListener != null) {
                onResultListener.onError(e.getMessage());
            }
        }
        return null;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Interrupts the running request. post and postData check isCancelled to drop the result.
        this.cancel(true);
    }

    public void setOnResultListener(final OnResultListener<T> onResultListener) {
        // doInBackground calls the listener on its own thread; each call is posted to the UI thread.
        final Handler handler = new Handler(Looper.getMainLooper());
        this.onResultListener = onResultListener == null ? null : new OnResultListener<T>() {
            public void onSuccess(final T result) {
                handler.post(new Runnable() { public void run() { onResultListener.onSuccess(result); } });
            }

            public void onError(final String message) {
                handler.post(new Runnable() { public void run() { onResultListener.onError(message); } });
            }
        };
    }

    public interface OnResultListener<T> {
        void onSuccess(T result);

        void onError(String message);
    }
}
