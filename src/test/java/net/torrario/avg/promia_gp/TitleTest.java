/*
 * Robolectric tests that drive the game through a Driver on an 800x480 landscape screen. They
 * cover the title at launch, double-tap detection, moving through the title menu's pages with the
 * back key, and running the initial script from Start and Start1. Taps use screen coordinates of
 * the menu items, and frames() advances the game between inputs.
 */
package net.torrario.avg.promia_gp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

// issue 2: launch, title pages, a new game and Start1
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TitleTest {
	/**
	 * JUnit builds a new instance for each test, so each test gets its own Driver, and stop() ends
	 * it afterwards.
	 */
	Driver d = new Driver();

	@After
	public void stop() {
		d.stop();
	}

	/**
	 * Draws the whole decor view into a new bitmap and masks off alpha, so the expected colours
	 * are written as 0xRRGGBB.
	 */
	static int pixel(Avg avg, int x, int y) {
		View v = avg.getWindow().getDecorView();
		Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
		v.draw(new Canvas(b));
		return b.getPixel(x, y) & 0xffffff;
	}

	@Test
	public void launchShowsTitleWithItsMusicAndNoDownload() throws Exception {
		d.launch().frames(20);
		assertEquals(TStatus.PTitleTick, d.avg.getPhase());
		assertEquals(0x141e50, pixel(d.avg, 40, 40));		// title image
		assertEquals(0x26273e, pixel(d.avg, 565, 155));		// Start item, not focused
		assertTrue(d.avg.tmediaplayer.isPlaying(0));
		assertEquals(1, d.avg.globaldata.environment.getDownloadedFiles());
	}

	// the detector sees each event before TKey, as Avg feeds them
	@Test
	public void aSecondQuickTapIsReportedAsADoubleTap() throws Exception {
		d.launch().frames(20);
		d.tap(100, 400);				// beside the menu
		d.frames(1);
		// Both events share the time t and go straight to dispatchTouchEvent, so this tap comes
		// right after the one before it and counts as its second tap.
		long t = SystemClock.uptimeMillis();
		for (int action : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP }) {
			d.avg.dispatchTouchEvent(MotionEvent.obtain(t, t, action, 100, 400, 0));
		}
		assertEquals(TKey.S_DoubleTap, d.avg.tKey.getStatus());
	}

	@Test
	public void extraAndReturnAndBackSwitchPagesAndBackOnPageZeroEnds() throws Exception {
		d.launch().frames(20);
		d.tap(600, 420);				// Extra
		d.frames(2);
		d.tap(600, 172);				// page 1: CG mode stands where Start stood
		assertTrue(d.avg.ttitlemenu.isBusy());
		d.frames(20);
		// 4 is Android's back key code; back leaves CG mode, and isBusy is false again after the
		// frames.
		d.key(4);
		d.frames(20);
		assertFalse(d.avg.ttitlemenu.isBusy());
		d.tap(600, 420);				// Return
		d.tap(600, 420);				// page 0 again: Extra
		// Back on page 1 only returns to page 0; a second back on page 0 finishes the activity.
		d.key(4);						// back to page 0
		assertFalse(d.avg.isFinishing());
		d.key(4);
		assertTrue(d.avg.isFinishing());
	}

	@Test
	public void startRunsTheInitialScriptAndEndsAtTheTitle() throws Exception {
		d.launch().frames(20);
		d.tap(600, 172);
		assertTrue(d.until(TStatus.PMessageTick, 30));
		assertEquals("initial", d.avg.localdata.script.getStatus().getName());
		assertTrue(d.avg.localdata.script.getMessage().startsWith("【ミア】"));
		// The first tap shows the rest of the text and leaves the script waiting; only the second
		// tap moves on.
		d.tap(400, 300);				// completes the text
		assertEquals(TStatus.PMessageWait, d.avg.getPhase());
		d.tap(400, 300);				// goes on
		d.frames(2);
		assertEquals("タップで次へ進みます。", d.avg.localdata.script.getMessage());
		// The script's remaining lines are not counted here, so the loop allows up to 8 rounds of
		// 60 frames and a tap, and stops early once the title is back.
		for (int i = 0; i < 8 && d.avg.getPhase() != TStatus.PTitleTick; i++) {
			d.frames(60);
			d.tap(400, 300);
		}
		assertEquals(TStatus.PTitleTick, d.avg.getPhase());
		assertTrue(d.avg.globaldata.flags.getMemoryFlag(0));	// the scene it passed
	}

	@Test
	public void start1RunsTheInitialScriptFromItsLabel() throws Exception {
		d.launch().frames(20);
		d.tap(600, 420);				// Extra
		d.tap(600, 322);				// Start1
		assertTrue(d.until(TStatus.PMessageTick, 30));
		assertTrue(d.avg.localdata.script.getMessage().contains("Start1"));
	}
}
