/*
 * Robolectric tests of the shared dialog helpers and activities: the login dialog, the system id
 * lookup and its prompt, the info menu, the confirmation and cancel dialogs, the popup window
 * settings and the signature activity. A plain Activity per test hosts the dialogs. The helpers
 * drain the main looper before reading the newest AlertDialog and send touches as synthetic
 * MotionEvents. Login keeps the system id it found on the first lookup for later calls within a
 * test, so each test sets ANDROID_ID before its first call.
 */
package de.brinobex.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.method.PasswordTransformationMethod;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.github.gcacace.signaturepad.views.SignaturePad;

import de.brinobex.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class DialogsTest {
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    private void androidId(String id) {
        // Writes ANDROID_ID into Robolectric's secure settings, where Login.getSystemId reads it
        // when no id has been stored yet.
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, id);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static AlertDialog latest() {
        // Queued main-looper work runs first, so a dialog shown by that work is the one returned.
        idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void sign(View pad) {
        // A down, move, up sequence across the pad leaves a stroke, which counts as a signature
        // for the OK button.
        touch(pad, MotionEvent.ACTION_DOWN, 10, 10);
        touch(pad, MotionEvent.ACTION_MOVE, 60, 40);
        touch(pad, MotionEvent.ACTION_UP, 90, 60);
    }

    private static String text(TextView view) {
        return view.getText().toString();
    }

    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are both now, and the final 0 is the meta state.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    @Test
    public void loginDialogHandsTypedValuesToListenerOnOkOnly() {
        String[] typed = new String[3];
        // The listener receives user, password and registration. Only user and password are
        // edited, so the prefilled registration WND-1 comes back unchanged.
        Login.openLoginDialog(activity, "max", "WND-1", true, (u, p, r) -> { typed[0] = u; typed[1] = p; typed[2] = r; });
        AlertDialog dialog = latest();
        ((EditText) dialog.findViewById(R.id.etUsername)).setText("moritz");
        EditText password = dialog.findViewById(R.id.etPassword);
        password.setText("geheim");
        // Holding the eye icon clears the transformation so the password shows as plain text.
        // Releasing it restores the password transformation.
        touch(dialog.findViewById(R.id.ivShowPassword), MotionEvent.ACTION_DOWN, 1, 1);
        assertNull(password.getTransformationMethod());
        touch(dialog.findViewById(R.id.ivShowPassword), MotionEvent.ACTION_UP, 1, 1);
        assertTrue(password.getTransformationMethod() instanceof PasswordTransformationMethod);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Pressing OK hands the typed user and password, plus the registration, to the listener.
        assertArrayEquals(new String[]{"moritz", "geheim", "WND-1"}, typed);

        // With the flag false the registration field is GONE. Cancel must not call the listener,
        // so typed[0] keeps its earlier value.
        Login.openLoginDialog(activity, "max", "WND-2", false, (u, p, r) -> typed[0] = "called");
        dialog = latest();
        assertEquals(View.GONE, dialog.findViewById(R.id.etRegistration).getVisibility());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals("moritz", typed[0]);
    }

    @Test
    public void systemIdComesFromStoreThenAndroidIdAndIsStored() {
        androidId("0123456789abcdef");
        // The 16-character ANDROID_ID comes back cut to its first 15 characters.
        assertEquals("0123456789abcde", Login.getSystemId(activity));
        androidId("fedcba9876543210");
        // Once an id is stored, a changed ANDROID_ID is ignored and no prompt appears.
        assertEquals("0123456789abcde", Login.getSystemId(activity));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void systemIdIsAskedForWhenTheDeviceHasNone() {
        // For this ANDROID_ID the call still returns it, but it also opens a dialog that asks for
        // a system id.
        androidId("000000000000000");
        assertEquals("000000000000000", Login.getSystemId(activity));
        AlertDialog dialog = latest();
        Button ok = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        EditText etSystemId = dialog.findViewById(R.id.etSystemId);
        // OK follows the entry length: empty and nine characters keep it disabled, while ten
        // characters enable it.
        assertFalse(ok.isEnabled());
        etSystemId.setText("123456789");
        assertFalse(ok.isEnabled());
        etSystemId.setText("1234567890");
        assertTrue(ok.isEnabled());
        ok.performClick();
        idle();
        // The confirmed entry is stored and returned by later lookups instead of the ANDROID_ID.
        assertEquals("1234567890", Login.getSystemId(activity));
    }

    @Test
    public void infoMenuShowsEntriesSystemInfoAndOpensLinks() {
        androidId("0123456789abcdef");
        Login.getSystemId(activity);
        InfoMenu.openInfoDialog(activity, "max", Arrays.asList("E1", "E2"));
        ShadowAlertDialog menu = shadowOf(latest());
        CharSequence[] items = menu.getItems();
        // The menu has six entries. The first starts with the app name and version 1.26, followed
        // by a line break.
        assertEquals(6, items.length);
        assertTrue(items[0].toString(), items[0].toString().startsWith("Abfall St. Wendel 1.26\n"));

        // Items 3 and 5 open localhost:48443 URLs, item 0 starts a dial intent, and item 1 opens
        // the system info dialog.
        menu.clickOnItem(3);
        assertEquals("https://localhost:48443/odata/", shadowOf(activity).getNextStartedActivity().getDataString());
        menu.clickOnItem(5);
        assertEquals("https://localhost:48443/updates/de.brinobex.abfallkalenderappstwendel.apk", shadowOf(activity).getNextStartedActivity().getDataString());
        menu.clickOnItem(0);
        assertEquals(Intent.ACTION_DIAL, shadowOf(activity).getNextStartedActivity().getAction());

        menu.clickOnItem(1);
        AlertDialog info = latest();
        String text = shadowOf(info).getMessage().toString();
        assertTrue(text, text.startsWith("max@Abfall St. Wendel\n"));
        // The info text names user and app, the version, the full 16-character ANDROID_ID as SID,
        // and how many error entries were passed in, here two.
        assertTrue(text, text.contains("\nVersion: 1.26-") && text.contains("\nSID: 0123456789abcdef\n") && text.endsWith("\n2 errors recorded"));
        info.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        // The negative button copies the info text to the clipboard, followed by a colon and then
        // each error on its own line.
        assertEquals(text + ":\nE1\nE2", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void confirmationAndCancelDialogsShowTitleAndMessageInTheirLayouts() {
        // Both helpers fill the title and message views of their own layout. The cancel variant
        // takes string resources, which resolve to Ja and Nein here.
        AlertDialog confirmation = DialogHelper.getConfirmationDialog(new AlertDialog.Builder(activity).create(), "Löschen", "Wirklich?");
        AlertDialog cancel = DialogHelper.getCancelDialog(new AlertDialog.Builder(activity).create(), R.string.yes, R.string.no);
        confirmation.show();
        cancel.show();
        assertEquals("Löschen", text(confirmation.findViewById(R.id.title)));
        assertEquals("Wirklich?", text(confirmation.findViewById(R.id.message)));
        assertEquals("Ja", text(cancel.findViewById(R.id.title)));
        assertEquals("Nein", text(cancel.findViewById(R.id.message)));
    }

    @Test
    public void popupDimsBehindAtFixedWidth() {
        // The popup activity is only created, not started or resumed, before its window attributes
        // are read.
        Activity popup = Robolectric.buildActivity(Activity.class).create().get();
        PopupHelper.setPopup(popup);
        WindowManager.LayoutParams params = popup.getWindow().getAttributes();
        // setPopup sets a 500-pixel window width and dims what lies behind by half.
        assertEquals(500, params.width);
        assertEquals(0.5f, params.dimAmount, 0);
        assertTrue((params.flags & WindowManager.LayoutParams.FLAG_DIM_BEHIND) != 0);
    }

    @Test
    public void signatureOkReturnsJpegAndWritesFileCancelReturnsCancelled() throws Exception {
        // On OK the activity writes the signature to this path as well as returning it in the
        // result.
        File file = new File(activity.getCacheDir(), "unterschrift.jpg");
        Intent intent = new Intent(activity, SignatureActivity.class)
                .putExtra(SignatureActivity.EXTRA_DESCRIPTION, "Bitte unterschreiben").putExtra(SignatureActivity.EXTRA_FILENAME, file.getPath());
        SignatureActivity signature = Robolectric.buildActivity(SignatureActivity.class, intent).setup().get();
        idle();
        assertEquals("Bitte unterschreiben", text(signature.findViewById(R.id.tvDescription)));
        View ok = signature.findViewById(R.id.btOK);
        // OK is enabled only while the pad holds a stroke, and clearing the pad disables it again.
        assertFalse(ok.isEnabled());
        SignaturePad pad = signature.findViewById(R.id.spSignature);
        sign(pad);
        assertTrue(ok.isEnabled());
        pad.clear();
        assertFalse(ok.isEnabled());
        sign(pad);

        ok.performClick();
        ShadowActivity shadow = shadowOf(signature);
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        byte[] jpeg = shadow.getResultIntent().getByteArrayExtra(SignatureActivity.RESULT_EXTRA_SIGNATURE);
        // The first two bytes form the JPEG start-of-image marker 0xFFD8, and the written file
        // holds exactly the returned bytes.
        assertEquals(0xFFD8, ((jpeg[0] & 0xFF) << 8) | (jpeg[1] & 0xFF));
        assertArrayEquals(jpeg, Files.readAllBytes(file.toPath()));
        assertTrue(signature.isFinishing());

        // A second activity built from the same intent checks Cancel, which finishes with
        // RESULT_CANCELED.
        SignatureActivity cancelled = Robolectric.buildActivity(SignatureActivity.class, intent).setup().get();
        cancelled.findViewById(R.id.btCancel).performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(cancelled).getResultCode());
        assertTrue(cancelled.isFinishing());
    }
}
