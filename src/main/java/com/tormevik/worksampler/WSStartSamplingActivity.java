/*
 * Lets the user pick a study from the sync manager's list and then start a sampling session for
 * it, mark it complete, keep it, or leave. onCreate binds the views and calls setupStudySpinner,
 * and finishes at once if there are no studies. Choosing a spinner row goes through
 * StudySelectionListener to selectStudy, which stores selectedStudy and enables the action
 * buttons. Starting a session launches WSSamplingActivity with request code 1, and
 * onActivityResult marks the study modified when that activity returns RESULT_OK. Leaving by the
 * cancel button or by Back asks for confirmation, and a yes resets the sync manager and finishes.
 */
package com.tormevik.worksampler;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Iterator;

public class WSStartSamplingActivity extends SamplingBaseActivity implements View.OnClickListener {

	private Button startButton;
	private Button detailsButton;
	private Button cancelSelectButton;
	private Button cancelStudyButton;
	private Button completeButton;
	private TextView locationView;
	private TextView descriptionView;
	private Spinner studySpinner;
	private TableLayout detailsTable;
	/**
	 * Index into studies for the chosen study, one less than the spinner position; it stays -1
	 * until selectStudy accepts a position.
	 */
	private int selectedIndex;
	private Study selectedStudy;

	private TextView headerView;
	private String label;
	/**
	 * Study objects from the sync manager, read once in setupStudySpinner; spinner row p maps to
	 * entry p-1 because row 0 is the header.
	 */
	private ArrayList studies;

	/**
	 * Closes the activity, either keeping or dropping the sync manager's pending changes: true
	 * sets RESULT_OK and saves, false sets RESULT_CANCELED and resets.
	 */
	void finishWithResult(boolean saved) {
		if (saved) {
			setResult(RESULT_OK);
			getSyncManager().save();
		} else {
			setResult(RESULT_CANCELED);
			getSyncManager().reset();
		}
		finish();
	}

	/**
	 * Wires the buttons and leaves start, complete and cancel-study disabled until a study is
	 * chosen; returns false when the sync manager lists no studies, which makes onCreate finish.
	 */
	private boolean setupStudySpinner() {

		startButton.setOnClickListener(this);
		cancelSelectButton.setOnClickListener(this);
		cancelStudyButton.setOnClickListener(this);
		completeButton.setOnClickListener(this);
		detailsButton.setVisibility(View.GONE);
		detailsTable.setVisibility(View.GONE);
		startButton.setEnabled(false);
		cancelStudyButton.setEnabled(false);
		completeButton.setEnabled(false);

		studies = this.getSyncManager().getStudies();
		if (studies.size() > 0) {
			ArrayList studyNameList = new ArrayList();

			// Names are added in list order, so each spinner row after the header lines up with
			// the study at its position minus one.
			Iterator iter = studies.iterator();
			while (iter.hasNext()) {
				Study thisStudy = (Study) iter.next();
				studyNameList.add(thisStudy.getStudyName());
			}

			ArrayAdapter adapter = new ArrayAdapter(this,
					android.R.layout.simple_spinner_item, studyNameList);
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			studySpinner.setPrompt("Select the Study");
			studySpinner.setAdapter(new HeaderSpinnerAdapter(adapter,
					R.layout.mspace_select_one_view, this));

			studySpinner.setOnItemSelectedListener(new StudySelectionListener(this));
			return true;
		} else {
			studySpinner.setEnabled(false);
			logger.logEntry("Start Sampling Activity",
					getString(R.string.createstudyerror));
			Toast.makeText(this, getString(R.string.createstudyerror),
					Toast.LENGTH_LONG).show();
			return false;
		}
	}

	private void showStudyDetails() {

	}

	/**
	 * Reached from the cancel-study button, which selectStudy enables only after a non-null study
	 * is set, so selectedStudy is available here.
	 */
	private void saveStudy() {
		SyncManager syncManager = getSyncManager();
		syncManager.keepStudy(selectedStudy);
		syncManager.save();
		setResult(RESULT_OK);
		finish();
	}

	/**
	 * Has the same precondition as saveStudy; it marks the study complete before saving, and the
	 * caller receives RESULT_OK.
	 */
	private void completeStudy() {
		SyncManager syncManager = getSyncManager();
		syncManager.markComplete(selectedStudy);
		syncManager.save();
		setResult(RESULT_OK);
		finish();
	}

