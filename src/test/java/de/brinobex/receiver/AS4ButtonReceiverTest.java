/*
 * Checks that AS4ButtonReceiver passes key broadcasts on to the receiving activity's onKeyDown and
 * onKeyUp only when a key's state changes. It accepts both spellings of the extras and ignores
 * broadcasts that lack the key code or the state, or that reach a context other than the activity.
 */
package de.brinobex.receiver;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;

import de.brinobex.device.AS4;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AS4ButtonReceiverTest {
    /**
     * Records each key callback as "down" or "up" plus the code, and returns true so the event
     * counts as handled.
     */
    public static class KeyActivity extends Activity {
        final List<String> keys = new ArrayList<>();

        @Override
        public boolean onKeyDown(int keyCode, KeyEvent event) {
            keys.add("down " + keyCode);
            return true;
        }

        @Override
        public boolean onKeyUp(int keyCode, KeyEvent event) {
            keys.add("up " + keyCode);
            return true;
        }
    }

    @Test
    public void keyBroadcastsReachActivityOncePerChange() {
        KeyActivity activity = Robolectric.buildActivity(KeyActivity.class).setup().get();
        AS4ButtonReceiver receiver = new AS4ButtonReceiver();
        // Android hands a receiver registered on an activity that activity; Robolectric hands it
        // the base context, so the broadcasts are delivered the way Android does it
        int[][] broadcasts = {{AS4.KEYCODE_F1, 1}, {AS4.KEYCODE_F1, 1}, {AS4.KEYCODE_F2, 1}, {AS4.KEYCODE_F1, 0}, {AS4.KEYCODE_F1, 0}, {AS4.KEYCODE_F1, 1}};
        // Traced: F1 down, repeated F1 down dropped, F2 down, F1 up, repeated F1 up dropped, F1
        // down again: four calls. 131 and 132 are the codes the list expects for F1 and F2.
        for (int i = 0; i < broadcasts.length; i++) {
            // Even steps use "keyCode"/"keyDown" and odd ones "keycode"/"keydown", so both
            // spellings are exercised.
            Intent intent = new Intent(AS4.KEY_ACTION)
                    .putExtra(i % 2 == 0 ? "keyCode" : "keycode", broadcasts[i][0]).putExtra(i % 2 == 0 ? "keyDown" : "keydown", broadcasts[i][1] == 1);
            receiver.onReceive(activity, intent);
        }
        assertEquals(List.of("down 131", "down 132", "up 131", "down 131"), activity.keys);

        // None of the three adds a call: keyDown is missing, keyCode is missing, and the last goes
        // to the application context rather than the activity.
        receiver.onReceive(activity, new Intent(AS4.KEY_ACTION).putExtra("keyCode", AS4.KEYCODE_F3));
        receiver.onReceive(activity, new Intent(AS4.KEY_ACTION).putExtra("keyDown", false));
        receiver.onReceive(activity.getApplicationContext(), new Intent(AS4.KEY_ACTION).putExtra("keyCode", AS4.KEYCODE_F3).putExtra("keyDown", true));
        assertEquals(4, activity.keys.size());
    }
}
