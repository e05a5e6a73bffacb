/*
 * Runs activity.uploadLoginInfo() off the UI thread and writes its result into the activity's
 * loadedData field; the empty pre and post hooks mean nothing signals completion.
 */
package com.tormevik.worksampler;

import android.os.AsyncTask;

class MainLoadTask extends AsyncTask< Void, Void, Void >
{
    final WSMainActivity activity;
    MainLoadTask( WSMainActivity activity )
    {
        this.activity = activity;
    }

    @Override
    protected void onPreExecute()
    {
    }

    @Override
    protected Void doInBackground( Void... params )
    {
        activity.loadedData = activity.uploadLoginInfo();

        return null;
    }

    @Override
    protected void onPostExecute( Void result )
    {
    }
}
