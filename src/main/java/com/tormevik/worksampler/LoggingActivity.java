package com.tormevik.worksampler;

import android.app.Activity;
import android.os.Bundle;

/**
 * Subclasses log through logger; this class never assigns it.
 */
public class LoggingActivity extends Activity{
	protected FileLogger logger;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		logger = ((WSApplication) getApplication()).getLogger();
	}
}
