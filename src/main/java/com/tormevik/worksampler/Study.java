/*
 * Holds one work-sampling study: its metadata, position and committed sessions, plus the folder
 * under the app directory that keeps its CSV files, photos and audio. The short constructor makes
 * a new study, stamping the current time and creating the folders, while the long one rebuilds a
 * stored study and only points at its folders. Sessions go through startSession and then
 * commitSession or discardSession, with at most one open at a time. Commits, a non-empty
 * setSessions and setModified raise the modified flag, and save writes a study CSV and a sessions
 * CSV only while it is set.
 */
package com.tormevik.worksampler;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class Study {

	//Properties
	private String logTag = "WSStudy";
	// Data Members
	private String location;
	private String description;
	private String appVersion = "1.0";
	private String deviceId;
	private String studyId;
	private String studyName;
	private String folderName;
	private String currentFolderName;
	private String user;
	private Date studyDate;
	private String photo;
	/**
	 * save writes nothing while this is false and clears it after a write attempt.
	 */
	private boolean modified;
	private boolean testData;
	private LocationRecord position;
	private File appDir;
	/**
	 * These are null when appDir was missing at setup; for a new study whose folder already
	 * existed, photoDir and audioDir also stay null.
	 */
	private File studyDir;
	private File photoDir;
	private File audioDir;
	private FileLogger logger; 
	private StudyType studyType;
	/**
	 * Holds StudySession objects in commit order; writeSessionsCsv casts every element, so nothing
	 * else may be put in it.
	 */
	private ArrayList sessions;
	/**
	 * Holds the session started but not yet committed or discarded, and is null when none is open.
	 */
	private StudySession currentSession;
	//Constructor
	public Study(String appVersion,String deviceId,File appDir,FileLogger logger,String user,StudyType studyType)
	{
		super();
		this.appVersion=appVersion;
		this.deviceId = deviceId;
		this.appDir = appDir;
		this.logger = logger;
		this.user = user;
		this.studyType = studyType;
		// This must run after deviceId, appDir, logger and studyType are set, since it builds the
		// folder name from them and creates the folders under appDir.
		initDefaults();
	}

	/**
	 * Rebuilds a stored study. studyDate must follow the MM/dd/yyyy HH:mm:ss pattern that
	 * getFormattedDate writes; an unparsable value is logged and replaced by the current time,
	 * which also changes the folder name. Sessions start as an empty list until setSessions
	 * supplies them.
	 */
	public Study(String appVersion, String deviceId, File appDir, FileLogger logger, String user,StudyType studyType,
			String studyId, String studyDate, String studyName, String siteName, String description,
				String photoName, LocationRecord position, int sessionCount)
	{
		super();

		this.appVersion = appVersion;
		this.deviceId = deviceId;
		this.appDir = appDir;
		this.logger = logger;
		this.user = user;
		this.studyType = studyType;
		this.studyName = studyName;
		this.studyId = studyId;
		DateFormat df = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
		try {
			this.studyDate = df.parse(studyDate);
		} catch (ParseException e) {
			logger.logEntry(logTag,"Exception parsing the Date String from the DB: " +
					studyDate);
			this.studyDate = Calendar.getInstance().getTime();
		}
		// This runs after studyDate is set because the folder name is built from it; false only
		// points the directory fields at the folder, creating and deleting nothing.
		updateFolderName(false);
		this.location = siteName;
		this.description = description;
		this.photo = photoName;
		this.position = position;
		this.sessions = new ArrayList();
	}

	/**
	 * Removes dir and everything under it depth-first, because File.delete only removes empty
	 * directories.
	 */
	private void deleteDirectory(File dir)
	{
		File[] files = dir.listFiles();
		for(File file : files)
		{
			if(file.isDirectory())
				deleteDirectory(file);
			else
				file.delete();
		}
		dir.delete();
	}


	/**
	 * Writes content to studyDir/<filePrefix>.csv, creating studyDir if needed and replacing any
	 * earlier file of that name. It returns true only when the write ends without an exception,
	 * and logs the exception otherwise.
	 */
	private boolean writeCsvFile(String filePrefix, String content)
	{
		boolean result = false;
		if(!studyDir.exists())
		{
			try {
				studyDir.mkdirs();
			}
			catch(Exception e)
			{
				logger.logEntry(logTag,"Error in creating the external directory, " + studyDir.getPath() + ". Exception: "
						+ e.toString());
				return false;
			}
		} 
		File file = new File(studyDir,filePrefix + ".csv");
		try {
			if(file.exists())
				file.delete();
			file.createNewFile();
			FileOutputStream fOutput = new FileOutputStream(file);
			// No charset is given, so the text is encoded in the platform default charset.
			OutputStreamWriter osWriter = new OutputStreamWriter(fOutput);
			osWriter.append(content);
			osWriter.flush();
			osWriter.close();
			fOutput.flush();
			fOutput.close();    				
			result = true;
		} catch (Exception e) {
			logger.logEntry(logTag,
					"Error in writing to CSV file, " + file.getPath() + 
					". Exception: " + e.toString());
		}
		return result;
	}

	/**
	 * One CSV field: a value holding a comma, a quote or a line break is put in quotes, with its
	 * own quotes doubled, so it stays one column. Any other value is written as it is.
	 */
	private static String csvField(String value)
	{
		if(value == null || !value.matches("(?s).*[,\"\r\n].*"))
			return value;
		// For example, say "hi", then becomes "say ""hi"", then".
		return "\"" + value.replace("\"", "\"\"") + "\"";
	}

	 /**
	  * Names the folder with a type prefix, the study date in yyyy_MM_dd_HH_mm_ss form and the
	  * device id, giving CT_yyyy_MM_dd_HH_mm_ss_<device id> for construction. WS_STUDY_INFRA gets
	  * IN_, WS_STUDY_ROADS gets RD_, and any other type gets CT_. With init true the folders are
	  * made on disk; otherwise the fields are only pointed at them.
	  */
	 private void updateFolderName(boolean init)
	    {
	    	// Format the study date to create the folder name.
	    	SimpleDateFormat sdf = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss");
	    	if(studyType == StudyType.WS_STUDY_CONSTRUCTION)
	    		folderName = "CT_" + sdf.format(studyDate) + "_" + deviceId;
	    	else if(studyType == StudyType.WS_STUDY_INFRA)
	    		folderName = "IN_" + sdf.format(studyDate) + "_" + deviceId;
	    	else if(studyType == StudyType.WS_STUDY_ROADS)
	    		folderName = "RD_" + sdf.format(studyDate) + "_" + deviceId;
	    	else
	    		folderName = "CT_" + sdf.format(studyDate) + "_" + deviceId;
	    	currentFolderName = this.folderName;

	    	if(init)
	    		createDirectories();
	    	else
	    		assignDirectories();
	    }


	/**
	 * studyDate is stamped before updateFolderName and getIdDateStamp read it, and studyDir is
	 * nulled first so createDirectories has no earlier folder to delete. The id joins name, date
	 * stamp and device id, with all whitespace removed.
	 */
	private void initDefaults()
	{
		studyName = "Default";
		studyId = null;
		modified = false;
		studyDir= null;
		photoDir = null;
		audioDir = null;
		studyDate = Calendar.getInstance().getTime();
		updateFolderName(true);
		studyId = studyName + getIdDateStamp() + this.deviceId;
		studyId = studyId.replaceAll("\\s",""); 
		sessions = new ArrayList();
		position = new LocationRecord();
	}

	/**
	 * Makes appDir/<folderName> with Photo and Audio subfolders, first deleting a studyDir left
	 * from an earlier call. If appDir is missing, all three fields are left null. Photo and Audio
	 * are set up only when the study folder did not exist yet. Creation errors are logged and the
	 * remaining steps still run.
	 */
	private void createDirectories()
	{
		logger.logEntry(logTag,"Before Creating Study directory structure");
		if ((studyDir != null) && (studyDir.exists()))
		{
			deleteDirectory(studyDir);
			studyDir = null;
		}

		if (!appDir.exists())
		{
			logger.logEntry(logTag,"The Application Directory Does not exist. Returning without creating Directory Structure");
			studyDir = null;
			photoDir = null;
			audioDir = null;
			return;
		}
		studyDir = new File(appDir,folderName);
		if(!studyDir.exists())
		{
			try {
				studyDir.mkdirs();
			}
			catch(Exception e)
			{
				logger.logEntry(logTag,"Error in creating the Study directory, " + studyDir.getAbsolutePath() + ". Exception: "
						+ e.toString());
			}

			photoDir = new File(studyDir,"Photo");
			if(photoDir.exists())
				deleteDirectory(photoDir);

			try {
				photoDir.mkdirs();
			}
			catch(Exception e)
			{
				logger.logEntry(logTag,"Error in creating the external directory, " +
						photoDir.getAbsolutePath() + ". Exception: " + e.toString());
			}

			audioDir = new File(studyDir,"Audio");
			if(audioDir.exists())
				deleteDirectory(audioDir);

			try {
				audioDir.mkdirs();
			}
			catch(Exception e)
			{
				logger.logEntry(logTag,"Error in creating the external directory, " +
						audioDir.getAbsolutePath() + ". Exception: " + e.toString());
			}
			logger.logEntry(logTag,"After Creating Study directory structure");
		}
	}

	/**
	 * Points the three fields at appDir/<folderName> and its Photo and Audio subfolders without
	 * checking or creating anything on disk; they are null when appDir is missing.
	 */
	private void assignDirectories()
	{
		logger.logEntry(logTag,"Before Initializing Study directory structure");
		if (!appDir.exists())
		{
			logger.logEntry(logTag,"The Application Directory Does not exist. Returning without creating Directory Structure");
			studyDir = null;
			photoDir = null;
			audioDir = null;
			return;
		}
		studyDir = new File(appDir,folderName);
		photoDir = new File(studyDir,"Photo");
		audioDir = new File(studyDir,"Audio");

		logger.logEntry(logTag,"After Initializing Study directory structure");
	}

	/**
	 * Returns false with nothing written when the study is unchanged. Otherwise it writes the
	 * study CSV, then the sessions CSV only if the first succeeded, and returns true only when
	 * both were written. After a write attempt, modified is cleared even if a write failed, so a
	 * later save writes nothing until the study is marked modified again.
	 */
	private boolean saveIfModified()
	{
		boolean result = false;

		if(!modified)
		{
			result = false;
			logger.logEntry(logTag,"Before Saving the Survey directory to file: " +
					studyDir.getName());
			return false;
		}
		else
		{
			if((result = writeStudyCsv()))
				result = writeSessionsCsv();
		}

	    modified = false;
	    logger.logEntry(logTag,"After Saving the Survey directory: " + studyDir.getName());
		return result;
	}
	
	/**
	 * Writes a header and one data row to <prefix>Study_<studyId>.csv, with the CT_, IN_ or RD_
	 * prefix picked as in updateFolderName. Free-text fields pass through csvField. The type name,
	 * app version and device id are written as they are, and the date pattern and number format
	 * add no commas.
	 */
	private boolean writeStudyCsv()
	{
		// Up to six fraction digits with no trailing zeros: 12.3456789 gives "12.345679" and 5.0
		// gives "5". The point is the separator in every locale, since a comma splits the column.
		DecimalFormat df = new DecimalFormat("###.######", new DecimalFormatSymbols(Locale.US));
		boolean result = false;
		String header = "Study ID, Study Type, Study Name, Date Time, User, App Version, Device ID, Study Location, Study Description, Study Photo, Latitude, Longitude, Altitude, Test Data\n";
	
		String str = header;
		str += csvField(studyId) + ",";
		str += studyType + ",";
		str += csvField(studyName) + ",";
		str += getFormattedDate() + ",";
		str += csvField(user) + ",";
		str += appVersion + ",";
		str += deviceId + ",";
		str += csvField(location) + ",";
		str += csvField(description) + ",";
		str += csvField(photo) + ",";
		// position must not be null here.
		str += df.format(position.getLatitude()) + ",";
		str += df.format(position.getLongitude()) + ",";
		str += df.format(position.getAltitude()) + ","; 
		str += (testData) ? "TRUE" : "FALSE\n";

		String fileNameStr = "Study_";
		if(studyType == StudyType.WS_STUDY_CONSTRUCTION)
			fileNameStr = "CT_" + fileNameStr + studyId;
		else if(studyType == StudyType.WS_STUDY_INFRA)
			fileNameStr = "IN_" + fileNameStr + studyId;
		else	if(studyType == StudyType.WS_STUDY_ROADS)
			fileNameStr = "RD_" + fileNameStr + studyId;
		else
			fileNameStr = "CT_" + fileNameStr + studyId;
		result = writeCsvFile(fileNameStr,str);
		return result;
	}

	/**
	 * Writes one row per committed session to <prefix>Sessions_<studyId>.csv, with times as
	 * MM/dd/yyyy HH:mm:ss strings and counts as plain integers. With no sessions it writes nothing
	 * and returns false, so save reports false for a study without sessions even after the study
	 * file was written.
	 */
	private boolean writeSessionsCsv()
	{
		boolean result = false;

		if(sessions.size() == 0)
		{
			result = false;
			return result;
		}

		String header = "Study ID, SessionID, Session Name, Start Date Time, End Date Time, VA Count, NVAN Count, NVA Count, Session Remarks, Session Photo, Session Audio\n";
	
		String str = header;
		for(Object o: sessions)
		{
			StudySession s = (StudySession)o;

			// Each row gets the study's current id, which differs from the id inside the session
			// key if the name changed after the session started.
			str += csvField(studyId) + ",";
			str += csvField(s.getKey()) + ",";
			str += csvField(s.getSessionName()) + ",";
			str += s.getStartTime() + ",";
			str += s.getEndTime() + ",";
			str += Integer.toString(s.getVaCount()) + ",";
			str += Integer.toString(s.getNvanCount()) + ",";
			str += Integer.toString(s.getNvaCount()) + ",";
			str += csvField(s.getRemarks()) + ",";
			str += csvField(s.getPhotoFile()) + ",";
			str += csvField(s.getAudioFile()) + "\n";
		}
		
		String fileNameStr = "Sessions_";
		if(studyType == StudyType.WS_STUDY_CONSTRUCTION)
			fileNameStr = "CT_" + fileNameStr + studyId;
		else if(studyType == StudyType.WS_STUDY_INFRA)
			fileNameStr = "IN_" + fileNameStr + studyId;
		else	if(studyType == StudyType.WS_STUDY_ROADS)
			fileNameStr = "RD_" + fileNameStr + studyId;
		else
			fileNameStr = "CT_" + fileNameStr + studyId;
		result = writeCsvFile(fileNameStr,str);
		return result;
	}

	/**
	 * Deletes the study folder with all its files and drops the session list and position. The
	 * object is not usable afterwards: getSessionCount, startSession and save then hit null
	 * fields.
	 */
	public void cleanup()
	{
		logger.logEntry(logTag,"Before Cleaning up Study directory structure");
		if ((studyDir != null) && (studyDir.exists()))
		{
			deleteDirectory(studyDir);
			studyDir = null;
		}
		sessions.clear();
		sessions = null;
		position = null;
	}

	public void setPosition(LocationRecord position)
	{
		this.position = position;
	}

	public void setLocationName(String siteName)
	{
		this.location =siteName;
	}

	/**
	 * Keeps the given list itself and marks the study modified only when the list is non-empty.
	 */
	public void setSessions(ArrayList sessions)
	{
		this.sessions = sessions;
		if(this.sessions.size() > 0)
			this.modified = true;
	}

	public void setModified(boolean modified)
	{
		this.modified = modified;
	}

	/**
	 * Uses the same pattern that the long constructor parses, so a saved date reads back to the
	 * second.
	 */
	public String getFormattedDate()
	{
		DateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
		return dateFormat.format(studyDate);
	}

	public void setPhoto(String photoName)
	{
		this.photo = photoName;
	}

	public void setTestData(boolean testData)
	{
		this.testData = testData;
	}

	/**
	 * Formats month abbreviation, day, two-digit year, hour and minute in the default locale. With
	 * no seconds, two studies with the same name on one device within the same minute get the same
	 * id.
	 */
	public String getIdDateStamp()
	{
		DateFormat dateFormat = new SimpleDateFormat("MMMddyyHHmm");
		return dateFormat.format(studyDate);
	}

	/**
	 * Rebuilds studyId from the new name; sessions already started keep the id they were given,
	 * and the folder name stays the same.
	 */
	public void setStudyName(String name)
	{
		this.studyName = name;
		studyId = studyName + getIdDateStamp() + deviceId;
		studyId = studyId.replaceAll("\\s","");
	}

	public void setDescription(String desc)
	{
		this.description = desc;
	}

	/**
	 * studyDir must be non-null because its name is logged first; it is null when appDir was
	 * missing at setup or after cleanup.
	 */
	public boolean save()
	{
		boolean result = false;
		logger.logEntry(logTag, "Before Saving the Survey directory to file: " + studyDir.getName()); 
		result = saveIfModified();
		return result;
	}

	public String getStudyId()
	{
		return this.studyId;
	}

	public boolean isModified()
	{
		return this.modified;
	}

	public String getUser()
	{
		return this.user;
	}

	public StudyType getStudyType()
	{
		return this.studyType;
	}

	public String getStudyName()
	{
		return this.studyName;
	}

	public File getPhotoDir()
	{
		return this.photoDir;
	}

	public File getAudioDir()
	{
		return this.audioDir;
	}

	public String getLocationName()
	{
		return this.location;
	}

	public String getPhoto()
	{
		return this.photo;
	}

	public LocationRecord getPosition()
	{
		return this.position;
	}
	
	public int getSessionCount()
	{
		return this.sessions.size();
	}
	
	public ArrayList getSessions()
	{
		return this.sessions;
	}
	
	public String getDescription()
	{
		return this.description;
	}
	
	/**
	 * Any session still open is dropped and its photo and audio files are deleted. The name counts
	 * committed sessions, so with two committed the new one is Session3 and its key is
	 * <studyId>_Session3. The session receives photoDir and audioDir as they are now, null
	 * included.
	 */
	public StudySession startSession()
	{
		if(currentSession != null)
		{
			currentSession.deleteFiles();
			currentSession = null;
		}
		String name = "Session" + Integer.toString(sessions.size() + 1);
		currentSession = new StudySession(studyId,photoDir,audioDir,name);
		return currentSession;
	}
	
	/**
	 * Stamps the end time, appends the session and marks the study modified; returns false when no
	 * session is open.
	 */
	public boolean commitSession()
	{
		boolean result = true;
		if(currentSession == null)
			result = false;
		else
		{
			currentSession.finish();
			sessions.add(currentSession);
			modified = true;
			currentSession = null;
		}
		return result;
	}
	
	/**
	 * Deletes the open session's photo and audio files and forgets the session without touching
	 * the list; returns false when none is open.
	 */
	public boolean discardSession()
	{
		boolean result = true;
		if(currentSession == null)
			result = false;
		else
		{
			currentSession.deleteFiles();
			result = true;
			currentSession = null;
		}
		return result;
	}
	
}
