package com.tormevik.worksampler;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Handler;
import android.os.Messenger;
import android.telephony.TelephonyManager;
import android.util.Xml;
import android.widget.Toast;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xmlpull.v1.XmlSerializer;

/**
 * Application-wide state for the sampler: settings read from WSConfig.xml, the current and queued
 * studies, outbox archiving and upload. onCreate sets the defaults; initialize must run after it,
 * before studies, tones or the database are used.
 */
public class WSApplication extends Application
{
    
    //----------------------General Application Variables----------------
    private String deviceId;
    private File rootDir;
    private FileLogger logger;
    private String versionName="1.0";
    private String title;
    private Language language=Language.ENGLISH;
    
    //----------------------XML Parsing Variables-------------------------
    private XmlSerializer xmlSerializer;
    private StringWriter xmlWriter;
    //--------------------------Zip Archiving Variables------------------
    boolean flagUnusedBool;
    private File outboxDir;
    private File tempDir;
    private String prefix;
    private String archivePassword;
    private boolean skipConfigCheck;
    private boolean encryptArchives;
    private boolean uploadFeatures;
    private String backgroundFileName;
    private int redColor;
    private int greenColor;
    private int blueColor;
    private boolean savePrefs;
    private int pageCount=1;
    private boolean flagUnused=false;
    int counterUnused=1;
    private StudyType defaultStudyType;
    /**
     * Shared by countZipFiles and countArchives; each overwrites it, and a failed count keeps the
     * previous value.
     */
    int zipCount;
    int uploadedCount;
    int failedCount;
    StringBuilder messageBuffer;
    Activity activity;
    
    //----------------User Location variables------------------------------
    private boolean locationSet;
    private String location;
    
    //---------------User Profile Variables---------------------------------
    private boolean registeredUser = false;

    //--------------List of saved Studies pending Upload---------------------
    private ArrayList savedStudies;
    // Currently active study
    private Study currentStudy;

    //-----------------------Timestamp related Variables-------------------
    private String compactTimestamp;
    private String displayDate;
    private String longTimestamp;
    
    //-----------------------Upload Synchronization Handler--------------------
    ProgressDialog progressDialog;
    private Handler progressHandler;
    
    //---------------------Data Upload Synchronization Handler----------------
    private Handler uploadHandler;
    
    //-------------------Alert Tone-----------------------------------------
    private ToneGenerator toneGenerator;
    
    //--------------DB Variables---------------------------------------------
    private UserProfile user;
    private WSDBHelper database;

    
    /**
     * Synchronization Variables 
     */
    private SyncManager syncManager;

	
    
    
    public WSApplication()
    {
		super();
		this.versionName = "1.0";
		this.language = Language.ENGLISH;
		this.pageCount = 1;
		this.flagUnused = false;
		this.counterUnused =1; 
		this.deviceId = "ABC123";
		this.title = "WSSurvey";
		this.registeredUser = false;
		this.logger = null;
		// Both handlers are created once, here, so every upload hands the service the same handler
		// instances.
		this.progressHandler =  new ProgressHandler(this);
		this.uploadHandler = new UploadHandler(this);
		
	}
    
    
    
    /**
     * Temporary Function
     */
    private void setDefaultLocation()
    {
        // Temporary place to enter current location
        locationSet = true;
        // Sets the location and cancels every queued study. initialize calls this before
        // restoreStudy, so after start-up the restored study is the only entry left in the list.
        location = "Chennai";
        // Cancel any studies
        if(savedStudies.size() > 0)
        {
            Study tempStudy = null;
            for(Iterator i = savedStudies.iterator(); i.hasNext();)
            {
                tempStudy = (Study) i.next();
                tempStudy.cleanup();
            }
            savedStudies.clear();
        }
    }
    
    /**
     * Temporary Function
     */
	private void initExtras()
    {
        // Nothing to DO here
    }
	
    /**
     * This function counts the number of folders under WorkSampler folder
     * 
     * @return number of completed studies (folders)
     */
    private int countStudyFolders()
    {
        int folderCount = 0;
        // Only directories count, so WSLog.txt, WSConfig.xml and other plain files in the root
        // never look like studies.
        File[] fileList = rootDir.listFiles();
        for(File file : fileList)
        {
            if(file.isDirectory())
                folderCount++;
        }
        return folderCount;
    }

