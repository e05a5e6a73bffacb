/*
 * Exercises the study screens under Robolectric with helpers inherited from WorkSamplerTest. The
 * tests cover creating a study with a GPS fix and a photo, the checks that block an incomplete
 * one, cancelling, and selecting through the header spinner. They also cover completing a study
 * into an outbox archive, keeping it open, and saving or deleting it from the main screen. Several
 * tests read the archived CSV files to check their columns, quoting and names, and the last one
 * builds Study objects directly for each study type. The app's current study is the state the
 * screens share, and some tests clear it to show that a screen sets it again.
 */
package com.tormevik.worksampler;

import static android.app.Activity.RESULT_CANCELED;
import static android.app.Activity.RESULT_OK;
import static android.app.AlertDialog.BUTTON_NEGATIVE;
import static android.app.AlertDialog.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.LocationManager;
import android.widget.Spinner;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.Locale;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Studies: create, cancel, select, complete, keep, save and delete. */
public class StudiesTest extends WorkSamplerTest {

	@Test
	public void createsAStudyWithAFixAndAStampedPhoto() throws IOException {
		WSMainActivity main = registeredMain();
		WSCreateStudyActivity create = createStudy(main, "Bridge");

		assertEquals(RESULT_OK, shadowOf(create).getResultCode());
		// After a fix the position is shown in degrees, minutes and seconds, with seconds to one
		// decimal and N or E for positive values.
		assertEquals("Lat: 59°54'50'' N, Long: 10°45'7.9'' E", text(create, R.id.tv_gpsinfo));
		// The photo view disables once a photo is taken.
		assertFalse(create.findViewById(R.id.iv_csstudyphoto).isEnabled());
		Study study = app.getCurrentStudy(false);
		assertEquals("Bridge", study.getStudyName());
		assertEquals("Site A", study.getLocationName());
		assertEquals("Foundations", study.getDescription());
		assertEquals(59.9139, study.getPosition().getLatitude(), 1e-9);
		assertEquals(120, study.getPosition().getAltitude(), 1e-9);
		assertTrue(study.getPhoto().endsWith("_photo.jpg"));
		assertTrue(new File(study.getPhotoDir(), study.getPhoto()).length() > 0);
		// A created study is at once among the saved studies, so the main screen offers sampling
		// and cancel but not create.
		assertTrue(app.getSavedStudies().contains(study));

		assertTrue(main.findViewById(R.id.ib_startsampling).isEnabled());
		assertTrue(main.findViewById(R.id.btn_wsmcancelstudy).isEnabled());
		assertFalse(main.findViewById(R.id.ib_createstudy).isEnabled());
	}

	@Test
	public void aStudyCanBeCreatedBeforeAnyUserIsKnown() {
		WSMainActivity main = startMain().get();
		assertNull(app.getCurrentUser());
		// The registration request is taken off the queue first, so that the next started screen
		// is the create screen.
		shadowOf(main).getNextStartedActivityForResult(); // the registration that a first run asks for
		click(main, R.id.ib_createstudy);
		opened(main, WSCreateStudyActivity.class, 1);
		// With no user known, the new study holds a null user and is still created.
		assertNull(app.getCurrentStudy(false).getUser());
	}

	@Test
	public void aCreateScreenRebuiltOnRotationLeavesOnlyTheNewScreenListeningToTheGps() throws IOException {
		WSMainActivity main = registeredMain();
		click(main, R.id.ib_createstudy);
		ActivityController<WSCreateStudyActivity> create = Robolectric.buildActivity(WSCreateStudyActivity.class,
				shadowOf(main).getNextStartedActivityForResult().intent).setup();
		// recreate destroys and rebuilds the screen as rotation does; only the new instance may
		// remain a location listener, so the destroyed one must have removed itself.
		create.recreate();
		LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		assertEquals(Collections.singletonList(create.get()), shadowOf(locationManager).getLocationUpdateListeners());
	}

