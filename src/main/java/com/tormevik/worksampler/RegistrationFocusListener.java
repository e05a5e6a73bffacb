/*
 * Checks a registration EditText when it loses focus, and keeps activity.requiredFields as the set
 * of field tags that currently fail. A tag is added at most once and removed once its field
 * passes. An empty field fails with its hint plus the mandatory text, and the password and
 * confirm-password fields also fail under 6 characters. On gaining focus, the view is stored in
 * activity.rootView.
 */
package com.tormevik.worksampler;

import android.view.View;
import android.widget.EditText;

class RegistrationFocusListener implements View.OnFocusChangeListener
{
	final WSUserRegistrationActivity activity;
	RegistrationFocusListener(WSUserRegistrationActivity activity)
	{
		this.activity = activity;
	}
	
	@Override
	public void onFocusChange(View v, boolean hasFocus) 
	{
		
		if(hasFocus==false)
		{
			// Each view must be an EditText with a String tag, which is matched against the
			// password and confirm-password texts, ignoring case.
			String tag = (String) ((EditText) v).getTag();
			
			int len = ((EditText) v).getText().toString().length();
			if ( len == 0) 
			{
				String msg = activity.getString(R.string.mandatory);
				String errorText = ((EditText) v).getHint() + " " + msg;
				((EditText) v).setError(errorText);
				
				if(!activity.requiredFields.contains(tag))
				{
					activity.requiredFields.add(tag);
				}
			} 
			else if(tag.equalsIgnoreCase(activity.getString(R.string.password))||(tag.equalsIgnoreCase(activity.getString(R.string.confirmpasswd))))
			{
				// Passwords need at least 6 characters
				if(len<6)
				{
					((EditText) v).setError(activity.getString(R.string.errorMsgReg) + " "+ 6);
					
					if(!activity.requiredFields.contains(tag))
					{
						activity.requiredFields.add(tag);
					}
				}
				else
				{
					((EditText) v).setError(null);
					
					if(activity.requiredFields.contains(tag))
					{
						activity.requiredFields.remove(tag);
					}
				}
				
			}
			else
			{
				((EditText) v).setError(null);
				
				if(activity.requiredFields.contains(tag))
				{
					activity.requiredFields.remove(tag);
				}
			}
		}
		else
		{
			activity.rootView = v;
		}
		
	}
		

}
