package de.brinobex.common;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.text.format.DateFormat;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.IOException;
import java.util.Date;

public class CameraHelper
{
    /**
     * Starts camera to capture image. Activity needs to override afterwards onActivityResult(int,int,Intent) to receive the result.
     * @param activity the current activity to start the camera activity from.
     * @param requestCode for onActivityResult() callback.
     * @return the temp file the image will be written to, or null if it could not be created.
     */
    public static File acquireImage(Activity activity, int requestCode)
    {
        StrictMode.VmPolicy strictMode = new StrictMode.VmPolicy.Builder().build();
        StrictMode.setVmPolicy(strictMode);
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        try {
            // The file goes in the app-specific external pictures directory. createTempFile adds
            // random digits, so two captures in the same second still get distinct names.
            File tempFile = File.createTempFile("image_" + DateFormat.format("yyyyMMdd_kkmmss", new Date()), ".jpg", activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES));
            // The authority must match the FileProvider declared for this app, or this call
            // throws.
            Uri contentUri = FileProvider.getUriForFile(activity, activity.getPackageName()+".fileprovider", tempFile);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, contentUri);
            // On API 21 and below, grant flags reach EXTRA_OUTPUT only through ClipData, so
            // without this the camera app cannot write the file.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP) {
                intent.setClipData(ClipData.newRawUri("", contentUri));
                intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION|Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }
            activity.startActivityForResult(intent, requestCode);
            // The file stays empty until the camera writes it. Read it only in onActivityResult.
            return tempFile;
        }
        catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }
}
