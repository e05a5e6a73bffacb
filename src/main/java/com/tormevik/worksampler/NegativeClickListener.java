/*
 * Dialog button handler for the create-study screen that cancels the dialog only when its own
 * button text equals the "no" string, ignoring case; with any other text a click does nothing.
 */
package com.tormevik.worksampler;

import android.content.DialogInterface;

class NegativeClickListener implements DialogInterface.OnClickListener
{
    final WSCreateStudyActivity activity;
    private final String mButtonText;

    NegativeClickListener( WSCreateStudyActivity activity, String buttonText )
    {
        this.activity = activity;
        mButtonText = buttonText;
    }

    @Override
    public void onClick( DialogInterface dialog, int which )
    {
        // The string is looked up at click time, so the comparison uses the resources current at
        // that moment.
        if( mButtonText.equalsIgnoreCase( activity.getString( R.string.no ) ) )
        {
            dialog.cancel();
        }
    }
}
