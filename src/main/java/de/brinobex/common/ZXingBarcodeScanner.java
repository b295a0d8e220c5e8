/*
 * Starts a ZXing scan through IntentIntegrator with a request code and a list of barcode formats.
 * The result comes back to the calling activity's onActivityResult under that code.
 */
package de.brinobex.common;

import android.app.Activity;

import com.google.zxing.integration.android.IntentIntegrator;

public class ZXingBarcodeScanner {
    /**
     * This is the default request code, used when the caller gives none.
     */
    public static final int REQUEST_CODE = 100;
    public static final String SCAN_RESULT = "SCAN_RESULT";

    public static void scan(Activity activity) {
        scan(activity, REQUEST_CODE);
    }

    public static void scan(Activity activity, int requestCode) {
        // These are the default formats; QR codes are not among them, so callers must pass formats
        // to scan QR codes.
        scan(activity, requestCode, "CODE_39", "CODE_93", "CODE_128", "DATA_MATRIX", "ITF", "EAN");
    }

    public static void scan(Activity activity, int requestCode, String... formats) {
        IntentIntegrator integrator = new IntentIntegrator(activity);
        integrator.setDesiredBarcodeFormats(formats);
        integrator.setRequestCode(requestCode);
        integrator.initiateScan();
    }
}
