/*
 * Robolectric tests of the outbox upload and the exit path of WSMainActivity, built on the shared
 * steps of WorkSamplerTest. Each upload test writes archives into the outbox and starts an upload
 * from the button, the menu or app.uploadFiles(). runUploadService then takes the service intent
 * the app started and runs WebServiceUpdateService by hand. The tests then check the progress
 * dialog, the summary dialog or toast, the server folder and what is left in the outbox. The exit
 * tests check the confirmation dialogs, the rewritten WSConfig.xml and the database, and then
 * restore the state through restartApp.
 */
package com.tormevik.worksampler;

import static android.app.AlertDialog.BUTTON_NEGATIVE;
import static android.app.AlertDialog.BUTTON_POSITIVE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.media.ToneGenerator;
import android.net.ConnectivityManager;
import android.os.Messenger;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToneGenerator;

/** Upload of the outbox to the WS server, exit, and the restore at the next start. */
public class UploadExitTest extends WorkSamplerTest {

	/** An archive left in the outbox by an earlier save. */
	byte[] archive(String name, int size) throws IOException {
		// The random source is seeded with the size, so the two archives of different sizes get
		// different contents, and the returned bytes can be compared with the server's copy byte
		// for byte.
		byte[] bytes = new byte[size];
		new java.util.Random(size).nextBytes(bytes);
		Files.write(new File(outbox(), name).toPath(), bytes);
		return bytes;
	}

	/**
	 * The menu is filled through onCreateOptionsMenu before findItem can find the item id; idle
	 * then runs the dialogs and toasts that selecting it posted.
	 */
	static void menu(WSMainActivity main, int item) {
		RoboMenu menu = new RoboMenu(main);
		main.onCreateOptionsMenu(menu);
		main.onOptionsItemSelected(menu.findItem(item));
		idle();
	}

	/** Runs the upload service that the app started, as Android would. */
	Intent runUploadService() {
		// getNextStartedService removes the recorded intent, so each call handles one start;
		// handleIntent runs the service on the test thread, and idle then delivers what it posted
		// back to the main looper.
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(WebServiceUpdateService.class.getName(), started.getComponent().getClassName());
		Robolectric.buildIntentService(WebServiceUpdateService.class, started).create().handleIntent();
		idle();
		return started;
	}

	@Test
	public void uploadsTheArchivesWithProgress() throws IOException {
		startServer();
		WSMainActivity main = registeredMain();
		byte[] first = archive("WS_CT_first.zip", 3000);
		byte[] second = archive("WS_CT_second.zip", 20000);

		click(main, R.id.btn_upload);
		ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertTrue(progress.isShowing());
		// The maximum is set before the service runs: 2 is the number of archives in the outbox.
		assertEquals(2, progress.getMax());
		Intent started = runUploadService();
		assertTrue(started.getParcelableExtra("MESSENGER") instanceof Messenger);
		assertEquals(outbox(), started.getSerializableExtra("ZIPDIR"));
		assertTrue(started.getSerializableExtra("LOGFILE") instanceof FileLogger);

		// Progress reached one step per archive, 2 in all, and the dialog was dismissed before the
		// summary appeared.
		assertEquals(2, progress.getProgress());
		assertFalse(progress.isShowing());
		String summary = dialogMessage();
		assertTrue(summary, summary.contains("Success: uploaded WS_CT_first.zip (3000 bytes)"));
		assertTrue(summary, summary.endsWith("Uploaded: 2, Failed: 0"));
		answer(BUTTON_POSITIVE);
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		// Confirming the summary also leaves the app's message buffer empty.
		assertEquals(0, app.messageBuffer.length());

		assertArrayEquals(first, Files.readAllBytes(new File(serverDir, "WS_CT_first.zip").toPath()));
		assertArrayEquals(second, Files.readAllBytes(new File(serverDir, "WS_CT_second.zip").toPath()));
		// Each uploaded archive is removed from the outbox.
		assertEquals(0, outbox().listFiles().length);
	}

	@Test
	public void withTheServerDownTheArchivesStayInTheOutbox() throws IOException {
		// startServer is not called, so nothing listens on the server port and both uploads fail.
		WSMainActivity main = registeredMain();
		archive("WS_CT_first.zip", 100);
		archive("WS_CT_second.zip", 200);

		menu(main, R.id.mi_upload);
		runUploadService();
		String summary = dialogMessage();
		assertTrue(summary, summary.contains("Failed to upload WS_CT_first.zip archive to the Server"));
		assertTrue(summary, summary.endsWith("Uploaded: 0, Failed: 2"));
		assertEquals(2, outbox().listFiles().length);
	}

