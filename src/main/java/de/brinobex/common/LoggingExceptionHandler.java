/*
 * Records uncaught exceptions in an error.log file, one tab-separated line per crash, then passes
 * each exception to the default handler that was installed before, so normal crash handling still
 * follows. Constructing an instance installs the handler and sets the static file that
 * getErrorFile reads back line by line.
 */
package de.brinobex.common;

import android.app.Application;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class LoggingExceptionHandler implements Thread.UncaughtExceptionHandler {
	private static final String TAG = LoggingExceptionHandler.class.getSimpleName();

	private static File file;
	private final Thread.UncaughtExceptionHandler rootHandler;

	public LoggingExceptionHandler(final Application app) {
		rootHandler = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(this);
		// From API 29 the app-specific external files directory is used; earlier versions use a
		// folder named after the package in the external storage root.
		File path = Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q
				? app.getExternalFilesDir(null)
				: new File(Environment.getExternalStorageDirectory(), MetadataHelper.getPackageName(app) );
		if (!path.exists()) path.mkdir();
		file = new File(path, "error.log");
	}

	@Override
	public void uncaughtException(Thread t, Throwable e) {
		try {
			SimpleDateFormat dateformat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.GERMAN);
			String timestamp = dateformat.format(new Date(System.currentTimeMillis()));
			FileOutputStream fileOutputStream = new FileOutputStream(file, true);
			PrintStream printStream = new PrintStream(fileOutputStream);
			// The fields are the timestamp, the simple class name, the toString text and the whole
			// stack trace as one bracketed list, so each crash stays on a single line.
			String errormsg = timestamp + "\t"+ e.getClass().getSimpleName() + "\t"+ e.toString() + "\tStack trace:\t" + Arrays.toString(e.getStackTrace()) + "\n";
			printStream.print(errormsg);
			fileOutputStream.close();
		} catch (Exception ex) {
			Log.e(TAG, "Exception Logger failed!", ex);
		}
		// Delegating last keeps the earlier handler's behavior after the write; a failed write is
		// only logged.
		if (rootHandler != null)
			rootHandler.uncaughtException(t, e);
	}

	/**
	 * Returns one entry per line. If no handler has been constructed yet, file is null, the
	 * exception is caught and the list comes back empty.
	 */
	public static List<String> getErrorFile() {
		List<String> errorLines = new ArrayList<>();
		try {
			if (file.exists()) {
				FileInputStream fstream = new FileInputStream(file);
				BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(fstream));
				String readLine = bufferedReader.readLine();
				while (readLine != null) {
					errorLines.add(readLine);
					readLine = bufferedReader.readLine();
				}
				fstream.close();
			}
		} catch (Exception ex) {
			Log.e(TAG, "Exception Logger failed while reading ErrorFile!", ex);
		}
		return errorLines;
	}
}
