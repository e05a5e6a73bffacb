/*
 * Boots the app under Robolectric with no registered user and checks the main screen's texts,
 * which buttons are enabled, and that a first run starts the registration screen with request code
 * 3, then prints a one-line summary of what it saw. A second test checks that a device id shorter
 * than fourteen characters from the telephony service is kept whole. Unlike the other test classes
 * it stands alone, with its own text helper.
 */
package com.tormevik.worksampler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/** The app starts: README's start command runs this test and prints what the main screen shows. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void mainScreenStartsAndAsksForRegistrationOnFirstRun() {
		assertTrue(RuntimeEnvironment.getApplication() instanceof WSApplication);
		WSMainActivity main = Robolectric.buildActivity(WSMainActivity.class).setup().get();

		String title = text(main, R.id.tv_titlebar);
		assertEquals("Work Sampler : Home", title);
		assertEquals("Work Sampling of Construction Activities", text(main, R.id.tv_header));
		assertTrue(text(main, R.id.tv_info_user).startsWith("Welcome Acme User, Work Sampler - V 1.0"));
		assertTrue(main.findViewById(R.id.ib_createstudy).isEnabled());
		// With no study yet, only create is enabled; sampling, save and cancel stay disabled.
		assertFalse(main.findViewById(R.id.ib_startsampling).isEnabled());
		assertFalse(main.findViewById(R.id.btn_wsmsavestudy).isEnabled());
		assertFalse(main.findViewById(R.id.btn_wsmcancelstudy).isEnabled());

		// getNext takes the started intent off the queue; request code 3 is the code the main
		// screen uses for registration.
		ShadowActivity.IntentForResult registration = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(WSUserRegistrationActivity.class.getName(), registration.intent.getComponent().getClassName());
		assertEquals(3, registration.requestCode);

		// The printed line joins the title, the header, the welcome text and the registration
		// screen's short class name with " | ".
		System.out.println("Main screen: " + title + " | " + text(main, R.id.tv_header) + " | "
				+ text(main, R.id.tv_info_user) + " | next screen: " + registration.intent.getComponent().getShortClassName());
	}

	@Test
	public void aDeviceIdShorterThanFourteenCharactersIsKeptWhole() {
		WSApplication app = (WSApplication) RuntimeEnvironment.getApplication();
		// The id is set before onCreate is called again by hand, because that is where the app
		// reads it; an 8-character id shows that nothing is cut off.
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("A1000042");
		app.onCreate();
		assertEquals("A1000042", app.getPhoneDeviceId());
	}

	/**
	 * Throws ClassCastException if the view is not a TextView, and NullPointerException if no view
	 * has that id.
	 */
	static String text(android.app.Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}
}
