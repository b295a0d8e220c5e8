/*
 * Robolectric test that starts StartActivity with no saved location and checks its empty state.
 * The flipper holds only the placeholder view, and the toolbar menu offers add but not delete.
 * Tapping the placeholder launches StrassenActivity while StartActivity keeps running.
 */
package de.brinobex.abfallkalenderappstwendel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.widget.ViewFlipper;

import androidx.appcompat.widget.Toolbar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartActivityTest {
    @Test
    public void startWithoutStandortShowsPlaceholderAndOpensStreetSelection() {
        StartActivity activity = Robolectric.buildActivity(StartActivity.class).setup().get();
        // Runs whatever setup posted to the main looper, so views and menu are in their final
        // state before the checks.
        shadowOf(Looper.getMainLooper()).idle();

        ViewFlipper vfStandorte = activity.findViewById(R.id.vfStandorte);
        assertEquals(1, vfStandorte.getChildCount());
        assertNotNull(vfStandorte.findViewById(R.id.tvNewStandort));

        // The menu is read from the appcompat toolbar that serves as the action bar, looked up by
        // its appcompat id.
        Menu menu = ((Toolbar) activity.findViewById(androidx.appcompat.R.id.action_bar)).getMenu();
        assertNotNull(menu.findItem(R.id.menuAdd));
        assertTrue(menu.findItem(R.id.menuDelete) == null);

        vfStandorte.findViewById(R.id.tvNewStandort).performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(StrassenActivity.class.getName(), started.getComponent().getClassName());
        // Opening the street selection must not finish this activity.
        assertFalse(activity.isFinishing());
    }
}
