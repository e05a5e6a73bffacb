/*
 * Robolectric tests of user registration. On a first run, WSMainActivity starts
 * WSUserRegistrationActivity for a result. The test opens that screen from the recorded intent,
 * types into its fields and hands its result back to main. The tests then check the current user,
 * the line the server wrote to users.csv, the registered flag, and the database row kept when
 * sending fails. The remaining tests cover restoring the user at the next start.
 */
package com.tormevik.worksampler;

import static android.app.AlertDialog.BUTTON_NEGATIVE;
import static android.app.AlertDialog.BUTTON_POSITIVE;
import static android.app.Activity.RESULT_CANCELED;
import static android.app.Activity.RESULT_OK;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.EditText;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Users: registration, the login info sent to the WS server, the user kept across starts. */
public class UsersTest extends WorkSamplerTest {

	/**
	 * Set by openRegistration and used by register and by the tests to return results to the same
	 * main screen, so openRegistration must run first.
	 */
	ActivityController<WSMainActivity> mainController;
	Intent registration;

	/** Starts the app on a first run and opens the registration screen it asks for. */
	WSUserRegistrationActivity openRegistration() {
		mainController = startMain();
		// Relies on main asking for registration on this first run; with no request started, the
		// call returns null.
		registration = shadowOf(mainController.get()).getNextStartedActivityForResult().intent;
		return Robolectric.buildActivity(WSUserRegistrationActivity.class, registration).setup().get();
	}

	/** Types a value into a field, then moves the focus on, as a user does. */
	static EditText type(WSUserRegistrationActivity reg, int id, String value, int next) {
		EditText field = reg.findViewById(id);
		// Focusing the field and then the next one makes the field lose focus, which is when its
		// mandatory check sets or clears the error.
		field.requestFocus();
		field.setText(value);
		reg.findViewById(next).requestFocus();
		return field;
	}

	static void fillIn(WSUserRegistrationActivity reg, String password, String confirmation) {
		type(reg, R.id.et_firstname, "John", R.id.et_lastname);
		type(reg, R.id.et_lastname, "Doe", R.id.et_userid);
		type(reg, R.id.et_userid, "jdoe", R.id.et_passwd);
		type(reg, R.id.et_passwd, password, R.id.et_confirmpasswd);
		type(reg, R.id.et_confirmpasswd, confirmation, R.id.et_urloc);
		type(reg, R.id.et_urloc, "Oslo", R.id.et_urmobileno);
		type(reg, R.id.et_urmobileno, "555", R.id.et_uremail);
		// The last step moves the focus back to the first name, so the email field also loses
		// focus.
		type(reg, R.id.et_uremail, "j@d.no", R.id.et_firstname);
	}

	/** Registers jdoe through the screen and hands its result to the main screen. */
	void register() {
		WSUserRegistrationActivity reg = openRegistration();
		fillIn(reg, "secret1", "secret1");
		click(reg, R.id.btn_urregister);
		assertEquals("Registration successful", toast());
		assertTrue(reg.isFinishing());
		assertEquals(RESULT_OK, shadowOf(reg).getResultCode());
		// The registration intent is passed back so that main matches the result to its own
		// request; no result data is given.
		shadowOf(mainController.get()).receiveResult(registration, RESULT_OK, null);
		idle();
	}

	@Test
	public void registersANewUserAndWelcomesIt() {
		register();
		UserProfile user = app.getCurrentUser();
		assertEquals("John", user.getFirstName());
		assertEquals("secret1", user.getPassword());
		// The registration date is stored as two-digit day and month, a four-digit year and a
		// time, separated by slashes and colons.
		assertTrue(user.getRegDate().matches("\\d\\d/\\d\\d/\\d{4} \\d\\d:\\d\\d:\\d\\d"));
		// Pausing and resuming refreshes the welcome line, which shows the default title when no
		// WSTitle is set.
		mainController.pause().resume();
		assertEquals("Welcome jdoe, Work Sampler - V 1.0, Oslo", text(mainController.get(), R.id.tv_info_user));
	}

