package de.brinobex.common;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Locale;

/**
 * Writes a logfile.<br/>
 * Example 1:
 * <pre><code>
 * Logger Log = new Logger(getBaseContext().getFilesDir() + File.separator + "Android.log");
 * Log.append("Testcase ");
 * Log.append("1");
 * Log.appendLine("");
 * </code></pre><br/>
 * Example 2:
 * <pre><code>
 * public static File File = new File(Environment.getExternalStorageDirectory(), MetadataHelper.getPackageName(this) + ".log");
 * public static final Logger Log = new Logger(File.getAbsolutePath());
 *
 * Log.appendLine("New Custom activity created:" + mObjectType);
 * </code></pre><br/>
 * Example 3:
 * <pre><code>
 * Logger locationLog = new Logger(String.format("%s-location-log.csv", MetadataHelper.getPackageName(LocationService.this)), Locale.US);
 * locationLog.appendLine("\"%s\", %8.6f, %8.6f, %8.2f", dateTimeFormat.format(new Date(location.getTime())), location.getLongitude(), location.getLatitude(), location.getAccuracy());
 * </code></pre>
 */
public class Logger {
    /**
     * No file handle is kept. Every append opens and closes the file by name.
     */
    private final String filename;
    private final Locale locale;

    /**
     * Create instance of Logger and define filename and path
     *
     * @param filename logfile name and path
     */
    public Logger(String filename) {
        // The default locale affects number formatting, so %.1f of 1.5 prints "1,5" under a German
        // locale.
        this(filename, Locale.getDefault());
    }

    /**
     * Create instance of Logger and define filename and path
     *
     * @param filename logfile name and path
     * @param locale The locale to apply during formatting. If null then no localization is applied.
     */
    public Logger(String filename, Locale locale) {
        this.filename = filename;
        this.locale = locale;
    }

    /**
     * Delete logfile, if exists
     */
    public void clear() {
        // A failed delete is ignored, and later appends then add to the old content.
        File file = new File(filename);
        if(file.exists())
            //noinspection ResultOfMethodCallIgnored
            file.delete();
    }

    /**
     * Open logfile, append text with format and close
     *
     * @param format A format string as described in Format string syntax
     * @param args Arguments referenced by the format specifiers in the format string. If there are more arguments than format specifiers, the extra arguments are ignored. The number of arguments is variable and may be zero. The maximum number of arguments is limited by the maximum dimension of a Java array as defined by the Java Virtual Machine Specification. The behaviour on a null argument depends on the conversion.
     */
    public void append(String format, Object ... args) {
        // Opens in append mode, writes and closes on every call, so the text is flushed when the
        // call returns. Only opening can throw IOException, and it is ignored, so a missing folder
        // silently drops the text. A bad format string still throws to the caller.
        PrintWriter Writer = null;
        try {
            Writer = new PrintWriter(new BufferedWriter(new FileWriter(filename, true)));
            Writer.print(String.format(locale, format, args));
        } catch (IOException e) {
            /*no problem, continue without exception*/
        } finally {
            if (Writer != null)
                Writer.close();
        }
    }

    /**
     * Open logfile, append text with format and closes
     *
     * @param format A format string as described in Format string syntax
     * @param args Arguments referenced by the format specifiers in the format string. If there are more arguments than format specifiers, the extra arguments are ignored. The number of arguments is variable and may be zero. The maximum number of arguments is limited by the maximum dimension of a Java array as defined by the Java Virtual Machine Specification. The behaviour on a null argument depends on the conversion.
     */
    public void appendLine(String format, Object ... args) {
        PrintWriter Writer = null;
        try {
            Writer = new PrintWriter(new BufferedWriter(new FileWriter(filename, true)));
            // Same as append, but println adds the line separator.
            Writer.println(String.format(locale, format, args));
        } catch (IOException e) {
            /*no problem, continue without exception*/
        } finally {
            if (Writer != null)
                Writer.close();
        }
    }
}
