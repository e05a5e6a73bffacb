/*
 * Cancels the dialog when the button text it was built with matches the localized "no" string,
 * ignoring case; any other text makes the click do nothing.
 */
package com.tormevik.worksampler;

import android.content.DialogInterface;

class SamplingNoListener implements DialogInterface.OnClickListener {
	final WSSamplingActivity activity;
	private final String buttonText;

	SamplingNoListener(WSSamplingActivity activity, String buttonText) {
		this.activity = activity;
		this.buttonText = buttonText;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		if (buttonText.equalsIgnoreCase(activity.getString(R.string.no)))
			dialog.cancel();
	}
}
