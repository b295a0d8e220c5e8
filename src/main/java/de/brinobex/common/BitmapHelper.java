/*
 * Loads images from disk shrunk so that their height stays within a limit, optionally turned by
 * the EXIF orientation, and can re-encode the result as JPEG bytes. The path overload first
 * decodes only the bounds to pick a coarse sample size, then hands the decoded bitmap to the
 * Bitmap overload for exact scaling and rotation with a Matrix. getScaledAndRotatedBitmap only
 * derives the angle and delegates. The byte[] overload compresses at quality 80, either in memory
 * or through a temp file when selected EXIF tags are copied from the source.
 */
package de.brinobex.common;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class BitmapHelper
{
    public static Bitmap getScaledBitmap(String bitmapPath, int maxDimension, float rotation)
    {
        // A null path, a missing file or an unreadable file gives null.
        if (bitmapPath == null)
            return null;
        File imageFile = new File(bitmapPath);
        if (!imageFile.exists() || !imageFile.canRead())
            return null;

        BitmapFactory.Options options = new BitmapFactory.Options();
        // With inJustDecodeBounds set, decodeFile allocates no pixels and only fills outWidth and
        // outHeight.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(bitmapPath, options);

        float scale = 1;
        // Only the height is compared with maxDimension, so a wide image can exceed the limit in
        // width.
        if (options.outHeight  > maxDimension)
            scale = options.outHeight / (float)maxDimension;

        options.inJustDecodeBounds = false;
        // For example, a height of 3000 and a maximum of 1000 give scale 3.0 and sample size 3.
        // The decoder may round this down to a power of two, so the height can still be above the
        // limit, and the next pass corrects that.
        options.inSampleSize = (int)Math.ceil(scale);
        options.inPurgeable = true;

        Bitmap bitmap = BitmapFactory.decodeFile(bitmapPath, options);

        // The second pass does the exact scaling and the rotation. A null result from decodeFile
        // passes through as null.
        bitmap = getScaledBitmap(bitmap, maxDimension, rotation);

        return bitmap;
    }

    public static Bitmap getScaledBitmap(Bitmap inputBitmap, int maxDimension, float rotation)
    {
        if (inputBitmap == null)
            return null;

        float scale = 1;
        // For example, a height of 1500 and a maximum of 1000 give scale 1.5, so the matrix scales
        // by about 0.667 and the result is 1000 pixels high.
        if (inputBitmap.getHeight() > maxDimension)
            scale = inputBitmap.getHeight() / (float)maxDimension;

        Matrix m = new Matrix();
        // The scale is uniform, so the order of rotation and scaling does not change the size.
        // Because the scale comes from the unrotated height, for 90 or 270 degrees it is the
        // output width that ends at maxDimension.
        m.postRotate(rotation);
        m.postScale(1/scale, 1/scale);

        // With filter set to false, scaling uses no bilinear smoothing.
        return Bitmap.createBitmap(inputBitmap, 0, 0, inputBitmap.getWidth(), inputBitmap.getHeight(), m, false);
    }

    public static Bitmap getScaledAndRotatedBitmap(String bitmapPath, int maxDimension)
    {
        // The angle stays 0 when there is no orientation tag, when the value is any other
        // orientation, or when reading the EXIF data fails.
        float rotation = 0;

        try
        {
            ExifInterface exif = new ExifInterface(bitmapPath);
            String orientationStr = exif.getAttribute(ExifInterface.TAG_ORIENTATION);
            if (orientationStr != null)
            {
                int orientation = Integer.parseInt(orientationStr);
                switch (orientation)
                {
                    case ExifInterface.ORIENTATION_ROTATE_180:
                        rotation = 180;
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_270:
                        rotation = 270;
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_90:
                        rotation = 90;
                        break;
                }
            }
        }
        catch (IOException e) {}

        return getScaledBitmap(bitmapPath, maxDimension, rotation);
    }

    /**
     * Liefert das Ausgangsbild skaliert als JPEG-Daten zurück.
     * @param bitmapPath Pfad zum Bild
     * @param maxDimension maximale Ausdehnung in Pixel
     * @param preserveMetadata ob ausgewählte EXIF-Attribute des Bildes übernommen werden sollen
     */
    public static byte[] getScaledBitmap(String bitmapPath, int maxDimension, boolean preserveMetadata)
    {
        // The pixels are not rotated here. When metadata is kept, the copied orientation tag still
        // tells viewers how to turn the image.
        Bitmap bitmap = BitmapHelper.getScaledBitmap(bitmapPath, maxDimension, 0);
        if (bitmap == null)
            return null;
        try
        {
            if (preserveMetadata)
            {
                // ExifInterface writes its tags into a file, so the JPEG goes through a temp file
                // and its bytes are read back afterwards.
                File tempFile = File.createTempFile("image", ".jpg");
                FileOutputStream out = new FileOutputStream(tempFile);
                bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
                out.close();

                ExifInterface sourceInfo = new ExifInterface(bitmapPath);
                ExifInterface targetInfo = new ExifInterface(tempFile.getPath());

                copyExifAttribute(ExifInterface.TAG_DATETIME, sourceInfo, targetInfo);
                copyExifAttribute(ExifInterface.TAG_FLASH, sourceInfo, targetInfo);
                copyExifAttribute(ExifInterface.TAG_FOCAL_LENGTH, sourceInfo, targetInfo);
                copyExifAttribute(ExifInterface.TAG_GPS_ALTITUDE, sourceInfo, targetInfo);
                copyExifAttribute(ExifInterface.TAG_GPS_ALTITUDE_REF, sourceInfo, targetInfo);
                copyExifAttribute(ExifInterface.TAG_GPS_DATESTAMP, sourceInfo, targetInfo);
                copyExifAttribute(ExifInterface.TAG_GPS_LATITUDE, sourceInfo, targetInfo);
                copyExifAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, sourceInfo, targetInfo);
                copyExifAttribute(ExifInterface.TAG_GPS_LONGITUDE, sourceInfo, targetInfo);
                copyExifAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, sourceInfo, targetInfo);
                copyExifAttribute(ExifInterface.TAG_GPS_PROCESSING_METHOD, sourceInfo, targetInfo);
                copyExifAttribute(ExifInterface.TAG_GPS_TIMESTAMP, sourceInfo, targetInfo);
                copyExifAttribute(ExifInterface.TAG_MAKE, sourceInfo, targetInfo);
                copyExifAttribute(ExifInterface.TAG_MODEL, sourceInfo, targetInfo);
                copyExifAttribute(ExifInterface.TAG_ORIENTATION, sourceInfo, targetInfo);
                copyExifAttribute(ExifInterface.TAG_WHITE_BALANCE, sourceInfo, targetInfo);

                // The size tags are set from the scaled bitmap, because the source tags describe
                // the original size.
                targetInfo.setAttribute(ExifInterface.TAG_IMAGE_LENGTH, Integer.toString(bitmap.getHeight()));
                targetInfo.setAttribute(ExifInterface.TAG_IMAGE_WIDTH, Integer.toString(bitmap.getWidth()));
                // saveAttributes rewrites the temp file with the copied and updated tags.
                targetInfo.saveAttributes();

                FileInputStream fis = new FileInputStream(tempFile);

                // The array is sized to the whole temp file, which by now includes the EXIF data.
                byte[] data = new byte[(int)tempFile.length()];
                fis.read(data);

                fis.close();
                // The temp file is removed once its bytes are in memory.
                tempFile.delete();
                return data;
            }
            else
            {
                // Without metadata, encoding stays in memory and no file is created.
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
                byte[] result = out.toByteArray();
                out.close();
                return result;
            }
        }
        catch (IOException e)
        {
            // After any I/O failure the method falls through and returns null.
            e.printStackTrace();
        }

        return null;
    }

    private static void copyExifAttribute(String attributeName, ExifInterface sourceInfo, ExifInterface targetInfo)
    {
        // Tags the source lacks are skipped, so the target gets no empty values.
        String attribute = sourceInfo.getAttribute(attributeName);

        if (attribute != null)
            targetInfo.setAttribute(attributeName, attribute);
    }

    /**
     * Passes a bitmap through the encoder and decodes it again, so the returned new bitmap shows
     * the loss at the given format and quality.
     */
    public static Bitmap compress(Bitmap bitmap, Bitmap.CompressFormat format, int quality)
    {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        bitmap.compress(format, quality, stream);
        ByteArrayInputStream bs = new ByteArrayInputStream(stream.toByteArray());

        return BitmapFactory.decodeStream(bs);
    }
}
