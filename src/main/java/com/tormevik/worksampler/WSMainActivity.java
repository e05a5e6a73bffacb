/*
 * Runs the app's home screen, from which the user registers, creates or cancels a study, starts
 * sampling, saves finished studies, uploads pending zip files and exits. onCreate initializes the
 * application object, sets the button states, and starts registration when no registered user is
 * known. A registered user is uploaded by a background task when the network is up, and is
 * otherwise stored in the local database. The results of the three child screens return through
 * onActivityResult by request code: 1 is study creation, 2 is sampling and 3 is registration.
 * Every path that changes study or file state ends by refreshing the button states from the
 * application object.
 */
package com.tormevik.worksampler;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

public class WSMainActivity extends SamplingBaseActivity implements View.OnClickListener  {

	private TextView titleText, headerText, welcomeText;
	private ImageButton createStudyButton, startSamplingButton;
	private Button saveStudyButton, cancelStudyButton, uploadButton, exitButton;
	private UserProfile currentUser;
	private WebServiceHandler uploader;
	/**
	 * Read by closeStudy to decide whether studies are archived before shutdown; onCreate resets
	 * it to false.
	 */
	boolean saveOnExit;
	private ProgressDialog progressDialog=null;
	boolean loadedData;
	/**
	 * The id passed to showDialog; onCreateDialog ignores the id, so every managed dialog here is
	 * the upload progress dialog.
	 */
	private int progressDialogId=1;

	void closeStudy(boolean exit) {
		// Archiving must happen before shutdown, since shutdown is the last call on the
		// application object before the activity finishes.
		if(saveOnExit) getApp().archiveStudies(saveOnExit);
		getApp().playPromptTone();
		getApp().shutdown(exit);
		finish();
	}

	private void uploadData(boolean showDetails){
		logger.logEntry("Work Sampling Main Activity", "Uploading the Data to Server.");
		// The checks run in a fixed order: upload enabled, at least one zip file pending, then
		// network. Each failed check shows its own toast and stops.
		if(!getApp().isUploadEnabled()){
			Toast.makeText(this, getResources().getString(R.string.uploaddisabled), Toast.LENGTH_SHORT).show();
		}else{

			if(getApp().countZipFiles()>0){				
				if(getApp().isNetworkAvailable()){					
					if(showDetails){
						// progressDialog stays null until onCreateDialog first runs. Android keeps
						// a managed dialog once created, so on later uploads the maximum must be
						// reset here to the current file count. On the first upload,
						// onCreateDialog sets it instead.
						if(progressDialog != null){
							progressDialog.setMax(getApp().countZipFiles());
						}
						showDialog(progressDialogId);
						// The dialog is handed over already shown, so the upload can advance its
						// bar.
						getApp().uploadFilesWithProgress(progressDialog, this);
					}else{
						getApp().uploadFiles();
					}
				}else{
					Toast.makeText(this, getResources().getString(R.string.nointernet), Toast.LENGTH_SHORT).show();
				}
			}
			else{
				Toast.makeText(this, getResources().getString(R.string.nofiles), Toast.LENGTH_SHORT).show();
			}
		}
	}

	// Method to Initialize the User
	private void checkUserInitialized() {
		logger.logEntry("Work Sampling Main Activity", "Before Initializing the User.");
		// When no user can be restored, registration runs under request code 3, and
		// onActivityResult picks it up from there.
		if (getApp().restoreUser())
		{
			// User already registred
			loadCurrentUser();
		}
		else
		{
			// Launch user registration activity
			Toast.makeText(this, "Starting Registration Activity",Toast.LENGTH_LONG).show();
			Intent intent = new Intent(this, WSUserRegistrationActivity.class);
			startActivityForResult(intent, 3);
		}
	}	

	// Method to load the current user 
	private void loadCurrentUser()
	{	
		currentUser = getApp().getCurrentUser();
		// A null user is logged and shown as a toast, but the upload step below still runs.
		if(currentUser == null) {
			logger.logEntry("Work Sampling Main Activity", "Error Registering User: The Current User is NULL. " );
			Toast.makeText(this, "Error Registering User: The Current User is NULL. ", Toast.LENGTH_SHORT).show();			
		}	
		uploadUserInfo();
	}