	/**
	 * Request code 1 must match the check in onActivityResult, which logs the session outcome and
	 * marks the study modified.
	 */
	private void startSession() {
		if (selectedStudy == null) {
			logger.logEntry("Start Sampling Activity",
					getString(R.string.selectstudyerror));
			Toast.makeText(this, getString(R.string.selectstudyerror),
					Toast.LENGTH_LONG).show();
		} else {
			getSyncManager().activate(selectedStudy);
			Intent intent = new Intent(this, WSSamplingActivity.class);
			startActivityForResult(intent, 1);
		}
	}

	private void confirmCancel() {
		String buttonYes = getString(R.string.yes);
		String buttonNo = getString(R.string.no);
		logger.logEntry("Start Sampling Activity",
				"cancelling the Start Sampling Activity");
		showConfirmDialog(getString(R.string.alert_cancelstartsampling),
				buttonYes, buttonNo);
	}

	/**
	 * Example: spinner position 3 gives selectedIndex 2, the third study; position 0 returns early
	 * and changes neither the selection nor the buttons.
	 */
	protected void selectStudy(int index) {
		// position 0 is the spinner's header entry
		if (index == 0) {
			return;
		}

		selectedIndex = index - 1;
		selectedStudy = (Study) studies.get(selectedIndex);

		// A null list entry shows the error toast and does not enable the buttons.
		if (selectedStudy == null) {
			logger.logEntry("Start Sampling Activity",
					getString(R.string.createstudyerror));
			Toast.makeText(this, getString(R.string.createstudyerror),
					Toast.LENGTH_LONG).show();
		} else {
			detailsTable.setVisibility(View.VISIBLE);
			locationView.setText(selectedStudy.getLocationName());
			descriptionView.setText(selectedStudy.getDescription());
			startButton.setEnabled(true);
			cancelStudyButton.setEnabled(true);
			completeButton.setEnabled(true);
		}

		return;
	}

	/**
	 * The dialog cannot be dismissed with Back or an outside tap, so the user must choose: yes
	 * calls finishWithResult(false), and no only cancels the dialog.
	 */
	public void showConfirmDialog(String message, String buttonYes,
			String buttonNo) {

		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setMessage(message);
		dialog.setCancelable(false);
		dialog.setPositiveButton(buttonYes, new StartSamplingYesListener(this, buttonYes));

		dialog.setNegativeButton(buttonNo, new StartSamplingNoListener(this, buttonNo));
		dialog.create();
		dialog.show();
	}

	@Override
	public void finish() {
		super.finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {

		if (resultCode == RESULT_OK) {
			if (requestCode == 1) {
				logger.logEntry("Start Sampling Activity",
						"Finished Sampling Session");
				// selectedStudy is set here because startSession launches the sampling activity
				// only after a selection.
				selectedStudy.setModified(true);
			}
		} else if (resultCode == RESULT_CANCELED) {
			if (requestCode == 1) {
				logger.logEntry("Start Sampling Activity",
						"Sampling Session is cancelled");
			}
		}

		super.onActivityResult(requestCode, resultCode, intent);
	}

	// Attaching to the hard Back button
	@Override
	public void onBackPressed() {
		confirmCancel();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.btn_ssstudydetails:
				showStudyDetails();
				break;
			case R.id.btn_ssstartsession:
				startSession();
				break;
			case R.id.btn_sscancelselectstudy:
				confirmCancel();
				break;
			case R.id.btn_sscompletestudy:
				completeStudy();
				break;
			// The cancel-study button keeps the study and saves it through saveStudy.
			case R.id.btn_sscancelstudy:
				saveStudy();
				break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_start_sampling);
		headerView = (TextView) this.findViewById(R.id.tv_header);
		headerView.setText(getString(R.string.selectstudy));
		studySpinner = (Spinner) findViewById(R.id.sp_ssstudylist);
		detailsButton = (Button) findViewById(R.id.btn_ssstudydetails);
		detailsTable = (TableLayout) findViewById(R.id.tl_ssstudydetails);
		locationView = (TextView) findViewById(R.id.tv_sslocation);
		descriptionView = (TextView) findViewById(R.id.tv_ssstudydesc);
		startButton = (Button) findViewById(R.id.btn_ssstartsession);
		cancelSelectButton = (Button) findViewById(R.id.btn_sscancelselectstudy);
		completeButton = (Button) findViewById(R.id.btn_sscompletestudy);
		cancelStudyButton = (Button) findViewById(R.id.btn_sscancelstudy);
		// Resets the selection state before setupStudySpinner loads the list.
		label = "";
		studies = null;
		selectedStudy = null;
		selectedIndex = -1;

		// With no studies the activity closes at once without setting a result, so the caller gets
		// RESULT_CANCELED.
		if (!this.setupStudySpinner()) {
			this.finish();
		}
	}
}
