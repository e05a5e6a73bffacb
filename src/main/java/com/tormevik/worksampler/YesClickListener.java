/*
 * Dialog button handler that finishes the activity only when the text given at construction
 * matches its yes string, ignoring case.
 */
package com.tormevik.worksampler;

import android.content.DialogInterface;

class YesClickListener implements DialogInterface.OnClickListener
{
	final WSUserRegistrationActivity activity;
	private final String expected;
	
	YesClickListener(WSUserRegistrationActivity activity,String buttonText)
	{
		this.activity = activity;
		this.expected = buttonText;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {

		if(expected.equalsIgnoreCase(activity.getString(R.string.yes)))
		{
			activity.finish();
		}
		
	}

}
