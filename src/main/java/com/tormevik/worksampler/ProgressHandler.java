package com.tormevik.worksampler;

import android.os.Message;

/**
 * Receives WebServiceUpdateService's messages for an upload with the progress dialog: each file
 * advances it, and at the end it closes and the collected texts are shown in a message dialog.
 */
public class ProgressHandler extends UploadHandler {

	public ProgressHandler(WSApplication app) {
		super(app);
	}

	@Override
	public void handleMessage(Message msg) {
		if (msg.arg1 == 2)
			app.progressDialog.incrementProgressBy(1);
		super.handleMessage(msg);
	}

	@Override
	void finishUpload() {
		app.progressDialog.dismiss();
		app.messageBuffer.append(summary());
		app.showMessageDialog();
	}
}
