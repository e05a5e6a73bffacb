package com.tormevik.worksampler;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.os.Environment;
import android.os.Looper;
import android.widget.TextView;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.imageio.ImageIO;

import stubs.WSServer;

/** Shared steps of the job tests: the app, the WS server replacement, the screens' dialogs. */
@RunWith(RobolectricTestRunner.class)
public abstract class WorkSamplerTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	WSApplication app;
	WSServer server;
	File serverDir;

	@Before
	public void setUpApp() {
		app = (WSApplication) RuntimeEnvironment.getApplication();
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		Robolectric.setupContentProvider(MediaScanner.class, "media");
	}

	/**
	 * The device's media provider, which a file output of the camera intent is scanned with when
	 * the activity starts; it answers with the file's own Uri, which the camera then writes to.
	 */
	public static class MediaScanner extends android.content.ContentProvider {
		@Override
		public android.os.Bundle call(String method, String arg, android.os.Bundle extras) {
			android.os.Bundle scanned = new android.os.Bundle();
			scanned.putParcelable(android.content.Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
			return scanned;
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public android.database.Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			return null;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, android.content.ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, android.content.ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	@After
	public void stopServer() {
		if (server != null)
			server.stop();
	}

	void startServer() throws IOException {
		serverDir = tmp.newFolder("server");
		server = new WSServer(8765, serverDir);
		server.start();
	}

	File wsDir() {
		return new File(Environment.getExternalStorageDirectory(), "WS");
	}

	File outbox() {
		return Environment.getExternalStoragePublicDirectory("WSOutbox");
	}

	/** Writes WSConfig.xml as a registered user's earlier run left it, with the given extra settings. */
	void writeConfig(String settings) throws IOException {
		FileWriter writer = new FileWriter(new File(wsDir(), "WSConfig.xml"));
		writer.write("<?xml version='1.0' encoding='UTF-8' ?><WSPrefs><MSpaceRegisteredUser>true</MSpaceRegisteredUser>"
				+ "<MSpaceUserID>jdoe</MSpaceUserID><MSpaceUserFirstName>John</MSpaceUserFirstName>"
				+ "<MSpaceUserLastName>Doe</MSpaceUserLastName><MSpaceUserLoc>Oslo</MSpaceUserLoc>"
				+ "<MSpaceUserMobile>555</MSpaceUserMobile><MSpaceUserEmail>j@d.no</MSpaceUserEmail>"
				+ "<MSpaceUserRegDate>01/02/2026 10:00:00</MSpaceUserRegDate>" + settings + "</WSPrefs>");
		writer.close();
	}

	ActivityController<WSMainActivity> startMain() {
		return Robolectric.buildActivity(WSMainActivity.class).setup();
	}

	/** A registered user's main screen. */
	WSMainActivity registeredMain() throws IOException {
		writeConfig("");
		return startMain().get();
	}

	/** Opens the screen that the given screen started for a result, as Android would. */
	static <T extends Activity> T opened(Activity from, Class<T> screen, int requestCode) {
		IntentForResult started = shadowOf(from).getNextStartedActivityForResult();
		org.junit.Assert.assertEquals(screen.getName(), started.intent.getComponent().getClassName());
		org.junit.Assert.assertEquals(requestCode, started.requestCode);
		return Robolectric.buildActivity(screen, started.intent).setup().get();
	}

	/** Hands a finished screen's result back to the screen that started it. */
	static void returnTo(Activity caller, Activity finished) {
		org.junit.Assert.assertTrue(finished.isFinishing());
		shadowOf(caller).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
		idle();
	}

	/** The GPS receiver's part: a fix at the given position. */
	void gpsFix(double latitude, double longitude) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		location.setAltitude(120);
		location.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
		idle();
	}

	/** The camera app's part: writes a JPEG to the capture intent's output and returns OK. */
	static void takePhoto(Activity activity, int requestCode) throws IOException {
		IntentForResult camera = shadowOf(activity).getNextStartedActivityForResult();
		org.junit.Assert.assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
		org.junit.Assert.assertEquals(requestCode, camera.requestCode);
		Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		ImageIO.write(new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB), "jpg", new File(output.getPath()));
		shadowOf(activity).receiveResult(camera.intent, Activity.RESULT_OK, null);
		idle();
	}

	static void type(Activity activity, int id, String value) {
		((TextView) activity.findViewById(id)).setText(value);
	}

	/** Creates a study through the Create Study screen, with a fix and a photo, and returns to main. */
	WSCreateStudyActivity createStudy(WSMainActivity main, String name) throws IOException {
		click(main, R.id.ib_createstudy);
		WSCreateStudyActivity create = opened(main, WSCreateStudyActivity.class, 1);
		gpsFix(59.9139, 10.7522);
		click(create, R.id.iv_csstudyphoto);
		takePhoto(create, 1);
		type(create, R.id.et_csstudyname, name);
		type(create, R.id.et_csstudyloc, "Site A");
		type(create, R.id.et_csstudydesc, "Foundations");
		click(create, R.id.btn_cssavestudy);
		returnTo(main, create);
		return create;
	}

	/** Opens the study selection from the main screen and chooses the first saved study. */
	static WSStartSamplingActivity selectStudy(WSMainActivity main) {
		click(main, R.id.ib_startsampling);
		WSStartSamplingActivity select = opened(main, WSStartSamplingActivity.class, 2);
		((android.widget.Spinner) select.findViewById(R.id.sp_ssstudylist)).setSelection(1);
		idle();
		return select;
	}

	static WSSamplingActivity openSession(WSStartSamplingActivity select) {
		click(select, R.id.btn_ssstartsession);
		return opened(select, WSSamplingActivity.class, 1);
	}

	/** Counts one session of the selected study (the given observations) and saves it. */
	static WSSamplingActivity saveSession(WSStartSamplingActivity select, int... buttons) {
		WSSamplingActivity session = openSession(select);
		for (int button : buttons)
			click(session, button);
		type(session, R.id.et_sessionnotes, "windy");
		click(session, R.id.btn_sessave);
		answer(AlertDialog.BUTTON_POSITIVE);
		returnTo(select, session);
		return session;
	}

	/** The study's folder is gone and its outbox archive holds both CSV files; returns the sessions CSV. */
	String archivedSessions(Study study) throws IOException {
		return archived(study).get("CT_Sessions_" + study.getStudyId() + ".csv");
	}

	/** The study's folder is gone and its outbox archive holds the study CSV; returns its files by name. */
	java.util.Map<String, String> archived(Study study) throws IOException {
		File folder = study.getAudioDir().getParentFile();
		org.junit.Assert.assertFalse(folder.exists());
		java.util.Map<String, String> files = new java.util.HashMap<>();
		try (ZipInputStream zip = new ZipInputStream(new FileInputStream(new File(outbox(), "WS_" + folder.getName() + ".zip")))) {
			for (ZipEntry entry; (entry = zip.getNextEntry()) != null;)
				files.put(new File(entry.getName()).getName(), new String(zip.readAllBytes()));
		}
		org.junit.Assert.assertTrue(files.keySet().toString(), files.containsKey("CT_Study_" + study.getStudyId() + ".csv"));
		return files;
	}

	/** What a new process would have: the constructor's unregistered state, then onCreate. */
	void restartApp() {
		app.setRegisteredUser(false);
		app.onCreate();
	}

	static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	static void click(Activity activity, int id) {
		activity.findViewById(id).performClick();
		idle();
	}

	static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	static String dialogMessage() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	/** Clicks Yes (AlertDialog.BUTTON_POSITIVE) or No (BUTTON_NEGATIVE) of the latest dialog. */
	static void answer(int button) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(button).performClick();
		idle();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}
}
