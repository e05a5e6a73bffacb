package com.tormevik.worksampler;

import android.app.Activity;
import android.os.Bundle;

/**
 * Subclasses log through logger, the application's logger, assigned in onCreate.
 */
public class LoggingActivity extends Activity{
	protected FileLogger logger;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		logger = ((WSApplication) getApplication()).getLogger();
	}
}
