package com.tormevik.worksampler;

import android.app.Activity;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Records one audio clip of at most maxDurationSeconds into the "AudioDir" directory, named from
 * the "AudioFileName" extra plus ".mp4". It returns RESULT_OK on save and RESULT_CANCELED on
 * cancel or back.
 */
public class MSpaceAudioActivity extends LoggingActivity implements MediaPlayer.OnCompletionListener, MediaRecorder.OnInfoListener, View.OnClickListener {

	private TextView headerText, titleBar;
	private Button recordButton, playButton, saveButton, cancelButton;
	private TextView recordStatusText, playStatusText;
	private EditText fileNameEdit;
	
	private String audioDirectory;
	private int maxDurationSeconds;
	
	private MediaPlayer mediaPlayer = null;
	private MediaRecorder mediaRecorder = null;
	
	/**
	 * An armed flag that is true means the next toggle starts. It flips after every toggle, so it
	 * should change only inside toggleRecording or togglePlayback.
	 */
	private boolean recordArmed = true;
	private boolean playArmed = true;
	private boolean recording = false;
	private boolean playing = false;
	private String outputPath = null;
	private boolean recordingSaved = false;

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.activity_mspace_audio);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.mspace_titlebar);
		
		titleBar = (TextView)findViewById(R.id.tv_titlebar);
		titleBar.setText(getString(R.string.app_name)+" : "+getString(R.string.audio));
		headerText = (TextView)findViewById(R.id.tv_header);
		headerText.setText(getString(R.string.appinfo));
		headerText.setTextSize(20);
		
		// Keep the Screen On
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		
		recordButton = (Button)findViewById(R.id.btn_mspacerecord);
		playButton   = (Button)findViewById(R.id.btn_mspaceplay);
		recordStatusText = (TextView)findViewById(R.id.tv_mspacerec);
		playStatusText = (TextView)findViewById(R.id.tv_mspaceplay);
		saveButton = (Button)findViewById(R.id.btn_mspacesave);
		cancelButton = (Button)findViewById(R.id.btn_mspacecancel);
		recordButton.setOnClickListener(this);
		playButton.setOnClickListener(this);
		saveButton.setOnClickListener(this);
		cancelButton.setOnClickListener(this);
		playButton.setEnabled(false);
		
		fileNameEdit = (EditText)findViewById(R.id.et_mspacefilename);
		fileNameEdit.setEnabled(false);
		
		Bundle extras = getIntent().getExtras();
		audioDirectory = extras.getString("AudioDir");
		fileNameEdit.setText(extras.getString("AudioFileName"));
		
		File recordDir = new File(audioDirectory);
		if(!recordDir.exists()) {
			logger.logEntry("MSpace Audio Activity", "No Audio directory. Exiting");
			Toast.makeText(this, "No Audio directory. Exiting the Audio Recording mode", Toast.LENGTH_SHORT).show();
			// finish() only schedules the close, so the rest of onCreate still runs.
			this.finish();
		}
		
		maxDurationSeconds = 90;
	}
	
	/**
	 * A running recorder or player is stopped through its toggle, which keeps the button, label
	 * and armed flag in step. An idle one is only released.
	 */
	private void stopMedia() {
        if (mediaRecorder != null) {
        	if (recording)
        		toggleRecording();
        	else {
        		mediaRecorder.release();
        		mediaRecorder = null;
        	}
        }
        
        if(mediaPlayer!=null) {
        	if (playing)
        		togglePlayback();
        	else {
        		mediaPlayer.release();
        		mediaPlayer = null;        		
        	}
        }
	}
	
    @Override
    public void onPause() {
        super.onPause();
        // Leaving the foreground ends any recording or playback.
        stopMedia();
    }
    
    @Override
    public void onBackPressed() {
    	this.setResult(Activity.RESULT_CANCELED);
		finishWithCleanup(false);
    }
    
    /** 
     * Finish the activity
     * @param saved : Recording saved or not. On false, the file is deleted.
     */
    private void finishWithCleanup(boolean saved)
    {
    	stopMedia();
    	// recordingSaved becomes true once a recorder has prepared, so outputPath is set here. The
    	// file is kept only when the user saved.
    	if(recordingSaved) {
	    	File recordedFile = new File(outputPath);
	    	if(!saved && recordedFile.exists()) {
	    		recordedFile.delete();
	    	}
    	}
    	this.finish();
    }
	
	
	// Callbacks
	@Override
	public void onClick(View v) {
		if(v.getId() == R.id.btn_mspacerecord) {
			toggleRecording();
		}
		
		if(v.getId() == R.id.btn_mspaceplay) {
			togglePlayback();
		}
		
		if(v.getId() == R.id.btn_mspacesave) {
			this.setResult(RESULT_OK);
			finishWithCleanup(true);
		}
		
		if(v.getId() == R.id.btn_mspacecancel) {
			this.setResult(Activity.RESULT_CANCELED);
			finishWithCleanup(false);
		}
	}
	
	/**
	 * Start or Stop Recording
	 */
    private void toggleRecording() {
        // The flag is passed before it flips: true starts recording and false stops it.
        setRecordingState(recordArmed);
        if(recordArmed) {
            recordButton.setBackgroundResource(R.drawable.stop_audio);
            recordStatusText.setText(getResources().getString(R.string.stop));
        } else {
            recordButton.setBackgroundResource(R.drawable.record_audio);
            recordStatusText.setText(getResources().getString(R.string.record));
        }
        recordArmed = !recordArmed;	
    }

    private void setRecordingState(boolean recordingState) {
        if (recordingState) {
            startRecording();
        } else {
            stopRecording();
        }
    }
    
    /**
     * Start Recording
     */
    private void startRecording() {
    	mediaRecorder = new MediaRecorder();
		mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
		mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
		mediaRecorder.setOutputFile(resolveOutputPath());
		mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
		// MediaRecorder takes milliseconds, so 90 s becomes 90000 ms. Reaching the limit arrives
		// in onInfo, which stops the recording.
		mediaRecorder.setMaxDuration(maxDurationSeconds*1000);
		mediaRecorder.setOnInfoListener(this);

		try {
			mediaRecorder.prepare();
			recordingSaved = true;
			mediaRecorder.start();
			recording = true;
		} catch (IOException e) {
			Log.e("MSpace Audio Activity", "prepare() failed");
			// Nothing records, so the next toggle has nothing to stop.
			mediaRecorder.release();
			mediaRecorder = null;
		}
        
	}

    
    /**
     * Stop Recording
     */
	private void stopRecording() {
		if(recording) {
			mediaRecorder.stop();
			mediaRecorder.release();
			mediaRecorder = null;
			recording = false;
			// Playback becomes available only after a recording has been stopped, so outputPath names
			// a finished file.
			playButton.setEnabled(true);
		}
	}
	
	private String resolveOutputPath() {
		fileNameEdit.setEnabled(false);
		String fileName = fileNameEdit.getText().toString();
		// A new recording under the same name reuses the path and overwrites the earlier file. For
		// example, the name "a1" with directory "d" gives "d/a1.mp4". The test is a substring
		// match on the whole path.
		if(outputPath != null && outputPath.contains(fileName)) {
			return outputPath;
		} else {
			fileName = fileName+".mp4";
			outputPath = audioDirectory+File.separator+fileName;
			return outputPath;
		}
	}
	
	/**
	 * Start or Stop Playback
	 */
    private void togglePlayback() {
    	setPlaybackState(playArmed);
        if(playArmed) {
            playButton.setBackgroundResource(R.drawable.stop_audio);
            playStatusText.setText(getResources().getString(R.string.stop));
        } else {
            playButton.setBackgroundResource(R.drawable.play_audio);
            playStatusText.setText(getResources().getString(R.string.play));
        }
        playArmed = !playArmed;	
    }
    
    private void setPlaybackState(boolean playingState) {
		if (playingState) {
	        startPlayback();
	    } else {
	        stopPlayback();
	    }
	}
    
	private void startPlayback() {
		mediaPlayer = new MediaPlayer();
		// Set before prepare, so a player that failed to open is still released through the toggle.
		playing = true;
		try {
			// Plays the most recently recorded file.
			mediaPlayer.setDataSource(outputPath);
			mediaPlayer.setOnCompletionListener(this);
			mediaPlayer.prepare();
			mediaPlayer.start();
		} catch (IOException e) {
			Log.e("MSpace Audio Activity", "prepare() failed");
		}
	}
	
	private void stopPlayback() {
		mediaPlayer.release();
		mediaPlayer = null;
		playing = false;
	}
	

	/**
	 * Playback Completed Callback
	 */
	@Override
	public void onCompletion(MediaPlayer mp) { 
		// At the natural end the toggle is flipped back, so the button shows play again and the
		// player is released.
		togglePlayback();
	}


	/**
	 * Recorder Callback
	 */
	@Override
	public void onInfo(MediaRecorder mr, int what, int extra) {
		switch(what) {
		// Only the duration limit is acted on; other recorder info is ignored.
		case MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED:
			toggleRecording();
			break;
		default:
			break;
		}
	}	
}
