/*
 * Records one sampling session for the current study. Tapping a category adds a sample to the
 * session and updates its tally, and undo removes the last sample. The user can also attach one
 * photo, taken under request code 1, and one audio clip, recorded under request code 2, both named
 * from the session key. Saving copies the notes into the session, commits it to the study and
 * returns RESULT_OK. Cancelling discards the session and returns RESULT_CANCELED. onCreate must
 * find a current study and start a session before any view is bound; otherwise it finishes at
 * once.
 */
package com.tormevik.worksampler;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;

public class WSSamplingActivity extends SamplingBaseActivity implements View.OnClickListener {	

	private TextView titleText, headerText, locationText;
	private Button directButton;
	private TextView directCountText;
	private Button indirectButton;
	private TextView indirectCountText;
	private Button idleButton;
	private TextView idleCountText;
	private Button undoLastEntryButton;
	private EditText sessionNotesInput;	
	private Button cancelButton, saveButton;	
	private String sessionNotes;
	private Study study;
	private StudySession session;
	private String photoBaseName;
	private String audioFileName;

	ImageView photoView, audioView;
	private PhotoManager photoCapture = null;	
	/**
	 * Selects the photo extension in createPhotoFile: 1 gives .jpg, 2 gives .png, and any other
	 * value falls back to .jpg.
	 */
	private int photoFormat = 1;

	private void savePhoto(Intent data) {
		File file = createPhotoFile();
		// Title and description are passed both to the stamping step and to onPhotoSaved. For
		// example, user U, study S and session N give the title "U, S : N".
		String photoTitle = study.getUser() + ", " + study.getStudyName() + " : " + session.getSessionName();
		String photoDescription = session.getStartTime() + ", " + study.getLocationName();
		try {
			// With no result intent, only stamping the file at up to 1024 by 1024 is tried. A
			// failure is reported and nothing is recorded.
			if (data == null) {
				if (photoCapture.stampAndSave(file, 1024, 1024, photoTitle, photoDescription)) {
					onPhotoSaved(file, photoTitle, photoDescription);					
				} else 
					Toast.makeText(this, "The Photo was not captured and saved correctly", Toast.LENGTH_SHORT).show();
			} else {
				// When an intent is returned, its small "data" bitmap is saved to the file if
				// stamping fails, so the session still gets a photo file either way.
				Bitmap bitmap = (Bitmap) data.getExtras().get("data"); // Thumb Image
				if (!photoCapture.stampAndSave(file, 1024, 1024, photoTitle, photoDescription)) {
					photoCapture.saveBitmap(bitmap, file);
				}
				onPhotoSaved(file, photoTitle, photoDescription);
			}

		} catch (Exception e) {
			Toast.makeText(this, "The Bitmap was not saved or Photo was not captured", Toast.LENGTH_SHORT).show();
			logger.logEntry("Sampling Activity", "Exception on processing Photo Activity result"
					+ e.toString());
			e.printStackTrace();
		}		
	}

	private void onPhotoSaved(File file, String photoTitle, String photoDescription) {
		// Only the file name is stored in the session. The photo view stays disabled, which limits
		// the session to one photo.
		session.setPhotoFile(file.getName());
		photoView.setEnabled(false);
		showThumbnail(file);
		saveButton.setEnabled(true);
	}	

	void finishSession(boolean saveResults) {
		if (saveResults) {			
			// Notes are read from the input only at save time, so text typed and then cancelled
			// never reaches the session.
			session.setRemarks(sessionNotesInput.getText().toString());
			study.commitSession();
			getApp().playBeepTone();
			// The result code tells the caller whether the session was committed or discarded.
			setResult(RESULT_OK);
		}
		else {
			study.discardSession();
			setResult(RESULT_CANCELED);
		}
		finish();
	}

	/**
	 * Each flag refreshes only the tally it names. The last argument sets the undo button directly
	 * rather than reading it from the session.
	 */
	private void updateCounts(boolean directCount, boolean indirectCount, boolean idleCount, boolean enableUndo) {
		if (directCount){
			directCountText.setText(Integer.toString(session.getVaCount()));
		}
		if (indirectCount){
			indirectCountText.setText(Integer.toString(session.getNvanCount()));
		}
		if (idleCount){
			idleCountText.setText(Integer.toString(session.getNvaCount()));
		}
		undoLastEntryButton.setEnabled(enableUndo);
	}

