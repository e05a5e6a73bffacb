/*
 * Appends one line per call to a log file, opening it in append mode and closing it each time so
 * no stream is held between calls; when the write fails, the entry goes to the Android error log
 * with the exception instead of being thrown.
 */
package com.tormevik.worksampler;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Appends time-stamped lines to a log file. Serializable, so it can travel in an Intent.
 */
public class FileLogger implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String tag;
	private final File file;

	public FileLogger(String tag, File file) {
		this.tag = tag;
		this.file = file;
	}

	/**
	 * Synchronized so that two threads sharing one logger cannot interleave their open, write and
	 * close steps; each line is the time, tag, source, a colon and the message.
	 */
	public synchronized void logEntry(String source, String message) {
		String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
		try {
			FileWriter writer = new FileWriter(file, true);
			writer.write(time + " " + tag + " " + source + ": " + message + "\n");
			writer.close();
		} catch (IOException e) {
			android.util.Log.e(tag, source + ": " + message, e);
		}
	}
}
