/*
 * Uploads the archive files in a directory named by an incoming intent to a server through
 * WebServiceHandler, and reports progress to the client's Messenger. onHandleIntent reads the
 * FileLogger from LOGFILE, the File from ZIPDIR and the Messenger from MESSENGER, and returns
 * early if reading the logger or the directory throws. In batch mode each non-directory file is
 * uploaded on its own, with a start message (arg1 1), one message per file (arg1 2) and a
 * completion message (arg1 3); an empty directory gives arg1 8 and a null directory arg1 9.
 * Otherwise a single uploadDirectory call produces one result message.
 */
package com.tormevik.worksampler;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import java.io.File;

public class WebServiceUpdateService extends IntentService {

	/**
	 * Created on first use with the first intent's logger and kept while this service instance
	 * lives, so later intents reuse it and that logger; onDestroy clears it.
	 */
	WebServiceHandler uploader;
	
	/**
	 * This field is private and assigned only here, so the per-file branch always runs; the
	 * uploadDirectory branch runs only if this initializer changes.
	 */
	private boolean batchMode = true;	

	/**
	 * Android uses a public no-argument constructor to instantiate a service declared in the
	 * manifest.
	 */
	public WebServiceUpdateService() {
		super("WebServiceUpdateService");
	}

	public WebServiceUpdateService(String threadName) {
		super(threadName);
	}

