package com.tormevik.worksampler;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Environment;
import android.os.Looper;
import android.widget.TextView;

import java.io.File;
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
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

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