	@Test
	public void mandatoryFieldsAreCheckedWhenTheyLoseFocus() {
		WSUserRegistrationActivity reg = openRegistration();
		EditText firstName = type(reg, R.id.et_firstname, "", R.id.et_userid);
		assertEquals("First Name is mandatory", firstName.getError().toString());
		// "abc" has 3 characters and fails the length check; "abcdef" has 6 and clears the error.
		EditText password = type(reg, R.id.et_passwd, "abc", R.id.et_userid);
		assertEquals("The password must have at least 6", password.getError().toString());
		type(reg, R.id.et_passwd, "abcdef", R.id.et_userid);
		assertNull(password.getError());
		type(reg, R.id.et_firstname, "John", R.id.et_userid);
		assertNull(firstName.getError());

		// With only the first name and the password filled, registration is refused and the screen
		// stays open.
		click(reg, R.id.btn_urregister);
		assertEquals("Please fill in every mandatory field", toast());
		assertFalse(reg.isFinishing());

		// All fields are filled now, but the two passwords differ, so registration is refused
		// again.
		fillIn(reg, "secret1", "secret2");
		click(reg, R.id.btn_urregister);
		assertEquals("The passwords do not match", toast());
		assertFalse(reg.isFinishing());
	}

	@Test
	public void loginInfoGoesToTheServerAndMarksTheAppRegistered() throws Exception {
		startServer();
		register();
		List<String> users = Files.readAllLines(new File(serverDir, "users.csv").toPath());
		assertEquals(1, users.size());
		// The line starts with the user id, first name, last name, password, mobile, email and
		// location in that order, and has more fields after them.
		assertTrue(users.get(0).startsWith("jdoe,John,Doe,secret1,555,j@d.no,Oslo,ABC123,"));
		assertTrue(app.isRegisteredUser());
		// After the server accepted the user, no user row is kept in the database.
		assertEquals(0, app.getDatabase().countUsers());
	}

	@Test
	public void withTheServerDownTheUserIsKeptOnceInTheDatabase() {
		register();
		// Sending again with no server must not add a second row for the same user.
		mainController.get().uploadUserInfo();
		assertFalse(app.isRegisteredUser());
		assertEquals(1, app.getDatabase().countUsers());
		assertEquals("jdoe", app.getDatabase().loadUser().getUserId());
	}

	@Test
	public void offlineTheUserIsKeptInTheDatabase() {
		ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(connectivity).setActiveNetworkInfo(null);
		register();
		// This toast comes after the success toast that register checked, so it is now the latest
		// one.
		assertEquals("No internet connection", toast());
		assertEquals(1, app.getDatabase().countUsers());
		assertFalse(app.isRegisteredUser());
	}

	@Test
	public void cancellingTheRegistrationClosesTheUnregisteredApp() {
		WSUserRegistrationActivity reg = openRegistration();
		click(reg, R.id.btn_urcancel);
		assertEquals("Cancel the registration?", dialogMessage());
		answer(BUTTON_NEGATIVE);
		// Answering No keeps the screen open; the back press asks the same question, and Yes
		// closes it with RESULT_CANCELED.
		assertFalse(reg.isFinishing());
		reg.onBackPressed();
		answer(BUTTON_POSITIVE);
		assertTrue(reg.isFinishing());
		assertEquals(RESULT_CANCELED, shadowOf(reg).getResultCode());

		shadowOf(mainController.get()).receiveResult(registration, RESULT_CANCELED, null);
		assertEquals("No registered user. The application will close.", toast());
		assertTrue(mainController.get().isFinishing());
	}

	@Test
	public void theRegisteredUserIsReadBackFromWSConfigAtTheNextStart() throws Exception {
		startServer();
		register();
		String regDate = app.getCurrentUser().getRegDate();
		// WSConfig.xml exists after this call, and the next start reads the user back from it.
		mainController.get().closeStudy(false);
		assertTrue(new File(wsDir(), "WSConfig.xml").exists());

		restartApp();
		WSMainActivity main = startMain().get();
		// No registration screen is requested at the next start, because the user was restored.
		assertNull(shadowOf(main).getNextStartedActivityForResult());
		assertEquals("Welcome jdoe, Work Sampler - V 1.0, Oslo", text(main, R.id.tv_info_user));
		assertEquals("j@d.no", app.getCurrentUser().getEmail());
		assertEquals(regDate, app.getCurrentUser().getRegDate());
	}

	@Test
	public void aUserKeptOnlyInTheDatabaseIsRestoredAndSentAgain() throws Exception {
		// No server runs during registration, so the user is kept only in the database; the server
		// is started before the restart, which sends the user again.
		register();
		mainController.get().closeStudy(false);

		startServer();
		restartApp();
		WSMainActivity main = startMain().get();
		assertNull(shadowOf(main).getNextStartedActivityForResult());
		assertEquals("jdoe", app.getCurrentUser().getUserId());
		assertTrue(Files.readAllLines(new File(serverDir, "users.csv").toPath()).get(0).startsWith("jdoe,"));
		assertTrue(app.isRegisteredUser());
	}
}