	// Method to upload login information if network is available or user information to local database if not
	final boolean uploadLoginInfo() {
		String resultString;
		boolean regSuccess = false;
		if (getApp().isNetworkAvailable())
		{
			resultString =  uploader.registerUser(currentUser.getFirstName(), currentUser.getLastName(), currentUser.getUserId(), currentUser.getPassword(), currentUser.getMobileNumber(), currentUser.getEmail(), currentUser.getLocName(), getApp().getPhoneDeviceId(), currentUser.getRegDate(),getApp().getVersionName());
			if (resultString.contains("Success"))
			{ 
				logger.logEntry("Work Sampling Main Activity", "Login Info for " + currentUser.getUserId() +" is uploaded to Server");
				regSuccess = true;
				getApp().setRegisteredUser(true);
			}
			else {
				// Could not save the user information to server. Save to local database
				logger.logEntry("Work Sampling Main Activity", "Failure: FAILED to upload Login Info for " + currentUser.getUserId());
				// Add the user information to local database
				if(!getApp().getDatabase().userExists(currentUser))
				{
					getApp().getDatabase().registerUser(currentUser);
				}
				regSuccess = false;	
			}
		}
		else {
			// Add the user information to local database
			if(!getApp().getDatabase().userExists(currentUser))
			{
				getApp().getDatabase().registerUser(currentUser);
			}
			regSuccess = false;
		}
		return regSuccess;
	}	

	private void setupViews() {
		createStudyButton.setOnClickListener(this);
		startSamplingButton.setOnClickListener(this);
		saveStudyButton.setOnClickListener(this);
		cancelStudyButton.setOnClickListener(this);
		uploadButton.setOnClickListener(this);
		exitButton.setOnClickListener(this);
		
		// These states are only the starting point. The update calls below overwrite them from the
		// current study and the pending file count.
		createStudyButton.setEnabled(true);
		startSamplingButton.setEnabled(false);
		saveStudyButton.setEnabled(false);
		cancelStudyButton.setEnabled(false);
		updateUploadButton();	
		updateStudyButtons();
		updateWelcomeText();
	}	

	private void updateWelcomeText(){
		if(getApp().getCurrentUser()!=null){
			welcomeText.setText(Html.fromHtml("<b> Welcome "+getApp().getCurrentUser().getUserId()+", "+getApp().getAppTitle() +", "+getApp().getCurrentUser().getLocName() +"</b>"));
		}else{
			// Fallback greeting shown when the application object holds no current user.
			welcomeText.setText(Html.fromHtml("<b> Welcome Acme User, "+getApp().getAppTitle() +", Chennai </b>"));
		}
	}

	private void saveStudy() {
		getApp().playBeepTone();
		// Completing the study can add a zip file and clear the current study, so both button
		// groups are refreshed afterwards.
		getApp().completeCurrentStudy();
		updateUploadButton();
		updateStudyButtons();
	}

	private void confirmDeleteStudy() {
		showDeleteConfirmDialog(getString(R.string.alert_delete_study), getString(R.string.yes), getString(R.string.no));
	}	

	final void cancelStudy() {
		getApp().playAckTone();
		getApp().cancelCurrentStudy();
		updateUploadButton();
		updateStudyButtons();
	}

	private void startCreateStudy() {
		logger.logEntry("Work Sampling Main Activity", "Starting Create Study Activity");
		getApp().createStudy();
		Intent intent = new Intent(this, WSCreateStudyActivity.class);
		startActivityForResult(intent, 1);
	}

	// Method to initiate the sampling 
	private void startSampling() {
		logger.logEntry("Work Sampling Main Activity", "Starting Sampling Activity");
		// Sampling needs a current study; without one only a toast is shown and nothing is
		// launched.
		if (getApp().getCurrentStudy(false) == null) {
			Toast.makeText(this, R.string.createstudyerror, Toast.LENGTH_LONG).show();
		} else {
			Intent intent = new Intent(this, WSStartSamplingActivity.class);
			startActivityForResult(intent, 2);
		}
	}
	
