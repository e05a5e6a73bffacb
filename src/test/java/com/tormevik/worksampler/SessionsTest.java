/*
 * Drives the sampling-session screen and its audio screen under Robolectric with helpers inherited
 * from WorkSamplerTest. Most tests begin with startSession, which fills the shared fields main,
 * select and study, so those fields are null in a test that skips it. The tests check the counters
 * and their tones, undo, the save and discard confirmations, the stamped photo and the audio file
 * with their names, and the sessions CSV row written when the study is archived. The last test
 * works on a StudySession directly, with no screens.
 */
package com.tormevik.worksampler;

import static android.app.Activity.RESULT_CANCELED;
import static android.app.Activity.RESULT_OK;
import static android.app.AlertDialog.BUTTON_NEGATIVE;
import static android.app.AlertDialog.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaRecorder;
import android.media.ToneGenerator;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToneGenerator;
import org.robolectric.shadows.util.DataSource;

/** Sampling sessions: counts, undo, notes, a stamped photo, an audio recording, save or discard. */
public class SessionsTest extends WorkSamplerTest {

	/**
	 * Set by startSession; null in tests that do not call it.
	 */
	WSMainActivity main;
	WSStartSamplingActivity select;
	Study study;

	/**
	 * The study is read as the current study right after creation and before selection; the
	 * returned screen is the sampling screen for that study's first session.
	 */
	WSSamplingActivity startSession() throws IOException {
		main = registeredMain();
		createStudy(main, "Bridge");
		study = app.getCurrentStudy(false);
		select = selectStudy(main);
		return openSession(select);
	}

	/**
	 * The tone played most recently anywhere in the test; with no tone played, get(-1) throws an
	 * index error.
	 */
	static int lastTone() {
		List<ShadowToneGenerator.Tone> tones = ShadowToneGenerator.getPlayedTones();
		return tones.get(tones.size() - 1).type();
	}

	@Test
	public void countsEachKindAndUndoesTheLastOne() throws IOException {
		WSSamplingActivity session = startSession();
		// The header joins the study name and the session name; "Site A" is the location the study
		// was created with.
		assertEquals("Bridge : Session1", text(session, R.id.tv_header));
		assertEquals("Site A", text(session, R.id.tv_seslocation));
		// Save stays disabled until at least one sample has been counted.
		assertFalse(session.findViewById(R.id.btn_sessave).isEnabled());

		click(session, R.id.btn_sesdirect);
		// Each kind has its own tone: direct plays BEEP, indirect BEEP2 and idle ACK.
		assertEquals(ToneGenerator.TONE_PROP_BEEP, lastTone());
		click(session, R.id.btn_sesdirect);
		click(session, R.id.btn_sesindirect);
		assertEquals(ToneGenerator.TONE_PROP_BEEP2, lastTone());
		click(session, R.id.btn_sesidle);
		assertEquals(ToneGenerator.TONE_PROP_ACK, lastTone());
		assertEquals("2", text(session, R.id.tv_sesdirectcnt));
		assertEquals("1", text(session, R.id.tv_sesindirectcnt));
		assertEquals("1", text(session, R.id.tv_sesidlecnt));
		assertTrue(session.findViewById(R.id.btn_sessave).isEnabled());
		assertTrue(session.findViewById(R.id.btn_sesundolastentry).isEnabled());

		// Undo takes off only the last entry, the idle one, and then its button disables, so the
		// screen allows a single undo step while the direct and indirect counts stay.
		click(session, R.id.btn_sesundolastentry);
		assertEquals("2", text(session, R.id.tv_sesdirectcnt));
		assertEquals("1", text(session, R.id.tv_sesindirectcnt));
		assertEquals("0", text(session, R.id.tv_sesidlecnt));
		assertFalse(session.findViewById(R.id.btn_sesundolastentry).isEnabled());
	}

	@Test
	public void savingTheSessionAddsItToTheStudy() throws IOException {
		WSSamplingActivity session = startSession();
		click(session, R.id.btn_sesindirect);
		type(session, R.id.et_sessionnotes, "crane idle");
		click(session, R.id.btn_sessave);
		assertEquals("Save this session?", dialogMessage());
		// Answering no keeps the screen open, and a second click on save brings the dialog back.
		answer(BUTTON_NEGATIVE);
		assertFalse(session.isFinishing());
		click(session, R.id.btn_sessave);
		answer(BUTTON_POSITIVE);

		// The one indirect click appears as an Nvan count of 1, and the end time is two-digit,
		// two-digit and four-digit date fields followed by hh:mm:ss.
		assertEquals(RESULT_OK, shadowOf(session).getResultCode());
		assertTrue(study.isModified());
		StudySession saved = (StudySession) study.getSessions().get(0);
		assertEquals("crane idle", saved.getRemarks());
		assertEquals(1, saved.getNvanCount());
		assertTrue(saved.getEndTime().matches("\\d\\d/\\d\\d/\\d{4} \\d\\d:\\d\\d:\\d\\d"));
	}

