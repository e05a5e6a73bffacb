/*
 * Ends the sampling session by calling activity.finishSession(true) when its button text matches
 * the localized "yes" string, ignoring case; any other text makes the click do nothing.
 */
package com.tormevik.worksampler;

import android.content.DialogInterface;

class SamplingYesListener implements DialogInterface.OnClickListener {
	final WSSamplingActivity activity;
	private final String buttonText;

	SamplingYesListener(WSSamplingActivity activity, String buttonText) {
		this.activity = activity;
		this.buttonText = buttonText;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		if (buttonText.equalsIgnoreCase(activity.getString(R.string.yes)))
			activity.finishSession(true);
	}
}
