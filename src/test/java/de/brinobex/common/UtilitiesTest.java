/*
 * Exercises the shared helpers under Robolectric: JLinq list queries, the string, number and
 * subset helpers, bitmap scaling with EXIF rotation, the file logger and crash handler, the
 * permission check, the expanding grid and view id generation. Each test builds its own inputs and
 * checks results directly. The crash handler test replaces the process-wide default
 * uncaught-exception handler and puts the previous one back in a finally block. The id test moves
 * the static counter of ViewUtils and leaves it moved.
 */
package de.brinobex.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;

import androidx.core.app.ActivityCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class UtilitiesTest {
    /**
     * Activity whose permission callback stores the array it is handed, so a test can see which
     * permissions the checker reported as granted without asking the system.
     */
    public static class PermissionActivity extends Activity implements ActivityCompat.OnRequestPermissionsResultCallback {
        String[] granted;

        @Override
        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
            granted = permissions;
        }
    }

    @Test
    public void jlinqFiltersProjectsAndAggregates() {
        JLinq<Integer> list = new JLinq<Integer>(Arrays.asList(4, 1, 2));
        assertEquals(Arrays.asList(4, 2), list.where(i -> i % 2 == 0));
        assertEquals(Arrays.asList("4", "1", "2"), list.select(String::valueOf));
        // nCopies(i, i) yields i copies of i, so the flattened size is 4 + 1 + 2 = 7.
        assertEquals(7, list.selectMany(i -> new ArrayList<>(Collections.nCopies(i, i))).size());
        assertTrue(list.any(i -> i == 1));
        assertFalse(list.all(i -> i > 1));
        assertEquals(4, (int) list.first());
        assertEquals(2, (int) list.last());
        // An empty JLinq gives null from last instead of throwing.
        assertNull(new JLinq<Integer>().last());
        // min and max return the projected values as doubles, hence 1.0 and 4.0.
        assertEquals(1.0, list.min(i -> i));
        assertEquals(4.0, list.max(i -> i));
        // The average of 4, 1 and 2 is 7/3, compared with zero tolerance.
        assertEquals(7.0 / 3, list.avg(i -> i).doubleValue(), 0);
        assertEquals(5, new JLinq<Integer>(Collections.singletonList(5)).sum(i -> i));
        // With no elements there is nothing to average, so avg gives null.
        assertNull(new JLinq<Integer>().avg(i -> i));
    }

    @Test
    public void stringNumberAndCombinationRules() {
        // Null and empty parts are dropped before joining, so the separator appears only between
        // "a" and "b".
        assertEquals("a@b", StringHelper.joinIfNotIsNullOrEmpty("@", null, "a", "", "b"));
        assertEquals("Abfall", StringHelper.capitalize("abfall"));
        assertTrue(StringHelper.equalsVisually(null, ""));
        // The last chunk keeps the remainder: 7 characters in chunks of 3 give lengths 3, 3 and 1.
        assertEquals(Arrays.asList("abc", "def", "g"), StringHelper.splitFixedLength("abcdefg", 3));
        // The flag decides whether the part after the decimal comma is kept: true gives -12,5 and
        // false stops at -12. The sign is kept in both cases.
        assertEquals("-12,5", StringHelper.extractNumber("Gewicht -12,5 kg", true));
        assertEquals("-12", StringHelper.extractNumber("Gewicht -12,5 kg", false));
        // Text without digits gives null.
        assertNull(StringHelper.extractNumber("kein Wert", false));
        assertEquals("00FF", StringHelper.padLeft("FF", 4, '0'));

        // 2147483648 is one above Integer.MAX_VALUE, so int parsing fails and the default 5 comes
        // back, while long parsing of the same text succeeds.
        assertEquals(5, NumberHelper.tryParseInt("2147483648", 5));
        assertEquals(2147483648L, NumberHelper.tryParseLong("2147483648", 0));
        // Null text also yields the default.
        assertEquals(3, NumberHelper.tryParseLong(null, 3));

        List<String> abc = Arrays.asList("a", "b", "c");
        // Choosing 2 of 3 gives C(3,2) = 3 subsets, each keeping input order, listed as ab, ac,
        // bc.
        assertEquals(Arrays.asList(Arrays.asList("a", "b"), Arrays.asList("a", "c"), Arrays.asList("b", "c")), CombinatoricalUtils.waysToChoose(abc, 2));
        // Without a size, every non-empty subset comes back: 2^3 - 1 = 7, from the single "a" up
        // to the whole list.
        List<List<String>> all = CombinatoricalUtils.waysToChoose(abc);
        assertEquals(7, all.size());
        assertEquals(Collections.singletonList("a"), all.get(0));
        assertEquals(abc, all.get(6));
        // Both size 0 and a size above the list length give an empty result.
        assertTrue(CombinatoricalUtils.waysToChoose(abc, 0).isEmpty());
        assertTrue(CombinatoricalUtils.waysToChoose(abc, 4).isEmpty());
    }

    @Test
    public void bitmapsAreScaledByHeightRotatedAndKeepExif() throws Exception {
        Bitmap tall = Bitmap.createBitmap(100, 2000, Bitmap.Config.ARGB_8888);
        // Height is the bound: 2000 to 1000 halves the scale, so width 100 becomes 50.
        Bitmap scaled = BitmapHelper.getScaledBitmap(tall, 1000, 0);
        assertEquals(50, scaled.getWidth());
        assertEquals(1000, scaled.getHeight());
        // A bitmap already under the height bound is not enlarged, so 80 stays 80.
        assertEquals(80, BitmapHelper.getScaledBitmap(Bitmap.createBitmap(100, 80, Bitmap.Config.ARGB_8888), 1000, 0).getHeight());
        // A null bitmap, a null path and a path to no file all give null. The casts pick the
        // overload.
        assertNull(BitmapHelper.getScaledBitmap((Bitmap) null, 1000, 0));
        assertNull(BitmapHelper.getScaledBitmap((String) null, 1000, 0));
        assertNull(BitmapHelper.getScaledBitmap("/fehlt.jpg", 1000, true));

        // The tall bitmap is written as a JPEG and tagged rotate-90 in its EXIF data, so the
        // path-based variants have an orientation to act on.
        File file = File.createTempFile("foto", ".jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            tall.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        ExifInterface exif = new ExifInterface(file.getPath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, Integer.toString(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();
        // The bitmap is scaled by height first (2000 to 1000, width 50) and then turned 90
        // degrees, giving 1000 by 50.
        Bitmap rotated = BitmapHelper.getScaledAndRotatedBitmap(file.getPath(), 1000);
        assertEquals(1000, rotated.getWidth());
        assertEquals(50, rotated.getHeight());

        // The byte variant does not turn the pixels. With true, the orientation tag goes into the
        // output, so the copy still reads 6 (rotate 90) and decodes at height 1000.
        byte[] jpeg = BitmapHelper.getScaledBitmap(file.getPath(), 1000, true);
        File copy = File.createTempFile("kopie", ".jpg");
        Files.write(copy.toPath(), jpeg);
        ExifInterface copied = new ExifInterface(copy.getPath());
        assertEquals("6", copied.getAttribute(ExifInterface.TAG_ORIENTATION));
        assertEquals(1000, BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length).getHeight());
        // With false the result is still a JPEG: its second byte is 0xD8, part of the
        // start-of-image marker.
        assertEquals(0xD8, BitmapHelper.getScaledBitmap(file.getPath(), 1000, false)[1] & 0xFF);
        assertTrue(file.delete() && copy.delete());
    }

    @Test
    public void loggerAndExceptionHandlerWriteTheirFiles() throws Exception {
        File log = File.createTempFile("log", ".txt");
        // The German locale makes %.1f print 1,5 with a decimal comma.
        Logger logger = new Logger(log.getPath(), Locale.GERMANY);
        logger.clear();
        // append adds no line break, so the following appendLine continues the same line, giving
        // "1,5;x2".
        logger.append("%.1f;", 1.5);
        logger.appendLine("x%d", 2);
        logger.appendLine("y");
        assertEquals(Arrays.asList("1,5;x2", "y"), Files.readAllLines(log.toPath()));
        logger.clear();
        // clear removes the file itself rather than emptying it.
        assertFalse(log.exists());
        // The parent folder does not exist. appendLine must return without throwing, since nothing
        // here catches an exception.
        new Logger(new File(log, "fehlt/log.txt").getPath()).appendLine("z");

        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        List<Throwable> handed = new ArrayList<>();
        // The recording handler becomes the default before LoggingExceptionHandler is built, so it
        // is the handler the new one passes crashes on to.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> handed.add(e));
        try {
            LoggingExceptionHandler handler = new LoggingExceptionHandler(RuntimeEnvironment.getApplication());
            // Building the handler makes it the process default.
            assertTrue(Thread.getDefaultUncaughtExceptionHandler() == handler);
            IllegalStateException crash = new IllegalStateException("kaputt");
            handler.uncaughtException(Thread.currentThread(), crash);
            // After logging, the crash is handed on unchanged to the previous default.
            assertEquals(Collections.singletonList(crash), handed);
            List<String> lines = LoggingExceptionHandler.getErrorFile();
            assertEquals(1, lines.size());
            // Each crash is one tab-separated line: the simple class name, the throwable's
            // toString, then "Stack trace:" and the frames, starting in this test class.
            assertTrue(lines.get(0), lines.get(0).contains("\tIllegalStateException\tjava.lang.IllegalStateException: kaputt\tStack trace:\t[de.brinobex.common.UtilitiesTest."));
            File errorLog = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "error.log");
            assertTrue(errorLog.delete() && errorLog.mkdir()); // cannot be opened for writing
            handler.uncaughtException(Thread.currentThread(), crash);
            // Even when error.log cannot be written, the crash is still passed on, giving a second
            // entry.
            assertEquals(2, handed.size());
            // The folder is removed so error.log can be created again later.
            assertTrue(errorLog.delete());
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(previous);
        }
    }

    @Test
    public void permissionsAreRequestedOrReportedGranted() {
        // the checker reads the grants from the package info, which Robolectric keeps apart
        PackageInfo info = shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName());
        // indexOf gives -1 for a permission the manifest does not declare, and the flag
        // assignments below would then throw. CAMERA and ACCESS_FINE_LOCATION must therefore be
        // declared.
        List<String> manifest = Arrays.asList(info.requestedPermissions);
        // A fresh flags array marks every declared permission as not granted, except the two set
        // next.
        info.requestedPermissionsFlags = new int[manifest.size()];
        info.requestedPermissionsFlags[manifest.indexOf(Manifest.permission.CAMERA)] = PackageInfo.REQUESTED_PERMISSION_GRANTED;
        info.requestedPermissionsFlags[manifest.indexOf(Manifest.permission.ACCESS_FINE_LOCATION)] = PackageInfo.REQUESTED_PERMISSION_GRANTED;
        PermissionActivity activity = Robolectric.buildActivity(PermissionActivity.class).setup().get();
        // Permissions not yet granted are requested from the system. Granted ones are not
        // requested and go straight to the activity's callback.
        PermissionsChecker.checkPermissions(activity);
        List<String> requested = Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        assertTrue(requested.contains(Manifest.permission.READ_PHONE_STATE));
        assertFalse(requested.contains(Manifest.permission.CAMERA));
        // The granted list arrives in this order, fine location before camera.
        assertEquals(Arrays.asList(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CAMERA), Arrays.asList(activity.granted));
        assertEquals(PermissionsChecker.PERMISSIONS_CHECK, shadowOf(activity).getLastRequestedPermission().requestCode);
    }

    @Test
    public void gridShowsAllRowsAndViewIdsRollOver() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ExpandedGridView grid = new ExpandedGridView(activity);
        // 9 cells in 2 columns make ceil(9 / 2) = 5 rows of 50 px.
        grid.setNumColumns(2);
        grid.setAdapter(new ArrayAdapter<String>(activity, 0, Collections.nCopies(9, "x")) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View cell = new View(getContext());
                cell.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 50));
                return cell;
            }
        });
        // The height spec allows at most 60 px, yet the grid measures its full content, 5 × 50 =
        // 250 px, so every row is shown without scrolling.
        grid.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(60, View.MeasureSpec.AT_MOST));
        assertEquals(5 * 50, grid.getMeasuredHeight());

        int id = ViewUtils.generateViewId();
        // Ids are handed out one after another.
        assertEquals(id + 1, ViewUtils.generateViewId());
        // Reflection reaches the private static counter so it can be set to the top of the id
        // range.
        Field next = ViewUtils.class.getDeclaredField("sNextGeneratedId");
        next.setAccessible(true);
        ((AtomicInteger) next.get(null)).set(0x00FFFFFF);
        // At 0x00FFFFFF that id is still returned, and the next call wraps round to 1.
        assertArrayEquals(new int[]{0x00FFFFFF, 1}, new int[]{ViewUtils.generateViewId(), ViewUtils.generateViewId()});
    }
}
