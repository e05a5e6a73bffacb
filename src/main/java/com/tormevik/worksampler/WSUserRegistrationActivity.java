/*
 * Collects a new user's details, checks that the mandatory fields are settled and the passwords
 * match, then builds a UserProfile stamped with the current time and passes it to the sync
 * manager. onCreate fills requiredFields with the tags of the five focus-watched fields, and
 * submitRegistration goes ahead only when that list is empty; the list is package-visible, and the
 * shared focus listener is built with this activity. The Register button prepares the sync manager
 * and submits, while Cancel and Back open a non-cancelable yes/no dialog. Any submission that
 * passes validation ends by finishing the activity.
 */
package com.tormevik.worksampler;

import android.app.AlertDialog;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class WSUserRegistrationActivity extends SamplingBaseActivity implements View.OnClickListener {

	private TextView titleView;
	private TextView registrationText;

	private EditText firstNameField;
	private EditText lastNameField;
	private EditText userIdField;
	private EditText passwordField;
	private EditText confirmPasswordField;
	private EditText locationField;
	private EditText mobileField;
	private EditText emailField;

	View rootView;

	private Button registerButton;
	private Button cancelButton;

	/**
	 * One listener instance is shared by all five mandatory fields.
	 */
	View.OnFocusChangeListener focusListener = new RegistrationFocusListener(this);
	/**
	 * Tags of the mandatory fields; submitRegistration proceeds only when this list is empty.
	 */
	List requiredFields;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.activity_ws_user_reg);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.mspace_titlebar);
		titleView = (TextView) findViewById(R.id.tv_titlebar);

		String titleString = new StringBuilder(getString(R.string.app_name))
				.append(" : ").append(getString(R.string.registration)).toString();
		titleView.setText(titleString);

		registrationText = (TextView) findViewById(R.id.tv_header);
		registrationText.setText(getString(R.string.appinfo));
		registrationText.setTextSize(20.0f);

		requiredFields = new ArrayList();
		// Adding focus change listeners to mandatory edit text feilds
		firstNameField = (EditText) findViewById(R.id.et_firstname);
		firstNameField.setOnFocusChangeListener(focusListener);
		// The layout must give each mandatory field a String tag, or this cast throws.
		requiredFields.add((String) firstNameField.getTag());

		// Last name, mobile and email get no focus listener and are not added to requiredFields.
		lastNameField = (EditText) findViewById(R.id.et_lastname);

		userIdField = (EditText) findViewById(R.id.et_userid);
		userIdField.setOnFocusChangeListener(focusListener);
		requiredFields.add((String) userIdField.getTag());

		passwordField = (EditText) findViewById(R.id.et_passwd);
		passwordField.setOnFocusChangeListener(focusListener);
		requiredFields.add((String) passwordField.getTag());

		confirmPasswordField = (EditText) findViewById(R.id.et_confirmpasswd);
		confirmPasswordField.setOnFocusChangeListener(focusListener);
		requiredFields.add((String) confirmPasswordField.getTag());

		locationField = (EditText) findViewById(R.id.et_urloc);
		locationField.setOnFocusChangeListener(focusListener);
		requiredFields.add((String) locationField.getTag());

		mobileField = (EditText) findViewById(R.id.et_urmobileno);
		emailField = (EditText) findViewById(R.id.et_uremail);

		registerButton = (Button) findViewById(R.id.btn_urregister);
		registerButton.setOnClickListener(this);

		cancelButton = (Button) findViewById(R.id.btn_urcancel);
		cancelButton.setOnClickListener(this);
	}

	/**
	 * compareTo returning 0 means exact, case-sensitive equality; on a mismatch the toast shows
	 * and the activity stays open so the user can correct the passwords.
	 */
	private boolean passwordsMatch() {
		if (passwordField.getText().toString()
				.compareTo(confirmPasswordField.getText().toString()) == 0) {
			return true;
		} else {
			Toast.makeText(getApplicationContext(),
					getString(R.string.toast_regPasswds), Toast.LENGTH_SHORT).show();
			return false;
		}
	}

	private void confirmCancel() {
		String buttonYes = getString(R.string.yes);
		String buttonNo = getString(R.string.no);
		showConfirmDialog(getString(R.string.alert_cancelreg), buttonYes,
				buttonNo);
	}

	/**
	 * The dialog is not cancelable, so the user must pick yes or no; those buttons are handled by
	 * YesClickListener and NoClickListener.
	 */
	public void showConfirmDialog(String message, String buttonYes,
			String buttonNo) {
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);

		dialog.setMessage(message);
		dialog.setCancelable(false);
		dialog.setPositiveButton(buttonYes,
				new YesClickListener(this, buttonYes));
		dialog.setNegativeButton(buttonNo, new NoClickListener(this, buttonNo));
		dialog.create();
		dialog.show();
	}

	public void submitRegistration() {

		rootView.clearFocus();

		// Proceeds only when requiredFields is empty; otherwise only the mandatory-fields toast is
		// shown and nothing is sent.
		if (!(requiredFields.size() > 0)) {
			if (passwordsMatch()) {
				UserProfile regUser = new UserProfile();
				regUser.setFirstName(firstNameField.getText().toString());
				regUser.setLastName(lastNameField.getText().toString());
				regUser.setUserId(userIdField.getText().toString());
				regUser.setPassword(passwordField.getText().toString());
				regUser.setLocName(locationField.getText().toString());
				regUser.setMobileNumber(mobileField.getText().toString());
				regUser.setEmail(emailField.getText().toString());

				// The registration time is formatted as month/day/four-digit year followed by
				// 24-hour time; the preset string stays in place only if formatting throws.
				Calendar cal = Calendar.getInstance();
				SimpleDateFormat format = new SimpleDateFormat(
						"MM/dd/yyyy HH:mm:ss");
				Date regDate = cal.getTime();
				String finalRegDate = "01/01/2015 12:01:00";
				try {
					finalRegDate = format.format(regDate);

				} catch (Exception e) {
				}

				regUser.setRegDate(finalRegDate);

				logger.logEntry("WS User Registration",
						"Registering user: " + regUser.getUserId()
								+ ", at Location: " + regUser.getLocName());

				// The activity finishes on success or failure, but only success sets RESULT_OK, so
				// a failed registration reaches the caller as RESULT_CANCELED.
				if (this.getSyncManager().registerUser(regUser)) {
					Toast.makeText(getApplicationContext(),
							getString(R.string.toast_regSuccess),
							Toast.LENGTH_LONG).show();
					setResult(RESULT_OK);
				} else {
					Toast.makeText(getApplicationContext(),
							getString(R.string.toast_regFailed),
							Toast.LENGTH_LONG).show();
				}

				this.finish();
			}
		} else {
			Toast.makeText(getApplicationContext(),
					getString(R.string.toast_mandatory), Toast.LENGTH_LONG)
					.show();
		}
	}

	// Attaching to the hard Back button
	@Override
	public void onBackPressed() {
		confirmCancel();
	}

	@Override
	public void onClick(View v) {
		// Register prepares the sync manager before submitting; Cancel resets it before the
		// confirmation dialog, so pending state is discarded even if the user then answers no.
		switch (v.getId()) {
		case R.id.btn_urregister:
			this.getSyncManager().prepare();
			this.submitRegistration();
			break;
		case R.id.btn_urcancel:
			this.getSyncManager().reset();
			this.confirmCancel();
			break;
		}

	}

}