	private void setupViews() {
		directButton.setOnClickListener(this);
		indirectButton.setOnClickListener(this);
		idleButton.setOnClickListener(this);
		undoLastEntryButton.setOnClickListener(this);		
		undoLastEntryButton.setEnabled(false);
		saveButton.setOnClickListener(this);
		cancelButton.setOnClickListener(this);
		// Save stays off until something is recorded: a tally, a photo or an audio clip.
		saveButton.setEnabled(false);
		photoView.setOnClickListener(this);
		audioView.setOnClickListener(this);
		updateLocationText();
	}

	private void updateLocationText() {
		locationText.setText(study.getLocationName());
	}

	private void startAudioRecording() {
		try {
			Intent audioIntent = new Intent(this, MSpaceAudioActivity.class);
			// The audio screen is given the study's audio directory and the base file name,
			// without an extension.
			audioIntent.putExtra("AudioDir", study.getAudioDir().getAbsolutePath());
			audioIntent.putExtra("AudioFileName", audioFileName);
			startActivityForResult(audioIntent, 2);
		} catch (Exception ex) {
			Toast.makeText(this, "Could not start Audio Activity. Exception: " + ex.toString(), Toast.LENGTH_SHORT).show();
			logger.logEntry("Sampling Activity", "Could not start Audio Activity. Exception: " + ex.toString());
		}
	}

	private void confirmCancel() {
		logger.logEntry("Sampling Activity", "cancelling the Sampling (Session) Activity");
		showConfirmDialog(getString(R.string.alert_cancelsession), getString(R.string.yes), getString(R.string.no));
	}
	
	private void confirmSave(){
		logger.logEntry("Sampling Activity", "Saving the Sampling (Session) Activity");
		showYesNoDialog(getString(R.string.alert_savesession), getString(R.string.yes), getString(R.string.no));
	}

	private File createPhotoFile() {
		File dir = null;
		File file = null;
		try {
			dir = study.getPhotoDir(); 			
			// The photo directory is created on demand. An exception while creating it makes this
			// method return null.
			if (!dir.exists()) {
				logger.logEntry("Sampling Activity", "The Photo Directory does not exist. Creating a new one.");
				try {
					dir.mkdirs();
				} catch (Exception ex) {
					logger.logEntry("Sampling Activity", "Error in creating the external directory, "
									+ dir.getAbsolutePath()
									+ ". Exception: "
									+ ex.toString());
					return null;
				}
			}
			// The name comes from the session key; for example, key K with photoFormat 1 gives
			// "K_photo.jpg".
			String fileName = photoBaseName;
			// 1 is JPEG, 2 is PNG
			switch (photoFormat){
			case 1:
				fileName = fileName + ".jpg";
				break;
			case 2:
				fileName = fileName + ".png";
				break;
			default:
				fileName = fileName + ".jpg";
				break;			
			}
			file = new File(dir, fileName);
			if (file != null) {
				// An existing file with the same name is deleted first, so a new capture replaces
				// it.
				if (file.exists())
					file.delete();
			}
		} catch (Exception e) {
			Log.e("ERROR", e.toString());
			e.printStackTrace();
		}
		return file;
	}

	public void showThumbnail(File file){
		photoView.setAdjustViewBounds(true);
		photoView.setBackgroundDrawable(null);
		// The thumbnail is decoded from the saved file itself, and the view is capped at 50 by 50.
		Drawable thumbnail = Drawable.createFromPath(file.getAbsolutePath());
		photoView.setImageDrawable(thumbnail);
		photoView.setMaxHeight(50);
		photoView.setMaxWidth(50);
		photoView.refreshDrawableState();
	}

