package com.tormevik.worksampler;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Takes a photo with the camera app into a capture file, and writes it, scaled and stamped, where
 * the study keeps it.
 */
public class PhotoManager {

	private final FileLogger logger;
	private final File photoFile;

	public PhotoManager(Activity activity, FileLogger logger) {
		this.logger = logger;
		this.photoFile = new File(activity.getExternalCacheDir(), "capture.jpg");
	}

	/**
	 * Starts the camera with the capture file as its output; an earlier capture is removed first.
	 */
	public void startCapture(Activity activity, int requestCode) {
		if (photoFile.exists())
			photoFile.delete();
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
		activity.startActivityForResult(intent, requestCode);
	}

	public File getPhotoFile() {
		return photoFile;
	}

	public boolean photoExists(File file) {
		return file != null && file.exists() && file.length() > 0;
	}

	public boolean saveBitmap(Bitmap bitmap, File file) {
		try {
			FileOutputStream out = new FileOutputStream(file);
			boolean result = bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
			out.close();
			return result;
		} catch (Exception e) {
			logger.logEntry("PhotoManager", "Could not write " + file + ". Exception: " + e.toString());
			return false;
		}
	}

	/**
	 * Reads the capture, scales it into maxWidth x maxHeight, stamps the two lines on it and writes
	 * it to dest. False when there is no capture or it cannot be read.
	 */
	public boolean stampAndSave(File dest, int maxWidth, int maxHeight, String top, String bottom) {
		if (dest == null || !photoExists(photoFile))
			return false;
		Bitmap photo = BitmapFactory.decodeFile(photoFile.getAbsolutePath());
		if (photo == null)
			return false;
		float scale = Math.min(1f, Math.min((float) maxWidth / photo.getWidth(), (float) maxHeight / photo.getHeight()));
		if (scale < 1f)
			photo = Bitmap.createScaledBitmap(photo, Math.round(photo.getWidth() * scale), Math.round(photo.getHeight() * scale), true);
		return saveBitmap(new Watermark().watermark(photo, top, bottom), dest);
	}
}
