package com.tormevik.worksampler;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.Toast;

/**
 * Receives WebServiceUpdateService's messages for an upload without a dialog. arg1: 1 start (arg2
 * files), 2 one file (arg2 6 uploaded, 7 failed), 3 done, 4 exception, 8 empty outbox, 9 bad
 * outbox. The texts are collected and the result is shown at the end.
 */
public class UploadHandler extends Handler {

	final WSApplication app;

	public UploadHandler(WSApplication app) {
		super(Looper.getMainLooper());
		this.app = app;
	}

	@Override
	public void handleMessage(Message msg) {
		if (msg.obj != null)
			app.messageBuffer.append(msg.obj).append('\n');
		switch (msg.arg1) {
		case 2:
			if (msg.arg2 == 6)
				app.uploadedCount++;
			else
				app.failedCount++;
			break;
		case 3:
		case 4:
		case 8:
		case 9:
			finishUpload();
			break;
		}
	}

	String summary() {
		return "Uploaded: " + app.uploadedCount + ", Failed: " + app.failedCount;
	}

	void finishUpload() {
		Toast.makeText(app, summary(), Toast.LENGTH_LONG).show();
		app.messageBuffer.setLength(0);
	}
}
