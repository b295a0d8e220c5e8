/*
 * Holds a service base URL, optional basic-auth credentials, a context, a time zone and a
 * gzip-upload flag, and carries out the HTTPS requests made by ODataQuery and ODataController.
 * Reads go through getData and writes through postData. Both build the address with createUrl and
 * open it with getConnection, which sets credentials, timeouts and headers and retries once with a
 * client certificate after an SSL failure. Reply bodies are read whole as UTF-8. Failures are
 * rethrown with the server's response message, and a 404 on a write becomes NotFoundException.
 */
package de.brinobex.odata;

import android.content.Context;
import android.text.format.DateFormat;
import android.util.Base64;
import android.util.Log;

import de.brinobex.common.ClientInteractiveAuthentication;
import de.brinobex.common.StringHelper;
import de.brinobex.model.ModelHelper;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLException;

public class ODataService 
{
	private URL url;
	private String username;
	private String password;
	private Context context;
	private TimeZone timeZone;
	private boolean requestCompression;
	
	public static final String PUT_METHOD = "PUT";
	public static final String MERGE_METHOD = "MERGE";
	public static final String DELETE_METHOD = "DELETE";
	
    public static final int STATUS_CREATED = 201;
    public static final int STATUS_NO_CONTENT = 204;

    public static final int STATUS_OK = 200;
    public static final int STATUS_NOT_FOUND = 404;
    
	/**
	 * Both timeouts are in milliseconds, 60 seconds each.
	 */
	private static final int timeoutConnection = 60000;
	private static final int timeoutSocket = 60000;
	
	/**
	 * Every write request asks for JSON through this query.
	 */
	private static final String formatQuery = "$format=Json";
	
	public ODataService(String serviceUrl) 
	{
		this(serviceUrl, null);
	}
	
	public ODataService(String serviceUrl, Context context)
	{
		this(serviceUrl, null, null, context);
	}
	
	public ODataService(String serviceUrl, String username, String password)
	{
		this(serviceUrl, username, password, null);
	}
	
	public ODataService(String serviceUrl, String username, String password, Context context)
	{
		this(serviceUrl, username, password, context, null);
	}
	
	public ODataService(String serviceUrl, String username, String password, Context context, TimeZone timeZone)
	{
		this(serviceUrl, username, password, context, timeZone, false);
	}

	public ODataService(String serviceUrl, String username, String password, Context context, TimeZone timeZone, boolean requestCompression)
	{
		try
		{
			URL tempUrl = new URL(serviceUrl);
			url = new URL(tempUrl.getProtocol(), tempUrl.getHost(), tempUrl.getPort(), tempUrl.getPath());
			
			this.username = username;
			this.password = password;
			this.context  = context;
			this.timeZone = timeZone;
			this.requestCompression = requestCompression;
		}
		catch (MalformedURLException e)
		{
			// An unparsable URL leaves every field empty rather than throwing.
			this.url = null;
			this.username = null;
			this.password = null;
			this.context  = null;
			this.timeZone = null;
			this.requestCompression = false;
			
			e.printStackTrace();
		}
	}
	
	public String getUrl()
	{
		return url.toString();
	}
	
	public <T> ODataQuery<T> getQuery(Class<T> classT)
	{
		return new ODataQuery<T>(this, classT);
	}
	
	public <T> ODataQuery<T> getQuery(Class<T> classT, String path)
	{
		return new ODataQuery<T>(this, classT, path);
	}
	
	public <T> ODataQuery<T> getQuery(Class<T> classT, String path, String progressMessage)
	{
		return new ODataQuery<T>(this, classT, path, progressMessage);
	}
	
	public <T> ODataController<T> getController(Class<T> classT)
	{
		return new ODataController<T>(this, classT);
	}
	
	public <T> ODataController<T> getController(Class<T> classT, String path)
	{
		return new ODataController<T>(this, classT, path);
	}
	
	public <T> String getUrl(Class<T> classT)
	{
		String collection = ModelHelper.getCollection(classT);
		return createUrl(collection, null).toString();
	}
	