    /**
     * Parses the Config File to load all application setting
     */
    private void loadConfig()
    {
        try
        {
            // Check to see if the AppConfig file exists or not
            if(!rootDir.exists())
            {
                // Throw an error that the App Config file does not exist
                getLogger().logEntry("WSApplication", "The Directory file: " + rootDir.getAbsolutePath() + " does not exist");
                Toast.makeText(this, "The Directory file: " + rootDir.getAbsolutePath() + " does not exist", Toast.LENGTH_SHORT).show();
                return;
            }
         // Check to see if the WSConfig file exists or not
            File wsConfig = new File(rootDir, "WSConfig.xml");
            
            // With skipConfigCheck set, a missing file still gets opened; the open throws and the
            // outer catch only logs it.
            if(skipConfigCheck || wsConfig.exists())
            {
            	 // Open the XML file and build a XML document
                FileInputStream wsConfigFile = new FileInputStream(wsConfig);
                
                DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
                DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
                // Every tag below keeps the onCreate default when it is absent; a tag that is
                // present overwrites it.
                Document doc = dBuilder.parse(new InputSource(wsConfigFile));
                // Normalize the document
                doc.getDocumentElement().normalize();

                //Get the Root Element
                Element wsPrefs = (Element) doc.getElementsByTagName("WSPrefs").item(0);
    
                // Save the Title of Work Sampler
            	NodeList nlist = wsPrefs.getElementsByTagName("WSTitle");
            	if(nlist.getLength() > 0)
            	{
	            	Element temp = (Element) nlist.item(0);
	            	NodeList nlist2 = temp.getChildNodes();
	            	// Each value is the first child node of the first matching element. An empty
	            	// element has no child, so item(0) is null and the resulting exception jumps
	            	// to the outer catch, skipping every setting after it.
	            	title = nlist2.item(0).getNodeValue();
            	}
                
            	// Save the Language being used 
            	nlist = wsPrefs.getElementsByTagName("WSLanguage");
            	if(nlist.getLength() > 0)
            	{
	            	Element temp = (Element) nlist.item(0);
	            	NodeList nlist2 = temp.getChildNodes();
	            	String langVal = nlist2.item(0).getNodeValue();
	            	// The text must match a Language constant name exactly; any other value throws
	            	// and, like an empty tag, ends loading here.
	            	this.language = Language.valueOf(langVal);
            	}
                

            	// Save if the user is Registered on the server or not
            	nlist = wsPrefs.getElementsByTagName("MSpaceRegisteredUser");
            	if(nlist.getLength() > 0)
            	{
	            	Element temp = (Element) nlist.item(0);
	            	// Any case of "true" sets the flag; every other value clears it. This tag must
	            	// be read before the profile block below, which depends on it.
	            	registeredUser = temp.getChildNodes().item(0).getNodeValue().compareToIgnoreCase("true") == 0;
            	}
            	
            	// Save user profile
            	if(registeredUser == true)
            	{
            	   // A fresh profile is built only for registered users; otherwise user keeps
            	   // whatever onCreate or restoreUser left.
            	   user = new UserProfile();
            	   // Save User ID
                   nlist = wsPrefs.getElementsByTagName("MSpaceUserID");
                   if(nlist.getLength() > 0)
                   {
                       Element temp = (Element) nlist.item(0);
                       NodeList nlist2 = temp.getChildNodes();
                       user.setUserId(nlist2.item(0).getNodeValue());
                   }
                   
                   // Save User first name
                   nlist = wsPrefs.getElementsByTagName("MSpaceUserFirstName");
                   if(nlist.getLength() > 0)
                   {
                       Element temp = (Element) nlist.item(0);
                       NodeList nlist2 = temp.getChildNodes();
                       user.setFirstName(nlist2.item(0).getNodeValue());
                   }
                   
                   // Save User last name
                   nlist = wsPrefs.getElementsByTagName("MSpaceUserLastName");
                   if(nlist.getLength() > 0)
                   {
                       Element temp = (Element) nlist.item(0);
                       NodeList nlist2 = temp.getChildNodes();
                       user.setLastName(nlist2.item(0).getNodeValue());
                   }
                   
                   // Save User Location
                   nlist = wsPrefs.getElementsByTagName("MSpaceUserLoc");
                   if(nlist.getLength() > 0)
                   {
                       Element temp = (Element) nlist.item(0);
                       NodeList nlist2 = temp.getChildNodes();
                       user.setLocName(nlist2.item(0).getNodeValue());
                   }
                   
                   // Save User Mobile Number
                   nlist = wsPrefs.getElementsByTagName("MSpaceUserMobile");
                   if(nlist.getLength() > 0)
                   {
                       Element temp = (Element) nlist.item(0);
                       NodeList nlist2 = temp.getChildNodes();
                       user.setMobileNumber(nlist2.item(0).getNodeValue());
                   }
                   
                   // Save User Email Address
                   nlist = wsPrefs.getElementsByTagName("MSpaceUserEmail");
                   if(nlist.getLength() > 0)
                   {
                       Element temp = (Element) nlist.item(0);
                       NodeList nlist2 = temp.getChildNodes();
                       user.setEmail(nlist2.item(0).getNodeValue());
                   }
                   
                   // Save User Registered Date
                   nlist = wsPrefs.getElementsByTagName("MSpaceUserRegDate");
                   if(nlist.getLength() > 0)
                   {
                       Element temp = (Element) nlist.item(0);
                       NodeList nlist2 = temp.getChildNodes();
                       user.setRegDate(nlist2.item(0).getNodeValue());
                   }
                  
            	}
                // Save if the User wants to save his settings
                nlist = wsPrefs.getElementsByTagName("WSSavePrefs");
                if(nlist.getLength() > 0)
                {
                    Element temp = (Element) nlist.item(0);
                    NodeList nlist2 = temp.getChildNodes();
                    String flag = nlist2.item(0).getNodeValue();
                    savePrefs =  flag.compareToIgnoreCase("true") == 0;
                }
                
                // Save if the User wants archives to be encrypted or not
                nlist = wsPrefs.getElementsByTagName("WSEncryptArchives");
                if(nlist.getLength() > 0)
                {
                    Element temp = (Element) nlist.item(0);
                    NodeList nlist2 = temp.getChildNodes();
                    String flag = nlist2.item(0).getNodeValue();
                    encryptArchives = flag.compareToIgnoreCase("true") == 0;
                }
                // Save the Archive Password
                nlist = wsPrefs.getElementsByTagName("WSArchivePassword");
                if(nlist.getLength() > 0)
                {
                    Element temp = (Element) nlist.item(0);
                    NodeList nlist2 =temp.getChildNodes();
                    archivePassword = nlist2.item(0).getNodeValue();
                }
                // Save if the Application wants to Upload Files
                nlist = wsPrefs.getElementsByTagName("WSUploadFeatures");
                if(nlist.getLength() > 0)
                {
                    Element temp = (Element) nlist.item(0);
                    NodeList nlist2 = temp.getChildNodes();
                    String flag = nlist2.item(0).getNodeValue();
                    uploadFeatures =  flag.compareToIgnoreCase("true") == 0;
                }
                
                // Get Background Color
                // Save the RED Color Component
                nlist = wsPrefs.getElementsByTagName("WSBGRedColor");
                if(nlist.getLength() > 0)
                {
                    Element temp = (Element) nlist.item(0);
                    NodeList nlist2 = temp.getChildNodes();
                    try
                    {
                    	// Each colour component is clamped to 0..255, e.g. 300 becomes 255 and -5
                    	// becomes 0. Non-numeric text becomes 0 and is logged, and loading carries
                    	// on.
                    	redColor = Integer.parseInt(nlist2.item(0).getNodeValue());
        				if(redColor > 255)
        					redColor = 255;
        				else if(redColor < 0)
        					redColor = 0;
        			}
        			catch(NumberFormatException e)
        			{
        				redColor = 0;
        				logger.logEntry("WSApplication", "Error parsing the Red Value from Config File");
        			}
                }
                // Save the GREEN Color Component
                nlist = wsPrefs.getElementsByTagName("WSBGGreenColor");
                if(nlist.getLength() > 0)
                {
                    Element temp = (Element) nlist.item(0);
                    NodeList nlist2 = temp.getChildNodes();
                    try
                    {
                    	greenColor = Integer.parseInt(nlist2.item(0).getNodeValue());
        				if(greenColor > 255)
        					greenColor = 255;
        				else if(greenColor < 0)
        					greenColor = 0;
        			}
        			catch(NumberFormatException e)
        			{
        				greenColor = 0;
        				logger.logEntry("WSApplication", "Error parsing the Green Value from Config File");
        			}
                }
                // Save the BLUE Color Component
                nlist = wsPrefs.getElementsByTagName("WSBGBlueColor");
                if(nlist.getLength() > 0)
                {
                    Element temp = (Element) nlist.item(0);
                    NodeList nlist2 = temp.getChildNodes();
                    try
                    {
                    	blueColor = Integer.parseInt(nlist2.item(0).getNodeValue());
                    	if(blueColor > 255)
                    		blueColor = 255;
                    	else if(blueColor < 0)
                    		blueColor = 0;
        			}
        			catch(NumberFormatException e)
        			{
        				blueColor = 0;
        				logger.logEntry("WSApplication", "Error parsing the Blue Value from Config File");
        			}
                }
                
                // Save the Background Image File Name
                nlist = wsPrefs.getElementsByTagName("WSBGFileName");
                if(nlist.getLength() > 0)
                {
                    Element temp = (Element) nlist.item(0);
                    NodeList nlist2 =temp.getChildNodes();
                    backgroundFileName = nlist2.item(0).getNodeValue();
                }
                
                // Close the XML file
                wsConfigFile.close();
            }
            else
            {
                getLogger().logEntry("WSApplication", " The configuration file: " + wsConfig.getAbsolutePath() + " does not exist");
            }

        } //End of try block
        catch(Exception e)
        {
            // Display an error message
            getLogger().logEntry("WSApplication", "XML Parsing Excpetion = " + e);
        } //End of catch block

    }