	@Test
	public void savingAnIncompleteStudyListsEveryFailedCheck() throws IOException {
		LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		// The GPS provider is disabled before the screens start, so the create screen shows the
		// GPS-off message.
		shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		WSMainActivity main = registeredMain();
		click(main, R.id.ib_createstudy);
		WSCreateStudyActivity create = opened(main, WSCreateStudyActivity.class, 1);
		assertEquals("The GPS is turned off. Please turn it on", text(create, R.id.tv_gpsinfo));
		assertFalse(text(create, R.id.tv_csdatetime).isEmpty());

		type(create, R.id.et_csstudyname, "Bridge");
		click(create, R.id.btn_cssavestudy);
		// All three failed checks come in one toast, each ending with a newline: a name was typed,
		// but the description and location are still empty.
		assertEquals("Please enter the data for Study Name, Description or Location\n"
				+ "Please Wait until the GPS Location is Fixed\nPlease Take a Photograph of the Study\n", toast());
		assertFalse(create.isFinishing());
	}

	@Test
	public void coordinatesShowDegreesMinutesSecondsAndTheirHemispheres() throws IOException {
		WSMainActivity main = registeredMain();
		click(main, R.id.ib_createstudy);
		WSCreateStudyActivity create = opened(main, WSCreateStudyActivity.class, 1);
		// Negative values give S and W. For latitude, 0.8688° is 52.128', and 0.128' is 7.68'',
		// shown as 7.7; for longitude, 0.2093° is 12.558', and 0.558' is 33.48'', shown as 33.5.
		gpsFix(-33.8688, -151.2093);
		assertEquals("Lat: 33°52'7.7'' S, Long: 151°12'33.5'' W", text(create, R.id.tv_gpsinfo));
		// 0.5° becomes 0°30'0'', whole seconds show no decimal, and zero counts as N and E.
		gpsFix(0.5, 0);
		assertEquals("Lat: 0°30'0'' N, Long: 0°0'0'' E", text(create, R.id.tv_gpsinfo));
	}

	@Test
	public void cancellingTheNewStudyDiscardsIt() throws IOException {
		WSMainActivity main = registeredMain();
		click(main, R.id.ib_createstudy);
		WSCreateStudyActivity create = opened(main, WSCreateStudyActivity.class, 1);
		// The study folder already exists as soon as the create screen opens, before anything is
		// saved.
		File studyDir = app.getCurrentStudy(false).getPhotoDir().getParentFile();
		assertTrue(studyDir.exists());

		click(create, R.id.btn_cscancelstudy);
		assertEquals("Cancel creating this study?", dialogMessage());
		answer(BUTTON_NEGATIVE);
		assertFalse(create.isFinishing());
		create.onBackPressed();
		// Confirming removes the folder and clears the current study; main then toasts and enables
		// create again.
		answer(BUTTON_POSITIVE);
		assertEquals(RESULT_CANCELED, shadowOf(create).getResultCode());
		assertFalse(studyDir.exists());
		assertNull(app.getCurrentStudy(false));

		returnTo(main, create);
		assertEquals("Creating the study was cancelled", toast());
		assertTrue(main.findViewById(R.id.ib_createstudy).isEnabled());
	}

	@Test
	public void selectingAStudyShowsItsDetailsAndStartsASession() throws IOException {
		WSMainActivity main = registeredMain();
		createStudy(main, "Bridge");
		WSStartSamplingActivity select = selectStudy(main);

		Spinner spinner = select.findViewById(R.id.sp_ssstudylist);
		// One saved study gives two spinner rows: the header row, whose item is null, and row 1
		// with the study name.
		assertEquals(2, spinner.getAdapter().getCount());
		assertNull(spinner.getAdapter().getItem(0));
		assertEquals("Bridge", spinner.getAdapter().getItem(1));
		assertEquals("Site A", text(select, R.id.tv_sslocation));
		assertEquals("Foundations", text(select, R.id.tv_ssstudydesc));
		assertTrue(select.findViewById(R.id.btn_ssstartsession).isEnabled());
		assertTrue(select.findViewById(R.id.btn_sscompletestudy).isEnabled());
		assertTrue(select.findViewById(R.id.btn_sscancelstudy).isEnabled());

		// The current study is cleared to show that starting a session sets it again from the
		// selected study; the session screen opens with request code 1.
		app.setCurrentStudy(null);
		click(select, R.id.btn_ssstartsession);
		assertEquals("Bridge", app.getCurrentStudy(false).getStudyName());
		assertNotNull(opened(select, WSSamplingActivity.class, 1));

		click(select, R.id.btn_sscancelselectstudy);
		assertEquals("Leave the study selection?", dialogMessage());
		answer(BUTTON_POSITIVE);
		assertEquals(RESULT_CANCELED, shadowOf(select).getResultCode());
		returnTo(main, select);
		assertEquals("Sampling was cancelled", toast());
	}