	@Test
	public void withNoCurrentStudyTheSessionScreenCloses() throws IOException {
		registeredMain();
		// Built without startSession, so no study is current and the screen toasts and finishes
		// cancelled during setup.
		WSSamplingActivity session = Robolectric.buildActivity(WSSamplingActivity.class).setup().get();
		assertEquals("No study selected. Please select a study", toast());
		assertTrue(session.isFinishing());
		assertEquals(RESULT_CANCELED, shadowOf(session).getResultCode());
	}

	@Test
	public void discardingTheSessionDropsItAndItsFiles() throws IOException {
		WSSamplingActivity session = startSession();
		click(session, R.id.iv_sesphoto);
		takePhoto(session, 1);
		// The stamped photo is stored in the study's photo folder as <studyId>_Session1_photo.jpg.
		File photo = new File(study.getPhotoDir(), study.getStudyId() + "_Session1_photo.jpg");
		assertTrue(photo.exists());
		File audio = recordAudio(session, true);

		click(session, R.id.btn_sescancel);
		assertEquals("Discard this session?", dialogMessage());
		answer(BUTTON_NEGATIVE);
		assertFalse(session.isFinishing());
		// Back raises the same discard dialog as the cancel button.
		session.onBackPressed();
		answer(BUTTON_POSITIVE);
		// Discarding deletes both the photo and the audio file and adds no session to the study.
		assertEquals(RESULT_CANCELED, shadowOf(session).getResultCode());
		assertFalse(photo.exists());
		assertFalse(audio.exists());
		assertEquals(0, study.getSessionCount());

		// The next session opened is again Session1, so a discarded session does not use up its
		// number.
		returnTo(select, session);
		assertEquals("Bridge : Session1", text(openSession(select), R.id.tv_header));
	}

	@Test
	public void thePhotoIsStampedAndKeptWithTheSession() throws IOException {
		WSSamplingActivity session = startSession();
		click(session, R.id.iv_sesphoto);
		takePhoto(session, 1);

		String name = study.getStudyId() + "_Session1_photo.jpg";
		assertTrue(new File(study.getPhotoDir(), name).length() > 0);
		click(session, R.id.btn_sessave);
		answer(BUTTON_POSITIVE);
		assertEquals(name, ((StudySession) study.getSessions().get(0)).getPhotoFile());
		// The photo view disables after one capture.
		assertFalse(session.findViewById(R.id.iv_sesphoto).isEnabled());
	}

	/** Records through the audio screen opened from the session (the microphone writes the file). */
	File recordAudio(WSSamplingActivity session, boolean save) throws IOException {
		// Request code 2 is the one the session uses for the audio screen; save picks the save
		// button and otherwise cancel, and returnTo hands the audio screen's result back to the
		// session.
		click(session, R.id.iv_sesaudio);
		MSpaceAudioActivity audio = opened(session, MSpaceAudioActivity.class, 2);
		File file = new File(study.getAudioDir(), study.getStudyId() + "_Session1_audio.mp4");
		click(audio, R.id.btn_mspacerecord);
		new FileOutputStream(file).close();
		click(audio, R.id.btn_mspacerecord);
		click(audio, save ? R.id.btn_mspacesave : R.id.btn_mspacecancel);
		returnTo(session, audio);
		return file;
	}

	@Test
	public void theAudioRecordingIsMadePlayedAndKept() throws IOException {
		WSSamplingActivity session = startSession();
		click(session, R.id.iv_sesaudio);
		// peek reads the started intent without taking it off the queue, so opened can still use
		// it next.
		Intent intent = shadowOf(session).peekNextStartedActivityForResult().intent;
		MSpaceAudioActivity audio = opened(session, MSpaceAudioActivity.class, 2);
		assertEquals(study.getAudioDir().getAbsolutePath(), intent.getStringExtra("AudioDir"));
		File file = new File(study.getAudioDir(), study.getStudyId() + "_Session1_audio.mp4");

		click(audio, R.id.btn_mspacerecord);
		assertEquals("Stop", text(audio, R.id.tv_mspacerec));
		assertEquals(R.drawable.stop_audio, shadowOf(audio.findViewById(R.id.btn_mspacerecord).getBackground()).getCreatedFromResId());
		assertFalse(audio.findViewById(R.id.btn_mspaceplay).isEnabled());
		new FileOutputStream(file).close();
		// The max-duration info stops recording the same way the button does: the label goes back
		// to Record and play enables.
		audio.onInfo(null, MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED, 0);
		assertEquals("Record", text(audio, R.id.tv_mspacerec));
		assertTrue(audio.findViewById(R.id.btn_mspaceplay).isEnabled());

		// Robolectric's media player needs registered info for the data source; with a duration of
		// 2000 ms, idling 3 seconds plays to the end, so the label returns to Play.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(2000, 0));
		click(audio, R.id.btn_mspaceplay);
		assertEquals("Stop", text(audio, R.id.tv_mspaceplay));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertEquals("Play", text(audio, R.id.tv_mspaceplay));

		click(audio, R.id.btn_mspacesave);
		assertEquals(RESULT_OK, shadowOf(audio).getResultCode());
		returnTo(session, audio);
		assertTrue(file.exists());
		click(session, R.id.btn_sessave);
		answer(BUTTON_POSITIVE);
		assertEquals(file.getName(), ((StudySession) study.getSessions().get(0)).getAudioFile());
	}