    /**
     * Starts a new preferences XML document with the current date and time
     */
    private void startPrefsXml()
    {
        // Start the process of Saving XML Data
        xmlSerializer = Xml.newSerializer();
        // The document is built in memory. writePrefsFile closes it, so tags may only be added
        // between startPrefsXml and writePrefsFile.
        xmlWriter = new StringWriter();
        
        try
        {
            xmlSerializer.setOutput(xmlWriter);
            xmlSerializer.startDocument("UTF-8", true);
            xmlSerializer.startTag(null, "WSPrefs");

            // Output the Date and Time of the File
            Calendar cal = Calendar.getInstance();
            // Local time with a numeric zone offset. loadConfig does not read DateTime back.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z");
            
            xmlSerializer.startTag(null, "DateTime");
            xmlSerializer.text(sdf.format(cal.getTime()));
            xmlSerializer.endTag(null, "DateTime");
        }
        catch(Exception e)
        {
            getLogger().logEntry("WSApplication", "Exception occurred while creating xml file using XmlSerializer");
        }

    }


	private boolean saveStudyToDatabase()
	{
		// Writes the study row first, then one row per session; restoreStudy reads them back in
		// that order.
		logger.logEntry("WSApplication","Before Saving the Study to DataBase for restoring when the user Logs in again");
		database.saveStudy(currentStudy);
		ArrayList<StudySession> sessions = currentStudy.getSessions();
		 for(StudySession session : sessions)
         {
			 database.saveSession(session);
         }
		return true;
	}
	
	private boolean deleteStudyFromDatabase()
	{
		// The delete always targets currentStudy, so callers must still hold the study they mean
		// in that field.
		if(currentStudy == null)
            return false;
		logger.logEntry("WSApplication","Before Deleting the Study from DataBase");
		return database.deleteStudy(currentStudy);
	}
	
    /**
     * This function returns true if the passed in directory directly contains a non-directory file or else it returns false
     * 
     * @param appDir
     * @return
     */
    private boolean containsFiles(File appDir)
    {
        boolean flag = false;
        // Only direct children are checked, so a folder whose files all sit in subfolders counts
        // as empty.
        for(File subDir : appDir.listFiles())
        {
            
            if(!subDir.isDirectory())
                flag = true;
                            
        }
        return flag;
    }

    /**
     * 
     * This function zips a directory and all its files
     * Params - startDir - Directory to be Zipped
     *       - oldDir - Base Directory which when needs to be removed from the zip file path
     *       - zos - ZipOutputStream Variable to write the contents into the zip file
     */
    private boolean zipDirectory(File startDir, File oldDir, ZipOutputStream zos)
    {
        // Obtain a list of all files and subdirectories 
        // in the current startDir directory
        boolean result = true;
        File[] files = startDir.listFiles();
        
        // Declare and initialize a byte array
        byte[] buf = new byte[8192];
        int len;
        
        try
        {
            // For loop to iterate through all the files and sub-directories
            for(int i=0, ilen = files.length; i<ilen; i++)
            {
                if(!files[i].isDirectory())
                {
                    // Get the complete path to the file
                    getLogger().logEntry("WSApplication", "Archving the file " + files[i].getName() + " with path: " + files[i].getPath());
                    FileInputStream fis = new FileInputStream(files[i]);
                    
                    // Create a new ZIP entry              
                    // Remove the Base Directory from the ZIP entry Name
                    String zipEntryName = files[i].getPath().substring(oldDir.getPath().length()-2);
                    ZipEntry entry = new ZipEntry(zipEntryName);
                    
                    // Place the zip entry in the ZipOutputStream object
                    zos.putNextEntry(entry);
                    
                    // Now read the content of the file and push it into the zip output stream
                    while((len = fis.read(buf)) != -1)
                    {
                        zos.write(buf, 0, len);
                    }
                    
                    // Close the file input stream
                    fis.close();
                }
                else
                {
                    if(files[i].list().length != 0)
                        zipDirectory(files[i], oldDir, zos);
                }
            }
        }
        catch(Exception exc)
        {
            result = false;
            getLogger().logEntry("WSApplication", "Exception trying to create a ZIP file. Exception: " + exc.toString());
            Toast.makeText(getApplicationContext(), "Exception trying to create a ZIP file. Exception: " + exc.toString(), Toast.LENGTH_LONG).show();
        }
        
        return result;
    }
    
