/*
 * Builds an OData query for one collection through chained setters, fetches it through an
 * ODataService, and turns the reply's "d" array into objects of classT. It runs either
 * synchronously, through retreive or count, or as a one-shot AsyncTask. In the AsyncTask path,
 * doInBackground calls retreive and reports to the OnResultListener from the background thread.
 * publishProgress shows an optional progress dialog on the UI thread. Cancelling that dialog
 * cancels the task, which getData and retreive check so that a cancel ends the work early.
 */
package de.brinobex.odata;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;

import de.brinobex.common.JLinq;
import de.brinobex.model.ModelHelper;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ODataQuery<T> extends AsyncTask<Void, Void, List<T>> implements DialogInterface.OnCancelListener 
{
	/**
	 * Defaults to ModelHelper.getCollection(classT) when a constructor is given null.
	 */
	protected String path = null;
	private String progressMessage = null;
	private ProgressDialog dialog = null;

	private OnResultListener<T> onResultListener = null;
	
	/**
	 * predicate, order, selection and expand hold values that are already URL-encoded, so
	 * buildQuery appends them as they are; a top or skip of 0 leaves that option out.
	 */
	private String predicate = null;
	protected String order = null;
    private int top = 0;
    private int skip = 0;
    private String selection = null;
    protected String expand = null;
    /**
     * Appended to the query as given; text passed to params(String) is not encoded here, so the
     * caller must encode it.
     */
    private String params = null;
    
	private static final String charset = "UTF-8";

	protected ODataService service;
	protected Class<T> classT;
	
	public static class Param
	{
		public String  name;
		public String  value;
		public boolean quote;
		
		public Param(String name, String value, boolean quote)
		{
			this.name = name;
			this.value = value;
			this.quote = quote;
		}
		
		/**
		 * Numeric values are never quoted, matching OData number literals.
		 */
		public Param(String name, Integer value)
		{
			this.name = name;
			this.value = value.toString();
			this.quote = false;
		}
		
		public Param(String name, Long value)
		{
			this.name = name;
			this.value = value.toString();
			this.quote = false;
		}

		/**
		 * Plain strings are quoted by default, so they are sent as OData string literals.
		 */
		public Param(String name, String value)
		{
			this(name, value, true);
		}
		
		/**
		 * Name and value are URL-encoded separately, and the single quotes are added unencoded
		 * around the value only when quote is set. Param("city", "Köln") gives city='K%C3%B6ln', and
		 * Param("name", "O'Neill") gives name='O%27%27Neill'. A null value gives "city=", and a null
		 * or empty name gives "".
		 */
		public String getUrlParam()
		{
			try
			{
				if(name != null && !name.isEmpty())
				{
					String ret = URLEncoder.encode(name, ODataQuery.charset) + "=";
					if(quote && value != null)
					{
						ret = ret + "'";
					}
					
					if (value != null)
					{
						// A quote inside a quoted value is doubled, as the literal's syntax asks.
						ret = ret + URLEncoder.encode(quote ? value.replace("'", "''") : value, ODataQuery.charset);
					}
						
					if (quote && value != null)
					{
						ret = ret + "'";
					}
					
					return ret;
				}
				else
				{
					return "";
				}
			}
			catch(UnsupportedEncodingException e)
			{
				e.printStackTrace();
				return "";
			}
		}
	}
	
	public interface OnResultListener<T>
	{
		public void onSuccess(List<T> data);
		public void onError(String message);
	}
	
	public ODataQuery(ODataService service, Class<T> classT)
	{
		this(service, classT, null);
	}
	
	public ODataQuery(ODataService service, Class<T> classT, String path)
	{
		this(service, classT, path, null);
	}

	public ODataQuery(ODataService service, Class<T> classT, String path, String progressMessage)
	{
		this.service = service;
		this.classT = classT;
		this.path = path == null ? ModelHelper.getCollection(classT) : path;
		this.progressMessage = progressMessage;
	}

	public ODataQuery<T> filter(String value)
	{
		try
		{
			this.predicate = URLEncoder.encode(value, charset);
		}
		catch (UnsupportedEncodingException e)
		{
			e.printStackTrace();
		}
		return this;
	}

    public ODataQuery<T> params(String value)
    {
        this.params = value;
        return this;
    }

    public ODataQuery<T> params(Param... params) {
        // Each part is followed by "&" and the last "&" is cut off, so Param("a", 1) and
        // Param("b", "x") give "a=1&b='x'". An empty array leaves an empty string.
        StringBuilder params_url = new StringBuilder();
        for(Param param : params)
        {
            params_url.append(param.getUrlParam());
            params_url.append("&");
        }
        this.params = params_url.length() > 0 ? params_url.substring(0, params_url.length() - 1) : "";
        return this;
    }

	/**
	 * The whole expression is encoded, so "Name desc" becomes "Name+desc".
	 */
	public ODataQuery<T> orderby(String value)
	{
		try
		{
			this.order = URLEncoder.encode(value, charset);
		}
		catch (UnsupportedEncodingException e)
		{
			e.printStackTrace();
		}
		return this;
	}

    public ODataQuery<T> top(int top) {
        this.top = top;
        return this;
    }

    public ODataQuery<T> skip(int skip) {
        this.skip = skip;
        return this;
    }

    public ODataQuery<T> select(String value) {
        try {
            this.selection = URLEncoder.encode(value, charset);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return this;
    }

    public ODataQuery<T> expand(String value) {
        try {
            this.expand = URLEncoder.encode(value, charset);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return this;
    }
	
	/**
	 * Fetches every matching entity and counts them on the client rather than asking the server
	 * for a count; any failure, including a cancel, gives 0.
	 */
	public int count()
	{
		try
		{
			return retreive().size();
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return 0;
		}
	}
    
    /**
     * The listener must be set before execute, because doInBackground reads it; an AsyncTask can
     * be executed only once.
     */
    public void execute(OnResultListener<T> onResultListener)
    {
    	setOnResultListener(onResultListener);
    	execute();
    }
    
    public void setOnResultListener(OnResultListener<T> onResultListener)
    {
    	this.onResultListener = onResultListener;
    }
    
    /**
     * A null reply gives an empty list. An OData error object is thrown as an Exception carrying
     * error.message.value. Otherwise each element of the "d" array is converted with the service's
     * time zone. Elements that convert to null are dropped, and a cancel returns the items
     * converted so far.
     */
    public List<T> retreive() throws Exception
    {
    	List<T> ret = new ArrayList<T>();
    	
        String result = getData();

		if(result != null)
		{
	    	JSONObject rootObject = new JSONObject(result);
	    	
	        if(rootObject.has("error"))
	        {
	        	throw new Exception(rootObject.getJSONObject("error").getJSONObject("message").getString("value"));
	        }
	        else
	        {
	    		// Throws a JSONException if "d" is missing or is not an array.
	    		JSONArray array = rootObject.getJSONArray("d");
	    		
	    		for (int i = 0; i < array.length(); i++)
	            {
	            	T t = JsonHelper.getObject(array.optJSONObject(i), classT, service.getTimeZone(), service);

	            	if(t != null)
	            	{
	            		ret.add(t);
	            	}
	            	
	            	if(isCancelled())
	            	{
	            		return ret;
	            	}
	            }
	        }
        }
        
        return ret;
    }
    
    public JLinq<T> retreiveJLinq() throws Exception
    {
    	return new JLinq<T>(retreive());
    }

    /**
     * A null reply from the service is passed on as null before the cancel check. A cancel during
     * the request becomes an IOException("Cancelled"), which doInBackground hands to onError.
     */
    private String getData() throws IOException 
    {
        String result = service.getData(path, buildQuery());
        
        if(result == null)
        {
        	return null;
        }
        
        if(isCancelled())
    	{
    		throw new IOException("Cancelled");
    	}
        
        return result;
    }
    
    /**
     * The options are always added in the same order, after $format=Json. For example, filter("Id
     * eq 5") with top(10) gives "$format=Json&$filter=Id+eq+5&$top=10", and any params come last.
     */
    protected String buildQuery()
    {
    	String query = "";
    	
    	if (predicate != null)
    	{
	    	query = "$format=Json" + "&$filter=" + predicate;
    	}
    	else
    	{
    		query = "$format=Json";
    	}

        if (order != null)
    	{
	    	query = query + "&$orderby=" + order;
    	}

        if(top > 0)
        {
            query = query + "&$top=" + top;
        }

        if(skip > 0)
        {
            query = query + "&$skip=" + skip;
        }

        if(selection != null)
        {
            query = query + "&$select=" + selection;
        }

        if(expand != null)
        {
            query = query + "&$expand=" + expand;
        }

        if(params != null)
        {
            query = query + "&" + params;
        }

    	return query;
    }
    
    @Override
    protected List<T> doInBackground(Void... params) 
    {
    	try
        {
	    	// Called before the request so that the dialog can appear while the request runs.
	    	publishProgress();
	    	List<T> ret = retreive();
	    	
	    	if(onResultListener != null)
	    	{
	    		// Runs on the background thread, so the listener must post to the UI thread itself
	    		// before it touches views.
	    		onResultListener.onSuccess(ret);
	    	}
	    	
	    	return ret;
        }
        catch (Exception e)
        {
        	e.printStackTrace();
        	
        	if(onResultListener != null)
        	{
        		onResultListener.onError(e.getMessage());
        	}
        }
    	
        // After any failure an empty list reaches onPostExecute; the error itself is reported only
        // through onError.
        return new ArrayList<T>();
    }
    
    @Override
    protected void onProgressUpdate(Void... values)
    {
    	super.onProgressUpdate(values);
    	
		// The dialog is built once and only when both a context and a progress message exist;
		// without them no dialog is shown.
		if (dialog == null)
		{
			if(service.getContext() != null && progressMessage != null)
			{
				dialog = new ProgressDialog(service.getContext());
				dialog.setMessage(progressMessage);
				dialog.setCancelable(true);
				// Routes a back-press or tap outside the dialog to onCancel, which cancels the
				// task.
				dialog.setOnCancelListener(this);
				dialog.setIndeterminate(true);
			}
		}
		
		if (dialog != null && !dialog.isShowing()) 
	    {
			dialog.show();
	    }
    }
    
    @Override
    protected void onPostExecute(List<T> result) 
    {
        if (dialog != null && dialog.isShowing()) 
        {
            dialog.dismiss();
        }
    }

    // After a cancel onPostExecute is skipped, so the dialog is dismissed here.
    @Override
    protected void onCancelled()
    {
        if (dialog != null && dialog.isShowing())
        {
            dialog.dismiss();
        }
    }

    @Override
	public void onCancel(DialogInterface dialog)
    {
		// cancel(true) also interrupts the worker thread; retreive and getData stop early through
		// their isCancelled checks.
		this.cancel(true);
	}
}
