/*
 * Drives the in-game menu, its modes and the config screen under Robolectric, on an 800x480
 * landscape screen. Each test writes a script into initial.src, launches the activity and taps
 * Start, then opens the menu with BACK and taps one of its rows at x 400. play runs launch and
 * then start, and menu needs the game already waiting on text. Assertions read the Avg activity's
 * phase, mode flags, current message and global settings through the driver. The driver is stopped
 * after each test.
 */
package net.torrario.avg.promia_gp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

// issue 5: the game menu, auto, skip, window off, the log and the settings; issues 15 and 16
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GameMenuTest {
	// menu items, x 400
	static final int Save = 65, Load = 115, Log = 165, Auto = 215, Skip = 265, WindowOff = 315, Config = 365;

	/**
	 * JUnit makes a new test instance for each test, so each test gets a driver of its own.
	 */
	Driver d = new Driver();

	@After
	public void stop() {
		d.stop();
	}

	// starts a game on this script and waits for its first text
	void play(String script) throws Exception {
		launch(script);
		start();
	}

	void launch(String script) throws Exception {
		// The script is wrapped in "#mes on" so the message window shows, and in "#title" so the
		// run goes back to the title instead of falling off the end.
		Driver.write(Driver.filesDir(), "script/initial.src", "#mes on\n" + script + "#title\n");
		d.launch().frames(20);
	}

	void start() {
		// (600, 172) is Start on the title; until allows up to 30 frames for the message phase,
		// and the 30 frames after it let the first text finish typing.
		d.tap(600, 172);
		assertTrue(d.until(TStatus.PMessageTick, 30));
		d.frames(30);
	}

	void menu(int item) {
		// Key code 4 is Android's BACK; six frames let the menu open before the item tap, and six
		// more let the chosen item take effect.
		d.key(4);
		d.frames(6);
		d.tap(400, item);
		d.frames(6);
	}

	String message() {
		return d.avg.localdata.script.getMessage();
	}

	@Test
	public void backOpensAndClosesTheMenuOnlyWhileItIsEnabled() throws Exception {
		// "#menu off" comes after the first page break, so BACK opens the menu while "one" shows
		// but not once "two" does.
		play("one\n*\n#menu off\ntwo\n*\n");
		d.key(4);
		// The menu is busy as soon as the key is handled, before any frame runs.
		assertTrue(d.avg.tGameMenuBeta.isBusy());
		d.frames(6);
		d.key(4);
		d.frames(6);
		assertFalse(d.avg.tGameMenuBeta.isBusy());
		menu(Save);						// Save and Load open TSaveLoad's screens
		assertTrue(d.avg.tSaveLoad.getVisible());
		d.key(4);
		menu(Load);
		assertTrue(d.avg.tSaveLoad.getVisible());
		d.key(4);
		assertFalse(d.avg.tSaveLoad.getVisible());
		// Opening and closing Save and Load left the script where it was, still on the first
		// message.
		assertEquals("one", message());
		d.tap(400, 300);
		d.frames(30);
		assertEquals("two", message());
		d.key(4);
		assertFalse(d.avg.tGameMenuBeta.isBusy());
	}

	@Test
	public void theSaveScreenOverTheGameHoldsIt() throws Exception {
		// The text is long enough to still be typing when the menu opens; the 100 frames under the
		// save screen show that typing does not move on until BACK closes it.
		play("あいうえおかきくけこさしすせそたちつてとなにぬねのはひふへほまみむめもやゆよらりるれろわをん\n*\n");
		assertEquals(TStatus.PMessageTick, d.avg.getPhase());	// still typing
		menu(Save);
		d.frames(100);
		assertEquals(TStatus.PMessageTick, d.avg.getPhase());
		d.key(4);
		d.frames(100);
		assertEquals(TStatus.PMessageWait, d.avg.getPhase());
	}

	@Test
	public void autoGoesOnByItselfUntilATap() throws Exception {
		play("one\n*\ntwo\n*\nthree\n*\n");
		menu(Auto);
		assertTrue(d.avg.getAutoFlag());
		// the auto delay counts real time
		for (int i = 0; i < 40 && message().equals("one"); i++) {
			Thread.sleep(100);
			d.frames(1);
		}
		assertEquals("two", message());
		// The tap turns auto off; the second and a bit of sleep plus 50 frames then show that
		// nothing moves on by itself.
		d.tap(400, 300);
		assertFalse(d.avg.getAutoFlag());
		Thread.sleep(1100);
		d.frames(50);
		assertEquals("two", message());
	}

	@Test
	public void skipPassesReadTextAndStopsAtUnreadText() throws Exception {
		// "#kidoku 0" numbers the read marks from 0, so "one" is mark 0 and "two" mark 1.
		launch("#kidoku 0\none\n*\ntwo\n*\nthree\n*\n");
		// Set after launch but before Start, so the script meets "two" already marked as read.
		d.avg.globaldata.flags.setKidokuFlag(1, true);		// "two" was read before
		start();
		menu(Skip);
		d.frames(5);
		// "one" got its mark when it was shown and "two" was marked beforehand, so skip runs
		// through both and turns itself off at "three".
		assertEquals("three", message());
		assertFalse(d.avg.getSkipFlag());
	}

	@Test
	public void windowOffHidesTheWindowUntilATap() throws Exception {
		play("one\n*\ntwo\n*\n");
		menu(WindowOff);
		assertTrue(d.avg.isMesOffFlag());
		assertFalse(d.avg.tMessage.meswin.getVisible());
		d.frames(10);
		d.tap(400, 300);
		assertFalse(d.avg.isMesOffFlag());
		assertTrue(d.avg.tMessage.meswin.getVisible());
		assertEquals(TStatus.PMessageWait, d.avg.getPhase());
		assertEquals("one", message());
	}

	@Test
	public void logReplaysTheVoiceOfATappedMessage() throws Exception {
		Driver.write(Driver.filesDir(), "voice/v01.snd", "RIFF");
		// Only the first message carries the voice, so the log can show the difference between an
		// entry with a voice and one without.
		play("#voice v01\none\n*\ntwo\n*\nthree\n*\n");
		d.tap(400, 300);
		d.frames(40);
		assertFalse(d.avg.tmediaplayer.isPlayingVoice());
		menu(Log);
		assertTrue(d.avg.tlog.isVisible());
		// Entries are listed oldest first: "one" at y 15 and "two" at y 50, so this tap hits the
		// entry without a voice.
		d.tap(400, 50);				// "two", newest last: no voice
		d.frames(3);
		assertFalse(d.avg.tmediaplayer.isPlayingVoice());
		d.tap(400, 15);				// "one"
		d.frames(3);
		assertTrue(d.avg.tmediaplayer.isPlayingVoice());
		// Neither the tap below the entries nor the one beside CLOSE reaches the game; after BACK
		// the message is still "two".
		d.tap(400, 300);			// below the lines, and beside CLOSE: the game keeps neither
		d.tap(100, 460);
		d.key(4);
		d.frames(30);
		assertEquals("two", message());
	}

	@Test
	public void configRaisesTheVolumeOfMusicStartedAtVolumeZero() throws Exception {
		launch("#bgm 2\none\n*\n");
		// BGM volume is set to 0 before Start, so "#bgm 2" starts the music silent.
		d.avg.globaldata.environment.setBGMVolume(0);
		start();
		menu(Config);
		// Tapping the BGM row at x 600 raises the volume; the newest player in d.players must then
		// have a left volume of that value over 100, for example 0.75 for 75.
		d.tap(600, 236);				// BGM volume
		int volume = d.avg.globaldata.environment.getBGMVolume();
		assertTrue(volume > 50);
		assertTrue(d.avg.tmediaplayer.isPlaying(0));
		assertEquals(volume / 100.0f, shadowOf(d.players.get(d.players.size() - 1)).getLeftVolume(), 0.01f);
	}

	@Test
	public void configFromTheTitleChangesAndKeepsASetting() throws Exception {
		d.launch().frames(20);
		// (600, 272) is Config on the title menu.
		d.tap(600, 272);				// Config
		assertTrue(d.avg.tconfig.isVisible());
		d.tap(520, 36);					// message speed: 普通 -> 速い
		assertEquals(2, d.avg.globaldata.environment.getMessageSpeed());
		d.key(4);
		assertFalse(d.avg.tconfig.isVisible());
		assertFalse(d.avg.isFinishing());
		// The restart reloads the activity, so message speed 2 surviving it shows the setting was
		// written out when it changed or when BACK closed the screen.
		d.restart();
		assertEquals(2, d.avg.globaldata.environment.getMessageSpeed());
	}
}