	// Method to check whether the application is registered or not
	private void checkRegistration() {
		// Reached when registration is cancelled. An unregistered user cannot stay, so the app
		// shuts down without exiting the process flag, i.e. closeStudy(false).
		if( !getApp().isRegisteredUser() ){
			logger.logEntry("Work Sampling Main Activity", getString(R.string.regusererror));
			Toast.makeText(this, getString(R.string.regusererror), Toast.LENGTH_LONG).show();			
			closeStudy(false);
		}
	}

	// Enables the upload button only when there is pending data
	private void updateUploadButton() {
		if (getApp().countZipFiles() > 0) {
			uploadButton.setEnabled(true);			
		}
		else {
			uploadButton.setEnabled(false);		
		}		
	}

	/**
	 * With a study present, save is only ever enabled here and never disabled, so an unmodified
	 * study keeps the save button's earlier state. Without a study, save and cancel are disabled
	 * and create is offered again.
	 */
	private void updateStudyButtons() {		
		if (getApp().getCurrentStudy(false) != null) {
			createStudyButton.setEnabled(false);
			startSamplingButton.setEnabled(true);
			cancelStudyButton.setEnabled(true);
			if (getApp().getCurrentStudy(false).isModified()) {
				saveStudyButton.setEnabled(true);
			}
		} else {
			saveStudyButton.setEnabled(false);
			cancelStudyButton.setEnabled(false);
			if(getApp().getCurrentStudy(false) == null){
				createStudyButton.setEnabled(true);
				startSamplingButton.setEnabled(false);
			}
		}
	}

	private void confirmExit() {
		// With an open study, the prompt asks about saving on exit; otherwise it only confirms the
		// exit.
		if(getApp().getCurrentStudy(false) != null){
			showConfirmDialog(getString(R.string.alert_saveonexit), getString(R.string.yes), getString(R.string.no));
		}else{
			showConfirmDialog(getString(R.string.alert_exit), getString(R.string.yes), getString(R.string.no));
		}
	}

