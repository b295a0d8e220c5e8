/*
 * Checks a user name and password by opening an HTTP connection to a fixed address and treating a
 * 200 or 307 response as success. The credentials reach the connection through the process-wide
 * default Authenticator, which the HTTP stack asks when the server requests authentication. As an
 * AsyncTask it takes the user and the password as its first two parameters and works off the main
 * thread. onPostExecute is empty, so the result reaches no callback. If the TLS handshake fails,
 * the connection is retried once with a trust store from the app's resources.
 */
package de.brinobex.common;

import android.content.Context;
import android.os.AsyncTask;

import de.brinobex.R;

import java.io.IOException;
import java.io.InputStream;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.PasswordAuthentication;
import java.net.URL;
import java.security.KeyStore;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.TrustManagerFactory;

public class ClientInteractiveAuthentication extends AsyncTask<String, Void, Boolean> {

	/**
	 * The default address, used by the one-argument constructor.
	 */
	private String url = "https://apps.company.example/";
	private Context context;
	/**
	 * Milliseconds, applied only to connecting.
	 */
	private static final int CONNECTION_TIMEOUT = 10000;

	public ClientInteractiveAuthentication(Context context, String url) {
		this(context);
		this.url = url;
	}

	public ClientInteractiveAuthentication(Context context) {
		this.context = context;
	}

	@Override
	protected Boolean doInBackground(String[] credentials) {
		// Index 0 is the user and index 1 the password. Fewer than two elements throws.
		return checkUser(credentials[0], credentials[1]);
	}

	public boolean checkUser(final String user, final String password){

		// Empty or missing input is rejected without any network access.
		if(user == null || user.isEmpty() || password == null || password.isEmpty())
			return false;

		try {
			// The default Authenticator is process-wide, and the one set here stays in place after
			// this method returns.
			Authenticator.setDefault(new Authenticator() {
				@Override
				protected PasswordAuthentication getPasswordAuthentication() {
					return new PasswordAuthentication(user, password.toCharArray());
				}
			});

			HttpURLConnection connection = getConnectionInternal(false);
			if (connection == null)
				return false;

			// getResponseCode sends the request, and an I/O failure there also gives false.
			int responseCode = connection.getResponseCode();

			// 307: temporary redirect
			return responseCode == HttpURLConnection.HTTP_OK || responseCode == 307;

		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}

	private HttpURLConnection getConnectionInternal(boolean useCertificate) throws IOException {

		// The first attempt uses the system's default trust.
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setConnectTimeout(CONNECTION_TIMEOUT);
		if (useCertificate)
			setCtraceCertificate(context, (HttpsURLConnection) connection);

		try {
			connection.connect();
			return connection;
		} catch (SSLHandshakeException e) {

			// Recursion goes at most one level deep: the retry passes true, and a second handshake
			// failure gives null, which checkUser reports as false.
			if (useCertificate)
				return null;
			else
				return getConnectionInternal(true);
		}
	}

	public static void setCtraceCertificate(Context context, HttpsURLConnection connection) {

		String host = connection.getURL().getHost();

		// Only hosts under the configured domain suffix get the bundled trust store. For other
		// hosts the retry keeps the default socket factory.
		if (!host.endsWith(".company.example"))
			return;

		// Any exception while loading is swallowed, and the connection keeps its default socket
		// factory.
		try {
			KeyStore trustStore = KeyStore.getInstance("PKCS12");
			InputStream keyStream = context.getResources().openRawResource(R.raw.certificate2019);
			trustStore.load(keyStream, context.getString(R.string.certificate_password).toCharArray());
			keyStream.close();

			TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			tmf.init(trustStore);
			SSLContext ctx = SSLContext.getInstance("TLS");
			// Trust from the bundled store applies to this connection only. A null key manager
			// argument means no client certificate is presented.
			ctx.init(null, tmf.getTrustManagers(), null);
			connection.setSSLSocketFactory(ctx.getSocketFactory());
		} catch (Exception ignored) {
		}
	}

	@Override
	protected void onPostExecute(Boolean success) {
	}
}