	public void showConfirmDialog(String message, String yes, String no) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(message);
		// Not cancelable, so the user must answer yes or no; each listener gets this activity and
		// its button label.
		builder.setCancelable(false);
		builder.setPositiveButton(yes, new SamplingYesClickListener(this, yes));
		builder.setNegativeButton(no, new SamplingNoClickListener(this,no));
		builder.create();
		builder.show();
	}
	
	public void showYesNoDialog(String message, String yes, String no){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(message);
		builder.setCancelable(false);
		builder.setPositiveButton(yes, new SamplingYesListener(this, yes));
		builder.setNegativeButton(no, new SamplingNoListener(this, no));
		builder.create();
		builder.show();
	}

	@Override
	public void finish(){
		super.finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case 1:
			if (resultCode == RESULT_OK) {
				savePhoto(data);		
			}
			break;

		case 2:
			if (resultCode == RESULT_OK) {
				// The session stores the base audio name with ".mp4" appended; a successful
				// recording also enables save.
				session.setAudioFile(audioFileName + ".mp4");
				saveButton.setEnabled(true);
			}
			break;
		}
	}
	
	@Override
	public void onBackPressed(){
		// Back asks for confirmation instead of leaving, so a session is never dropped silently.
		confirmCancel();
	}


	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.btn_sesdirect:
			getApp().playBeepTone();
			session.addVa();
			saveButton.setEnabled(true);
			// Undo is enabled after each new sample. After an undo it is disabled, so the buttons
			// offer one undo per added sample.
			updateCounts(true, false, false, true);
			break;
		case R.id.btn_sesindirect:
			getApp().playDoubleBeepTone();
			session.addNvan();
			saveButton.setEnabled(true);
			updateCounts(false, true, false, true);
			break;
		case R.id.btn_sesidle:
			getApp().playAckTone();
			session.addNva();
			saveButton.setEnabled(true);
			updateCounts(false, false, true, true);
			break;
		case R.id.btn_sesundolastentry:
			getApp().playPromptTone();
			session.undoLastSample();
			// All three tallies are refreshed because the undone sample may belong to any
			// category.
			updateCounts(true, true, true, false);
			break;
		case R.id.iv_sesaudio:
			getApp().playPromptTone();
			audioView.setEnabled(false);
			startAudioRecording();
			break;
		case R.id.iv_sesphoto:
			getApp().playPromptTone();
			// The photo view is disabled before capture so a second tap cannot start another
			// capture.
			photoView.setEnabled(false);
			photoCapture.startCapture(this, 1);
			break;
		case R.id.btn_sessave:			
			confirmSave();
			break;
		case R.id.btn_sescancel:
			confirmCancel();
			break;
		}
	}

	@Override
	protected void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.activity_sampling);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.mspace_titlebar);
		study = getApp().getCurrentStudy(false);
		// Without a current study there is nothing to sample. The return skips the view setup,
		// whose handlers all depend on study and session.
		if (study == null) {
			logger.logEntry("Sampling Activity", getString(R.string.selectstudyerror));
			Toast.makeText(this, getString(R.string.selectstudyerror), Toast.LENGTH_LONG).show();
			setResult(RESULT_CANCELED);
			finish();
			return;
		}		

		session = study.startSession();
		if (session == null) {
			logger.logEntry("Sampling Activity", getString(R.string.createsessionerror));
			Toast.makeText(this, getString(R.string.createsessionerror), Toast.LENGTH_LONG).show();
			setResult(RESULT_CANCELED);
			finish();
			return;
		}

		titleText = (TextView) findViewById(R.id.tv_titlebar);
		titleText.setText(getString(R.string.app_name) + " : " + getString(R.string.datacollect));
		headerText = (TextView) findViewById(R.id.tv_header);
		headerText.setText(study.getStudyName() + " : " + session.getSessionName());		

		locationText = (TextView) findViewById(R.id.tv_seslocation);
		directButton = (Button) findViewById(R.id.btn_sesdirect);
		directCountText = (TextView) findViewById(R.id.tv_sesdirectcnt);
		indirectButton = (Button) findViewById(R.id.btn_sesindirect);
		indirectCountText = (TextView) findViewById(R.id.tv_sesindirectcnt);
		idleButton = (Button) findViewById(R.id.btn_sesidle);
		idleCountText = (TextView) findViewById(R.id.tv_sesidlecnt);

		undoLastEntryButton = (Button) findViewById(R.id.btn_sesundolastentry);
		photoView = (ImageView) findViewById(R.id.iv_sesphoto);
		audioView = (ImageView) findViewById(R.id.iv_sesaudio);
		sessionNotesInput = (EditText) findViewById(R.id.et_sessionnotes);		
		saveButton = (Button) findViewById(R.id.btn_sessave);
		cancelButton = (Button) findViewById(R.id.btn_sescancel);		
		sessionNotes = "";
		photoCapture = new PhotoManager(this, logger);		
		// Photo and audio names both start with the session key, which ties the files to this
		// session.
		photoBaseName = session.getKey() +"_photo";
		photoFormat = 1;
		audioFileName = session.getKey() +"_audio";

		setupViews();		
	}
}