	public void showConfirmDialog(String message, String yes, String no) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(message);
		// Not cancelable, so the dialog closes only through one of its two buttons. Each listener
		// gets this activity and its button label.
		builder.setCancelable(false);
		builder.setPositiveButton(yes, new MainYesClickListener(this, yes));
		builder.setNegativeButton(no, new MainNoClickListener(this,no));
		builder.create();
		builder.show();
	}

	public void showDeleteConfirmDialog(String message, String yes, String no) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(message);
		builder.setCancelable(false);
		builder.setPositiveButton(yes, new MainActionYesListener(this, yes));
		builder.setNegativeButton(no, new MainActionNoListener(this,no));
		builder.create();
		builder.show();
	}
	
	/**
	 * Returns true once the background task has started, not when the upload has succeeded.
	 * Offline, it stores the user locally if absent and returns false.
	 */
	public boolean uploadUserInfo()
	{
		boolean uploadSuccess = false;
		logger.logEntry("Work Sampling Main Activity", "Uploading Current User Info to WS Server");
		if (getApp().isNetworkAvailable())
		{
			logger.logEntry("Work Sampling Main Activity", "Starting AsyncTask for Uploading Reg Info");
			new MainLoadTask(this).execute();
			uploadSuccess = true;
		}
		else {
			if(!getApp().getDatabase().userExists(currentUser))
			{
				getApp().getDatabase().registerUser(currentUser);
			}
			Toast.makeText(this, getResources().getString(R.string.nointernet), Toast.LENGTH_SHORT).show();
		}
		return(uploadSuccess);
	}//uploadUserInfo

	//Over-ridden Callback Methods....

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Result codes other than OK and CANCELED fall through to the button refresh only.
		if (resultCode == RESULT_OK) {			
			if (requestCode == 3)
			{				
				loadCurrentUser();						
			}
			else if (requestCode == 1)
			{
				logger.logEntry("Work Sampling Main Activity", "Finished Creating the Study");
			}
			else if (requestCode == 2)
			{ 
				logger.logEntry("Work Sampling Main Activity", "Finished Sampling Activity");
			}
		}
		else if (resultCode == RESULT_CANCELED) {			
			if (requestCode == 3)
			{
				// A cancelled registration leads to checkRegistration, which closes the app unless
				// the user is already registered.
				checkRegistration();
			}
			else if (requestCode == 1)
			{
				Toast.makeText(this, getString(R.string.cancelcreatestudy), Toast.LENGTH_SHORT).show();
				logger.logEntry("Work Sampling Main Activity", "Create Study Activity is cancelled");
			}
			else if (requestCode == 2)
			{
				Toast.makeText(this, getString(R.string.cancelsampling), Toast.LENGTH_SHORT).show();
				logger.logEntry("Work Sampling Main Activity", "Sampling Activity is cancelled");
			}
		}
		// Any child screen may have created, modified or finished a study, so the buttons are
		// refreshed for every result.
		updateStudyButtons();
		updateUploadButton();
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void onBackPressed(){
		// Back is routed through the same exit confirmation as the exit button.
		confirmExit();
	}
	
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.ib_createstudy:
			getApp().playPromptTone();
			startCreateStudy();
			break;
		case R.id.ib_startsampling:
			getApp().playPromptTone();
			startSampling();
			break;
		case R.id.btn_wsmsavestudy:
			saveStudy();
			break;
		case R.id.btn_wsmcancelstudy:
			confirmDeleteStudy();
			break;
		case R.id.btn_upload:
			getApp().playPromptTone();
			uploadData(true);
			break;
		case R.id.btn_exit:
			confirmExit();
			break;
		}		
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The custom title feature must be requested before setContentView, and the title layout
		// set after it.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.activity_main);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.mspace_titlebar);

		titleText = (TextView) findViewById(R.id.tv_titlebar);
		titleText.setText(getString(R.string.app_name) + " : " + getString(R.string.home));
		headerText = (TextView) findViewById(R.id.tv_header);
		headerText.setText(getString(R.string.appinfo));			
		headerText.setTextSize(20);	
		welcomeText = (TextView) findViewById(R.id.tv_info_user);

		createStudyButton = (ImageButton) findViewById(R.id.ib_createstudy);
		startSamplingButton = (ImageButton) findViewById(R.id.ib_startsampling);
		saveStudyButton = (Button) findViewById(R.id.btn_wsmsavestudy);
		cancelStudyButton = (Button) findViewById(R.id.btn_wsmcancelstudy);
		uploadButton = (Button) findViewById(R.id.btn_upload);		
		exitButton = (Button) findViewById(R.id.btn_exit);

		currentUser = null;
		uploader = null;
		saveOnExit = false;

		// The application object must be initialized before setupViews, because the button and
		// welcome updates read its study, file and user state.
		getApp().initialize();
		logger.logEntry("Work Sampling Main Activity", "Before Initializing the UI.");
		
		setupViews();
		logger.logEntry("Work Sampling Main Activity", "After Initializing the UI.");
		// The web service handler is built before the registration check, because uploadLoginInfo
		// calls it on the current user.
		if ( uploader == null ) {
			uploader = new WebServiceHandler(this, logger, false);
		}

		if(!getApp().isRegisteredUser()){
			checkUserInitialized();
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Builds a fresh horizontal progress dialog whose maximum is the current zip file count.
		// For example, with three pending files the bar runs from 0 to 3.
		progressDialog = new ProgressDialog(this);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progressDialog.setMessage("Upload File Status:");
		progressDialog.setMax(getApp().countZipFiles());
		return progressDialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.ws_main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
		case R.id.mi_upload:
			uploadData(true);
			break;
		case R.id.mi_exit:
			confirmExit();
			break;		
		}
		// Returns true for every item, including ids not handled by the switch.
		return true;
	}
	
	@Override
	protected void onResume(){
		// The screen is refreshed on every return to it, since study, file and user state can
		// change while other screens are open.
		updateUploadButton();
		updateStudyButtons();
		updateWelcomeText();
		super.onResume();
	}

}
