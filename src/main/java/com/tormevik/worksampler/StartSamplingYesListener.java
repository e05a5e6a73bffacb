/*
 * When its button text matches the localized "yes" string, calls finishWithResult(false), which
 * sets RESULT_CANCELED, resets the sync manager and closes the start-sampling activity.
 */
package com.tormevik.worksampler;

import android.content.DialogInterface;

class StartSamplingYesListener implements DialogInterface.OnClickListener {
	final WSStartSamplingActivity activity;
	private final String buttonText;

	StartSamplingYesListener(WSStartSamplingActivity activity, String buttonText) {
		this.activity = activity;
		this.buttonText = buttonText;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		if (buttonText.equalsIgnoreCase(activity.getString(R.string.yes)))
			activity.finishWithResult(false);
	}
}
