/*
 * Starts the ODataStandIn server, builds StartActivity under Robolectric with native graphics and
 * runs the main looper's pending work. It then walks the window's view tree, printing each visible
 * non-empty text, and renders the decor view into a PNG file. The server is stopped in a finally
 * block, so a failure while launching, drawing or writing still releases its port.
 */
package de.brinobex.abfallkalenderappstwendel;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import stubs.server.ODataStandIn;

/**
 * The start command, not a test of the jobs (kept out of `mvn test`): starts the stand-in OData
 * server, launches StartActivity in its host, prints the visible texts of the screen and saves the
 * window as target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {
    @Test
    public void start() throws Exception {
        ODataStandIn server = ODataStandIn.start(ODataStandIn.PORT);
        try {
            StartActivity activity = Robolectric.buildActivity(StartActivity.class).setup().get();
            // Runs the tasks posted during setup, so the views show their settled state before
            // they are read and drawn.
            shadowOf(Looper.getMainLooper()).idle();

            View root = activity.getWindow().getDecorView();
            printTexts(root);

            // The bitmap takes the decor view's laid-out size. In NATIVE graphics mode, draw fills
            // it with real pixels.
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream("target/start.png")) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screen saved to target/start.png");
        } finally {
            server.stop();
        }
    }

    private static void printTexts(View view) {
        // Returning on any view that is not VISIBLE also skips its whole subtree, so texts inside
        // hidden or gone containers are never printed.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) printTexts(group.getChildAt(i));
        }
    }
}