	public <T> String getUrl(Class<T> classT, Object object)
	{
		String collection = ModelHelper.getCollection(classT);
		Integer id = ModelHelper.getId(classT, object);
		
		if (collection != null && id != null)
		{
			// Appends the key in OData form, so a collection "Orders" with id 7 gives "Orders(7)";
			// without an id the bare collection URL is returned.
			collection = collection + "(" + id + ")";
		}
		
		return createUrl(collection, null).toString();
	}
	
    public String getData(String path, String query) throws IOException
    {
		// The cast assumes the built URL is https, so the base URL must use that scheme.
		HttpsURLConnection connection = getConnection(path, query, false, new HashMap<String, String>());
		
		try
		{
			InputStream inputStream = new BufferedInputStream(connection.getInputStream());
					
			String ret = readData(inputStream);
			
			connection.disconnect();
			
			return ret;
		}
		catch (IOException e)
		{
			// The message is read before disconnect; it wraps the original error, so a caller sees
			// the server's status text while the cause stays attached.
			String response = connection.getResponseMessage();
            connection.disconnect();

			if(response != null)
			{
				throw new IOException(response, e);
			}
			else
			{
                throw e;
			}
		}
    }
    
	/**
	 * Lets callers of postData tell a 404 apart from other IO failures.
	 */
	class NotFoundException extends IOException
	{
	}
	
    /**
     * Throws a MalformedURLException when no URL can be built from path and query.
     */
    private HttpsURLConnection getConnection(String path, String query, boolean doOutput, HashMap<String, String> properties) throws IOException
    {
    	URL myUrl = createUrl(path, query);
    	
    	if(myUrl != null)
    	{
    		Log.d("ODataService", myUrl.toString());
    		return getConnectionInternal(myUrl, doOutput, false, properties);
    	}
    		
    	throw new MalformedURLException(path);
    }
    
    // On an SSL failure the connection is retried once with the client certificate set
    private HttpsURLConnection getConnectionInternal(URL myUrl, boolean doOutput, boolean withCert, HashMap<String, String> properties) throws IOException
    {
    	HttpsURLConnection urlConnection = (HttpsURLConnection)myUrl.openConnection();
    	
    	if(withCert)
		{
			ClientInteractiveAuthentication.setCtraceCertificate(context, urlConnection);
		}
		
		setCredentials(urlConnection);
		setTimeoutParams(urlConnection);
		
		// doOutput must be set before connect; postData needs it to write a body.
		urlConnection.setDoOutput(doOutput);

        for(Map.Entry<String, String> p : properties.entrySet())
        {
            // Headers are applied before connect, because request properties cannot change once
            // the connection is open.
            urlConnection.setRequestProperty(p.getKey(), p.getValue());
        }

    	try
    	{
    		urlConnection.connect();
    		return urlConnection;
    	}
    	catch (SSLException e)
    	{
    		// Only one retry with the client certificate is made. A second SSL failure is thrown
    		// to the caller.
    		if(withCert)
    		{
    			throw e;
    		}
    		else
    		{
    			return getConnectionInternal(myUrl, doOutput, true, properties);
    		}
    	}
    }
    
	public String postData(String method, String path, String data) throws IOException
    {
        HashMap<String,String> properties = new HashMap<String, String>();

        // Any method other than PUT is named in the X-HTTP-Method header instead of the request
        // line, for example MERGE or DELETE.
        if(!PUT_METHOD.equals(method))
        {
            properties.put("X-HTTP-Method", method);
        }
        properties.put("Accept", "application/json");
        properties.put("Accept-Encoding", "gzip");
        if(data != null)
        {
            properties.put("Content-Type", "application/json");
        }
        if(data != null && requestCompression)
        {
            properties.put("Content-Encoding", "gzip");
        }

		// Writes also send $format=Json in the query.
		HttpsURLConnection urlConnection = getConnection(path, ODataService.formatQuery, true, properties);
        
        if(data != null)
        {
        	if(requestCompression)
			{
				// writeData closes the stream, which also writes the gzip trailer; without the
				// close the compressed body would be incomplete.
				GZIPOutputStream out = new GZIPOutputStream(urlConnection.getOutputStream());
				writeData(out, data);
			}
			else
			{
				OutputStream out = new BufferedOutputStream(urlConnection.getOutputStream());
				writeData(out, data);
			}
        }
        
		try
		{
            InputStream inputStream = urlConnection.getInputStream();
			String contentEncoding = urlConnection.getHeaderField("Content-Encoding");
			// The reply is decompressed here only when the server says it is gzip, because
			// Accept-Encoding was set above.
			if(contentEncoding != null && contentEncoding.contains("gzip"))
			{
                inputStream = new GZIPInputStream(inputStream);
			}
            else
            {
                inputStream = new BufferedInputStream(inputStream);
            }
			String ret = readData(inputStream);
			
			urlConnection.disconnect();
			
			return ret;
		}
		catch(IOException e)
		{
            // The status code is read before disconnect so that a 404 can be mapped to
            // NotFoundException; any other failure wraps the response message.
            int responseCode = urlConnection.getResponseCode();
			String response = urlConnection.getResponseMessage();
            urlConnection.disconnect();
			
			if(responseCode == STATUS_NOT_FOUND)
			{
				throw new NotFoundException();
			}
			else if(response != null)
			{
				throw new IOException(response, e);
			}
			else
			{
				throw e;
			}
		}
	}
	
