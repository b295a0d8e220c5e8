/*
 * Turns the activity's window into a dimmed, 500-pixel-wide popup over the screen behind it.
 */
package de.brinobex.common;

import android.app.Activity;
import android.view.Window;
import android.view.WindowManager;

public class PopupHelper {
    public static void setPopup(Activity activity) {
        // requestWindowFeature only takes effect before the content view is set, so setPopup must
        // run before setContentView.
        activity.requestWindowFeature(Window.FEATURE_ACTION_BAR);
        activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND, WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        WindowManager.LayoutParams params = activity.getWindow().getAttributes();
        params.width = 500;
        params.alpha = 1.0f;
        params.dimAmount = 0.5f;
        activity.getWindow().setAttributes(params);
    }
}