    /**
     * Deletes all files and subdirectories within the given directory
     * 
     * @param dir
     */
    private void deleteDirectoryContents(File dir)
    {
        // Obtain a list of all files and subdirectories in the current 
        // startDir directory
        File[] files = dir.listFiles();
    
        // Loop - While there are files that have not been deleted
        for(File file : files)
        {
            if(file.isDirectory())
            {
                // Delete all the subdirectories
                deleteDirectoryContents(file);
                file.delete();
            }
            else
                file.delete();
        }
    }
    
    /**
     * This function writes the xml data out file.
     */

    private void writePrefsFile(File prefsFile)
    {
        try
        {
            // Closes the WSPrefs element and the document that startPrefsXml opened; the buffered
            // text is complete only after this.
            xmlSerializer.endTag(null, "WSPrefs");
            xmlSerializer.endDocument();
            
        }
        catch(IOException e)
        {
            getLogger().logEntry("WSApplication", "Exception while trying to write XML data to Serializer. Exception: " + e.toString());
        }
        try
        {
            // The writer appends. savePreferences deletes and recreates the file first, so the
            // file ends up holding a single document.
            BufferedWriter bw = new BufferedWriter(new FileWriter(prefsFile, true));
            
            bw.append( xmlWriter.toString());
            bw.newLine();
            bw.flush();
            bw.close();
            getLogger().logEntry("WSApplication", "Saving the Preferences XML file " + prefsFile.getName());
        }
        catch(IOException e)
        {
            getLogger().logEntry("WSApplication", "Exception while trying to write the data to File: " + prefsFile.getPath() + ". Exception: " + e.toString());
        }

        
    }