	public URL createUrl(String path, String query)
	{
		try
		{
            // The base path and the given path are joined with "/" and each run of slashes is
            // collapsed, so "/svc/" and "Orders" end up as "/svc/Orders".
            path = StringHelper.joinIfNotIsNullOrEmpty("/", url.getPath(), path).replaceAll("\\/+", "/");
            // The query is added after "?" and the result is resolved against the base URL, so the
            // protocol, host and port come from it. A malformed result gives null, which
            // getConnection turns into a MalformedURLException.
            return new URL(url, StringHelper.joinIfNotIsNullOrEmpty("", path, (query != null ? ("?" + query) : null)));
		}
		catch (MalformedURLException e)
		{
			return null;
		}
	}

	private void writeData(OutputStream out, String data) 
	{
		if(out != null && data != null)
		{
			try
			{
				// The body is UTF-8 to match the JSON content type. A write failure is only
				// printed, so the caller goes on and meets the failure when it reads the reply.
				byte[] bytes = data.getBytes("UTF-8");
		        out.write(bytes, 0, bytes.length);
		        out.close();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}

    public String readData(InputStream in) throws IOException
    {
        if(in != null)
        {
            try
            {
                ByteArrayOutputStream ret = new ByteArrayOutputStream();
                byte[] bytesIn = new byte[4096];
                int read = 0;
                // All bytes are collected before decoding, so a multi-byte UTF-8 character split
                // across two 4096-byte reads still decodes correctly. A null stream gives null; a
                // read error is thrown. The stream is closed either way.
                while ((read = in.read(bytesIn)) > 0)
                {
                    ret.write(bytesIn, 0, read);
                }

                return ret.toString("UTF-8");
            }
            finally
            {
                in.close();
            }
        }

        return null;
    }

	private void setCredentials(HttpURLConnection urlConnection) 
	{
		// The header is set only when both parts are present; either one null sends no
		// Authorization.
		if(username != null && password != null)
		{
			try
			{
				String encode = username + ":" + password;
		        // NO_WRAP keeps the Base64 text on one line, since a line break inside a header
		        // value would break the header.
		        urlConnection.setRequestProperty("Authorization", "Basic " + Base64.encodeToString(encode.getBytes("UTF-8"), Base64.NO_WRAP));
			}
			catch (UnsupportedEncodingException e)
			{
				e.printStackTrace();
			}
		}
	}
	
	private void setTimeoutParams(HttpURLConnection urlConnection) 
	{
		urlConnection.setConnectTimeout(timeoutConnection);
		urlConnection.setReadTimeout(timeoutSocket);
	}

	public static String getQueryDate(Date value)
	{
		// Wraps the date as an OData DateTime literal with the date part only (yyyy-MM-dd), ready
		// for use in a $filter expression.
		return "DateTime'" + DateFormat.format("yyyy-MM-dd", value) + "'";
	}
	
	public static String getQueryDateTime(Date value)
	{
		// Same literal as getQueryDate but with time included after a "T" separator.
		return "DateTime'" + DateFormat.format("yyyy-MM-dd'T'kk:mm:ss", value) + "'";
	}

	public Context getContext() 
	{
		return context;
	}

	public TimeZone getTimeZone()
	{
		return timeZone;
	}
}
