/*
 * Runs the game activity under Robolectric for the tests: it launches Avg pointed at a local game
 * server, steps frames by advancing the main looper's clock and injects touches, keys and dialog
 * clicks. Touches take game canvas coordinates and are mapped through TScreenStatus to screen
 * pixels, so they hit the same spot on any screen size. Every helper that acts ends by running at
 * least one frame, so the game has handled the input before the caller checks state.
 */
package net.torrario.avg.promia_gp;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The host's part of running the game under Robolectric, shared by the start and the tests:
 * launches Avg with the game-server stand-in, runs frames and feeds touches, keys and dialogs.
 */
class Driver {
	/**
	 * Every sound reports this length in milliseconds to the shadow media player, so playback ends
	 * after about 30 frames.
	 */
	static final int SoundLength = 1000;

	ActivityController<Avg> controller;
	/**
	 * Filled by the create listener that launch installs.
	 */
	List<MediaPlayer> players = new ArrayList<MediaPlayer>();	// every player the game made, oldest first
	Avg avg;
	GameServer server;
	File serverRoot;
	boolean help;		// タイトルのヘルプを出す

	Driver() {
		serverRoot = new File(RuntimeEnvironment.getApplication().getCacheDir(), "server");
		serverRoot.mkdirs();
	}

	// ゲームを起動して最初のフレームの前で止める
	Driver launch() throws IOException {
		// Registered before the activity is built, so players made during startup are covered too.
		ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
			public ShadowMediaPlayer.MediaInfo get(DataSource source) {
				return new ShadowMediaPlayer.MediaInfo(SoundLength, 0);
			}
		});
		ShadowMediaPlayer.setCreateListener(new ShadowMediaPlayer.CreateListener() {
			public void onCreate(MediaPlayer player, ShadowMediaPlayer shadow) {
				players.add(player);
			}
		});
		// The server is made once per Driver and reused across restart, keeping its files and URL.
		if (server == null) server = new GameServer(serverRoot);
		controller = Robolectric.buildActivity(Avg.class).setup();
		avg = controller.get();
		// These settings are changed after setup but before any frame runs, so the game uses them
		// from its first frame.
		avg.settings.serverUrl = server.getUrl();
		avg.settings.titleHelp = help;
		return this;
	}

	// a game on this initial script: launches and taps Start
	Driver play(String script) throws IOException {
		write(filesDir(), "script/initial.src", script);
		launch().frames(20);
		// (600, 172) is the Start button on the title screen.
		tap(600, 172);
		return this;
	}

	void restart() throws IOException {
		// Takes the old activity through its lifecycle end before a fresh launch; files on disk
		// and the server remain.
		controller.pause().stop().destroy();
		launch();
	}

	void stop() {
		if (server != null) server.stop();
	}

	static File filesDir() {
		return RuntimeEnvironment.getApplication().getFilesDir();
	}

	// a file of the app's files folder or of the server's
	static void write(File dir, String path, String text) throws IOException {
		File file = new File(dir, path);
		file.getParentFile().mkdirs();
		// Creates parent folders and overwrites any existing file.
		Files.write(file.toPath(), text.getBytes("UTF-8"));
	}

	boolean realTime;	// フレームごとに実時間でも 33ms 待つ (スクリプトの #wait は実時間で数える)

	void frames(int n) {
		for (int i = 0; i < n; i++) {
			long start = System.currentTimeMillis();
			// Each frame moves the looper clock by 33 ms and runs every task due in that time.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(33));
			try {
				// In real time mode, a frame that took 10 ms of wall time then sleeps the
				// remaining 23 ms.
				if (realTime) Thread.sleep(Math.max(0, 33 - (System.currentTimeMillis() - start)));
			} catch (InterruptedException e) {
			}
		}
	}

	// runs frames until the phase is reached, at most n
	boolean until(int phase, int n) {
		// Checks before each frame, so a phase already reached returns true at once and n = 0 only
		// checks.
		for (int i = 0; i < n && avg.getPhase() != phase; i++) frames(1);
		return avg.getPhase() == phase;
	}

	private float sx(int x) {
		// With magnification 2.25 and left 60, game x = 600 becomes 60 + 1350 = 1410 screen
		// pixels.
		return avg.tScreenStatus.left + x * avg.tScreenStatus.magnification;
	}

	private float sy(int y) {
		return avg.tScreenStatus.top + y * avg.tScreenStatus.magnification;
	}

	private void touch(long down, int action, float x, float y) {
		// The up event reuses the down time so the pair reads as a single gesture.
		MotionEvent e = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0);
		avg.dispatchTouchEvent(e);
		e.recycle();
	}

	// a finger held for that many frames
	private void press(int x, int y, int frames) {
		long t = SystemClock.uptimeMillis();
		touch(t, MotionEvent.ACTION_DOWN, sx(x), sy(y));
		frames(frames);
		touch(t, MotionEvent.ACTION_UP, sx(x), sy(y));
		frames(1);
	}

	void tap(int x, int y) {
		press(x, y, 1);
	}

	void longPress(int x, int y) {
		// 25 held frames is about 825 ms of looper time.
		press(x, y, 25);
	}

	void swipe(int x1, int y1, int x2, int y2) {
		long t = SystemClock.uptimeMillis();
		touch(t, MotionEvent.ACTION_DOWN, sx(x1), sy(y1));
		// Four moves at quarter steps, 10 ms of looper time apart; integer division rounds each
		// point down in game coordinates.
		for (int i = 1; i <= 4; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			touch(t, MotionEvent.ACTION_MOVE, sx(x1 + (x2 - x1) * i / 4), sy(y1 + (y2 - y1) * i / 4));
		}
		touch(t, MotionEvent.ACTION_UP, sx(x2), sy(y2));
		frames(1);
	}

	void key(int code) {
		// A single down and up pair; the frame after it lets the game see the key.
		avg.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
		avg.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
		frames(1);
	}

	static Dialog dialog() {
		Dialog d = ShadowDialog.getLatestDialog();
		// Only the latest dialog counts, and only while it is still showing.
		return (d != null && d.isShowing()) ? d : null;
	}

	void dialog(String button) {
		Dialog d = dialog();
		// cancel behaves like a back press on the dialog; any name other than positive or negative
		// clicks the neutral button.
		if ("cancel".equals(button)) {
			d.cancel();
		} else {
			int which = "positive".equals(button) ? AlertDialog.BUTTON_POSITIVE
					: "negative".equals(button) ? AlertDialog.BUTTON_NEGATIVE : AlertDialog.BUTTON_NEUTRAL;
			((AlertDialog) d).getButton(which).performClick();
		}
		frames(1);
	}

	void dialogTap(int x, int y) {
		View decor = dialog().getWindow().getDecorView();
		long t = SystemClock.uptimeMillis();
		for (int action : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP }) {
			// These coordinates go straight to the dialog's window, not through the game canvas
			// mapping.
			MotionEvent e = MotionEvent.obtain(t, SystemClock.uptimeMillis(), action, x, y, 0);
			decor.dispatchTouchEvent(e);
			e.recycle();
		}
		frames(1);
	}

	static void shot(View view, File file) throws IOException {
		// draw at the clock's time, as a frame does, so animations that ended are drawn ended
		try {
			// Sets the view's attach-info drawing time by reflection; views not attached to a
			// window have no attach info and make this step fail.
			Field attach = View.class.getDeclaredField("mAttachInfo");
			attach.setAccessible(true);
			Object info = attach.get(view);
			Field time = info.getClass().getDeclaredField("mDrawingTime");
			time.setAccessible(true);
			time.setLong(info, SystemClock.uptimeMillis());
		} catch (ReflectiveOperationException e) {
			throw new IOException(e);
		}
		// createBitmap rejects a zero size, so an unlaid-out view still gives a 1x1 image.
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
	}

	// phase, script name and counter as TDebug shows them, message, and a showing dialog
	String status() {
		// Escaping newlines keeps a multi-line message on the one status line.
		String line = "phase " + avg.getPhase() + " | " + avg.localdata.script.getStatus().getName() + ": "
				+ avg.tScript.getScriptCounter() + "/" + avg.tScript.getScriptSourceSize()
				+ " | message: " + avg.localdata.script.getMessage().replace("\n", "\\n")
				+ (avg.isFinishing() ? " | finished" : "");
		Dialog d = dialog();
		if (d != null) {
			// Adds the showing dialog's title, and for alerts also its message.
			line += " | dialog: " + shadowOf(d).getTitle();
			if (d instanceof AlertDialog) line += " / " + shadowOf((AlertDialog) d).getMessage();
		}
		return line;
	}
}
