package de.brinobex.common;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

/**
 * Reads the application meta-data of the manifest, as InfoMenu does.
 */
public class MetadataHelper {
    /**
     * The meta-data "url": the OData service's base URL.
     */
    public static String getUrl(Context context) {
        return getMetadata(context, "url");
    }

    /**
     * The meta-data "package_name": names the log files and the update file.
     */
    public static String getPackageName(Context context) {
        return getMetadata(context, "package_name");
    }

    /**
     * Returns null when the package cannot be found.
     */
    private static String getMetadata(Context context, String name) {
        try {
            final ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            return ai.metaData.getString(name);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return null;
        }
    }
}