	@Test
	public void withNoSavedStudyTheSelectionCloses() throws IOException {
		registeredMain();
		// With no saved study, the selection screen toasts and finishes during setup.
		WSStartSamplingActivity select = Robolectric.buildActivity(WSStartSamplingActivity.class).setup().get();
		assertEquals("No study available. Please create a study first", toast());
		assertTrue(select.isFinishing());
	}

	@Test
	public void completingAStudyArchivesItsCsvFilesIntoTheOutbox() throws IOException {
		WSMainActivity main = registeredMain();
		createStudy(main, "Bridge");
		Study study = app.getCurrentStudy(false);
		WSStartSamplingActivity select = selectStudy(main);
		// One session is saved with two direct clicks and one idle click.
		saveSession(select, R.id.btn_sesdirect, R.id.btn_sesdirect, R.id.btn_sesidle);

		click(select, R.id.btn_sscompletestudy);
		assertEquals(RESULT_OK, shadowOf(select).getResultCode());
		// Completing removes the study from the saved studies and archives it, after which main
		// enables upload and create.
		assertFalse(app.getSavedStudies().contains(study));
		assertArchived(study, "Bridge");

		returnTo(main, select);
		assertTrue(main.findViewById(R.id.btn_upload).isEnabled());
		assertTrue(main.findViewById(R.id.ib_createstudy).isEnabled());
	}

	@Test
	public void commasLineBreaksAndACommaDecimalLocaleKeepTheCsvColumns() throws IOException {
		Locale locale = Locale.getDefault();
		// The German locale writes decimals with a comma by default; the row must still read
		// 59.9139 with a point so the column count stays the same.
		Locale.setDefault(Locale.GERMANY);
		try {
			WSMainActivity main = registeredMain();
			createStudy(main, "Bridge, north");
			Study study = app.getCurrentStudy(false);
			WSStartSamplingActivity select = selectStudy(main);
			WSSamplingActivity session = openSession(select);
			click(session, R.id.btn_sesdirect);
			// Notes holding a comma, quotes and a line break.
			type(session, R.id.et_sessionnotes, "windy, \"gusts\"\nrain");
			click(session, R.id.btn_sessave);
			answer(BUTTON_POSITIVE);
			returnTo(select, session);
			click(select, R.id.btn_sscompletestudy);

			Map<String, String> files = archived(study);
			String id = "\"" + study.getStudyId() + "\"";
			// With a limit of 2, the split keeps everything after the header line as the row,
			// including its trailing newline, which the endsWith check expects.
			String row = files.get("CT_Study_" + study.getStudyId() + ".csv").split("\n", 2)[1];
			assertTrue(row, row.startsWith(id + ",WS_STUDY_CONSTRUCTION,\"Bridge, north\","));
			assertTrue(row, row.endsWith(",jdoe,1.0,ABC123,Site A,Foundations," + study.getPhoto() + ",59.9139,10.7522,120,FALSE\n"));
			String sessions = files.get("CT_Sessions_" + study.getStudyId() + ".csv");
			// The notes field is wrapped in quotes with each inner quote doubled, and its line
			// break stays inside the quoted field.
			assertTrue(sessions, sessions.contains(",1,0,0,\"windy, \"\"gusts\"\"\nrain\","));
		} finally {
			// The default locale is restored even when an assertion fails, so later tests run in
			// the original locale.
			Locale.setDefault(locale);
		}
	}