	@Test
	public void leavingTheAudioScreenStopsTheRecordingAndThePlaybackThroughTheirButtons() throws IOException {
		WSSamplingActivity session = startSession();
		click(session, R.id.iv_sesaudio);
		// A controller is kept so that the test can pause and resume the screen itself.
		ActivityController<MSpaceAudioActivity> controller = Robolectric.buildActivity(MSpaceAudioActivity.class,
				shadowOf(session).getNextStartedActivityForResult().intent).setup();
		MSpaceAudioActivity audio = controller.get();
		File file = new File(study.getAudioDir(), study.getStudyId() + "_Session1_audio.mp4");
		click(audio, R.id.btn_mspacerecord);
		new FileOutputStream(file).close();
		// Pausing while recording stops it, so after resume the screen shows Record and play is
		// enabled.
		controller.pause().resume();
		assertEquals("Record", text(audio, R.id.tv_mspacerec));
		assertTrue(audio.findViewById(R.id.btn_mspaceplay).isEnabled());

		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(2000, 0));
		click(audio, R.id.btn_mspaceplay);
		// Pausing during playback stops it in the same way.
		controller.pause().resume();
		assertEquals("Play", text(audio, R.id.tv_mspaceplay));
		// After both were stopped by pausing, each button still starts its action again.
		click(audio, R.id.btn_mspaceplay);
		assertEquals("Stop", text(audio, R.id.tv_mspaceplay));
		click(audio, R.id.btn_mspacerecord);
		assertEquals("Stop", text(audio, R.id.tv_mspacerec));
	}

	@Test
	public void cancellingTheRecordingDeletesItAndAMissingFolderClosesTheScreen() throws IOException {
		WSSamplingActivity session = startSession();
		File file = recordAudio(session, false);
		assertFalse(file.exists());

		// An audio folder that does not exist makes the screen toast and finish during setup.
		Intent intent = new Intent(app, MSpaceAudioActivity.class).putExtra("AudioDir", "/no/such/dir").putExtra("AudioFileName", "a");
		MSpaceAudioActivity audio = Robolectric.buildActivity(MSpaceAudioActivity.class, intent).setup().get();
		assertEquals("No Audio directory. Exiting the Audio Recording mode", toast());
		assertTrue(audio.isFinishing());
	}

	@Test
	public void savedSessionsAreRowsOfTheSessionsCsv() throws IOException {
		WSSamplingActivity session = startSession();
		click(session, R.id.btn_sesdirect);
		click(session, R.id.iv_sesphoto);
		takePhoto(session, 1);
		File audio = recordAudio(session, true);
		type(session, R.id.et_sessionnotes, "windy");
		click(session, R.id.btn_sessave);
		answer(BUTTON_POSITIVE);
		returnTo(select, session);
		click(select, R.id.btn_sscancelstudy);
		returnTo(main, select);

		// Saving from the main screen archives the kept study; element 1 is the first data row
		// after the header, and ",1,0,0," records the one direct click, followed by the notes, the
		// photo name and the audio name.
		click(main, R.id.btn_wsmsavestudy);
		String row = archivedSessions(study).split("\n")[1];
		String key = study.getStudyId() + "_Session1";
		assertTrue(row, row.startsWith(study.getStudyId() + "," + key + ",Session1,"));
		assertTrue(row, row.endsWith(",1,0,0,windy," + key + "_photo.jpg," + audio.getName()));
	}

	@Test
	public void undoTakesOffTheLastKindAndNeverGoesBelowZero() {
		// Null middle arguments are accepted; the key joins the first and last arguments with an
		// underscore, so "S" and "Session1" give "S_Session1".
		StudySession session = new StudySession("S", null, null, "Session1");
		// Undo on an empty session leaves every count at zero.
		session.undoLastSample();
		assertEquals(0, session.getVaCount());
		session.addVa();
		session.addNvan();
		session.addNvan();
		// All three undos act on the last kind added, nvan: 2 goes to 1, then 0, and the third
		// undo leaves 0 without reaching back to va.
		session.undoLastSample();
		session.undoLastSample();
		session.undoLastSample();
		assertEquals(1, session.getVaCount());
		assertEquals(0, session.getNvanCount());
		session.addNva();
		// After nva is added, undo takes it off and va stays at 1.
		session.undoLastSample();
		assertEquals(0, session.getNvaCount());
		assertEquals(1, session.getVaCount());
		assertEquals("S_Session1", session.getKey());
		// There is no photo name until one is set.
		assertNull(session.getPhotoFile());
	}
}
