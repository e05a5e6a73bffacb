/*
 * Dialog button handler that cancels the dialog only when the text given at construction matches
 * the activity's no string, ignoring case.
 */
package com.tormevik.worksampler;

import android.content.DialogInterface;

class NoClickListener implements DialogInterface.OnClickListener
{
	final WSUserRegistrationActivity activity;
	private final String expected;
	
	NoClickListener(WSUserRegistrationActivity activity,String buttonText)
	{
		this.activity = activity;
		this.expected = buttonText;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {

		if(expected.equalsIgnoreCase(activity.getString(R.string.no)))
		{
			dialog.cancel();
		}
		
	}

	
	

}
