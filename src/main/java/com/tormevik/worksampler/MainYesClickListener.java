/*
 * Calls activity.closeStudy(false) when clicked, provided its stored button text equals the
 * localized "yes" string ignoring case; any other text turns the click into a no-op.
 */
package com.tormevik.worksampler;

import android.content.DialogInterface;

class MainYesClickListener implements DialogInterface.OnClickListener
{
    final WSMainActivity activity;
    private final String mButtonText;

    MainYesClickListener( WSMainActivity activity, String buttonText )
    {
        this.activity = activity;
        mButtonText = buttonText;
    }

    @Override
    public void onClick( DialogInterface dialog, int which )
    {
        if( mButtonText.equalsIgnoreCase( activity.getString( R.string.yes ) ) )
        {
            activity.closeStudy(false);
        }
    }
}
