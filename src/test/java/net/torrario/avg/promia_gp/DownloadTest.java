/*
 * Robolectric tests of file downloads from the local game server through THttp. The server root is
 * filled with files before launch, and until interleaves real sleeps with frames because THttp
 * works on its own thread. The tests cover the full-list fetch at first start for a bought copy,
 * failure and cancel, the #downloadfiles script command, and a choice that leads to a script that
 * exists only on the server.
 */
package net.torrario.avg.promia_gp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;

// issue 7: the game server stand-in, THttp and the downloads
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class DownloadTest {
	Driver d = new Driver();

	@After
	public void stop() {
		d.stop();
	}

	// frames with real time between them, for THttp's thread
	boolean until(int phase) throws InterruptedException {
		// At most 300 rounds of a 10 ms sleep plus one frame, so a stuck download fails after a
		// few seconds instead of hanging.
		for (int i = 0; i < 300 && d.avg.getPhase() != phase; i++) {
			Thread.sleep(10);
			d.frames(1);
		}
		return d.avg.getPhase() == phase;
	}

	Driver launchBought() throws Exception {
		// bought is set right after launch, before the first frame runs, so the first start
		// already takes the bought path.
		d.launch().avg.authentication.bought = true;
		return d;
	}

	static File file(String path) {
		return new File(Driver.filesDir(), path);
	}

	void assertAborted() {
		AlertDialog dialog = (AlertDialog) Driver.dialog();
		// An abort shows a plain alert, not the progress dialog; its message is checked only by
		// its opening words.
		assertFalse(dialog instanceof ProgressDialog);
		assertTrue(shadowOf(dialog).getMessage().toString().startsWith("処理を中断しました"));
		assertEquals(0, d.avg.globaldata.environment.getDownloadedFiles());
		d.dialog("positive");
		d.frames(2);
		// Confirming the abort alert finishes the activity.
		assertTrue(d.avg.isFinishing());
	}

	@Test
	public void boughtFirstStartFetchesTheFullListUnderADialogAndNextLaunchFetchesNothing() throws Exception {
		Driver.write(d.serverRoot, "bg/bg02.jpg", "bg02");
		// The download begins within five frames of launch under a progress dialog.
		assertTrue(launchBought().until(TStatus.PDownloadFilesTick, 5));
		assertTrue(Driver.dialog() instanceof ProgressDialog);
		assertTrue(until(TStatus.PTitleTick));
		d.frames(5);
		assertEquals(null, Driver.dialog());
		assertTrue(file("bg/bg02.jpg").isFile());
		// After the full list the downloaded-files count reads 2, and the title music is playing
		// on channel 0.
		assertEquals(2, d.avg.globaldata.environment.getDownloadedFiles());
		assertTrue(d.avg.tmediaplayer.isPlaying(0));

		// A restart keeps the files folder, so the second launch skips the download and goes
		// straight to the title.
		d.restart();
		d.avg.authentication.bought = true;
		d.frames(5);
		assertEquals(TStatus.PTitleTick, d.avg.getPhase());
		assertEquals(null, Driver.dialog());
		assertEquals(2, d.avg.globaldata.environment.getDownloadedFiles());
	}

	@Test
	public void failedFetchLeavesNoFileAndTheTitleEndsTheGame() throws Exception {
		assertTrue(launchBought().until(TStatus.PDownloadFilesTick, 5));
		assertTrue(until(TStatus.PTitleTick));
		d.frames(1);
		// Neither the target file nor its .tmp remains after a failed fetch.
		assertFalse(file("bg/bg02.jpg").exists());
		assertFalse(file("bg/bg02.jpg.tmp").exists());
		assertAborted();
	}

	@Test
	public void cancellingTheDownloadGivesResult1() throws Exception {
		Driver.write(d.serverRoot, "bg/bg02.jpg", "bg02");
		assertTrue(launchBought().until(TStatus.PDownloadFilesTick, 5));
		d.dialog("cancel");
		assertTrue(until(TStatus.PTitleTick));
		d.frames(1);
		// Cancelling the progress dialog makes the second downloader report result 1 before the
		// abort alert.
		assertEquals(1, d.avg.tDownloadFiles2.getResult());
		assertAborted();
	}

	@Test
	public void downloadfilesFetchesTheFullListAndTheScriptGoesOn() throws Exception {
		// #downloadfiles runs the same full-list fetch from inside a script, and the script then
		// continues with its next message.
		Driver.write(Driver.filesDir(), "script/initial.src", "#downloadfiles\n#mes on\n取ってきました。\n*\n#title\n");
		Driver.write(d.serverRoot, "bg/bg02.jpg", "bg02");
		d.launch().frames(20);
		d.tap(600, 172);
		assertTrue(d.until(TStatus.PDownloadFilesTick, 10));
		assertTrue(until(TStatus.PMessageTick));
		assertTrue(file("bg/bg02.jpg").isFile());
		assertEquals(2, d.avg.globaldata.environment.getDownloadedFiles());
		assertEquals("取ってきました。", d.avg.localdata.script.getMessage());
	}

	void choose(String label) throws Exception {
		// A one-choice script; the tap at (400, 180) picks that choice, whose label names the
		// script to go on in.
		Driver.write(Driver.filesDir(), "script/initial.src", "#select " + label + "\n行く\n#title\n");
		d.launch().frames(20);
		d.tap(600, 172);
		assertTrue(until(TStatus.PSelectTick));
		d.tap(400, 180);
	}

	@Test
	public void aChoiceOfAScriptOnlyTheServerHasFetchesItAndGoesOnInIt() throws Exception {
		Driver.write(d.serverRoot, "script/far.src", "#mes on\n遠くのお話です。\n*\n#title\n");
		choose("far");
		// Right after the choice the game waits for the script to be fetched before reading it.
		assertEquals(TStatus.PScriptWaitedToRead, d.avg.getPhase());
		assertTrue(until(TStatus.PMessageTick));
		assertEquals("far", d.avg.localdata.script.getStatus().getName());
		assertEquals("遠くのお話です。", d.avg.localdata.script.getMessage());
		// The fetched script is kept in the files folder, where later reads find it first.
		assertTrue(file("script/far.src").isFile());
	}

	@Test
	public void aChoiceOfAScriptNoOneHasGoesBackToTheTitle() throws Exception {
		choose("nowhere");
		assertTrue(until(TStatus.PTitleTick));
		// With no copy on the server either, the game returns to the title and leaves no file.
		assertFalse(file("script/nowhere.src").exists());
	}
}
