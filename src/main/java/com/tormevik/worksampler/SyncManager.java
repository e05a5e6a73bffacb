package com.tormevik.worksampler;

import android.content.Context;

import java.util.ArrayList;

/**
 * Hands the screens' study and user requests on to the application, and plays the matching tones.
 */
public class SyncManager {

	private final WSApplication app;
	private final FileLogger logger;

	/**
	 * @param verbose not used by the sampler's calls, which all pass false
	 */
	public SyncManager(Context context, FileLogger logger, boolean verbose) {
		this.app = (WSApplication) context.getApplicationContext();
		this.logger = logger;
	}

	public boolean registerUser(UserProfile user) {
		logger.logEntry("SyncManager", "Registering user: " + user.getUserId());
		return app.uploadUserInfo(user);
	}

	public ArrayList getStudies() {
		return app.getSavedStudies();
	}

	public void activate(Study study) {
		app.setCurrentStudy(study);
	}

	public void keepStudy(Study study) {
		app.setCurrentStudy(study);
	}

	public boolean markComplete(Study study) {
		return app.completeStudy(study);
	}

	public void prepare() {
		app.playBeepTone();
	}

	public void reset() {
		app.playPromptTone();
	}

	public void save() {
		app.playAckTone();
	}
}
