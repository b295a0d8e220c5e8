/*
 * Checks for a newer app build by fetching "<base>/<package>.txt" and comparing the number in it
 * with the installed versionCode. Run as an AsyncTask, the network check happens in
 * doInBackground. On a positive result, onPostExecute offers a download of "<base>/<package>.apk"
 * through two dialogs. checkUpdate stores baseUrl and appName, which onPostExecute later reuses,
 * so the check must run first.
 */
package de.brinobex.common;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;

import de.brinobex.R;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class UpdateChecker extends AsyncTask<Void, Void, Boolean> {
    /**
     * Both timeouts are in milliseconds, 30 seconds each.
     */
    private static final int timeoutConnection = 30000;
    private static final int timeoutSocket = 30000;

    private Context context;
    /**
     * Set by checkUpdate and read in onPostExecute to build the APK link.
     */
    private String baseUrl;
    private String appName;

    public UpdateChecker(Context context) {
        this.context = context;
    }

    public Boolean checkUpdate() {
        return checkUpdate(context.getString(R.string.update_base_url));
    }

    /**
     * Returns true only when the server's number is greater than the installed versionCode. Bad
     * package info, network errors and non-numeric text all give false.
     */
    public Boolean checkUpdate(String baseUrl) {
        this.baseUrl = baseUrl;
        HttpURLConnection urlConnection = null;

        try {
            PackageManager manager = context.getPackageManager();
            PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
            int oldVersion = info.versionCode;
            appName = MetadataHelper.getPackageName(context);
            URL url = new URL(this.baseUrl + appName + ".txt");
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setDoOutput(false);
            setTimeoutParams(urlConnection);
            InputStream in = new BufferedInputStream(urlConnection.getInputStream());
            String versionText = readData(in);

            // Only digits after trimming count; "42\n" gives 42, while "1.2" or empty text falls
            // through to false.
            if (versionText != null && versionText.trim().matches("^\\d+$")) {
                int newVersion = Integer.parseInt(versionText.trim());
                return newVersion > oldVersion;
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }

        return false;
    }

    /**
     * Reads in 100-byte chunks until read returns 0 or -1, then closes the stream. On null input
     * or any exception it returns null.
     */
    public String readData(InputStream in) {
        if (in != null) {
            try {
                StringBuilder s = new StringBuilder();
                byte[] b = new byte[100];
                int i = 0;
                while((i = in.read(b)) > 0) {
                    s.append(new String(b, 0, i));
                }

                in.close();
                return s.toString();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return null;
    }

    private void setTimeoutParams(HttpURLConnection urlConnection) {
        urlConnection.setConnectTimeout(timeoutConnection);
        urlConnection.setReadTimeout(timeoutSocket);
    }

    /**
     * The first dialog asks whether to update, and "no" does nothing. The second cannot be
     * cancelled and opens the APK URL with ACTION_VIEW.
     */
    private void startUpdate(String url) {
        final String downloadUrl = url;

        new AlertDialog.Builder(context)
            .setMessage(R.string.update_message)
            .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    new AlertDialog.Builder(context)
                        .setMessage(R.string.update_info)
                        .setCancelable(false)
                        .setPositiveButton(R.string.start_update, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(downloadUrl));
                                context.startActivity(intent);
                            }
                        })
                    .show();
                }
            })
            .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                }
            })
            .show();
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        // Runs off the UI thread, so the blocking HTTP request does not stall the screen.
        return checkUpdate();
    }

    @Override
    protected void onPostExecute(Boolean result) {
        // Runs on the UI thread, where dialogs may be shown.
        if (result) {
            startUpdate(baseUrl + appName + ".apk");
        }
    }
}
