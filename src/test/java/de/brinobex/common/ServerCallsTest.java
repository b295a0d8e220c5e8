/*
 * Robolectric tests of the classes that call a server at localhost:48443. UpdateChecker compares a
 * remote version with the installed one and offers the update package.
 * ClientInteractiveAuthentication checks credentials by signing in. StandIn.start() runs before
 * each activity is built. Both classes are started with execute() and awaited with get() under a
 * ten-second limit, and then the main looper is drained so that dialogs shown from their results
 * appear.
 */
package de.brinobex.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import de.brinobex.R;
import de.brinobex.StandIn;

import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ServerCallsTest {
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        StandIn.start();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    private AlertDialog latestDialog(String message) {
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Checks the newest dialog's message before returning it, so a different dialog fails
        // right here.
        assertEquals(message, shadowOf(dialog).getMessage().toString());
        return dialog;
    }

    @Test
    public void newerVersionOffersThePackage() throws Exception {
        UpdateChecker checker = new UpdateChecker(activity);
        checker.execute();
        assertTrue(checker.get(10, TimeUnit.SECONDS));
        // Accepting the update message opens an info dialog. Accepting that one starts a VIEW
        // intent for the APK URL.
        latestDialog(activity.getString(R.string.update_message)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        latestDialog(activity.getString(R.string.update_info)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://localhost:48443/updates/de.brinobex.abfallkalenderappstwendel.apk", intent.getDataString());
    }

    @Test
    public void sameOrUnreadableVersionOffersNothing() throws Exception {
        UpdateChecker checker = new UpdateChecker(activity);
        // unknown file, an answer that is no number
        assertFalse(checker.checkUpdate("https://localhost:48443/"));
        assertFalse(checker.checkUpdate("https://localhost:48443/odata/Orte?x="));
        // With the installed versionCode set to 27, the check yields false and no dialog is shown.
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName()).versionCode = 27;
        checker.execute();
        assertFalse(checker.get(10, TimeUnit.SECONDS));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void credentialsAreCheckedBySignIn() throws Exception {
        ClientInteractiveAuthentication auth = new ClientInteractiveAuthentication(activity, "https://localhost:48443/");
        // An empty user name or a null password gives false.
        assertFalse(auth.checkUser("", "geheim"));
        assertFalse(auth.checkUser("test", null));
        // wrong before right: the JVM keeps a successful login per host
        assertFalse(auth.checkUser("test", "falsch"));
        // execute takes user and password as its parameters, and get() yields true for the correct
        // pair.
        auth.execute("test", "geheim");
        assertTrue(auth.get(10, TimeUnit.SECONDS));
    }
}
