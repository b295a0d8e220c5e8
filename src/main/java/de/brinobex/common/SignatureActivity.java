/*
 * Shows a description and a signature pad, and keeps OK disabled until something has been drawn.
 * On OK it writes the signature as a JPEG to the file named in the intent, if one was given. It
 * then returns the same image as JPEG bytes in the result intent. Cancel finishes with
 * RESULT_CANCELED and no data.
 */
package de.brinobex.common;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.github.gcacace.signaturepad.views.SignaturePad;

import de.brinobex.R;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class SignatureActivity extends Activity implements SignaturePad.OnSignedListener, View.OnClickListener {
    public static final String EXTRA_DESCRIPTION = "description";
    public static final String EXTRA_FILENAME = "filename";
    public static final String RESULT_EXTRA_SIGNATURE = "signature";

    private SignaturePad spSignature;
    /**
     * This is the target path from EXTRA_FILENAME; when it is null, only the in-memory result is
     * produced.
     */
    private String filename;

    @Override
    public void onCreate(Bundle instance) {
        super.onCreate(instance);
        setContentView(R.layout.signature);

        Intent intent = getIntent();

        ((TextView)findViewById(R.id.tvDescription)).setText(intent.getStringExtra(EXTRA_DESCRIPTION));

        filename = intent.getStringExtra(EXTRA_FILENAME);

        spSignature = (SignaturePad)findViewById(R.id.spSignature);
        spSignature.setOnSignedListener(this);
        findViewById(R.id.btCancel).setOnClickListener(this);
        findViewById(R.id.btOK).setOnClickListener(this);
        // OK starts disabled, so a blank pad cannot be confirmed; onSigned and onClear toggle it.
        findViewById(R.id.btOK).setEnabled(false);
    }

    @Override
    public void onStartSigning() {

    }

    @Override
    public void onSigned() {
        findViewById(R.id.btOK).setEnabled(true);
    }

    @Override
    public void onClear() {
        findViewById(R.id.btOK).setEnabled(false);
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();

        if (id == R.id.btCancel) {
            setResult(Activity.RESULT_CANCELED);
            finish();
        } else if (id == R.id.btOK) {
            Bitmap bitmap = getSignature();

            // A failed file write is only logged, and the activity still returns RESULT_OK with
            // the bytes.
            if (filename != null) {
                try {
                    FileOutputStream fos = new FileOutputStream(filename);
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 80, fos);
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            Intent data = new Intent();
            // The result carries the image compressed a second time into memory, as JPEG at
            // quality 80, the same settings as the file.
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, stream);
            data.putExtra(RESULT_EXTRA_SIGNATURE, stream.toByteArray());
            setResult(Activity.RESULT_OK, data);
            finish();
        }
    }

    private Bitmap getSignature() {
        return spSignature.getSignatureBitmap();
    }
}
