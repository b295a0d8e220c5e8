/*
 * Robolectric tests of the camera and code helpers. ZXingBarcodeScanner builds a SCAN intent
 * carrying barcode formats and a request code. QRCodeHelper renders text as a bitmap of scaled
 * modules, with light modules transparent. CameraHelper creates an image file and asks the camera
 * app to write into it through a FileProvider content URI.
 */
package de.brinobex.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class ScanCameraTest {
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    @Test
    public void scannerStartsScanIntentWithFormatsAndRequestCode() {
        ZXingBarcodeScanner.scan(activity);
        ShadowActivity.IntentForResult scan = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("com.google.zxing.client.android.SCAN", scan.intent.getAction());
        assertEquals("CODE_39,CODE_93,CODE_128,DATA_MATRIX,ITF,EAN", scan.intent.getStringExtra("SCAN_FORMATS"));
        // The one-argument form uses a default format list and REQUEST_CODE, while the
        // three-argument form passes both values through.
        assertEquals(ZXingBarcodeScanner.REQUEST_CODE, scan.requestCode);

        ZXingBarcodeScanner.scan(activity, 7, "QR_CODE");
        scan = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("QR_CODE", scan.intent.getStringExtra("SCAN_FORMATS"));
        assertEquals(7, scan.requestCode);
    }

    @Test
    public void qrCodeBitmapHasScaledModulesAndNullWhenTooLong() {
        Bitmap qr = QRCodeHelper.getQRCodeBitmap("4711", 4);
        // Short text fits the smallest QR version of 21 modules per side, so at 4 pixels per
        // module the bitmap is 84 pixels square.
        assertEquals(21 * 4, qr.getWidth());
        assertEquals(qr.getWidth(), qr.getHeight());
        // finder pattern: dark corner module, light separator module beside it
        assertEquals(255, Color.alpha(qr.getPixel(3, 3)));
        // Pixel (0, 27) lies in module row 6 of the left column, the bottom edge of the finder
        // ring, so it is opaque. Pixel x 28 is module column 7, the separator. Pixel (5, 5) is
        // module (1, 1), the light ring inside the finder. Both are transparent.
        assertEquals(255, Color.alpha(qr.getPixel(0, 6 * 4 + 3)));
        assertEquals(0, Color.alpha(qr.getPixel(7 * 4, 3)));
        assertEquals(0, Color.alpha(qr.getPixel(4 + 1, 4 + 1)));

        // 3000 characters exceed what any QR version can hold, so null comes back instead of a
        // bitmap.
        assertNull(QRCodeHelper.getQRCodeBitmap(new String(new char[3000]).replace('\0', 'x'), 1));
    }

    @Test
    public void cameraStartsCaptureIntoProviderUriOfTempFile() {
        // The returned file already exists in the app's external Pictures folder, with an image_
        // prefix and a .jpg suffix.
        File file = CameraHelper.acquireImage(activity, 5);
        assertTrue(file.exists());
        assertEquals(activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES), file.getParentFile());
        assertTrue(file.getName().startsWith("image_") && file.getName().endsWith(".jpg"));
        ShadowActivity.IntentForResult capture = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
        assertEquals(5, capture.requestCode);
        Uri uri = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("content", uri.getScheme());
        assertEquals("de.brinobex.abfallkalenderappstwendel.fileprovider", uri.getAuthority());
        // The output URI uses the app's FileProvider authority, which maps the Pictures folder to
        // the pictures path segment.
        assertEquals("/pictures/" + file.getName(), uri.getPath());
    }
}
