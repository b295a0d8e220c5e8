/*
 * Encodes text as a QR code with error correction level Q and draws it as an alpha-only bitmap, or
 * returns null if encoding throws a WriterException.
 */
package de.brinobex.common;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.google.zxing.WriterException;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.google.zxing.qrcode.encoder.ByteMatrix;
import com.google.zxing.qrcode.encoder.Encoder;

public class QRCodeHelper {
    public static Bitmap getQRCodeBitmap(String content, int scale) {
        try {
            ByteMatrix matrix = Encoder.encode(content, ErrorCorrectionLevel.Q).getMatrix();
            // Each module becomes a scale×scale block; for example, a 21×21 matrix at scale 10
            // gives a 210×210 bitmap.
            Bitmap bitmap = Bitmap.createBitmap(matrix.getWidth() * scale, matrix.getHeight() * scale, Bitmap.Config.ALPHA_8);
            for (int y = 0; y < bitmap.getHeight(); y++) {
                for (int x = 0; x < bitmap.getWidth(); x++) {
                    // x / scale is already integer division, so x = 25 at scale 10 reads module 2.
                    // Because of ALPHA_8, dark modules become opaque pixels and light ones fully
                    // transparent.
                    bitmap.setPixel(x, y, matrix.get((int) Math.floor(x / scale), (int) Math.floor(y / scale)) <= 0 ? Color.TRANSPARENT : Color.WHITE);
                }
            }
            return bitmap;
        } catch (WriterException e) {
            e.printStackTrace();
        }

        return null;
    }
}
