package de.zenlaro.util;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.IOException;

/**
 * Keeps the app's log in a file beside its other files: a logcat process writes every line of the
 * chosen level and above to logcat.txt (rotated at 1 MB). SILENT writes nothing.
 */
public class LogcatListener {

	public static final String TAG = "LogcatListener";

	/**
	 * The logcat priorities, lowest first.
	 */
	public enum LogcatLevel {
		VERBOSE("V"), DEBUG("D"), INFO("I"), WARN("W"), ERROR("E"), FATAL("F"), SILENT("S");

		private final String mPriority;

		LogcatLevel(String priority) {
			mPriority = priority;
		}
	}

	private final File mLogFile;
	private Process mProcess;

	public LogcatListener(Context context) {
		mLogFile = new File(context.getFilesDir(), "logcat.txt");
	}

	/**
	 * Ends the running capture and starts one for the given level, unless it is SILENT.
	 */
	public synchronized void setLevel(LogcatLevel level) {
		if (mProcess != null) {
			mProcess.destroy();
			mProcess = null;
		}
		if (level == LogcatLevel.SILENT) {
			return;
		}
		try {
			mProcess = new ProcessBuilder("logcat", "-v", "time", "-f", mLogFile.getPath(), "-r", "1024", "-n", "1",
					"*:" + level.mPriority).start();
		} catch (IOException e) {
			Log.e(TAG, "Failed to start logcat: " + e.getMessage());
		}
	}
}
