/*
 * Builds an information dialog for the running app. openInfoDialog gathers device, OS, memory,
 * screen, network and address facts into one text block and reads two URLs from the package's
 * manifest metadata. It then offers six items that dial support, show or share that text, or open
 * web pages. Each private helper returns a display string or number and catches its own failures,
 * so a missing service or permission spoils one field rather than the whole dialog. The two
 * shorter overloads pass an empty user and no error list. The context must be an Activity, because
 * it is cast for display metrics and preferences.
 */
package de.brinobex.common;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.widget.Toast;

import de.brinobex.R;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class InfoMenu {
    public static void openInfoDialog(final Context context) {
        openInfoDialog(context, "");
    }

    public static void openInfoDialog(final Context context, final String user) {
        openInfoDialog(context, user, null);
    }

    public static void openInfoDialog(final Context context, final String user, final List<String> errors) {
        // The device id stays "N/A" when reading it throws SecurityException, for example without
        // phone-state permission. From API 26 the IMEI getter replaces the older device-id call.
        String deviceId = "N/A";
        try {
            final TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            deviceId = android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O ? tm.getImei() : tm.getDeviceId();
        } catch (SecurityException e) {
        }

        // These defaults remain when the metadata read fails, so the two link items then open this
        // placeholder address.
        String odataurl = "about:error";
        String downloadurl = "about:error";
        String version = "";
        String infotext;
        try {
            // The Activity cast is inside the try, so a non-Activity context lands in the general
            // catch and shows the generic error text.
            final DisplayMetrics dm = ((Activity) context).getResources().getDisplayMetrics();
            final PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            version = pi.versionName;
            // Only the number of recorded errors goes into this displayed text; the full lines are
            // appended separately for sharing.
            infotext = StringHelper.joinIfNotIsNullOrEmpty("@", user, context.getString(R.string.app_name)) + "\n" +
                    "\nPackage: " + pi.applicationInfo.processName.replace("de.brinobex.", "") +
                    "\nVersion: " + version + "-" + Locale.getDefault().getISO3Country() +
                    "\nOS: " + Build.VERSION.RELEASE + "-" + Build.VERSION.CODENAME + "-" + System.getProperty("os.version") + " API " + Build.VERSION.SDK_INT +
                    "\nDevice: " + Build.MANUFACTURER + " " + Build.MODEL +
                    "\nIMEI: " + deviceId +
                    "\nAID: " + Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID) +
                    "\nSID: " + ((Activity) context).getPreferences(Context.MODE_PRIVATE).getString(StringHelper.getString(R.string.pref_systemid), "N/A") +
                    "\n" +
                    "\nProcessors: " + Runtime.getRuntime().availableProcessors() +
                    "\nTotal Memory: " + getTotalMemory(context) +
                    "\nScreen: " + dm.widthPixels + "x" + dm.heightPixels +
                    "\nNetwork: " + getNetwork(context) +
                    "\nIPv4: " + getIPAddress(true) +
                    "\nIPv6: " + getIPAddress(false) +
                    "\nMAC: " + getMACAddress() +
                    "\n" +
                (errors != null ? "\n" + errors.size() + " errors recorded" : "");
            // Both values come from manifest meta-data keys. The download link is the update base
            // URL, then the package_name value, then ".apk".
            odataurl = pi.applicationInfo.metaData.getString("url");
            downloadurl = context.getString(R.string.update_base_url) + pi.applicationInfo.metaData.getString("package_name") + ".apk";
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            infotext = "ERROR reading Infos!\n";
        } catch (Exception e) {
            e.printStackTrace();
            infotext = "General ERROR reading Infos!\n";
        }
        // The option order must match the switch cases below. The version is cut before its first
        // "(": in "1.2.3 (45)" the "(" is at index 6, so substring(0, 5) gives "1.2.3" and also
        // drops the space. With no "(", or one at index 0, the full version is kept.
        final String[] options = new String[]{context.getString(R.string.app_name)+ " " + version.substring(0, version.indexOf("(") > 0 ? version.indexOf("(") -1 : version.length()) + "\n(c) Example Software 2018\n\n" + context.getString(R.string.info_helptext),
                context.getString(R.string.info_sysinfo),
                context.getString(R.string.info_testpage, ""),
                context.getString(R.string.info_testpage, " \"oData\""),
                context.getString(R.string.info_teamviewer),
                context.getString(R.string.info_download)};

        // The text that is copied or mailed carries every error line after the info block, while
        // the on-screen text shows only their count.
        final String infosToSend = infotext + (errors != null ? ":\n" + TextUtils.join("\n", errors) : "");
        // Final copies are needed because the anonymous listeners can capture only variables that
        // are never reassigned, and infotext, odataurl and downloadurl are assigned in several
        // branches.
        final String finalInfos = infotext;
        final String finalOdataurl = odataurl;
        final String finalDownloadurl = downloadurl;
        new android.app.AlertDialog.Builder(context).setTitle(R.string.menu_info)
                .setIcon(android.R.drawable.ic_menu_info_details)
                .setCancelable(false)
                .setItems(options, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // which is the index into options: 0 is the help line, 1 system info, 2
                        // and 3 the test pages, 4 the remote-support download, 5 the app download.
                        switch (which) {
                            case 0:
                                context.startActivity(new Intent(android.content.Intent.ACTION_DIAL, Uri.parse("tel:+49 000 00000 000")));
                                break;
                            case 1:
                                // A nested dialog shows the collected info, with buttons to copy
                                // or mail the extended text that includes the error lines.
                                new android.app.AlertDialog.Builder(context).setTitle(R.string.info_sysinfo)
                                        .setIcon(android.R.drawable.ic_menu_info_details)
                                        .setCancelable(false)
                                        .setMessage(finalInfos)
                                        .setNegativeButton(R.string.info_copy_clipboard, new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                                                ClipData clip = ClipData.newPlainText(context.getString(R.string.menu_info), infosToSend);
                                                clipboard.setPrimaryClip(clip);
                                                Toast.makeText(context, context.getString(R.string.info_sysinfo) + " " + context.getString(R.string.info_clipboard), Toast.LENGTH_LONG).show();
                                            }
                                        })
                                        .setNeutralButton(R.string.info_send, new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                // ACTION_SENDTO with a mailto URI limits the
                                                // handlers to mail apps; the subject and body travel
                                                // as extras.
                                                Intent sendIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:support@vendor.example"));
                                                sendIntent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.info_sysinfo));
                                                sendIntent.putExtra(Intent.EXTRA_TEXT, infosToSend);
                                                context.startActivity(sendIntent);
                                            }
                                        })
                                        .setPositiveButton(R.string.button_close, null)
                                        .create().show();
                                break;
                            case 2:
                                context.startActivity(new Intent(android.content.Intent.ACTION_VIEW, Uri.parse("https://portal.vendor.example/test/")));
                                break;
                            case 3:
                                context.startActivity(new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(finalOdataurl)));
                                break;
                            case 4:
                                context.startActivity(new Intent(android.content.Intent.ACTION_VIEW, Uri.parse("https://download.teamviewer.com/download/TeamViewerQS.apk")));
                                break;
                            case 5:
                                context.startActivity(new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(finalDownloadurl)));
                                break;
                        }
                    }
                })
                .setNeutralButton(R.string.button_OK, null).create().show();
    }

    /**
     * Walks every interface and returns the first non-loopback address of the requested family in
     * upper case, following the platform's enumeration order. It returns "" when no such address
     * exists or the enumeration throws.
     */
    private static String getIPAddress(boolean useIPv4) {
        try {
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface intf : interfaces) {
                List<InetAddress> addrs = Collections.list(intf.getInetAddresses());
                for (InetAddress addr : addrs) {
                    if (!addr.isLoopbackAddress()) {
                        String sAddr = addr.getHostAddress().toUpperCase();
                        boolean isIPv4 = addr instanceof Inet4Address;
                        if (useIPv4) {
                            if (isIPv4)
                                return sAddr;
                        } else {
                            if (!isIPv4) {
                                int delim = sAddr.indexOf('%'); // drop ip6 zone suffix
                                // For example, "FE80::1%WLAN0" becomes "FE80::1".
                                return delim < 0 ? sAddr : sAddr.substring(0, delim);
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Returns total RAM in whole mebibytes, truncated: 3221225472 bytes / 1048576 = 3072. Any
     * failure gives 0.
     */
    private static long getTotalMemory(Context context) {
        try {
            final ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
            final ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            activityManager.getMemoryInfo(mi);
            return mi.totalMem / 1048576L;
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }

    /**
     * Wifi wins when both networks are available, and mobile gets a finer label from getDataType.
     * Any exception, including a missing service, yields "0".
     */
    private static String getNetwork(final Context context) {
        try {
            final ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            final NetworkInfo wifiNetwork = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            final NetworkInfo mobNetwork = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            if (wifiNetwork.isAvailable())
                return "Wifi";
            else if (mobNetwork.isAvailable())
                return getDataType(context);
            else {
                //未找到网络
                return "noNetwork";
            }
        } catch (Exception e) {
            e.printStackTrace();
            return "0";
        }
    }

    /**
     * Only four radio types get a specific label; every other network type falls back to "Mobile
     * Data".
     */
    private static String getDataType(Context context) {
        final TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        switch (tm.getNetworkType()) {
            case TelephonyManager.NETWORK_TYPE_EDGE:
                return "Mobile Data EDGE 2G";
            case TelephonyManager.NETWORK_TYPE_GPRS:
                return "Mobile Data GPRS";
            case TelephonyManager.NETWORK_TYPE_HSDPA:
                return "Mobile Data 3G";
            case TelephonyManager.NETWORK_TYPE_HSPAP:
                return "Mobile Data 4G";
            default:
                return "Mobile Data";
        }
    }

    /**
     * Tries the Wi-Fi interface first, then Ethernet, and returns a fixed placeholder string when
     * neither reports a hardware address.
     */
    private static String getMACAddress() {
        String mac = getMACAddressInternal("wlan0");
        if (TextUtils.isEmpty(mac)) mac = getMACAddressInternal("eth0");
        return TextUtils.isEmpty(mac) ? "DU:MM:YA:DD:RE:SS" : mac;
    }

    /**
     * Returns the first interface whose name matches case-insensitively, or any interface when the
     * name is null, that also has a hardware address. The address is formatted as colon-separated
     * upper-case hex; otherwise the result is "".
     */
    private static String getMACAddressInternal(String interfaceName) {
        try {
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface intf : interfaces) {
                if (interfaceName != null && !intf.getName().equalsIgnoreCase(interfaceName)) continue;
                byte[] mac = intf.getHardwareAddress();
                if (mac == null) continue;
                StringBuilder buf = new StringBuilder();
                for (byte aMac : mac) {
                    // %02X on a byte prints its unsigned two-digit value, so bytes 0x0A and 0x1B
                    // build "0A:1B:" and the trailing colon is removed below.
                    buf.append(String.format("%02X:", aMac));
                }
                // An empty address array leaves the buffer empty, and the guard stops a delete at
                // index -1.
                if (buf.length() > 0) buf.deleteCharAt(buf.length() - 1);
                return buf.toString();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }
}
