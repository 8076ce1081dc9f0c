/*
 * Robolectric tests of the debug menu driven through Driver on an 800x480 landscape configuration.
 * Each test switches avg.debugFlag on itself after launch, opens the menu with key 82
 * (KEYCODE_MENU) or a three-finger touch, and finds the menu's list and the status overlay by
 * searching the content frame's children. Rows are read and tapped by their on-screen views, so a
 * test only uses rows the list has laid out.
 */
package net.torrario.avg.promia_gp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

// issue 10: the debug menu (each test turns debugFlag on itself; the shipped build has it off)
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class DebugTest {
	/**
	 * A new Driver per test; stop releases its game server after every test.
	 */
	Driver d = new Driver();

	@After
	public void stop() {
		d.stop();
	}

	ViewGroup content() {
		return (ViewGroup) d.avg.findViewById(android.R.id.content);
	}

	// the debug menu's list, null while it is closed
	ListView list() {
		for (int i = 0; i < content().getChildCount(); i++) {
			View v = content().getChildAt(i);
			// The menu is recognised as a child group whose first child is a ListView with an
			// adapter class nested inside TDebug, so other list views are not mistaken for it.
			if (v instanceof ViewGroup && ((ViewGroup) v).getChildAt(0) instanceof ListView
					&& ((ListView) ((ViewGroup) v).getChildAt(0)).getAdapter().getClass().getEnclosingClass() == TDebug.class) {
				return (ListView) ((ViewGroup) v).getChildAt(0);
			}
		}
		return null;
	}

	// the status overlay, null while it is off
	TextView status() {
		for (int i = 0; i < content().getChildCount(); i++) {
			// Exact class comparison picks a plain TextView and skips subclasses such as buttons.
			if (content().getChildAt(i).getClass() == TextView.class) return (TextView) content().getChildAt(i);
		}
		return null;
	}

	String row(int i) {
		// ListView holds views only for visible rows, so the adapter position is shifted by the
		// first visible position.
		View v = list().getChildAt(i - list().getFirstVisiblePosition());
		return ((TextView) ((ViewGroup) v).getChildAt(0)).getText().toString();
	}

	void tapRow(int i) {
		View v = list().getChildAt(i - list().getFirstVisiblePosition());
		int[] at = new int[2];
		v.getLocationInWindow(at);
		// Taps the horizontal middle of the canvas at the row's vertical centre taken from its
		// window position.
		d.tap(400, at[1] + v.getHeight() / 2);
		d.frames(5);					// the list clicks a moment after the release
	}

	void threeFingers() {
		long t = SystemClock.uptimeMillis();
		MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[3];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[3];
		for (int i = 0; i < 3; i++) {
			props[i] = new MotionEvent.PointerProperties();
			props[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = 200 + 100 * i;
			coords[i].y = 240;
		}
		// fingers 1, 2, 3 down, then 3, 2, 1 up
		for (int k = 1; k <= 6; k++) {
			// For k = 1..6, n is 1, 2, 3, 3, 2, 1: the number of pointers in each event, since a
			// pointer being lifted is still listed in its up event.
			int n = k <= 3 ? k : 7 - k;
			// The changing pointer's index n - 1 is packed into the action; k = 2 gives
			// ACTION_POINTER_DOWN for index 1.
			int action = (k <= 3 ? MotionEvent.ACTION_POINTER_DOWN : MotionEvent.ACTION_POINTER_UP)
					| ((n - 1) << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
			// The first finger down and the last finger up must use plain ACTION_DOWN and
			// ACTION_UP.
			if (n == 1) action = k == 1 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_UP;
			MotionEvent e = MotionEvent.obtain(t, SystemClock.uptimeMillis(), action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
			d.avg.dispatchTouchEvent(e);
			e.recycle();
			d.frames(1);
		}
	}

	@Test
	public void menuKeyOrThreeFingersOpenItAndBackStepsBackThenCloses() throws Exception {
		Driver.write(Driver.filesDir(), "script/initial.src", "#keywait\n#title\n");
		d.launch().frames(20);
		d.key(82);						// the shipped build: no debug menu
		assertNull(list());
		d.avg.debugFlag = true;
		d.key(82);
		// The main list has 9 rows; row 1 opens the title flag list of 11 rows and key 4
		// (KEYCODE_BACK) steps back one level.
		assertEquals(9, list().getCount());
		assertEquals("global flag", row(0));
		tapRow(1);						// title flag
		assertEquals(11, list().getCount());
		d.key(4);						// back to the main list
		assertEquals(9, list().getCount());
		d.key(4);						// closed; the title stays
		assertNull(list());
		// A back press with the menu open only closes the menu and does not leave the activity.
		assertFalse(d.avg.isFinishing());
		d.tap(600, 172);				// Start
		assertTrue(d.until(TStatus.PKeyWaitTick, 30));
		threeFingers();
		assertEquals(9, list().getCount());
		// The gesture opened the menu without also counting as a tap that would end the key wait.
		assertEquals(TStatus.PKeyWaitTick, d.avg.getPhase());	// the lifted fingers are no tap
	}

	@Test
	public void flagListsShowValuesTakeKeypadValuesAndFlipOnATap() throws Exception {
		d.launch().frames(20);
		d.avg.debugFlag = true;
		d.avg.globaldata.flags.setGlobalFlag(1, 7);
		d.key(82);
		tapRow(0);						// global flag
		// The flag list's rows match flag numbers, so flag 1 with value 7 appears on row 1.
		assertEquals("g01 7", row(1));
		tapRow(2);						// the keypad dialog
		View pad = Driver.dialog().getWindow().getDecorView();
		pad.findViewWithTag(4).performClick();
		pad.findViewWithTag(2).performClick();
		// Pressing keys 4, 2 and then the sign key on the keypad gives -42 once the positive
		// button confirms.
		pad.findViewWithTag(10).performClick();		// sign
		d.dialog("positive");
		d.frames(2);
		assertEquals(-42, d.avg.globaldata.flags.getGlobalFlag(2));
		assertEquals("g02 -42", row(2));
		d.key(4);
		tapRow(1);						// title flag
		// The title flag rows are padded to a fixed width, so true and false occupy the same
		// number of characters.
		assertEquals("      Site(t06) true ", row(6));
		tapRow(6);
		assertFalse(d.avg.globaldata.flags.getTitleMenuFlag(TTitleMenu.MenuSite));
		assertEquals("      Site(t06) false", row(6));
	}

	@Test
	public void scriptJumpStartsThatScriptOnBlackWithoutCgFaceOrBgm() throws Exception {
		Driver.write(Driver.filesDir(), "script/initial.src",
				"#bg bg01\n#cg 0 bg01\n#face f\n#bgm 1\n#mes on\nfirst\n*\n");
		Driver.write(Driver.filesDir(), "script/common_001_001.src", "#mes on\njumped\n*\n");
		Driver.write(Driver.filesDir(), "cg/f.png", "");
		d.launch().frames(20);
		d.avg.debugFlag = true;
		d.tap(600, 172);
		assertTrue(d.until(TStatus.PMessageWait, 60));
		LocalData data = d.avg.localdata;
		assertEquals("cg/f.png", data.script.getFaceFileName());
		d.key(82);
		// Row 7 of the main list is the script jump and row 1 of its list is common_001_001.
		tapRow(7);						// script jump
		tapRow(1);						// common_001_001
		assertEquals("common_001_001", data.script.getStatus().getName());
		// The jump clears the first image to opaque black with no file, hides the second image,
		// clears the face and stops the music.
		assertEquals(0xff000000, data.image[0].getColor());
		assertNull(data.image[0].getFileName());
		assertFalse(data.image[1].getVisible());
		assertEquals("clear", data.script.getFaceFileName());
		assertNull(data.script.getBGM());
		assertFalse(d.avg.tmediaplayer.isPlaying(0));
		assertEquals(9, list().getCount());		// back on the main list
		d.key(4);
		// With the menu closed, a tap advances the jumped script to its first message.
		d.tap(400, 300);
		d.frames(5);
		assertEquals("jumped", data.script.getMessage());
	}

	@Test
	public void statusOverlayFollowsTheScriptEveryFrameUntilToggledOff() throws Exception {
		Driver.write(Driver.filesDir(), "script/initial.src", "#mes on\none\n*\ntwo\n*\n");
		d.launch().frames(20);
		d.avg.debugFlag = true;
		d.tap(600, 172);
		assertTrue(d.until(TStatus.PMessageWait, 60));
		d.key(82);
		tapRow(8);						// status
		d.key(4);						// the menu closes, the overlay stays
		assertNull(list());
		// The overlay shows script name and counter/size; initial.src has 5 lines and stops at 3
		// while the first message waits, then 5 after a tap.
		assertEquals("\ninitial: 3/5", status().getText().toString());
		d.tap(400, 300);
		d.frames(5);
		assertEquals("\ninitial: 5/5", status().getText().toString());
		d.key(82);
		tapRow(8);
		// Choosing the status row a second time removes the overlay.
		assertNull(status());
	}
}
