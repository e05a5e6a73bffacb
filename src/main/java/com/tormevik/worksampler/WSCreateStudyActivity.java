package com.tormevik.worksampler;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.util.Date;

/**
 * Creates a study. Saving requires a name, location and description, a GPS fix and a photo. The
 * study is committed on save and discarded on cancel.
 */
public class WSCreateStudyActivity extends SamplingBaseActivity implements LocationListener, View.OnClickListener {

	private TextView headerText, titleBar;
	private TextView dateTimeText;
	private EditText studyNameEdit, locationEdit, descriptionEdit;
	/** Generic gps info text */
    TextView gpsInfoText;
	private Button saveButton, cancelButton;
	private ImageView photoView;
	private CheckBox testDataCheck;
	
	
	private String dateTimeValue;
	private Study studyData;
	private String errorMessage;
	private String photoBaseName;
	private boolean photoTaken;
	private int photoFormat = 1;

	
	// GPS variables
    LocationManager locationManager;
    private boolean gpsEnabled;
    private boolean gpsListening;
    
    private Location lastLocation;
    
    /** A semaphore variable to denote the GPS has a fix on a location */
    private boolean gpsFixed;
    
    private PhotoManager photoHelper = null;
    

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.activity_create_study);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.mspace_titlebar);
	
		titleBar = (TextView)findViewById(R.id.tv_titlebar);
		titleBar.setText(getString(R.string.app_name)+" : "+getString(R.string.createstudy));
		headerText = (TextView)findViewById(R.id.tv_header);
		headerText.setText(getString(R.string.appinfo));
		headerText.setTextSize(20);
		
		
		dateTimeText = (TextView)findViewById(R.id.tv_csdatetime);
		studyNameEdit = (EditText)findViewById(R.id.et_csstudyname);
		locationEdit  = (EditText)findViewById(R.id.et_csstudyloc);
		descriptionEdit = (EditText)findViewById(R.id.et_csstudydesc);
		gpsInfoText = (TextView)findViewById(R.id.tv_gpsinfo); // GPS Info
		saveButton = (Button)findViewById(R.id.btn_cssavestudy);
		cancelButton = (Button)findViewById(R.id.btn_cscancelstudy);
		
		// Resource related
		photoView = (ImageView)findViewById(R.id.iv_csstudyphoto);
		// Check Box
		testDataCheck = (CheckBox)findViewById(R.id.cb_cstestdata);
		
		// Create a new Study
		studyData = getApp().getCurrentStudy(true);
		errorMessage = "";
		
		// Photo Helper
		photoHelper = new PhotoManager(this, logger);
		// The study is created before anything else so that its id can name the photo file.
		photoBaseName = studyData.getStudyId()+"_photo";
		photoFormat = 1;
		photoTaken = false;
		lastLocation = null;
		startGps();
		
		setupListeners();
	}
	
	/**
     * Function for formatting co-ordinates in decimal format
     * to Deg, min, Seconds format.
     * @param coordinate The location coordinate
     * @param isLatitude Specifies if the coordinate value is latitude or longitude
     * @return the formatted coordinate
     */
    private String formatCoordinate(Double coordinate, boolean isLatitude )
    {
        String result = null;
        String direction;
        String latDeg = null;
        String latMin = null, latSec = null;
        try
        {
        	if(isLatitude)
        		direction = "N";
        	else
        		direction = "E";
        	
        	if(coordinate<0) {
        		coordinate = Math.abs(coordinate);
        		
        		if(isLatitude)
               		direction = "S"; 
               	else
               		direction = "W"; 
        	}
        	
            double dblMin, dblSec, dblRem;
            
            // Separate Degrees, Minutes and Seconds from the given coordinate value
            latDeg = Integer.toString((int)(coordinate.doubleValue()));
            // The coordinate is non-negative here, so intValue truncation gives the whole degrees.
            dblRem = (coordinate - coordinate.intValue());
            dblMin = dblRem * 60;        
            latMin = Integer.toString((int)dblMin);
            dblSec = (dblMin - (int)dblMin) * 60;
            DecimalFormat nf = new DecimalFormat("#.#");
            latSec = nf.format(dblSec);
            // Final result string
            result = latDeg + "\u00B0" + latMin + "\'" + latSec + "\'\' " + direction;
        }
        catch(Exception e)
        {
            result = Double.toString(coordinate);
        }
        return result;
    }
	
	void completeStudy(boolean complete) {
		
		if(complete) {
			// On invalid input the database is reset and the screen stays open. The toast lists
			// every check that failed.
			if(validateInput()) {
				logger.logEntry("Create Study Activity", "The data is valid for Work Sampling Study. Saving and Continuing");
				// saveStudyData stamps the photo and fills in the study fields, and it runs before
				// commit.
				saveStudyData();
				setResult(RESULT_OK);
				getApp().queueCurrentStudy();
			} else {
				getApp().playAlertTone();
				Toast.makeText(this, errorMessage, Toast.LENGTH_SHORT).show();
				return;
			}
		} else {
			// Discard Everything
			getApp().cancelCurrentStudy();
			setResult(RESULT_CANCELED);
		}
		finish();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
	    super.onActivityResult(requestCode, resultCode, data);
	    switch(requestCode) 
	    {
	    	// Request code 1 is the one passed to startCapture in onClick.
	    	case 1:
	    		if(resultCode == Activity.RESULT_OK){
	    			onPhotoResult(data);
	    		}
	    		break;
	    	default:
	    		break;
	    }
	 }
	
	/**
	 * On Photo Result
	 * @param intent The intent parameter
	 */
	protected void onPhotoResult(Intent intent)
	{
		handlePhotoResult(intent);
	}
	
	private void handlePhotoResult(Intent intent) {
		try {
		      if(intent!=null)
		      {
		    	  Bitmap bitmap = (Bitmap) intent.getExtras().get("data");
		    	  // The returned bitmap is written only when no file exists yet at the photo path.
		    	  if(!photoHelper.photoExists(photoHelper.getPhotoFile())) {
		    		  photoHelper.saveBitmap(bitmap, photoHelper.getPhotoFile());
		    	  }
		      }
		      // This is set even when the intent is null, as long as nothing threw.
		      photoTaken = true;
		      onPhotoCaptured(photoHelper.getPhotoFile());
		} catch(Exception e) {
			Toast.makeText(this, "The Bitmap was not saved or Photo was not captured", Toast.LENGTH_SHORT).show();
			this.logger.logEntry("Create Study Activity", "Exception on processing Photo Activity result" + e.toString());
			e.printStackTrace();
		}
	}
	
	@Override
	public void onBackPressed() {
		onCancelClicked();
	}
	
	
	private void onPhotoCaptured(File photoFile) {
		// Disable the ImageView
		photoView.setEnabled(false);
		showPhotoPreview(photoFile);
	}
	
	/**
	 * Show the captured photo in the ImageView
	 * @param photoFile The photo file
	 */
	public void showPhotoPreview(File photoFile) {
		photoView.setAdjustViewBounds(true);
		photoView.setBackgroundDrawable(null);
		Drawable photoDrawable = Drawable.createFromPath(photoFile.getAbsolutePath());
		photoView.setImageDrawable(photoDrawable);
		photoView.setMaxHeight(50);
		photoView.setMaxWidth(50);
		photoView.refreshDrawableState();
	}
	
	private void setupListeners() {
		cancelButton.setOnClickListener(this);
		saveButton.setOnClickListener(this);
		photoView.setOnClickListener(this);
		studyNameEdit.requestFocus();
		updateDateTime();
	}
	
	
	/**
	 * Photo Function Calls
	 */
	
	private void setPhotoFileName(File photofile) {
		studyData.setPhoto(photofile.getName());
	}
	
	/**
	 * On Click Events
	 */
	@Override
	public void onClick(View v) {
		switch(v.getId())
		{
			case R.id.iv_csstudyphoto:
				getApp().playPromptTone();
				photoHelper.startCapture(this, 1);
				break;
				
			case R.id.btn_cssavestudy:
				onSaveClicked();
				break;
				
			case R.id.btn_cscancelstudy:
				onCancelClicked();
				break;
		}	
	}
	
	private void updateDateTime() {
		Date date = new Date();
		DateFormat dateTimeFormatter = DateFormat.getDateTimeInstance();
		dateTimeValue = dateTimeFormatter.format(date);
		dateTimeText.setText(dateTimeValue);
	}
	
	private void onSaveClicked() {
		completeStudy(true);
	}
	
	private void onCancelClicked() {
		logger.logEntry("Create Study Activity", "cancelling the Create Study Activity");
		showConfirmDialog(getString(R.string.alert_cancelstudy), getString(R.string.yes), getString(R.string.no));
	}
	/**
	 * Custom Alert Functions
	 */
	public void showConfirmDialog(String message, String strpositive, String strnegative) {
		AlertDialog.Builder confirmDialog = new AlertDialog.Builder(this);
		confirmDialog.setMessage(message);
		confirmDialog.setCancelable(false);
		confirmDialog.setPositiveButton(strpositive, new PositiveClickListener(this, strpositive));
		confirmDialog.setNegativeButton(strnegative, new NegativeClickListener(this, strnegative));
		confirmDialog.create();
		confirmDialog.show();
	}
	
	@Override
	public void finish() {
		// Stop the GPS Listeners
		locationManager.removeUpdates(this);
		// gpsListening ensures the status listener is removed only once, whether a fix arrived
		// first or the screen is closing.
		if(this.gpsListening) {
    		locationManager.removeGpsStatusListener(gpsStatusListener);
    		gpsListening = false;
    	}
		super.finish();
	}

	@Override
	protected void onDestroy() {
		// A screen destroyed without finish, as on rotation, stops the GPS listeners here.
		locationManager.removeUpdates(this);
		if(this.gpsListening) {
			locationManager.removeGpsStatusListener(gpsStatusListener);
			gpsListening = false;
		}
		super.onDestroy();
	}
	
	private void stampPhoto() {
		
		// Any existing file with the same name is deleted first, so the stamped photo replaces it.
		// This can return null when the photo directory cannot be created.
		File photoFile = createPhotoFile();
		// Make the bitmap info
		String photoInfo = studyData.getFormattedDate()+", "+studyNameEdit.getText().toString()+", "+studyData.getUser();
		DecimalFormat decFormat = new DecimalFormat("#.####");
		String gpsInfo="";
		// Latitude and Longitude
		if(lastLocation!=null) {
			gpsInfo = "Lat: "+formatCoordinate(lastLocation.getLatitude(), true)+
					", Long: "+formatCoordinate(lastLocation.getLongitude(), false)+
					", Alt: "+decFormat.format(lastLocation.getAltitude());
		} else {
			// Default coordinates when no location is known
			gpsInfo = "Lat: "+formatCoordinate(17.5, true)+
					", Long: "+formatCoordinate(78.0, false)+
					", Alt: "+decFormat.format(500.0);
		}
		try {
			// Save the newly stamped photo
			if(photoHelper.stampAndSave(photoFile, 1024, 1024, photoInfo, gpsInfo)) {
				setPhotoFileName(photoFile);
			} else {
				Toast.makeText(this, "The Photo was not captured and saved correctly", Toast.LENGTH_SHORT).show();
			}
		} catch(Exception e) {
			Toast.makeText(this, "The Bitmap was not saved or Photo was not captured", Toast.LENGTH_SHORT).show();
			this.logger.logEntry("Create Study Activity", "Exception on processing Photo Activity result" + e.toString());
			e.printStackTrace();
		}
	}
	
	private File createPhotoFile() {
		String filename = "";
		File imageFile = null;
		try {
		    File mediaStorageDir = studyData.getPhotoDir();
		    if (!mediaStorageDir.exists()) {
		    	logger.logEntry("Create Study Activity", "The Photo Directory does not exist. Creating a new one.");
		    	try {
		    		mediaStorageDir.mkdirs();
		    	} catch(Exception e) {
		    		logger.logEntry("Create Study Activity", "Error in creating the external directory, "+mediaStorageDir.getAbsolutePath()+". Exception: "+e.toString());
		    		return null;
		    	}
		    }

	    	// Individual Photo File Name
	    	photoBaseName = studyData.getStudyId()+"_photo";
	    	filename = photoBaseName;
	    	// Format 1 gives ".jpg", 2 gives ".png", and any other value gives ".jpg". For
	    	// example, study id 12 gives "12_photo.jpg".
	    	switch(photoFormat) {
			case 1:
				filename += ".jpg";
				break;
			case 2:
				filename += ".png";
				break;
			default:
				filename += ".jpg";
				break;
	    	}
		    imageFile = new File(mediaStorageDir, filename);
		    if(imageFile.exists()) {
		    	imageFile.delete();
		    }
		}
		catch (Exception e) {
		    Log.e("ERROR", e.toString());
		    e.printStackTrace();
		}
		return imageFile;
	}
	
	private void saveStudyData() {
		// Stamp the photo
		stampPhoto();
		
		studyData.setStudyName(studyNameEdit.getText().toString());
		studyData.setLocationName(locationEdit.getText().toString());
		studyData.setDescription(descriptionEdit.getText().toString());
		// GPS Location
		studyData.setPosition(new LocationRecord(studyNameEdit.getText().toString(), lastLocation));
		// Test Data
		studyData.setTestData(testDataCheck.isChecked());
		
		getApp().playAckTone();
	}
	
	private boolean validateInput() {
		boolean inputValid = true;
		errorMessage = "";
		// Study Name, Location and Description should not be empty
		if(studyNameEdit.getText().toString().trim().length()<=0 || locationEdit.getText().toString().trim().length()<=0 || descriptionEdit.getText().toString().trim().length()<=0) {
			errorMessage += "Please enter the data for Study Name, Description or Location\n";
			inputValid = false;
		}
		
		if(!gpsFixed) {
			errorMessage += "Please Wait until the GPS Location is Fixed\n";
			inputValid = false;
		}
		
		if(!photoTaken) {
			errorMessage += "Please Take a Photograph of the Study\n";
			inputValid = false;
		}
		
		return inputValid;
	}
	
	/**
	 * GPS Event Handlers
	 */
	private void startGps() {
		locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
		// Update the GPS
    	try { 
    		// getting GPS status
        	this.gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            //Request location updates
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this);
        	locationManager.addGpsStatusListener(this.gpsStatusListener);
        	this.gpsListening = true;
        } catch(Exception  e) {
        	logger.logEntry("Create Study Activity", "Exception enabling GPS Provider and updates");
        	// If registration failed, neither listener is active, although finish still calls
        	// removeUpdates.
        	this.gpsEnabled = false;
        	this.gpsListening = false;
        }
    	
     
        
        // The last known GPS location, or else the network location, only seeds lastLocation;
        // gpsFixed stays false until a live update arrives.
        lastLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        if (lastLocation == null) {
        	lastLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		}
        
        if(!this.gpsEnabled) {
        	// No GPS Provider is available. Notify the User
        	gpsInfoText.setText(getResources().getString(R.string.wbgpserrmsg));
        }
        
        // No Fix Yet
        gpsFixed = false;
	}
	
	/**
	 * Update GPS Information in a text view.
	 */
	private void updateGpsInfo() {
        Spanned locationMessage;
        // Latitude and Longitude
		if(lastLocation!=null) {
			locationMessage = Html.fromHtml("Lat: "+formatCoordinate(lastLocation.getLatitude(), true)+
					", Long: "+formatCoordinate(lastLocation.getLongitude(), false));
		} else {
			// Default coordinates when no location is known
			locationMessage = Html.fromHtml("Lat: "+formatCoordinate(17.5, true)+
					", Long: "+formatCoordinate(78.0, false));
		}
        gpsInfoText.setText(locationMessage);
    }

	/**
     * GPS Event Listeners
     */
    @Override
    public void onLocationChanged(Location location)
    {
        //Stop Listening for GPS status. Remove the status listener
    	if(this.gpsListening) {
    		// The first fix removes the status listener; later fixes only refresh lastLocation and
    		// the text.
    		locationManager.removeGpsStatusListener(gpsStatusListener);
    		gpsListening = false;
    	}
    	lastLocation = location;
    	// A Fix is obtained
    	gpsFixed = true;
    	// Enable the Save button
    	saveButton.setEnabled(true);
    	updateGpsInfo();
    }


    @Override
    public void onProviderDisabled(String provider)
    {
    	if(LocationManager.GPS_PROVIDER.equals(provider)) {
    		// GPS Provider is Disabled
    		gpsInfoText.setText(getResources().getString(R.string.wbgpserrmsg));
    	}
    }


    @Override
    public void onProviderEnabled(String provider)
    {
    	if(LocationManager.GPS_PROVIDER.equals(provider)) {
    	}
    }


    @Override
    public void onStatusChanged(String provider, int status, Bundle extras)
    {
    	if(LocationManager.GPS_PROVIDER.equals(provider)) {
    		switch (status) {
	        case LocationProvider.OUT_OF_SERVICE:
	        	gpsInfoText.setText("The status for "+provider+" Provider is Changed. The current status is: "+"OUT_OF_SERVICE");
	            break;
	        case LocationProvider.TEMPORARILY_UNAVAILABLE:
	        	gpsInfoText.setText("The status for "+provider+" Provider is Changed. The current status is: "+"TEMPORARILY_UNAVAILABLE");
	            break;
    		}
    	}
    }
    
    //GPS Status Listener
    protected int status = 0;
    public final GpsStatus.Listener gpsStatusListener = new GpsStatus.Listener() {
    	
    	@Override
    	public void onGpsStatusChanged(int event) {
    	}
    };
}
