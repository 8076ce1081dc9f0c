package net.torrario.avg.promia_gp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;

// issue 6: the title's CG mode, BGM mode, memory mode and help pages
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ExtraModesTest {
	Driver d = new Driver();
	DataSource played;

	@After
	public void stop() {
		d.stop();
	}

	// a shown TextView with this text
	static boolean shows(View v, String text) {
		if (v instanceof TextView && v.isShown() && text.equals(((TextView) v).getText().toString())) return true;
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				if (shows(((ViewGroup) v).getChildAt(i), text)) return true;
			}
		}
		return false;
	}

	boolean shows(String text) {
		return shows(d.avg.getWindow().getDecorView(), text);
	}

	// the window drawn once: a Robolectric draw outside a frame has drawing time 0, which
	// moves views whose slide-in animation ended back to its start from the second draw on
	Bitmap screen() {
		View v = d.avg.getWindow().getDecorView();
		Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
		v.draw(new Canvas(b));
		return b;
	}

	int pixel(int x, int y) {
		return screen().getPixel(x, y) & 0xffffff;
	}

	// plays the script of initial.src from Start back to the title, then opens the extra page
	void playAndOpenExtra(String script) throws Exception {
		Driver.write(Driver.filesDir(), "script/initial.src", script);
		d.launch().frames(20);
		d.tap(600, 172);
		d.frames(10);
		assertTrue(d.until(TStatus.PTitleTick, 30));
		d.frames(10);
		d.tap(600, 420);
		d.frames(2);
	}

	@Test
	public void cgModeShowsUnlockedPicturesAndTheViewerSwipesBetweenThem() throws Exception {
		playAndOpenExtra("#bg bg01\n#bg bg03\n#title\n");
		d.tap(600, 172);
		d.frames(20);
		assertTrue(shows("2/3"));
		Bitmap album = screen();
		assertEquals(0x588d59, album.getPixel(50, 30) & 0xffffff);		// group 0: its thumbnail
		assertEquals(0x3c3c3c, album.getPixel(150, 45) & 0xffffff);		// group 1: none unlocked, the mask
		d.tap(50, 30);
		d.frames(20);
		assertEquals(0x3c6334, pixel(400, 400));		// bg01
		d.swipe(700, 240, 100, 240);
		d.frames(20);
		assertEquals(0x963c7a, pixel(400, 400));		// next: bg03
		d.swipe(700, 240, 100, 240);
		d.frames(20);
		assertEquals(0x963c7a, pixel(400, 400));		// the last one stays
		d.swipe(100, 240, 700, 240);
		d.frames(20);
		assertEquals(0x3c6334, pixel(400, 400));		// previous: bg01
		d.swipe(400, 400, 400, 50);						// up: closes the viewer
		d.frames(20);
		d.key(4);										// so BACK closes the album
		d.frames(20);
		assertFalse(d.avg.tcgmode.isBusy());
		assertFalse(d.avg.ttitlemenu.isBusy());
	}

	@Test
	public void cgModeFetchesAPictureTheAppLacksFromTheServerBeforeTheViewerOpens() throws Exception {
		File bg02 = new File(d.serverRoot, "bg/bg02.jpg");
		bg02.getParentFile().mkdirs();
		java.nio.file.Files.copy(new File("stubs/server/bg/bg02.jpg").toPath(), bg02.toPath(),
				java.nio.file.StandardCopyOption.REPLACE_EXISTING);
		playAndOpenExtra("#bg bg02\n#title\n");
		d.tap(600, 172);
		d.frames(20);
		d.tap(150, 45);									// group 1, whose picture only the server has
		for (int i = 0; i < 300 && (i < 5 || Driver.dialog() != null); i++) {
			Thread.sleep(10);
			d.frames(1);
		}
		assertTrue(org.robolectric.shadows.ShadowDialog.getLatestDialog() instanceof android.app.ProgressDialog);
		assertTrue(new File(Driver.filesDir(), "bg/bg02.jpg").isFile());
		d.frames(20);
		int p = pixel(400, 400);						// the viewer shows bg02
		assertTrue(Math.abs((p >> 16) - 0x96) < 8 && Math.abs((p >> 8 & 0xff) - 0x5a) < 8);
	}

	@Test
	public void bgmModePlaysTheTappedTrackAndBackBringsTheTitleMusic() throws Exception {
		Driver.write(Driver.filesDir(), "bgm/bgm01.snd", "1");
		Driver.write(Driver.filesDir(), "bgm/bgm02.snd", "2");
		d.launch().frames(20);
		ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
			public ShadowMediaPlayer.MediaInfo get(DataSource source) {
				played = source;
				return new ShadowMediaPlayer.MediaInfo(Driver.SoundLength, 0);
			}
		});
		d.tap(600, 420);
		d.tap(600, 222);
		d.frames(5);
		assertTrue(shows("タイトル"));
		assertTrue(shows("静かな午後"));
		d.tap(200, 73);
		d.frames(5);
		assertEquals(DataSource.toDataSource(new File(Driver.filesDir(), "bgm/bgm02.snd").getPath()), played);
		assertTrue(d.avg.tmediaplayer.isPlaying(0));
		d.key(4);
		d.frames(2);
		assertFalse(shows("静かな午後"));
		assertEquals(DataSource.toDataSource(new File(Driver.filesDir(), "bgm/bgm01.snd").getPath()), played);
		assertFalse(d.avg.ttitlemenu.isBusy());
	}

	@Test
	public void memoryModeReplaysASetSceneWithTheChoicesTakenAndEndsAtItsList() throws Exception {
		playAndOpenExtra("#setmemory 1\n#title\n");
		d.avg.globaldata.flags.setSelectFlag(0, 2);		// only "right" was taken before
		d.tap(600, 272);
		d.frames(5);
		assertTrue(shows("回想 1　ミアとの出会い"));
		d.tap(200, 24);									// scene 1: its flag is not set
		d.frames(10);
		assertEquals(TStatus.PTitleTick, d.avg.getPhase());
		d.tap(200, 73);									// scene 2
		assertTrue(d.until(TStatus.PMessageTick, 30));
		assertTrue(d.avg.isMemorymodeFlag());
		assertEquals("memory", d.avg.localdata.script.getStatus().getName());
		assertTrue(d.avg.localdata.script.getMessage().contains("どちらへ"));
		d.tap(400, 300);
		d.tap(400, 300);
		assertTrue(d.until(TStatus.PSelectTick, 30));
		assertFalse(d.avg.isSelectFlag());
		d.tap(400, 180);								// the one choice shown, in the middle
		assertTrue(d.until(TStatus.PMessageTick, 30));
		assertFalse(new File(Driver.filesDir(), "save/save0.dat").exists());	// a replay saves nothing
		assertTrue(d.avg.localdata.script.getMessage().contains("山"));
		d.tap(400, 300);
		d.tap(400, 300);
		assertTrue(d.until(TStatus.PTitleTick, 30));	// #endmemory
		d.frames(10);
		assertFalse(d.avg.isMemorymodeFlag());
		assertTrue(shows("回想 2　ふたつの道"));
		assertEquals(2, d.avg.globaldata.flags.getSelectFlag(0));
		d.key(4);
		d.frames(2);
		assertFalse(shows("回想 2　ふたつの道"));
		assertFalse(d.avg.ttitlemenu.isBusy());
	}

	@Test
	public void helpPageShowsBeforeTheTitleOnceAndATapStartsTheTitleMusic() throws Exception {
		Driver.write(Driver.filesDir(), "script/initial.src", "#title\n");
		d.help = true;
		d.launch().frames(20);
		assertEquals(0x1e5a3c, pixel(20, 20));			// help0
		assertFalse(d.avg.tmediaplayer.isPlaying(0));
		d.tap(400, 240);
		d.frames(2);
		assertEquals(0x141e50, pixel(20, 20));			// the title
		assertTrue(d.avg.tmediaplayer.isPlaying(0));
		d.tap(600, 172);								// Start: the title takes taps again
		d.frames(3);
		assertTrue(d.until(TStatus.PTitleTick, 30));	// #title
		d.frames(30);
		assertTrue(d.avg.tmediaplayer.isPlaying(0));
		assertNotEquals(0x1e5a3c, pixel(20, 20));		// no help when the title comes back
	}
}
