package com.tormevik.worksampler;

/**
 * Base of the sampler's screens: reaches the application state and its sync manager.
 */
public class SamplingBaseActivity extends LoggingActivity {

	public WSApplication getApp() {
		return (WSApplication) getApplication();
	}

	public SyncManager getSyncManager() {
		return getApp().getSyncManager();
	}
}
