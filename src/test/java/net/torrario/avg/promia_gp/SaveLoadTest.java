/*
 * Tests auto save, the load and save screens, and what persists across a restart. launch writes
 * the shared script and a solid red 40x40 PNG as the face picture. playToSavePoint taps Start and
 * passes the first save point, where auto save is off, up to the key wait after the second. slot
 * reads a slot back through the game's storage object. Tests then reopen the game from the title
 * with Continue at (600, 222) and compare the script state, pixels and flags.
 */
package net.torrario.avg.promia_gp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

// issue 4: auto save, the load and save screens, and what survives a restart
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SaveLoadTest {
	// line 14 is the save point the auto save keeps
	static final String Script = "#autosave off\n#savepoint\n#keywait\n#autosave on\n#savetitle 第一話\n"
			+ "#bg bg01\n#cg 0 bg01 100 50\n#wipe fade\n#bgm 1\n#mes on\n#face face 700 400\n【ミア】\nこんにちは。\n+\n#savepoint\n#keywait\n#title\n";
	// rows: header 48, then 80 each; the load screen starts at slot 0, the save screen at slot 1
	static final int Row0 = 88, Row1 = 168, Row2 = 248;

	Driver d = new Driver();

	@After
	public void stop() {
		d.stop();
	}

	void launch() throws Exception {
		Driver.write(Driver.filesDir(), "script/initial.src", Script);
		// A solid red face, so the pixel at (720, 420) after loading must be exactly 0xff0000.
		Bitmap face = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
		face.eraseColor(0xffff0000);
		new File(Driver.filesDir(), "cg").mkdirs();
		try (FileOutputStream out = new FileOutputStream(new File(Driver.filesDir(), "cg/face.png"))) {
			face.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		d.launch().frames(20);
	}

	// Start, past the first save point (auto save off), to the key wait after the second
	void playToSavePoint() {
		d.tap(600, 172);
		assertTrue(d.until(TStatus.PKeyWaitTick, 30));
		// The first save point runs with auto save off, so slot 0 must not exist yet.
		assertFalse(new File(Driver.filesDir(), "save/save0.dat").exists());
		d.tap(400, 300);
		// Up to 100 frames, since the background, CG, wipe and text all come before the second key
		// wait.
		assertTrue(d.until(TStatus.PKeyWaitTick, 100));
	}

	TSaveLoad.SaveData slot(int n) {
		// Slots are stored as "save/save<n>.dat"; a slot never written gives null.
		return (TSaveLoad.SaveData) d.avg.tstorage.getStorageObject("save/save" + n + ".dat");
	}

	@Test
	public void autoSaveWritesSlotZeroOnlyWhileItIsOn() throws Exception {
		launch();
		playToSavePoint();
		TSaveLoad.SaveData data = slot(0);
		assertEquals("第一話", data.title);
		// The date is stored as year/month/day hours:minutes, four digits for the year and two for
		// each other field.
		assertTrue(data.date.matches("\\d{4}/\\d\\d/\\d\\d \\d\\d:\\d\\d"));
		assertEquals("bg/bg01.jpg", data.localdata.image[0].getFileName());
		assertEquals(100, data.localdata.image[1].getX());
		assertEquals("bgm/bgm01.snd", data.localdata.script.getBGM());
		assertEquals("【ミア】\nこんにちは。", data.localdata.script.getMessage());
		assertEquals("initial", data.localdata.script.getStatus().name2);
		// Script counter 14 is the second save point, the one auto save keeps.
		assertEquals(14, data.localdata.script.getStatus().counter);
		// The slot's thumbnail JPEG is 120 pixels wide.
		assertEquals(120, BitmapFactory.decodeFile(new File(Driver.filesDir(), "save/save0.jpg").getPath()).getWidth());
	}

	@Test
	public void continueListsSlotsAndLoadsTheAutoSaveAtItsSavePoint() throws Exception {
		launch();
		playToSavePoint();
		d.tap(400, 300);				// #title
		assertTrue(d.until(TStatus.PTitleTick, 30));
		d.frames(20);
		d.tap(600, 222);				// Continue
		assertTrue(d.avg.tSaveLoad.getVisible());
		// The load screen starts at slot 0, so Row2 is slot 2, which was never written.
		d.tap(300, Row2);				// an empty slot does nothing
		assertTrue(d.avg.tSaveLoad.getVisible());
		d.key(4);
		assertFalse(d.avg.tSaveLoad.getVisible());
		assertFalse(d.avg.isFinishing());		// BACK went to the screen, not to the title

		d.tap(600, 222);
		d.tap(300, Row0);				// the auto save
		assertFalse(d.avg.tSaveLoad.getVisible());
		assertTrue(d.until(TStatus.PKeyWaitTick, 10));
		assertEquals("initial", d.avg.localdata.script.getStatus().getName());
		assertEquals(16, d.avg.tScript.getScriptCounter());	// past the save point and the key wait
		d.frames(10);
		assertEquals(0x5a8c59, TitleTest.pixel(d.avg, 700, 100));	// bg01
		assertEquals(0xf1dd7c, TitleTest.pixel(d.avg, 320, 150));	// the CG's circle, 300 left and 50 down
		assertEquals(0xff0000, TitleTest.pixel(d.avg, 720, 420));	// the face
		assertTrue(d.avg.tmediaplayer.isPlaying(0));
		assertTrue(d.avg.tMessage.meswin.getVisible());
		assertEquals("【ミア】\nこんにちは。", d.avg.localdata.script.getMessage());
		d.tap(400, 300);				// the script goes on to #title
		assertTrue(d.until(TStatus.PTitleTick, 30));
	}

	@Test
	public void aCgClearedAfterAFailedLoadStaysClearedInTheLoadedSave() throws Exception {
		// The CG fails to load and is then cleared; the auto save must keep it cleared. Image
		// index 2 holds CG 1, one more than the CG number, just as image 1 holds CG 0.
		d.play("#autosave on\n#cg 1 nosuch\n#clearcg 1\n#savepoint\n#keywait\n#title\n");
		assertTrue(d.until(TStatus.PKeyWaitTick, 30));
		d.tap(400, 300);				// #title
		assertTrue(d.until(TStatus.PTitleTick, 30));
		d.frames(20);
		d.tap(600, 222);				// Continue
		d.tap(300, Row0);				// the auto save
		assertTrue(d.until(TStatus.PKeyWaitTick, 10));
		assertFalse(d.avg.localdata.image[2].getVisible());
	}

	@Test
	public void saveScreenWritesTheChosenSlotAndKeepsTheGameWaiting() throws Exception {
		launch();
		playToSavePoint();
		// Opens the save screen directly; it starts at slot 1, so Row0 is slot 1 here.
		d.avg.tSaveLoad.showSave(6);
		d.frames(1);
		d.tap(300, Row0);				// slot 1
		// Slot 1 stores the same save point, script counter 14, and slot 2 stays unwritten.
		assertEquals(14, slot(1).localdata.script.getStatus().counter);
		assertNull(slot(2));
		assertTrue(d.avg.tSaveLoad.getVisible());
		d.key(4);
		assertFalse(d.avg.tSaveLoad.getVisible());
		assertEquals(TStatus.PKeyWaitTick, d.avg.getPhase());	// the taps did not reach the game
	}

	@Test
	public void globalDataAndSaveSlotsSurviveARestart() throws Exception {
		launch();
		GlobalData.Flags f = d.avg.globaldata.flags;
		// One value of each kind of global flag, plus one environment setting, is changed before
		// play, so the restart checks each is written out.
		f.setGlobalFlag(3, 7);
		f.setSelectFlag(2, 5);
		f.setTitleMenuFlag(20, true);
		f.setAlbumFlag(4, true);
		f.setMemoryFlag(5, true);
		f.setKidokuFlag(6, true);
		d.avg.globaldata.environment.setAutoSpeed(2);
		playToSavePoint();
		d.restart();
		d.frames(20);
		f = d.avg.globaldata.flags;
		assertEquals(7, f.getGlobalFlag(3));
		assertEquals(5, f.getSelectFlag(2));
		assertTrue(f.getTitleMenuFlag(20) && f.getAlbumFlag(4) && f.getMemoryFlag(5) && f.getKidokuFlag(6));
		assertEquals(2, d.avg.globaldata.environment.getAutoSpeed());
		d.tap(600, 222);				// Continue
		// Slot 1 is empty, so the tap leaves the load screen open; Row0, slot 0, then loads.
		d.tap(300, Row1);				// slot 1: empty
		assertTrue(d.avg.tSaveLoad.getVisible());
		d.tap(300, Row0);
		assertTrue(d.until(TStatus.PKeyWaitTick, 10));
		assertEquals("【ミア】\nこんにちは。", d.avg.localdata.script.getMessage());
	}
}
