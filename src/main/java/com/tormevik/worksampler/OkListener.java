package com.tormevik.worksampler;

import android.content.DialogInterface;

/**
 * Closes the upload message dialog and empties the collected texts.
 */
class OkListener implements DialogInterface.OnClickListener {
	final WSApplication app;

	OkListener(WSApplication app) {
		this.app = app;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
		app.messageBuffer.setLength(0);
	}
}
