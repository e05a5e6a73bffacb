/*
 * Tallies one sampling session: three counters for VA, NVAN and NVA samples, start and end times
 * kept both as Date and as MM/dd/yyyy HH:mm:ss strings, remarks, and optional photo and audio file
 * names inside directories supplied by the study. The package constructor starts a fresh session,
 * and the public one rebuilds a stored one. Each add method records which counter it raised, so
 * undoLastSample lowers that one.
 */
package com.tormevik.worksampler;

import android.util.Log;

import java.io.File;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class StudySession {

	//Properties
	protected String logTag;
	// Data Members
	private String studyId;
	private String sessionName;
	private String key;
	private String startTime;
	private String endTime;
	private int vaCount;
	private int nvanCount;
	private int nvaCount;
	private String remarks;
	private String photoFile;
	private String audioFile;
	private File photoDir;
	private File audioDir;
	private Date startDate;
	private Date endDate;
	private ObservationType lastKind;
	
	//Constructor
	StudySession(String studyId, File photoDir, File audioDir,
			String sessionName)
	{
		logTag = "WSSession";
		
		this.studyId = studyId;
		this.photoDir = photoDir;
		this.audioDir = audioDir;
		this.sessionName = sessionName;
		// reset runs last because the key it builds needs studyId and sessionName.
		reset();
	}
	
	/**
	 * Each time string is kept as given when it parses; otherwise the current time is used and
	 * formatted back, so the string and its Date agree. lastKind starts at VA, so an undo before
	 * any add lowers vaCount, e.g. from 5 to 4.
	 */
	public StudySession(String key, String studyId, File photoDir,
			File audioDir, String sessionName, String startTime,
			String endTime, int vaCount, int nvanCount, int nvaCount,
			String remarks, String photoFile, String audioFile) {
		super();
		
		logTag = "WSSession";
		
		this.studyId = studyId;
		this.photoDir = photoDir;
		this.audioDir = audioDir;
		this.sessionName = sessionName;
		this.key = key;
		
		DateFormat df = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
		try {
			this.startTime = startTime;
			this.startDate = df.parse(startTime);
		} catch (ParseException e) {
			Log.d(logTag,"Exception parsing the Start Date String from the DB: " +
					startTime);
			this.startDate = Calendar.getInstance().getTime();
			this.startTime = df.format(startDate);
		}
		
		try {
			this.endTime = endTime;
			this.endDate = df.parse(endTime);
		} catch (ParseException e) {
			Log.d(logTag,"Exception parsing the End Date String from the DB: " +
					endTime);
			this.endDate = Calendar.getInstance().getTime();
			this.endTime = df.format(this.endDate);
		}
		
		this.vaCount = vaCount;
		this.nvanCount = nvanCount;
		this.nvaCount = nvaCount;
		this.lastKind = ObservationType.WS_DIRECT_VA;
		this.remarks = remarks;
		this.photoFile = photoFile;
		this.audioFile = audioFile;
	}	
	
	private void reset()
	{
		vaCount = 0;
		nvanCount = 0;
		nvaCount = 0;
		lastKind = ObservationType.WS_DIRECT_VA;
		remarks = "";
		photoFile = null;
		audioFile = null;
		initStart();
	}
	
	private void initStart()
	{
		this.startDate = Calendar.getInstance().getTime();
		SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
		startTime = sdf.format(startDate);
		// For example, study id S and name Session2 give the key S_Session2.
		key = studyId + "_" + sessionName;
	}
	
	/**
	 * Sets the end to now; a second call overwrites the first.
	 */
	public void finish()
	{
		endDate = Calendar.getInstance().getTime();
		SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
		endTime = sdf.format(endDate);
	}
	
	public void setRemarks(String remarks)
	{
		this.remarks = remarks;
	}
	
	/**
	 * Deletes each file that exists and clears its name, so a second call does nothing.
	 */
	public void deleteFiles()
	{
		if(photoFile != null)
		{
			File f = new File(photoDir,photoFile);
			if(f.exists())
				f.delete();
			photoFile = null;
		}
		if(audioFile != null)
		{
			File f = new File(audioDir,audioFile);
			if(f.exists())
				f.delete();
			audioFile = null;
		}
	}

	public void setPhotoFile(String photoFile)
	{
		this.photoFile = photoFile;
	}

	public String getStudyId() {
		return studyId;
	}

	public void setAudioFile(String audioFile)
	{
		this.audioFile = audioFile;
	}

	public String getSessionName() {
		return sessionName;
	}

	public String getKey() {
		return key;
	}

	public String getStartTime() {
		return startTime;
	}

	public String getEndTime() {
		return endTime;
	}

	
	public int getVaCount() {
		return vaCount;
	}

	
	public int getNvanCount() {
		return nvanCount;
	}

	
	public int getNvaCount() {
		return nvaCount;
	}

	
	public String getRemarks() {
		return remarks;
	}

	
	public String getPhotoFile() {
		return photoFile;
	}

	
	public String getAudioFile() {
		return audioFile;
	}

	
	/**
	 * Returns the new count, e.g. 3 after the third addVa on a fresh session.
	 */
	public int addVa()
	{
		lastKind = ObservationType.WS_DIRECT_VA;
		return ++vaCount;
	}

	public int addNvan()
	{
		lastKind = ObservationType.WS_INDIRECT_NVAN;
		return ++nvanCount;
	}
	
	public int addNva()
	{
		lastKind = ObservationType.WS_IDLE_NVA;
		return ++nvaCount;
	}
	
	/**
	 * Undo leaves lastKind unchanged, so repeated undos keep lowering the same counter: after
	 * addVa then addNva, two undos lower nvaCount twice and leave vaCount alone. A counter at zero
	 * stays at zero.
	 */
	public void undoLastSample()
	{
		switch(lastKind)
		{	
			case WS_DIRECT_VA:
				if (vaCount > 0)
				{
					vaCount--;
				}
				break;
				
			case WS_INDIRECT_NVAN:
				if (nvanCount > 0)
				{
					nvanCount--;
				}
				break;
			
			case WS_IDLE_NVA:
				if (nvaCount > 0)
				{
					nvaCount--;
				}
				break;
		}
	}
	
}