	@Test
	public void withNothingToUploadOrNoNetworkNothingIsSent() throws IOException {
		WSMainActivity main = registeredMain();
		menu(main, R.id.mi_upload);
		// On the first attempt the outbox is empty; the second attempt has an archive but no
		// active network.
		assertEquals("No files to upload", toast());

		archive("WS_CT_first.zip", 100);
		ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(connectivity).setActiveNetworkInfo(null);
		menu(main, R.id.mi_upload);
		assertEquals("No internet connection", toast());
		// Neither refusal starts the upload service.
		assertEquals(null, shadowOf(app).getNextStartedService());
	}

	@Test
	public void uploadsSilentlyWithAToastAtTheEnd() throws IOException {
		startServer();
		registeredMain();
		archive("WS_CT_first.zip", 100);

		// When the upload is started this way, no progress dialog is shown; the result comes only
		// as a toast.
		assertTrue(app.uploadFiles());
		runUploadService();
		assertEquals("Uploaded: 1, Failed: 0", toast());
		assertTrue(new File(serverDir, "WS_CT_first.zip").exists());
	}

	@Test
	public void exitKeepsTheOpenStudyAndWritesTheSettings() throws IOException {
		// The colours 300 and -5 come back from exit as 255 and 0, while 7 is kept, so each value
		// is written back limited to 0..255.
		writeConfig("<WSBGRedColor>300</WSBGRedColor><WSBGGreenColor>-5</WSBGGreenColor><WSBGBlueColor>7</WSBGBlueColor>");
		WSMainActivity main = startMain().get();
		menu(main, R.id.mi_exit);
		assertEquals("Exit the application?", dialogMessage());
		answer(BUTTON_NEGATIVE);
		// Answering No to the plain exit question keeps the activity running.
		assertFalse(main.isFinishing());

		createStudy(main, "Bridge");
		saveSession(selectStudy(main), R.id.btn_sesdirect);
		// With a study open, the back press asks a different exit question.
		main.onBackPressed();
		assertEquals("A study is open. It will be kept for the next start. Exit?", dialogMessage());
		answer(BUTTON_POSITIVE);
		java.util.List<ShadowToneGenerator.Tone> tones = ShadowToneGenerator.getPlayedTones();
		assertEquals(ToneGenerator.TONE_PROP_PROMPT, tones.get(tones.size() - 1).type());
		assertTrue(main.isFinishing());

		String config = new String(Files.readAllBytes(new File(wsDir(), "WSConfig.xml").toPath()));
		assertTrue(config, config.contains("<MSpaceUserID>jdoe</MSpaceUserID>"));
		assertTrue(config, config.contains("<WSBGRedColor>255</WSBGRedColor><WSBGGreenColor>0</WSBGGreenColor><WSBGBlueColor>7</WSBGBlueColor>"));
		// After exit, the study and its one session are still in the database.
		app.getDatabase().open();
		assertEquals(1, app.getDatabase().countStudies());
		assertEquals(1, app.getDatabase().loadSessions("", null, null).size());
	}

	@Test
	public void theNextStartRestoresTheSettingsAndTheOpenStudy() throws IOException {
		// The WSTitle value replaces the default title in the welcome line, and WSUploadFeatures
		// false blocks the upload menu at the end.
		writeConfig("<WSTitle>Site Survey</WSTitle><WSUploadFeatures>false</WSUploadFeatures>");
		WSMainActivity main = startMain().get();
		createStudy(main, "Bridge");
		saveSession(selectStudy(main), R.id.btn_sesidle);
		click(main, R.id.btn_exit);
		answer(BUTTON_POSITIVE);

		restartApp();
		main = startMain().get();
		assertEquals("Welcome jdoe, Site Survey, Oslo", text(main, R.id.tv_info_user));
		Study study = app.getCurrentStudy(false);
		assertEquals("Bridge", study.getStudyName());
		assertEquals(1, ((StudySession) study.getSessions().get(0)).getNvaCount());
		assertTrue(main.findViewById(R.id.ib_startsampling).isEnabled());
		// At the next start the open study is restored into memory and its database rows are
		// deleted, which the log records.
		assertEquals(0, app.getDatabase().countStudies());
		String log = new String(Files.readAllBytes(new File(wsDir(), "WSLog.txt").toPath()));
		assertTrue(log, log.contains("Studies with StudyID: " + study.getStudyId() + " are 1 and are deleted from DB."));

		menu(main, R.id.mi_upload);
		assertEquals("Uploading is turned off in the settings", toast());
	}
}
