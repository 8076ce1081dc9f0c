/*
 * Covers map screens, the staff roll and movies, all started from script commands. Each test hands
 * a script to d.play, waits with until for the phase the command enters, then taps, long-presses
 * or fakes the end of a video and checks the next phase. A chosen map spot or item leaves its
 * number in local flag 0, which flag0 reads. Only the tests that check pixels use NATIVE graphics
 * mode and draw the decor view into a bitmap.
 */
package net.torrario.avg.promia_gp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.VideoView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

// issue 9: maps, the staff roll and movies
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class MapStaffMovieTest {
	Driver d = new Driver();

	@After
	public void stop() {
		d.stop();
	}

	/**
	 * Map screens put the number of the tapped spot or item into local flag 0.
	 */
	int flag0() {
		return d.avg.localdata.flags.getLocalFlag(0);
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void map1ShowsItsPictureAndATappedSpotGoesToFlag0() throws Exception {
		d.play("#map1\n#keywait\n");
		assertTrue(d.until(TStatus.PMapTick, 30));
		d.frames(10);
		int p = TitleTest.pixel(d.avg, 200, 250);	// spot 1 on map 1's picture: yellow
		// Checks for yellow: a red byte above 0xb0 with a blue byte below 0x50.
		assertTrue((p >> 16) > 0xb0 && (p & 0xff) < 0x50);
		// A tap outside every spot leaves the map waiting.
		d.tap(400, 400);						// no spot there
		assertEquals(TStatus.PMapTick, d.avg.getPhase());
		d.tap(500, 200);						// spot 2
		assertTrue(d.until(TStatus.PKeyWaitTick, 5));
		assertEquals(2, flag0());
	}

	@Test
	public void generalMapGoesToLabelsAndPutsNumbersWithoutOne() throws Exception {
		// Item 1 has the label "there", item 2 has none, and item 3's last number is 0, the false
		// condition that leaves it out. Item 2 starts disabled; past the label a second map
		// enables it and disables item 1.
		d.play("#map clean\n#map bg bg01\n"
				+ "#map set 1 select0 100 60 1 there\n"
				+ "#map set 2 select0 100 200 1\n"
				+ "#map set 3 select0 100 340 0\n"
				+ "#map window 1 600 60\n#map disabled 2\n#map start\n#keywait\n"
				+ "#label there\n#map enabled 2\n#map disabled 1\n#map start\n#keywait\n");
		assertTrue(d.until(TStatus.PGeneralMapTick, 30));
		d.tap(300, 350);						// item 3: its condition was false
		d.tap(300, 210);						// item 2: disabled
		assertEquals(TStatus.PGeneralMapTick, d.avg.getPhase());
		// Item 1 jumps to "there", which starts the second map, so the phase stays on the map.
		d.tap(300, 70);							// item 1 goes to its label
		d.frames(2);
		assertEquals(TStatus.PGeneralMapTick, d.avg.getPhase());
		d.tap(300, 70);							// item 1 now disabled
		assertEquals(TStatus.PGeneralMapTick, d.avg.getPhase());
		d.tap(300, 210);						// item 2 enabled, without a label
		// Item 2 has no label, so the script goes on to the key wait with 2 in flag 0.
		assertTrue(d.until(TStatus.PKeyWaitTick, 5));
		assertEquals(2, flag0());
	}

	// red text on the row where the roll's last line stops
	boolean redOnRow240() {
		View v = d.avg.getWindow().getDecorView();
		Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
		v.draw(new Canvas(b));
		for (int x = 200; x < 600; x++) {
			int p = b.getPixel(x, 240) & 0xffffff;
			// A red byte above 0xc0 with green and blue both low counts as the roll's red text.
			if ((p >> 16) > 0xc0 && (p & 0xffff) < 0x4040) return true;
		}
		return false;
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void staffRollRunsToItsEndAndATapReturnsAndClearsIt() throws Exception {
		// The staff text colour is opaque red in ARGB, and it shows up against the black
		// background.
		d.play("#bgc black\n#staff 0xffff0000\n#keywait\n");
		assertTrue(d.until(TStatus.PStaffRollTick, 30));
		d.frames(320);							// the shipped text has scrolled in full
		assertEquals(TStatus.PStaffRollTick, d.avg.getPhase());
		assertTrue(redOnRow240());
		d.tap(400, 240);
		assertTrue(d.until(TStatus.PKeyWaitTick, 5));
		// The tap both ends the roll and clears its text from the screen.
		assertFalse(redOnRow240());
	}

	@Test
	public void aLongPressEndsTheStaffRoll() throws Exception {
		// The wait is long enough that the phase is still the wait after the long press ends the
		// roll.
		d.play("#staff\n#wait2 100000\n");
		assertTrue(d.until(TStatus.PStaffRollTick, 30));
		d.longPress(400, 240);
		assertEquals(TStatus.PWait2Tick, d.avg.getPhase());
	}

	VideoView video() {
		// The movie's VideoView is looked for as the last child of the content view; once the
		// movie is gone the method returns null.
		ViewGroup content = d.avg.findViewById(android.R.id.content);
		View v = content.getChildAt(content.getChildCount() - 1);
		return (v instanceof VideoView) ? (VideoView) v : null;
	}

	@Test
	public void movieGoesOnWhenItEndsOrOnATap() throws Exception {
		Driver.write(Driver.filesDir(), "movie/op.mp4", "movie");
		// The same movie runs twice: the first ends through its completion callback, the second
		// through a tap.
		d.play("#movie op\n#movie op\n#keywait\n");
		d.frames(5);
		assertTrue(shadowOf(video()).getVideoPath().endsWith("movie/op.mp4"));
		d.frames(30);
		assertEquals(TStatus.PWaitedToDialog, d.avg.getPhase());
		// Calls the completion listener the shadow kept, with a null player, as if the first movie
		// had reached its end.
		shadowOf(video()).getOnCompletionListener().onCompletion(null);
		d.frames(2);							// the second one
		assertEquals(TStatus.PWaitedToDialog, d.avg.getPhase());
		d.tap(400, 240);
		assertNull(video());
		assertTrue(d.until(TStatus.PKeyWaitTick, 5));
	}
}