	@Test
	public void keepingAStudyLeavesItOpenOnTheMainScreen() throws IOException {
		WSMainActivity main = registeredMain();
		createStudy(main, "Bridge");
		WSStartSamplingActivity select = selectStudy(main);
		saveSession(select, R.id.btn_sesindirect);
		// The current study is cleared to show that keeping the study sets it again.
		app.setCurrentStudy(null);

		// The cancel-study button on the selection screen keeps the study: the result is OK, and
		// main enables save and delete.
		click(select, R.id.btn_sscancelstudy);
		assertEquals(RESULT_OK, shadowOf(select).getResultCode());
		returnTo(main, select);
		assertEquals("Bridge", app.getCurrentStudy(false).getStudyName());
		assertTrue(main.findViewById(R.id.btn_wsmsavestudy).isEnabled());
		assertTrue(main.findViewById(R.id.btn_wsmcancelstudy).isEnabled());
	}

	@Test
	public void savingTheOpenStudyArchivesItAndClosesIt() throws IOException {
		WSMainActivity main = registeredMain();
		createStudy(main, "Bridge");
		Study study = app.getCurrentStudy(false);
		WSStartSamplingActivity select = selectStudy(main);
		saveSession(select, R.id.btn_sesdirect);
		click(select, R.id.btn_sscancelstudy);
		returnTo(main, select);

		// Saving archives the open study and clears the current one, after which upload enables.
		click(main, R.id.btn_wsmsavestudy);
		assertNull(app.getCurrentStudy(false));
		assertArchived(study, "Bridge");
		assertTrue(main.findViewById(R.id.btn_upload).isEnabled());
	}

	@Test
	public void deletingTheOpenStudyRemovesItsFolder() throws IOException {
		WSMainActivity main = registeredMain();
		createStudy(main, "Bridge");
		File studyDir = app.getCurrentStudy(false).getPhotoDir().getParentFile();

		click(main, R.id.btn_wsmcancelstudy);
		assertEquals("Delete the current study?", dialogMessage());
		// Answering no keeps the study; the second click, answered yes, clears it and removes its
		// folder.
		answer(BUTTON_NEGATIVE);
		assertNotNull(app.getCurrentStudy(false));
		click(main, R.id.btn_wsmcancelstudy);
		answer(BUTTON_POSITIVE);
		assertNull(app.getCurrentStudy(false));
		assertFalse(studyDir.exists());
		assertTrue(main.findViewById(R.id.ib_createstudy).isEnabled());
	}

	@Test
	public void folderAndFileNamesFollowTheStudyType() {
		FileLogger logger = app.getLogger();
		File dir = new File(app.getExternalCacheDir(), "types");
		dir.mkdirs();
		// Each type maps to the prefix used in the folder name and in both CSV names.
		String[][] expected = { { "WS_STUDY_CONSTRUCTION", "CT_" }, { "WS_STUDY_ROADS", "RD_" }, { "WS_STUDY_INFRA", "IN_" } };
		for (String[] type : expected) {
			Study study = new Study("1.0", "ABC123", dir, logger, "jdoe", StudyType.valueOf(type[0]));
			study.setStudyName("Road Works");
			study.startSession();
			study.commitSession();
			// The folder name is the prefix, four digits, five two-digit groups each after an
			// underscore, and then _ABC123, the constructor's second argument.
			assertTrue(study.getPhotoDir().getParentFile().getName().matches(type[1] + "\\d{4}(_\\d\\d){5}_ABC123"));
			assertTrue(study.save());
			assertTrue(new File(study.getPhotoDir().getParentFile(), type[1] + "Study_" + study.getStudyId() + ".csv").exists());
			assertTrue(new File(study.getPhotoDir().getParentFile(), type[1] + "Sessions_" + study.getStudyId() + ".csv").exists());
			// The id starts with the study name with its space removed: "Road Works" gives
			// "RoadWorks".
			assertTrue(study.getStudyId().startsWith("RoadWorks"));
		}
	}

	void assertArchived(Study study, String name) throws IOException {
		String sessions = archivedSessions(study);
		assertTrue(study.getStudyId().startsWith(name));
		// Two lines in the sessions archive: the header and exactly one session row, which names
		// Session1.
		assertEquals(2, sessions.split("\n").length);
		assertTrue(sessions, sessions.split("\n")[1].contains(",Session1,"));
	}
}