    /**
     * Save the given study by Archiving them into an internal directory
     * called Outbox from where they can be uploaded to the server
     * 
     * @param study
     * @return
     */
    private boolean saveStudy(Study study)
    {
    	 if(study == null)
         {
             logger.logEntry("WSApplication","SaveStudy-Error: The current Study is NULL.");
             return false;
         }
		logger.logEntry("WSApplication","Saving and Archiving the current Study");
        // Save and Archive the Study. 
        if(study.save())
        {
            // Archive the Study. 
            if(archiveStudies(true))
            {
                deleteStudyFromDatabase();
            }
            currentStudy = null;
            return true;
        }
        else
        {
            logger.logEntry("WSApplication","The Study: " + study.getStudyName() +" has not been saved. Exiting Save.");
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.saveerror), Toast.LENGTH_SHORT).show();
        }
        return false;
    }

    /**
     * This function returns the date and time recorded at initialization
     */
    public String getDisplayDate()
    {
        return displayDate;
    }

    /**
     * Keeps an open study in the database so the next initialize can restore it. initialize must
     * have run first, because it creates the tone generator released here.
     */
    public void shutdown(boolean delSource)
    {
        if(currentStudy != null)
        {
            saveStudyToDatabase();
            savedStudies.clear();
            currentStudy = null;

        }

        // Save the user Preferences
        savePreferences();
        
        // Destroy the tone generator
        toneGenerator.release();

        // Close the DB
        database.close();
        
    }

    /**
     * This function completes the selected study
     * 
     * @return
     */
    public boolean completeStudy(Study study)
    {
        if(study == null)
        {
            logger.logEntry("WSApplication","CompleteStudy-Error: The current Study is NULL.");
            return false;
        }

        // Save and Archive the Study.If the Save is successful.
        boolean saved = saveStudy(study);
        if(saved)
        {
            if(savedStudies.contains(study))
                savedStudies.remove(study);
            else
            {
                logger.logEntry("WSApplication","The study: " + study.getStudyName() +" is not part of the saved list");
            }
            
        }
        else
        {
            logger.logEntry("WSApplication","The study: " + study.getStudyName() +" is not part of the saved list");
        }
        
        return saved;
    }

    /**
     * This function creates a new study
     * 
     * @return
     */
    public Study createStudy()
    {
        // onCreate and setDefaultLocation both set locationSet, so this refusal only applies when
        // something else clears it.
        if(!locationSet)
        {
            Toast.makeText(this, "The location is not set. cannot create Study", Toast.LENGTH_SHORT).show();
            logger.logEntry("WSApplication","The location is not set. cannot create a Study");
            currentStudy = null;
            return currentStudy;
        }

        if(currentStudy != null)
            cancelCurrentStudy();

        // create a new Study and set is as the Current Study
        currentStudy = new Study(versionName, deviceId, rootDir, logger, user == null ? null : user.getUserId(), defaultStudyType);
        logger.logEntry("WSApplication","Created a new Study");

        return currentStudy;
    }

    /**
     * This function queues the current study to the list of Saved Studies
     * 
     * @return
     */
    public boolean queueCurrentStudy()
    {
        if(currentStudy == null)
            return false;
        
        savedStudies.add(currentStudy);
        
        return true;
    }

    /**
     * This function cancels the current study
     * 
     * @return
     */
    public boolean cancelCurrentStudy()
    {
        if(currentStudy == null)
        {
            logger.logEntry("WSApplication","Error: The current Study is NULL.");
            return false;
        }

        // Cancel the current study.
        if(cancelStudy(currentStudy))
        {
        	currentStudy=null;
        	return true;
        }
        else
        {
            logger.logEntry("WSApplication","The Study: " + currentStudy.getStudyName() +" has been Cancelled. Exiting Cancel.");
            Toast.makeText(getApplicationContext(), "The Study: " 
                    + currentStudy.getStudyName() +" has been Cancelled. " + getResources().getString(R.string.cancelselectstudy)
                    , Toast.LENGTH_SHORT).show();
        }
        return false;
    }


    /**
     * Completes the currently active study by saving and archiving it.
     * 
     * @return
     */
    public boolean completeCurrentStudy()
    {
    	
        // Nothing happens unless the study reports itself complete; an incomplete study stays
        // current and false is returned.
        if(null != currentStudy && currentStudy.isModified())
        {
            // Save and Archive the Study.
            if(completeStudy(currentStudy))
            {
               
                currentStudy = null;
                return true;
            }
            else
            {
                logger.logEntry("WSApplication","The Study: " + currentStudy.getStudyName() +" has not been saved. Exiting Save.");
                Toast.makeText(getApplicationContext(), "The Study: " 
                        + currentStudy.getStudyName() +" has not been saved. " + getResources().getString(R.string.saveerror)
                        , Toast.LENGTH_SHORT).show();
            }
        }
        return false;
        
    }

    /*
     * Upload to server using services
     */
    
    public boolean uploadFiles()
    {
        logger.logEntry("WSApplication","Uploading Files to WS Server");
        // Check to see if the user has enabled Upload or not
        if(!isUploadEnabled())
        {
            Toast.makeText(this, getResources().getString(R.string.uploaddisabled), Toast.LENGTH_SHORT).show();
            return false;
        }
        
        // Archive the studies and remove the study from the Database before uploading
        if(archiveStudies(true))
        {
            deleteStudyFromDatabase();
        }
        
        // Check to see if there are files on the Outbox Directory
        if(countZipFiles() > 0)
        {
            // This means that there are Zip files on the device to Upload to the
            // server.
            uploadedCount=0; 
            failedCount=0;
            if(isNetworkAvailable())
            {
                
                Intent intent = new Intent(getApplicationContext(), WebServiceUpdateService.class);
                // Create a new Messenger for the communication back
                Messenger messenger = new Messenger(uploadHandler);
                intent.putExtra("MESSENGER", messenger);
                intent.putExtra("ZIPDIR", outboxDir);
                // putExtra takes a Serializable or Parcelable value here, so FileLogger has to
                // stay one of those for this call to compile.
                intent.putExtra("LOGFILE", logger);
                this.startService(intent);
                    
            }
            else
            {
                Toast.makeText(this, getResources().getString(R.string.nointernet), Toast.LENGTH_SHORT).show();
                return false;
            }
        }
        else
        {
            Toast.makeText(this, getResources().getString(R.string.nofiles), Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }
    /**
     * Display a dialog with the message collected in the message buffer.
     */
    protected void showMessageDialog()
    {
        // Create a new AlertDialog Builder
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);

        // An AlertDialog needs an Activity context, and activity is only assigned in
        // uploadFilesWithProgress, so this must run after that.
        alertDialogBuilder.setMessage(messageBuffer.toString()).setCancelable(false).setPositiveButton("OK", new OkListener(this));

        // Create an alert dialog from the builder
        AlertDialog alertDialog = alertDialogBuilder.create();

        // Display the alert dialog
        alertDialog.show();
    }
    /**
     * Saves the preferences to the configuration XML file
     */
    public void savePreferences()
    {
        // Check to see if the user wants to save the Preferences or not
        if(!savePrefs)
        {
            // When WSSavePrefs was loaded as false, the existing file is left untouched, which
            // also keeps that setting.
            getLogger().logEntry("WSApplication", "Not saving Preferences to XML.");
            return;
        }
        try
        {
            // Check to see if the AppConfig file exists or not
            if(!rootDir.exists())
            {
                // Throw an error that the App Config file does not exist
                getLogger().logEntry("WSApplication", "The WS directory does not exist. Creating a new one.");
                
                // Create the App directory
                try
                {
                    // mkdirs reports failure by returning false rather than throwing, so the catch
                    // here only sees unexpected exceptions.
                    rootDir.mkdirs();
                }
                catch(Exception e)
                {
                    getLogger().logEntry("WSApplication", "Error in creating the external directory, " + rootDir.getPath() + ". Exception: " + e.toString());
                    return;
                }

            }
            
            File prefsFile = new File(rootDir, "WSConfig.xml");
            
            // Delete the Existing Preferences file so that the new one can be saved
            if(prefsFile.exists())
            {
                getLogger().logEntry("WSApplication", "The Location file: " + prefsFile.getAbsolutePath() + " already exists. Deleting old file.");
                // The old file is removed because writePrefsFile appends.
                prefsFile.delete();
            }
            try
            {
                prefsFile.createNewFile();
            }
            catch(Exception e)
            {
                getLogger().logEntry("WSApplication", "Error in creating the Location file: " + prefsFile.getAbsolutePath() + ". Exception: " + e.toString());
            }
            
            // Write the new Data to the XML Serializer
            startPrefsXml();
            

            //Save if the User is a registered User or not
            xmlSerializer.startTag(null, "MSpaceRegisteredUser");
            // Tag order here does not have to match loadConfig, which looks each tag up by name.
            xmlSerializer.text(Boolean.toString(registeredUser));
            xmlSerializer.endTag(null, "MSpaceRegisteredUser");
            
            // Save the User ID, First and Last name of the User
            if(registeredUser)
            {
                xmlSerializer.startTag(null, "MSpaceUserID");
                xmlSerializer.text(user.getUserId());
                xmlSerializer.endTag(null, "MSpaceUserID");
                
                xmlSerializer.startTag(null, "MSpaceUserFirstName");
                xmlSerializer.text(user.getFirstName());
                xmlSerializer.endTag(null, "MSpaceUserFirstName");
                
                xmlSerializer.startTag(null, "MSpaceUserLastName");
                xmlSerializer.text(user.getLastName());
                xmlSerializer.endTag(null, "MSpaceUserLastName");
                
                xmlSerializer.startTag(null, "MSpaceUserLoc");
                xmlSerializer.text(user.getLocName());
                xmlSerializer.endTag(null, "MSpaceUserLoc");
                
                xmlSerializer.startTag(null, "MSpaceUserMobile");
                xmlSerializer.text(user.getMobileNumber());
                xmlSerializer.endTag(null, "MSpaceUserMobile");
                
                xmlSerializer.startTag(null, "MSpaceUserEmail");
                xmlSerializer.text(user.getEmail());
                xmlSerializer.endTag(null, "MSpaceUserEmail");
               
                xmlSerializer.startTag(null, "MSpaceUserRegDate");
                xmlSerializer.text(user.getRegDate());
                xmlSerializer.endTag(null, "MSpaceUserRegDate");
            }
            
            // Save the Device ID data to the XML Serializer
            xmlSerializer.startTag(null, "WSDeviceID");
            // loadConfig never reads WSDeviceID back; the id in use always comes from onCreate.
            xmlSerializer.text(deviceId);
            xmlSerializer.endTag(null, "WSDeviceID");
            
            // Save the Title Value to the XML Serializer
            xmlSerializer.startTag(null, "WSTitle");
            xmlSerializer.text(title);
            xmlSerializer.endTag(null, "WSTitle");
            
            // Save the Language Value to the XML Serializer
            xmlSerializer.startTag(null, "WSLanguage");
            xmlSerializer.text(language.toString());
            xmlSerializer.endTag(null, "WSLanguage");
            
            // Save the State of the User Save Preferences Value to the XML Serializer
            xmlSerializer.startTag(null, "WSSavePrefs");
            xmlSerializer.text(Boolean.toString(savePrefs));
            xmlSerializer.endTag(null, "WSSavePrefs");
            
            // Save the State of the Encrypt Archives Value to the XML Serializer
            xmlSerializer.startTag(null, "WSEncryptArchives");
            xmlSerializer.text(Boolean.toString(encryptArchives));
            xmlSerializer.endTag(null, "WSEncryptArchives");
            
            // Save the Password Value to the XML Serializer
            xmlSerializer.startTag(null, "WSArchivePassword");
            xmlSerializer.text(archivePassword);
            xmlSerializer.endTag(null, "WSArchivePassword");
            
            // Save the State of the User Upload Value to the XML Serializer
            xmlSerializer.startTag(null, "WSUploadFeatures");
            xmlSerializer.text(Boolean.toString(uploadFeatures));
            xmlSerializer.endTag(null, "WSUploadFeatures");
  
            // Save the Red Color component
            xmlSerializer.startTag(null, "WSBGRedColor");
            xmlSerializer.text(Integer.toString(redColor));
            xmlSerializer.endTag(null, "WSBGRedColor");
            
            // Save the Green Color component
            xmlSerializer.startTag(null, "WSBGGreenColor");
            xmlSerializer.text(Integer.toString(greenColor));
            xmlSerializer.endTag(null, "WSBGGreenColor");
            
            // Save the Blue Color component
            xmlSerializer.startTag(null, "WSBGBlueColor");
            xmlSerializer.text(Integer.toString(blueColor));
            xmlSerializer.endTag(null, "WSBGBlueColor");
            
            // Save the Background image Name
            xmlSerializer.startTag(null, "WSBGFileName");
            xmlSerializer.text(backgroundFileName);
            xmlSerializer.endTag(null, "WSBGFileName");
            
            // Write the XML data to the file
            writePrefsFile(prefsFile);

        }
        catch(Exception e)
        {
            getLogger().logEntry("WSApplication", "Exception while saving Configuration/Preferences. Exception: " + e.toString());
            e.printStackTrace();
        }
    }

    /*
     * Counts the zip files in the Outbox folder
     */
    public int countZipFiles()
    {
        try
        {
            // listFiles returns null when the outbox is missing or unreadable; the exception is
            // logged and zipCount keeps its previous value.
            zipCount = outboxDir.listFiles(new ZipFileFilter(this)).length;
        }
        catch(Exception e)
        {
            getLogger().logEntry("WSApplication", "Exception occured while Checking for ZIP files on the device. Exception is: " + e.toString());
        }
        return zipCount;
    }
    
    /**
     * This function counts the number of files that have been successfully zipped and can be uploaded to the Server
     */
    public void countArchives()
    {
        try
        {
            zipCount = outboxDir.listFiles(new ArchiveFileFilter(this)).length;
        }
        catch(Exception e)
        {
            getLogger().logEntry("WSApplication", "Exception occured while Checking for ZIP files on the device. Exception is: " + e.toString());
        }
    }
    /**
     * This function returns the current Logger Object
     */
    public FileLogger getLogger()
    {
        return logger;
    }
    
    /**
     * This function returns a true value if the user wants to Upload the Saved files to the server or not
     */
    public boolean isUploadEnabled()
    {
        return uploadFeatures;
    }
    
    /**
     * This function restores the study variables from the database
     */
    public boolean restoreStudy()
    {
        logger.logEntry("WSApplication", "Restoring the Study from DataBase");
        // Returns false when the database holds no study; otherwise any current study is cancelled
        // and replaced by the stored one.
        if(database.countStudies() <= 0)
        {
        	logger.logEntry("WSApplication", "No STudy to restore from Database. Return false");
            return false;
        }
        if(currentStudy != null)
        {
            currentStudy.cleanup();
            currentStudy =null;
        }
       
        // currentStudy must be assigned before deleteStudyFromDatabase below, which deletes
        // whatever study that field holds. The restored study goes back into the queued list and
        // its database rows are removed, so it is restored only once.
        currentStudy = database.loadStudy(versionName, deviceId, rootDir, logger);
        ArrayList<StudySession> sessions = database.loadSessions(currentStudy.getStudyId(), currentStudy.getPhotoDir(), currentStudy.getAudioDir());
        currentStudy.setSessions(sessions);
        savedStudies.add(currentStudy);
        deleteStudyFromDatabase();
        return true;
    }
    
   
    /**
     * This function gets called when the Work Sampler Application starts for the first time
     */
    @Override
    public void onCreate()
    {
        super.onCreate();
               
        // Check to see if the Work Sampler directory already exists. If not then create one
        rootDir = new File(Environment.getExternalStorageDirectory(), "WS");
        
        if(!rootDir.exists())
        {
            try
            {
                rootDir.mkdirs();
            }
            catch(Exception e)
            {
                Toast.makeText(this, "Error in creating the external directory, WS. Exception: " + e.toString(), Toast.LENGTH_LONG).show();
            }
        }
        
        if(logger == null)
            logger = new FileLogger("WS", new File(rootDir, "WSLog.txt"));
        
        // Check to see if the Outbox directory already exists. If not then create one
        outboxDir = Environment.getExternalStoragePublicDirectory("WSOutbox");
        if(!outboxDir.exists())
        {
            try
            {
                outboxDir.mkdirs();
            }
            catch(Exception e)
            {
                logger.logEntry("WSApplication", "Error in creating the external directory, WSOutbox. Exception: " + e.toString());
            }
        }

        // Check to see if the Temporary directory already exists. If not then create one
        tempDir = new File(Environment.getExternalStorageDirectory(), "WSTemp");
        if(!tempDir.exists())
        {
            try
            {
                tempDir.mkdirs();
            }
            catch(Exception e)
            {
                logger.logEntry("WSApplication", "Error in creating the Temporary directory, WSTemp. Exception: " + e.toString());
            }
        }
        
        // Get the Version Number of the Application
        try
        {
            // Read before the title below, which embeds the version.
            versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        }
        catch(PackageManager.NameNotFoundException e)
        {
            logger.logEntry("WSApplication", e.getMessage());
        }
        
        // Initialize the remaining variables
        this.language = Language.ENGLISH;
        this.title = getResources().getString(R.string.app_name) + " - V " + versionName;
        prefix="4WS";
        archivePassword = "4WS";
        skipConfigCheck = false;
        encryptArchives = false;
        uploadFeatures = true;
        savePrefs = true;
        syncManager = null;
        messageBuffer = new StringBuilder();
        backgroundFileName = "wsbackground.png";
        redColor=0;
        greenColor=0;
        blueColor=0;
        defaultStudyType = StudyType.WS_STUDY_CONSTRUCTION;
        
        // Initialize the List of saved Studies
        savedStudies = new ArrayList();
        currentStudy=null;
        
        // Initialize the Location to be some garbage value
        this.locationSet=true;
        this.location = "Chennai";

        //Initialize the Database
        database = new WSDBHelper(rootDir, logger);
        user = null;
        
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        String deviceFromTM  = telephonyManager.getDeviceId();
        // Only the first 14 characters are kept, e.g. a 15-character id loses its last character;
        // a shorter id is kept whole. An empty or null id leaves the constructor default in place.
        if(deviceFromTM != null && !deviceFromTM.isEmpty())
            this.deviceId = deviceFromTM.substring(0, Math.min(14, deviceFromTM.length()));
        logger.logEntry("WSApplication", "Created the WS Application");
    }
    
    /*
     * Returns the Device ID of the Phone being used to run this Application
     */
    public String getPhoneDeviceId()
    {
        return deviceId;
    }
    
    
    /**
     * Return the current user info
     *
     */
    public UserProfile getCurrentUser()
    {
        return user;
    }
    
    public SyncManager getSyncManager()
    {
        return syncManager;
    }

    public String getAppTitle()
    {
        return title;
    }

    public WSDBHelper getDatabase()
    {
        return database;
    }
    
    public String getVersionName()
    {
        return versionName;
    }
    
    /**
     * This function returns the List of Studies Saved on the Device Temporarily so 
     * that they can be completed later or uploaded to the Server
     * 
     * @return
     */
    public ArrayList getSavedStudies()
    {
        return savedStudies;
    }

    /**
     * This function checks for Internet Connection on the Work Sampler Device
     */
    public boolean isNetworkAvailable()
    {
        ConnectivityManager conMgr = (ConnectivityManager)getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = conMgr.getActiveNetworkInfo();
        
        // getActiveNetworkInfo returns null when there is no default network, so null counts as
        // offline.
        if(activeNetwork != null && activeNetwork.isConnected())
            return true;
        
        return false;
    }

    /**
     * This function plays a short beep tone
     */
    public void playBeepTone()
    {
        // The tone methods need initialize to have run, since the generator is created there.
        toneGenerator.startTone(ToneGenerator.TONE_PROP_BEEP);
    }

    /**
     * Plays a double beep tone
     */
    public void playDoubleBeepTone()
    {
        toneGenerator.startTone(ToneGenerator.TONE_PROP_BEEP2);
    }
    
    /**
     * Plays an acknowledge tone
     */
    public void playAckTone()
    {
        toneGenerator.startTone(ToneGenerator.TONE_PROP_ACK);
    }

    /**
     * Plays a prompt tone
     */
    public void playPromptTone()
    {
        toneGenerator.startTone(ToneGenerator.TONE_PROP_PROMPT);
    }
    
    /**
     * Plays an alert tone
     */
    public void playAlertTone()
    {
        toneGenerator.startTone(ToneGenerator.TONE_CDMA_ABBR_ALERT);
    }

    /**
     * This function returns the current study, creating one if requested
     * @param create
     * @return
     */
	public Study getCurrentStudy(boolean create) {
		// createStudy can still return null, so callers must handle a null result even with create
		// set.
		if (currentStudy == null && create) {
			currentStudy = createStudy();
		}
		return currentStudy;
	}

	/**
	 * Initializes the application: opens the database, records the timestamps,
	 * loads the settings and restores any saved study
	 */
	public void initialize() {
		logger.logEntry("WSApplication", "Before Initializing the WS Application");
		database.open();
		Calendar cal = Calendar.getInstance();
		SimpleDateFormat compactFormat = new SimpleDateFormat("MMMddyyyyHHmmss");
		SimpleDateFormat displayFormat = new SimpleDateFormat("MMM dd, yyyy HH:mm:ss");
		// Unlike the other two formats this one uses a 12-hour clock with an AM/PM marker.
		SimpleDateFormat longFormat = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss a");
		compactTimestamp = compactFormat.format(cal.getTime());
		displayDate = displayFormat.format(cal.getTime());
		longTimestamp = longFormat.format(cal.getTime());
		// Open the Config file and load all the settings
		loadConfig();
		setDefaultLocation();
		restoreStudy();
		initExtras();
		toneGenerator = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, ToneGenerator.MAX_VOLUME);
		if (syncManager == null) {
			// Created only once, even if initialize runs again.
			syncManager = new SyncManager(getApplicationContext(), logger, false);
		}
		logger.logEntry("WSApplication", "Initialized the WS Application");
	}

	public void setCurrentStudy(Study study) {
		this.currentStudy = study;
	}

	/**
	 * @param uploadDialog
	 * @param activity
	 * @return
	 */
	public boolean uploadFilesWithProgress(ProgressDialog uploadDialog, Activity activity) {
		logger.logEntry("WSApplication","Uploading Files to WS Server");
		// Check to see if the user has enabled Upload or not
		if(!this.isUploadEnabled())
		{
			Toast.makeText(this, this.getResources().getString(R.string.uploaddisabled), Toast.LENGTH_SHORT).show();
			return false;
		}
		
		// Instantiate the Progress Dialog
		this.progressDialog = uploadDialog;
		this.activity=  activity;
		
		// Archive the studies and remove the study from the Database before uploading
		if(this.archiveStudies(true))
		{
		    this.deleteStudyFromDatabase();
		}
		
		// Check to see if there are files on the Outbox Directory
		if(this.countZipFiles() > 0)
		{
		    // This means that there are Zip files on the device to Upload to the
		    // server.
		    // Set the progress dialog Maximum Value
		    this.progressDialog.setMax(zipCount);
		    uploadedCount=0; 
		    failedCount=0;
		    if(isNetworkAvailable())
		    {
		        Intent intent = new Intent(getApplicationContext(), WebServiceUpdateService.class);
		        // Create a new Messenger for the communication back
		        Messenger messenger = new Messenger(progressHandler);
		        intent.putExtra("MESSENGER", messenger);
		        intent.putExtra("ZIPDIR", outboxDir);
		        intent.putExtra("LOGFILE", logger);
		        this.startService(intent);
		    }
		    else
		    {
		        Toast.makeText(this, getResources().getString(R.string.nointernet), Toast.LENGTH_SHORT).show();
		        return false;
		    }
		}
		else
		{
		    Toast.makeText(this, getResources().getString(R.string.nofiles), Toast.LENGTH_SHORT).show();
		    return false;
		}
		return true;
		
	}

	public boolean uploadUserInfo(UserProfile user) {
		// Stores the profile locally and logs; nothing is sent from here and the result is always
		// true.
		logger.logEntry("WSApplication","Uploading User Info to WS Server");
		this.user = user;
		return true;
	}

	public boolean zipFolder(File startDir, File oldDir, File zip) throws IOException {
		// Write the contents of startDir into the zip file
        ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zip));
        // The stream is closed after the walk so the zip's central directory gets written even
        // when zipDirectory reported a failure.
        boolean result = this.zipDirectory(startDir, oldDir, zos);
        zos.close();
        return result;
	}

	/**
	 * This function restores the logged in User's info from DB
	 * @return
	 */
	public boolean restoreUser() {
		// Replaces any profile loaded from the config with the stored one.
		if(database.countUsers() > 0)
		{
		    user = database.loadUser();
		    
		    return true;
		}
		return false;
	}

	/**
	 * Any non-null study is cancelled and counted as success, whether or not it was in the queued
	 * list.
	 */
	public boolean cancelStudy(Study study) {
		 if(study == null)
         {
             logger.logEntry("WSApplication","DeleteStudy-Error: Study is NULL.");
             return false;

         }
         
         // Cancel the Study. 
         study.cleanup();
         
         if(savedStudies.contains(study))
             savedStudies.remove(study);
         else
         {
             logger.logEntry("WSApplication","The study: " + study.getStudyName() +" is not part of the saved list");
         }
         return true;
	}

	public boolean archiveStudies(boolean delSrc) {
		String fileName;
		boolean result=false;
        try
        {
            // Check to see if there are study folders stored in the Work Sampler
            // directory on the device
            if(countStudyFolders() != 0)
            {
                // Each sub-folder is a Study. Archive each study one-by-one
                // into its own zip file in the Outbox directory
        		
                for(File file : rootDir.listFiles())
                {
                    if(file.isDirectory())
                    {
                    	//if its a folder, first do a temp check whether there any file in it or not
                        if(this.containsFiles(file))
                        {
                        	// Archive and Delete the Application directory
                        	fileName = "WS_" + file.getName() +".zip";
                            File zipFile = new File(outboxDir, fileName);
                            // Every archive is first written to this fixed name, so a leftover
                            // from an earlier run is removed before reuse.
                            File tempFile = new File(outboxDir, "temparchive.zip");
                            if(tempFile.exists())
                            {
                            	tempFile.delete();
                            }
                	        logger.logEntry("WSApplication","Archiving DIrectory: " + file.getName());
                        	result = this.zipFolder(file, rootDir, tempFile);
        
                            // Check to see if the Zip file has been created successfully or not
                            if(result)
                            {
                                // Delete the whole Directory from the SDCard and move the Zip file to the Outbox directory
                                if(delSrc)
                                {
                                    // Delete all the subdirectories and files within the folder
                                    deleteDirectoryContents(file);
                                    
                                    // Delete the Sub directory
                                    file.delete();
                                }
                                //Rename only if encryption is disabled
                                if(!encryptArchives)
                                {
                                	// renameTo does not overwrite on every platform, so an older
                                	// zip of the same name is removed first.
                                	if(zipFile.exists())
                                		zipFile.delete();
                                	tempFile.renameTo(zipFile);
                                
                                }
                                
                            } 

                            
                        }
                        else
                        {
                            logger.logEntry("WSApplication","Deleting Invalid Empty App directory. " + file.getName());
                            deleteDirectoryContents(file);
                            file.delete();
                        }
                        
                    }
                }
            }
            
        }
        catch(Exception e)
        {
            getLogger().logEntry("WSApplication", "Exception occured while creating the Zip file. Exception is: " + e.toString());
            Toast.makeText(getApplicationContext(), "Exception occured while creating the Zip file. Exception is: " + e.toString(), Toast.LENGTH_LONG).show();
        }
        return result;
	}

	public Language getLanguage(){
		return this.language;
	}

	public FileLogger getFileLogger()
	{
		return this.logger;
	}
	public boolean isRegisteredUser() {
		return this.registeredUser;
	}

	public void setRegisteredUser(boolean registered) {
		registeredUser = registered;
		
	}
	
}
