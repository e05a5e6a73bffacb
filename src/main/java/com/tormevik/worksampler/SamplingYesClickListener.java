/*
 * Calls finishSession(false) on the sampling activity, but only if the text passed at construction
 * equals the localized "yes" string case-insensitively; the which argument never affects the
 * outcome.
 */
package com.tormevik.worksampler;

import android.content.DialogInterface;

class SamplingYesClickListener implements DialogInterface.OnClickListener
{
    final WSSamplingActivity activity;
    private final String mButtonText;

    SamplingYesClickListener( WSSamplingActivity activity, String buttonText )
    {
        this.activity = activity;
        mButtonText = buttonText;
    }

    @Override
    public void onClick( DialogInterface dialog, int which )
    {
        if( mButtonText.equalsIgnoreCase( activity.getString( R.string.yes ) ) )
        {
            activity.finishSession( false );
        }
    }
}
