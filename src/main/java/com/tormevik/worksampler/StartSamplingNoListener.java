/*
 * Cancels the start-sampling confirmation dialog when its button text matches the localized "no"
 * string, ignoring case; any other text makes the click do nothing.
 */
package com.tormevik.worksampler;

import android.content.DialogInterface;

class StartSamplingNoListener implements DialogInterface.OnClickListener {
	final WSStartSamplingActivity activity;
	private final String buttonText;

	StartSamplingNoListener(WSStartSamplingActivity activity, String buttonText) {
		this.activity = activity;
		this.buttonText = buttonText;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		if (buttonText.equalsIgnoreCase(activity.getString(R.string.no)))
			dialog.cancel();
	}
}