	/**
	 * Returning null makes the service start-only, so clients cannot bind to it.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		Log.d("WebServiceUpdateService", "Created the WebServiceUpdateService");
	}

	@Override
	public void onDestroy() {
		Log.d("WebServiceUpdateService",
				"Destroyed the WebServiceUpdateService");
		uploader = null;
		super.onDestroy();
	}

	/**
	 * IntentService runs this on its worker thread, one intent at a time, and stops the service
	 * once the queue is empty.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {

		// Gets data from the incoming Intent
		Bundle bundle = intent.getExtras();
		FileLogger logger;

		// Without extras, nothing is logged or sent.
		if (bundle != null) {
			try {
				// If LOGFILE holds another type, the cast fails and only Logcat records it, since
				// there is no FileLogger yet.
				logger = (FileLogger) bundle.get("LOGFILE");
			} catch (Exception e) {
				// No Logger and no messenger means there is nothing to do!
				Log.d("WebServiceUpdateService", getClass().getName()
						+ " Exception getting information from Intent. "
						+ "Exception: " + e.toString());
				return;
			}

			File archiveDir = null;
			try {
				archiveDir = (File) bundle.get("ZIPDIR");
			} catch (Exception e) {
				logger.logEntry("WebServiceUpdateService", getClass().getName()
						+ " Exception getting information from Intent. "
						+ "Exception: " + e.toString());
				return;
			}

			logger.logEntry("WebServiceUpdateService",
					"Starting the WebServiceUpdateService. Update will happen on a seperate thread");

			// Do the work of uploading the archives from with this method
			if (archiveDir == null) {
				if (bundle != null) {
					try {
						Messenger messenger = (Messenger) bundle
								.get("MESSENGER");
						// Reports a null ZIPDIR to the client as arg1 9, together with the abort
						// text.
						Message msg = Message.obtain();
						msg.arg1 = 9;
						msg.arg2 = 0;
						msg.obj = "Invalid Archive Dir. Aborting the Upload.";
						logger.logEntry("WebServiceUpdateService",
								"Invalid ZIPDIR information from Intent. Aborting the Upload.");
						messenger.send(msg);
					} catch (RemoteException e) {
						logger.logEntry("WebServiceUpdateService",
								getClass().getName()
										+ " Exception sending message. "
										+ "Exception: " + e.toString());
					}
				}
			} else {
				try {
					if(uploader == null)
						uploader = new WebServiceHandler(this.getBaseContext(),
									logger, false);

					if(batchMode){
						try {
							// listFiles returns null when the path is not a readable directory;
							// reading length then throws, and the catch below reports that as arg1
							// 4 with arg2 7.
							File[] fileArray = archiveDir.listFiles();
							// Starts at the number of entries and drops by one for each
							// subdirectory, giving the number of files attempted. Example: 5
							// entries with 1 subdirectory and 4 successful uploads give 4, which
							// equals successfulUploads, so the final arg2 is 6.
							int archiveCount = fileArray.length;
							
							if(fileArray.length == 0){
								if(bundle != null) {
									try {
										Messenger messenger = (Messenger) bundle.get("MESSENGER");
										Message msg = Message.obtain();
										msg.arg1 = 8;
										msg.arg2 = 0;
										msg.obj = "Archive Dir is Empty. No files to upload. Aborting the Upload.";
										logger.logEntry("WebServiceUpdateService", "Archive Dir is Empty. No files to upload. Aborting the Upload." );
										messenger.send(msg);
									} catch (RemoteException e) {
										logger.logEntry("WebServiceUpdateService",
												getClass().getName()
														+ " Exception sending message. "
														+ "Exception: " + e.toString());
									}							
								}
							}else{
								// Upload files to server
								String resultString;

								if(bundle != null) {
									try {
										Messenger messenger = (Messenger) bundle.get("MESSENGER");
										Message msg = Message.obtain();
										msg.arg1 = 1;
										// arg2 carries the entry count, which includes any
										// subdirectories.
										msg.arg2 = fileArray.length;									
										msg.obj = "Starting upload of " + Integer.toString(fileArray.length)
												+ " archives to the ASCDSEW Server";
										logger.logEntry("WebServiceUpdateService", "Starting upload of " + Integer.toString(fileArray.length)
												+ " archives to the Server" );
										
										messenger.send(msg);
									} catch (RemoteException e) {
										logger.logEntry("WebServiceUpdateService",
												getClass().getName()
														+ " Exception sending message. "
														+ "Exception: " + e.toString());
									}							
								}
								
								int successfulUploads = 0;			
								for (int i = 0, len = fileArray.length; i < len; i++) {
									if (!fileArray[i].isDirectory()) {
										resultString = uploader.upload(fileArray[i], true);
										logger.logEntry("WebServiceUpdateService",
												resultString);
										
										if(bundle != null) {
											try {
												Messenger messenger = (Messenger) bundle.get("MESSENGER");
												Message msg = Message.obtain();
												msg.arg1 = 2;													

												// Success is judged only by the returned text
												// containing "Success"; arg2 6 marks a success and 7
												// a failure.
												if(resultString.contains("Success")){
													successfulUploads++;
													msg.arg2 = 6;
													msg.obj = resultString;
													logger.logEntry("WebServiceUpdateService", 
															"Successfully Uploaded " + fileArray[i].getName() + " archive to the Server");
												}else{
													msg.arg2 = 7;	
													resultString += ". Failed to upload " + fileArray[i].getName()
													+ " archive to the Server";	
													logger.logEntry("WebServiceUpdateService",
														"Failed to upload " + fileArray[i].getName()
														+ " archive to the Server");
													msg.obj = resultString;
												}													
												messenger.send(msg);
											} catch (RemoteException e) {
												logger.logEntry("WebServiceUpdateService",
														getClass().getName()
																+ " Exception sending message. "
																+ "Exception: " + e.toString());
											}							
										}
									} else {
										// A skipped subdirectory is no archive to count.
										archiveCount--;
									}
								}
								
								if(bundle != null) {
									try {
										Messenger messenger = (Messenger) bundle.get("MESSENGER");
										Message msg = Message.obtain();
										msg.arg1 = 3;
										// The value is 6 when every attempted file succeeded and 7
										// otherwise.
										msg.arg2 = (successfulUploads == archiveCount) ? 6 : 7;									
										msg.obj = "Completed upload of " + Integer.toString(successfulUploads)
												+ " archives to the Server";
										logger.logEntry("WebServiceUpdateService", "Completed upload of " + Integer.toString(successfulUploads)
												+ " archives to the Server" );
										messenger.send(msg);
									} catch (RemoteException e) {
										logger.logEntry("WebServiceUpdateService",
												getClass().getName()
														+ " Exception sending message. "
														+ "Exception: " + e.toString());
									}							
								}
							}
						} catch (Exception e) {
							// Any exception, including one thrown by upload, stops the remaining
							// files and is reported once as arg1 4 with arg2 7.
							logger.logEntry("WebServiceUpdateService",
									"Exception occured while uploading "
											+ " to Server thru WebService. Exception is: "
											+ e.toString());
							if (bundle != null) {
								try {
									Messenger messenger = (Messenger) bundle
											.get("MESSENGER");
									Message msg = Message.obtain();
									msg.arg1 = 4;
									msg.arg2 = 7;
									msg.obj = "Exception occured while uploading "
											+ " to Server thru WebService. Exception is: "
											+ e.toString();
									logger.logEntry("WebServiceUpdateService",
											"Exception occured while uploading "
													+ " to Server thru WebService. Exception is: "
													+ e.toString());
									messenger.send(msg);
								} catch (RemoteException e2) {
									logger.logEntry("WebServiceUpdateService",
											getClass().getName()
													+ " Exception sending message. "
													+ "Exception: " + e2.toString());
								}
							}
						}						
					}else{
						// The whole directory goes through one call, and the client gets one
						// message: arg1 -1 on success and 0 on failure.
						boolean uploadStatus = uploader.uploadDirectory(
								archiveDir, true);
						int resMsgId;
						String resultMessage;
						if (uploadStatus) {
							resMsgId = -1;
							resultMessage = "Successfully Uploaded Archives to Server";
						} else {
							resMsgId = 0;
							resultMessage = "Failed to Upload Archives to Server";
						}

						if (bundle != null) {
							try {
								Messenger messenger = (Messenger) bundle
										.get("MESSENGER");
								Message msg = Message.obtain();
								msg.arg1 = resMsgId;
								msg.obj = resultMessage;
								logger.logEntry("WebServiceUpdateService",
										resultMessage);
								messenger.send(msg);
							} catch (RemoteException e) {
								logger.logEntry("WebServiceUpdateService",
										"Exception sending message"
												+ e.getMessage());
							}
						}
					}		
				} catch (Exception e) {
					// Failures outside the inner handlers, such as one while constructing the
					// uploader, are only logged, and the client receives no message.
					logger.logEntry(
							"WebServiceUpdateService",
							"Exception starting the thread of execution. "
									+ e.toString());
				}
			}
		}
	}
}
