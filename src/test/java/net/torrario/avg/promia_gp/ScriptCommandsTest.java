/*
 * Runs script commands end to end: pictures and wipes, sound and vibration, text modes, control
 * flow, flag arithmetic, goto retries and read-text skipping. Each test hands a script to play,
 * which returns the Avg activity, drives it with taps and until, and then checks flags, image
 * positions, message state, media players or pixels. shoot draws the decor view once into screen,
 * and pixel, has and assertNear read only that snapshot. shoot must therefore run after each
 * change that is to be checked on screen.
 */
package net.torrario.avg.promia_gp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaPlayer;
import android.os.Vibrator;
import android.view.View;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

// issue 3: the script's pictures, sound and text
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScriptCommandsTest {
	/**
	 * Each name becomes "#wipe <name> 100" followed by a key wait, so every wipe runs and is
	 * passed in turn.
	 */
	static final String[] Wipes = { "flash", "fade", "htblind", "hbblind", "vlblind", "vrblind", "ttob",
		"btot", "ltor", "rtol", "hin", "hout", "vin", "vout", "hshutter", "vshutter", "boxin", "boxout",
		"rrotate", "lrotate", "scrollup", "scrolldown", "scrollleft", "scrollright", "shake", "shakev",
		"shakeh", "shake2", "shakev2", "shakeh2" };

	Driver d = new Driver();
	/**
	 * The last snapshot taken by shoot; it is null until the first shoot.
	 */
	Bitmap screen;

	@After
	public void stop() {
		d.stop();
	}

	Avg play(String script) throws Exception {
		return d.play(script).avg;
	}

	void shoot() {
		View v = d.avg.getWindow().getDecorView();
		screen = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
		v.draw(new Canvas(screen));
	}

	int pixel(int x, int y) {
		return screen.getPixel(x, y) & 0xffffff;
	}

	// a pixel of that colour in the box
	boolean has(int color, int x1, int y1, int x2, int y2) {
		// Scans the half-open box from x1 to x2 and y1 to y2 for an exact RGB match.
		for (int y = y1; y < y2; y++) {
			for (int x = x1; x < x2; x++) {
				if (pixel(x, y) == color) return true;
			}
		}
		return false;
	}

	// the fade ends at 248 of 255
	static void assertNear(int expected, int actual) {
		// Compares blue, green and red one byte at a time, within 10 each. A green of 0xc8 faded
		// to 248/255 reads about 0xc2, off by 6, which passes.
		for (int s = 0; s < 24; s += 8) {
			assertEquals(expected >> s & 0xff, actual >> s & 0xff, 10);
		}
	}

	@Test
	public void picturesLayersMovesAndEveryWipe() throws Exception {
		StringBuilder wipes = new StringBuilder();
		for (String w : Wipes) wipes.append("#wipe ").append(w).append(" 100\n#keywait\n");
		// The background starts at x -10 and moves 5 right, so it ends at -5. CG 1 is drawn at
		// half size above CG 0, and CG 0 is at half alpha. The #move and "#move cg 0 wait" hold
		// the second key wait until the move ends; the later lines clear everything and run each
		// wipe, ending on a green background.
		Avg avg = play("#bga bg01\n#bgpos -10 0\n#bgposadd 5 0\n#setscale bg 100\n"
				+ "#cg 0 ch01 2*50 0\n#cgpos 0 300 100\n#cgposadd 0 10 0\n#cga 1 ch02 320 100\n#cgpriority 10\n"
				+ "#setscale cg 1 50\n#setalpha 0 128\n#face face01 600 20\n#mes on\n#wipe fade\n#keywait\n"
				+ "#move cg 0 500 100 300 255\n#move cg 0 wait\n#keywait\n"
				+ "#clearcg all\n#face clear\n#bgc red\n" + wipes
				+ "#wipe2 vin 100\n#bgc 0x00ff00\n#wipe maskcirclein 100\n#keywait\n");
		assertTrue(d.until(TStatus.PKeyWaitTick, 60));
		d.frames(10);
		shoot();
		assertEquals(-5, avg.localdata.image[0].getX());
		assertTrue(avg.globaldata.flags.getAlbumFlag(0));	// bg01
		assertEquals(0, pixel(797, 100));					// left of the background
		assertNear(0x28c83c, pixel(300, 200));				// CG 1, half size, over CG 0
		int red = pixel(220, 120);							// CG 0 at x 310 - 100 + 10, half clear
		// A half-clear red over the background is no longer pure 0xdc2828 but still redder than it
		// is green.
		assertTrue(red != 0xdc2828 && (red >> 16) > ((red >> 8) & 0xff));
		assertNear(0xf0dc28, pixel(650, 60));				// the face
		d.tap(400, 200);
		d.frames(3);
		// isMove takes the image index, where 1 is CG 0.
		assertTrue(avg.tcanvas.isMove(1));
		assertEquals(TStatus.PScriptTick, avg.getPhase());	// waits for the move
		assertTrue(d.until(TStatus.PKeyWaitTick, 20));
		shoot();
		assertEquals(0xdc2828, pixel(420, 120));			// moved, opaque
		// Runs one more tap than there are wipes: one per wipe's key wait plus the final key wait
		// after the mask wipe.
		for (int i = 0; i <= Wipes.length; i++) {			// each runs a while
			d.tap(400, 200);
			assertTrue(d.until(TStatus.PKeyWaitTick, 5));
			d.frames(10);
		}
		// The 10 frames in the loop and these 8 make 18, past the mask's 16.
		d.frames(8);										// the mask takes 16 frames
		shoot();
		assertFalse(avg.tcanvas.isWipe());
		assertEquals(0x00ff00, pixel(100, 100));
		assertEquals(0x00ff00, pixel(650, 60));				// no face
	}

	@Test
	public void soundFollowsTheEnvironmentAndVibrationIsFelt() throws Exception {
		List<MediaPlayer> players = d.players;
		Driver.write(Driver.filesDir(), "se/x.resogg", "x");
		// BGM 1 fades in over 1000, the sound effect and voice are each waited for, and vibration
		// runs 300 ms. se2 plays the written se/x.resogg directly. The second voice comes while
		// voice is off, and "#bgm stop" fades the music out.
		Avg avg = play("#bgm 1 1000\n#se se01 1\n#se wait\n#voice v001\n#voice wait\n#vibration 300\n"
				+ "#se2 se/x\n#keywait\n#voice v001\n#bgm stop\n#keywait\n");
		// Vibration mode must be on before the script reaches #vibration.
		avg.globaldata.environment.setVibrationMode(true);
		assertTrue(d.until(TStatus.PSEWaitTick, 30));
		int n = players.size();
		// At the sound effect's wait the newest player is the effect's, so the one before it is
		// the looping BGM player.
		ShadowMediaPlayer bgm = shadowOf(players.get(n - 2));
		assertTrue(players.get(n - 2).isLooping());
		assertTrue(bgm.getLeftVolume() < 0.2f);				// fading in
		assertEquals("bgm/bgm01.snd", avg.localdata.script.getBGM());
		assertTrue(d.until(TStatus.PVoiceWaitTick, 40));	// the sound effect ended
		assertTrue(avg.tmediaplayer.isPlayingVoice());
		assertTrue(d.until(TStatus.PKeyWaitTick, 40));
		assertEquals(0.5f, bgm.getLeftVolume(), 0.01f);		// BGM volume 50
		assertTrue(avg.tmediaplayer.isPlaying(0));
		// Two new players: n is the voice and n + 1 is se2, whose data source must be the written
		// file.
		assertEquals(n + 2, players.size());				// voice, se2
		assertEquals(DataSource.toDataSource(new File(Driver.filesDir(), "se/x.resogg").getPath()),
				shadowOf(players.get(n + 1)).getDataSource());
		Vibrator vibrator = (Vibrator) avg.getSystemService(Context.VIBRATOR_SERVICE);
		assertEquals(300, shadowOf(vibrator).getMilliseconds());
		// With voice off the second #voice creates no player, but the script still records the
		// voice name.
		avg.globaldata.environment.setVoiceMode(false);
		d.tap(400, 200);
		assertTrue(d.until(TStatus.PKeyWaitTick, 5));
		assertEquals(n + 2, players.size());				// no voice
		assertEquals("v001", avg.localdata.script.getVoice());
		assertFalse(avg.tmediaplayer.isPlaying(0));
		// After "#bgm stop" the player still plays while it fades out and only reaches END after
		// the fade.
		assertEquals(ShadowMediaPlayer.State.STARTED, bgm.getState());	// fading out
		d.frames(40);
		assertEquals(ShadowMediaPlayer.State.END, bgm.getState());
	}

	@Test
	public void textWindowFramesEscapesGlyphsNovelPageAndStrings() throws Exception {
		// The first page mixes a colour escape, glyphs drawn as images and an image escape. #text
		// draws yellow text at size 40 and #cleartext removes it. Novel mode then fills one page
		// with two paragraphs and #mtext. The last lines switch to frame 0 and back to frame 1.
		Avg avg = play("#bgc gray\n#mesmode window 1\n#mes on\n#wipe fade\n【ミア】\n\\c0xffff0000赤い―＃外\\02\n*\n"
				+ "#mes cr\n#fontsize 40\n#text abc 100 40 30 0xffffff00\n#keywait\n"
				+ "#fontsize default\n#cleartext\n#mesmode novel\n一段落目\n*\n二段落目\n*\n#mtext hello\n#keywait\n"
				+ "#mesmode window 0\n三\n*\n#mesmode window 1\n四\n*\n");
		assertTrue(d.until(TStatus.PMessageTick, 30));
		// A tap while text is typing shows the rest at once, so the phase goes straight to the
		// wait.
		d.tap(400, 200);									// the rest at once
		assertEquals(TStatus.PMessageWait, avg.getPhase());
		shoot();
		assertEquals(1, avg.localdata.script.getFrameType());
		int frame = pixel(400, 460);						// frame 1 over grey
		// The frame over grey counts as frame 1 when its red byte exceeds its green byte by more
		// than 40.
		assertTrue((frame >> 16) > ((frame >> 8) & 0xff) + 40);
		assertTrue(has(0xff0000, 40, 360, 90, 400));		// \c red
		assertTrue(has(0xffaac8, 90, 360, 136, 400));		// ― and ＃ from their images
		assertTrue(has(0xff0000, 136, 360, 160, 400) && !has(0xffaac8, 136, 360, 160, 400));	// 外 as text
		assertTrue(has(0xffaac8, 160, 360, 184, 400));		// \02: the image of 外
		d.tap(400, 200);
		assertTrue(d.until(TStatus.PKeyWaitTick, 5));
		shoot();
		// The stored message keeps the escape sequences as written.
		assertTrue(avg.localdata.script.getMessage().endsWith("＃外\\02\n"));
		assertEquals(40, avg.localdata.script.getFontSize());
		assertTrue(has(0xffff00, 100, 40, 160, 80));		// #text
		d.tap(400, 200);
		assertTrue(d.until(TStatus.PMessageTick, 10));
		d.tap(400, 200);
		d.tap(400, 200);
		assertTrue(d.until(TStatus.PMessageTick, 10));
		d.tap(400, 200);
		d.tap(400, 200);
		assertTrue(d.until(TStatus.PKeyWaitTick, 10));
		shoot();
		// Novel mode keeps both paragraphs together on one page.
		assertEquals("一段落目\n二段落目\n", avg.localdata.script.getMessage());
		assertTrue(avg.localdata.script.getFontSize() < 40);
		assertFalse(has(0xffff00, 100, 40, 160, 80));		// cleared
		// The dimmed page darkens the grey, so its blue byte falls between 0 and 0x80.
		int page = pixel(400, 240) & 0xff;					// grey under the dimmed page
		assertTrue(page < 0x80 && page > 0);
		boolean mtext = false;
		// The #mtext shows as pixels on row 356 that are brighter than the dimmed page by more
		// than 20.
		for (int x = 40; x < 120; x++) mtext |= (pixel(x, 356) & 0xff) > page + 20;
		assertTrue(mtext);
		d.tap(400, 200);
		assertTrue(d.until(TStatus.PMessageTick, 10));
		d.tap(400, 200);
		d.tap(400, 200);									// frame 0, then frame 1 again
		assertTrue(d.until(TStatus.PMessageTick, 10));
		shoot();
		frame = pixel(400, 460);
		assertTrue((frame >> 16) > ((frame >> 8) & 0xff) + 40);
	}

	@Test
	public void novelPageKeepsTheLinePitchAtTheDefaultSizeAndHidesWithEffectsOff() throws Exception {
		// With effects off, "#mes off" hides the window at once instead of fading it out.
		Avg avg = play("#mesmode novel\n#fontsize default\n#mes cr\n一\n*\n#mes off\n#keywait\n");
		avg.globaldata.environment.setEffectMode(false);
		assertTrue(d.until(TStatus.PMessageWait, 30));
		shoot();
		// Each line is about 30 pixels high; "#mes cr" leaves the first band empty and the text
		// lands in the second.
		assertFalse(has(0xffffff, 40, 30, 70, 58));		// #mes cr leaves the first line empty
		assertTrue(has(0xffffff, 40, 60, 70, 86));
		d.tap(400, 200);
		assertTrue(d.until(TStatus.PKeyWaitTick, 5));
		assertFalse(avg.tMessage.meswin.getVisible());
	}

	int flag(int n) {
		return d.avg.localdata.flags.getLocalFlag(n);
	}

	@Test
	public void flowWaitsIfsCallsJumpsAndChoices() throws Exception {
		// "#call sub:inner" enters at the label, adds 10 and #returns, then "#call2 sub" starts at
		// the top, adds 1 and #return2s, giving 11.
		Driver.write(Driver.filesDir(), "script/sub.src", "#add f5 1\n#return2\n#label inner\n#add f5 10\n#return\n");
		Driver.write(Driver.filesDir(), "script/second.src", "#offskip\n#savepoint\n#keywait\n#title\n");
		// Inside "#if 1" the inner "#if 0" is false, so its #else sets f1 to 2. "#if f1==2 lab1"
		// then jumps over the f2 9 line, and "#goto lab2" jumps over f2 8. "#next2 second"
		// switches to second.src, which stops at its save point.
		Avg avg = play("#menu off\n#autosave off\n#savetitle 第一話\n#wait 50\n#wait2 50\n#keywait\n"
				+ "#if 1\n#if 0\n#set f1 1\n#else\n#set f1 2\n#endif\n#else\n#set f1 3\n#endif\n"
				+ "#if f1==2 lab1\n#set f2 9\n#label lab1\n#call sub:inner\n#call2 sub\n#goto lab2\n#set f2 8\n"
				+ "#label lab2\n#setselect 3\n#fselect 6 4 a b c\nA\nB\nC\n#label b\n#set f4 2\n"
				+ "#label c\n#set f4 3\n#next2 second\n");
		assertTrue(d.until(TStatus.PWaitTick, 20));
		// The 60 ms sleeps outlast each 50 ms wait, since the waits count real time.
		Thread.sleep(60);									// the waits count real time
		assertTrue(d.until(TStatus.PWait2Tick, 3));
		Thread.sleep(60);
		assertTrue(d.until(TStatus.PKeyWaitTick, 3));
		assertFalse(avg.localdata.script.getAutoSave());
		assertEquals("第一話", avg.localdata.script.getSaveTitle());
		d.tap(400, 300);
		assertTrue(d.until(TStatus.PSelectTick, 5));
		assertEquals(2, flag(1));
		assertEquals(0, flag(2));							// jumped over
		assertEquals(11, flag(5));							// sub:inner, then sub
		d.tap(400, 130);									// B, greyed
		assertEquals(TStatus.PSelectTick, avg.getPhase());
		d.tap(400, 230);									// C, the second shown
		assertTrue(d.until(TStatus.PKeyWaitTick, 5));
		assertEquals(1, flag(0));
		assertEquals(3, flag(4));
		assertEquals(4, avg.globaldata.flags.getSelectFlag(3));	// C is choice 2
		assertEquals("second", avg.localdata.script.getStatus().getName());
		// Script counter 1 is the save point in second.src, just after #offskip.
		assertEquals(1, avg.localdata.script.getStatus().counter);	// the save point
		d.tap(400, 300);
		assertTrue(d.until(TStatus.PTitleTick, 5));
	}

	@Test
	public void flagCommandsOperandsAndExpressions() throws Exception {
		// Prefixes pick the store: s1 is global flag 1 (5 + 4 = 9), t1 is title menu flag 1 (7
		// reads true), f is a local flag, and w2 is the local flag at localFlagSize + 2. Examples:
		// "#div f11 0" gives 0, and "#div f12 4" on 6 gives 1. The #cg coordinates test the
		// operators.
		Avg avg = play("#set s1 5\n#add s1 4\n#set t1 7\n#set f10 20\n#sub f10 3\n#mul f10 s1\n#set f11 9\n#div f11 0\n"
				+ "#set w2 12\n#and w2 10\n#or w2 1\n#xor w2 3\n#set f12 6\n#div f12 4\n#rnd f13 10\n#dmg f14 5\n"
				+ "#set f15 b\n#set f16 d\n#add f16 t1\n#set 3 f1\n"
				+ "#cg 0 ch01 ((7%4)*2+f10)/5 -(6|1)+(6^3)+(6&3)\n#cg 1 ch01 ~0+!0+!5 (2>1)+(2<1)+(2<=2)+(3>=4)\n"
				+ "#cg 2 ch01 (1==1)+(1!=1)+(0||3)+(0&&3) w2*f12\n#if 1-(0||1)\n#set f17 1\n#endif\n"
				+ "#set f18 2\n#if f18-1==0\n#set f19 1\n#endif\n#cg 3 ch01 f18-1+10 3-1>1\n#keywait\n");
		assertTrue(d.until(TStatus.PKeyWaitTick, 30));
		assertEquals(9, avg.globaldata.flags.getGlobalFlag(1));
		assertTrue(avg.globaldata.flags.getTitleMenuFlag(1));
		assertEquals(153, flag(10));						// (20-3)*9
		assertEquals(0, flag(11));							// divided by 0
		// 12 & 10 is 8, 8 | 1 is 9, and 9 ^ 3 is 10.
		assertEquals(10, flag(avg.settings.localFlagSize + 2));	// ((12&10)|1)^3
		assertEquals(1, flag(12));
		assertTrue(flag(13) >= 0 && flag(13) < 10);
		// #dmg with 5 yields from 5 to 104.
		assertTrue(flag(14) >= 5 && flag(14) < 105);
		assertEquals(0, flag(15));							// not bought
		assertEquals(avg.globaldata.environment.getDownloadedFiles() + 1, flag(16));
		assertEquals(31, avg.localdata.image[1].getX());	// (6+153)/5
		// -(6|1) is -7, 6^3 is 5 and 6&3 is 2, for 0.
		assertEquals(-7 + 5 + 2, avg.localdata.image[1].getY());
		// ~0 is -1, !0 is 1 and !5 is 0; the Y is (2>1) plus (2<=2), the only true comparisons,
		// for 2.
		assertEquals(-1 + 1 + 0, avg.localdata.image[2].getX());
		assertEquals(2, avg.localdata.image[2].getY());
		// 1==1 and 0||3 count 1 each, for 2; w2 * f12 is 10 * 1.
		assertEquals(2, avg.localdata.image[3].getX());
		assertEquals(10, avg.localdata.image[3].getY());
		assertEquals(0, flag(17));							// 1-1: || takes both operands
		assertEquals(0, flag(19));							// (2-1)==0
		assertEquals(11, avg.localdata.image[4].getX());	// (2-1)+10
		assertEquals(1, avg.localdata.image[4].getY());		// (3-1)>1
	}

	@Test
	public void gotoWaitsOnItsLineUntilTheScriptIsThere() throws Exception {
		// The goto names a script that does not exist yet.
		Avg avg = play("#keywait\n#goto later\n");
		assertTrue(d.until(TStatus.PKeyWaitTick, 30));
		final CountDownLatch checked = new CountDownLatch(1);
		Thread later = new Thread() {	// the script comes later, as from the server
			public void run() {
				try {
					checked.await(5, TimeUnit.SECONDS);	// a goto that loops in one frame holds the tap till then
					Driver.write(Driver.filesDir(), "script/later.src", "#set f1 1\n#keywait\n");
				} catch (Exception e) {
				}
			}
		};
		later.start();
		d.tap(400, 200);
		d.frames(10);
		assertEquals("initial", avg.localdata.script.getStatus().getName());
		// The counter stays on the goto while the file is missing, and a toast names the file.
		assertEquals(1, avg.tScript.getScriptCounter());	// the goto, tried again each frame
		assertEquals("file not found:script/later.src", ShadowToast.getTextOfLatestToast());
		checked.countDown();
		later.join();
		assertTrue(d.until(TStatus.PKeyWaitTick, 5));
		assertEquals(1, flag(1));
	}

	@Test
	public void readTextIsMarkedAndSkipStopsAtUnreadText() throws Exception {
		// "#kidoku 20" numbers the first text 20 and the second 21; the trailing spaces after "*"
		// must still end the page.
		Avg avg = play("#kidoku 20\n#mes on\n一\n*\n二\n*       \n#title\n");	// a terminator with trailing spaces
		assertTrue(d.until(TStatus.PMessageTick, 30));
		assertTrue(avg.globaldata.flags.getKidokuFlag(20));
		assertFalse(avg.globaldata.flags.getKidokuFlag(21));
		avg.globaldata.flags.setKidokuFlag(21, true);		// as if read before
		avg.setSkipFlag(true);
		// Both texts are marked read, so skip runs straight through to #title.
		assertTrue(d.until(TStatus.PTitleTick, 20));		// skipped through read text
		avg.globaldata.flags.setKidokuFlag(21, false);
		d.frames(20);
		d.tap(600, 172);
		assertTrue(d.until(TStatus.PMessageTick, 30));
		avg.setSkipFlag(true);
		assertTrue(d.until(TStatus.PMessageWait, 10));
		d.frames(3);
		// With mark 21 cleared, skip stops at "二" and turns itself off.
		assertEquals("二", avg.localdata.script.getMessage());	// stopped at unread text
		assertFalse(avg.isSkip());
		// Skip mode on skips unread text as well, so the run reaches the title.
		avg.globaldata.environment.setSkipMode(true);		// skip all text
		avg.setSkipFlag(true);
		assertTrue(d.until(TStatus.PTitleTick, 10));
	}
}
