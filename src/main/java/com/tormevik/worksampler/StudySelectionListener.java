/*
 * Forwards spinner selections to the start-sampling activity: for any position above 0 it prepares
 * the sync manager and then calls selectStudy, while position 0, the header row, is ignored.
 */
package com.tormevik.worksampler;

import android.view.View;
import android.widget.AdapterView;

class StudySelectionListener implements AdapterView.OnItemSelectedListener {
	final WSStartSamplingActivity activity;

	StudySelectionListener(WSStartSamplingActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
		if (pos > 0) {
			activity.getSyncManager().prepare();
			activity.selectStudy(pos);
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
		// Do nothing
	}
}
