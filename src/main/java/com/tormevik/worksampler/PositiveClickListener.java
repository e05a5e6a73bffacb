/*
 * Dialog button handler for the create-study screen that calls completeStudy(false) only when its
 * own button text equals the "yes" string, ignoring case; with any other text a click does nothing
 * and the dialog is left to the platform.
 */
package com.tormevik.worksampler;

import android.content.DialogInterface;

class PositiveClickListener implements DialogInterface.OnClickListener
{
    final WSCreateStudyActivity activity;
    private final String mButtonText;

    PositiveClickListener( WSCreateStudyActivity activity, String buttonText )
    {
        this.activity = activity;
        mButtonText = buttonText;
    }

    @Override
    public void onClick( DialogInterface dialog, int which )
    {
        if( mButtonText.equalsIgnoreCase( activity.getString( R.string.yes ) ) )
        {
            activity.completeStudy(false);
        }
    }
}
