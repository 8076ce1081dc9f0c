/*
 * Runs the game as one activity. onCreate builds every component with the activity as their shared
 * context, then posts a frame runnable to the main looper that calls tick about every 33 ms until
 * running is cleared. Each tick advances the state machine held in phase, unless the game menu is
 * open, and then has TCanvas tick, render and invalidate. Other components drive the flow by
 * setting phase through setPhase and the start methods; waiting phases return to the single value
 * saved by setPhaseStack. Touches go to the gesture detector and tKey, and keys go to the debug
 * menu, the game menu or tKey, which the phases read on later ticks.
 */
package net.torrario.avg.promia_gp;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

/**
 * ゲームの本体。各部品を作ってつなぎ、約33msごとのフレームでフェーズに応じた処理を進める。
 */
public class Avg extends Activity {
	/**
	 * Delay in milliseconds between frames, roughly 30 frames a second.
	 */
	private static final int FrameTime = 33;

	public boolean debugFlag = BuildConfig.DEBUG;
	/**
	 * When set during a tick, the next frame is posted with no delay; the frame runnable clears it
	 * after one use.
	 */
	public boolean nowait;
	/**
	 * File and label for memory mode, read when phase reaches PScriptMemoryStart.
	 */
	public String memoryScriptFile;
	public String memoryLabelName;

	public Settings settings;
	public TScreenStatus tScreenStatus;
	public TStorage tstorage;
	public GlobalData globaldata;
	public Authentication authentication;
	public LocalData localdata;
	public AlbumData albumdata;
	public TKey tKey;
	public TCanvas tcanvas;
	public TMessage tMessage;
	public TSelect tSelect;
	public TScript tScript;
	public TStaffRoll tStaffRoll;
	public TTitleMenu ttitlemenu;
	public TCgMode tcgmode;
	public TBgmMode tbgmmode;
	public TMemoryMode tmemorymode;
	public TConfig tconfig;
	public TSaveLoad tSaveLoad;
	public TLog tlog;
	public TMediaPlayer tmediaplayer;
	public TMovie tmovie;
	public THttp tHttp;
	public TDownloadFiles2 tDownloadFiles2;
	public TAuthentication tAuthentication;
	public TMap tMap;
	public TGeneralMap tGeneralMap;
	public TGameMenuBeta tGameMenuBeta;
	public TDebug tDebug;

	private GestureDetector gestureDetector;
	private Handler handler;
	private int phase;
	/**
	 * Holds one saved phase, not a stack: a second setPhaseStack overwrites the first.
	 */
	private int phaseStack;
	private boolean skipFlag;
	private boolean autoFlag;
	private boolean memorymodeFlag;
	private boolean mesOffFlag;
	private boolean gameMenuEnabled;
	/**
	 * Checked first by the frame runnable, so clearing it stops the loop without removing the
	 * posted callback.
	 */
	private boolean running;

	private Runnable frame = new Runnable() {
		public void run() {
			if (!running) return;
			tick();
			// Read and cleared before posting, so one request skips only one delay.
			boolean now = nowait;
			nowait = false;
			handler.postDelayed(this, now ? 0 : FrameTime);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		settings = new Settings();
		// Screen status is filled before TCanvas and TMessage are built, since both take it in
		// their constructors.
		tScreenStatus = new TScreenStatus();
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		Configuration config = getResources().getConfiguration();
		tScreenStatus.density = metrics.density;
		tScreenStatus.smallestScreenWidthDp = config.smallestScreenWidthDp;
		tScreenStatus.setScreenSize(metrics.widthPixels, metrics.heightPixels);
		tstorage = new TStorage(this);
		globaldata = tstorage.loadGlobalData();
		authentication = new Authentication(this);
		// One array holds the f flags followed by the w flags: with the default sizes it has 100 +
		// 100 = 200 entries.
		localdata = new LocalData(settings.localFlagSize + settings.localFlagSize2);
		albumdata = new AlbumData(this);
		tKey = new TKey(tScreenStatus);
		// tKey is the gesture listener, so it also receives taps and flings detected from the raw
		// touches.
		gestureDetector = new GestureDetector(this, tKey);
		// TCanvas replaces the activity content with its ImageView, and its initialize loads icons
		// through tstorage, so tstorage must already exist.
		tcanvas = new TCanvas(this, tScreenStatus);
		tcanvas.initialize();
		tMessage = new TMessage(this, tScreenStatus);
		tSelect = new TSelect(this);
		tScript = new TScript(this);
		tStaffRoll = new TStaffRoll(this, settings.staffRollColor);
		ttitlemenu = new TTitleMenu(this);
		// Looked up after TCanvas has set the content, so the views added here sit over the game
		// image.
		FrameLayout content = findViewById(android.R.id.content);
		tcgmode = new TCgMode(this, content, tScreenStatus);
		tbgmmode = new TBgmMode(this);
		tmemorymode = new TMemoryMode(this);
		tconfig = new TConfig(this);
		tSaveLoad = new TSaveLoad(this);
		tlog = new TLog(this);
		tmediaplayer = new TMediaPlayer(this);
		tmovie = new TMovie(this);
		tHttp = new THttp(this);
		tDownloadFiles2 = new TDownloadFiles2(this);
		tAuthentication = new TAuthentication(this);
		tMap = new TMap(this);
		tGeneralMap = new TGeneralMap(this);
		tGameMenuBeta = new TGameMenuBeta(this);
		tDebug = new TDebug(this, content);

		setPhase(TStatus.PTitleStart);
		// The first frame is posted only after every component exists, because tick and
		// TCanvas.tick touch all of them; the main looper runs ticks on the same thread as touch
		// and key callbacks.
		handler = new Handler(Looper.getMainLooper());
		running = true;
		handler.post(frame);
	}

	// 閉じられる前にグローバルデータを残す
	@Override
	protected void onPause() {
		super.onPause();
		tstorage.saveGlobalData();
	}

	@Override
	protected void onDestroy() {
		running = false;
		// Null check in case onCreate did not get as far as building the media player.
		if (tmediaplayer != null) tmediaplayer.stopall(false);
		super.onDestroy();
	}

	// 1フレームの処理
	public void tick() {
		// ゲームメニューが出ている間はゲームを止める
		if (!tGameMenuBeta.isBusy()) switch (phase) {
		case TStatus.PTitleStart:
			ttitlemenu.start(TTitleMenu.ModeNormal);
			// Start phases run once and move to their tick phase in the same frame.
			phase = TStatus.PTitleTick;
			break;
		case TStatus.PTitleMemoryModeReturn:
			ttitlemenu.start(TTitleMenu.ModeMemoryMode);
			phase = TStatus.PTitleTick;
			break;
		case TStatus.PTitleTick:
			ttitlemenu.tick(tKey);
			break;
		case TStatus.PDownloadFilesTick:
			// Returns to the phase saved by setPhaseStack, which the caller must have set before
			// entering this phase.
			if (!tDownloadFiles2.isBusy()) {
				phase = phaseStack;
			}
			break;
		case TStatus.PSelectTick:
			tSelect.tick(tKey);
			break;
		case TStatus.PMapTick:
			tMap.tick(tKey);
			break;
		case TStatus.PGeneralMapTick:
			tGeneralMap.tick(tKey);
			break;
		case TStatus.PMapEnd:
		case TStatus.PGeneralMapEnd:
			setInitScriptTick();
			break;
		case TStatus.PAuthenticationWait:
			// ストアに尋ね、購入されていなければダイアログを出す
			if (tAuthentication.checkStore()) {
				// checkStore has already saved the bought flag and hidden the Site button.
				setInitScriptTick();
			} else {
				tAuthentication.showNotBought();
				// Either branch leaves this phase, so the store is asked once per #buycheck; after
				// the notice closes the script resumes as well.
				phase = TStatus.PAuthenticationFailWait;
			}
			break;
		case TStatus.PAuthenticationFailWait:
			if (!tAuthentication.isBusy()) {
				setInitScriptTick();
			}
			break;
		case TStatus.PScriptInitialStart:
			startScript();
			tScript.loadInitialScript();
			setInitScriptTick();
			break;
		case TStatus.PScriptInitialStart1:
			startScript();
			tScript.loadInitialScript();
			// Same as PScriptInitialStart, then jumps to the label "start1".
			tScript.gotoLabelorFile("start1");
			setInitScriptTick();
			break;
		case TStatus.PScriptLoadStart:
			// ロードしたセーブデータのセーブポイントから再開する
			startScript();
			ScriptStatus status = localdata.script.getStatus();
			if (tScript.loadScript(status.name2 != null ? status.name2 : status.name)) {
				// The counter is restored only if the file loaded; the script tick phase is
				// entered either way.
				tScript.setScriptCounter(status.counter);
			}
			setInitScriptTick();
			break;
		case TStatus.PScriptLoad:
			startScript();
			if (tScript.loadScript(localdata.script.getStatus().getName())) {
				setInitScriptTick();
			} else {
				// サーバーにもなければタイトルへ戻る
				cleanScript();
				phase = TStatus.PTitleStart;
			}
			break;
		case TStatus.PScriptMemoryStart:
			startScript();
			// Makes isSelectFlag return false for the whole replay, until cleanScript clears it.
			memorymodeFlag = true;
			tScript.loadScript(memoryScriptFile);
			tScript.gotoLabelorFile(memoryLabelName);
			setInitScriptTick();
			break;
		case TStatus.PScriptStart:
			setInitScriptTick();
			break;
		case TStatus.PScriptTick:
			tScript.tick();
			break;
		case TStatus.PScriptWaitedToRead:
			// 選択肢の先のスクリプトをサーバーから取ってきてから読む (戻る先は PScriptLoad)
			if (!tHttp.isBusy()) {
				// For a status name "ch01" the path is "script/ch01.src".
				String path = "script/" + localdata.script.getStatus().getName() + ".src";
				// After a request the phase is kept, so a later tick checks again; once the file
				// exists or an error was recorded, the error is cleared and the saved phase
				// resumes.
				if (tHttp.getErrorStatus() == THttp.ErrorNone && !tstorage.checkFile(path)) {
					tHttp.executeCgi(path, "this", "pack", true);
				} else {
					tHttp.clearErrorStatus();
					phase = phaseStack;
				}
			}
			break;
		case TStatus.PWaitTick:
			// The center key ends PWaitTick early; otherwise it shares the timed check below,
			// which PWait2Tick uses alone.
			if (tKey.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER) {
				clearKey();
				setInitScriptTick();
				break;
			}
			// fall through
		case TStatus.PWait2Tick:
			if (System.currentTimeMillis() >= tScript.scriptWaitTimer) {
				setInitScriptTick();
			}
			break;
		case TStatus.PKeyWaitStart:
			// Drops any key given before the wait so it cannot end the wait at once.
			clearKey();
			phase = TStatus.PKeyWaitTick;
			break;
		case TStatus.PKeyWaitTick:
			// Skip mode passes key waits without input.
			if (tKey.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER || isSkip()) {
				clearKey();
				setInitScriptTick();
			}
			break;
		case TStatus.PSEWaitTick:
			if (!tmediaplayer.isPlaying(1)) {
				setInitScriptTick();
			}
			break;
		case TStatus.PVoiceWaitTick:
			if (!tmediaplayer.isPlayingVoice()) {
				setInitScriptTick();
			}
			break;
		case TStatus.PMessageRestart:
			tMessage.restartMessage();
			break;
		case TStatus.PMessageTick:
			tMessage.tickMessage(tKey);
			break;
		case TStatus.PMessageWait:
			tMessage.tickMessageWait(tKey);
			break;
		case TStatus.PMessageWindowOffTick:
			if (tKey.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER) {
				clearKey();
				// Restores the window: clears mesOffFlag, redraws the choices and screen, and
				// returns to the phase saved by startMessageWindowOff.
				mesOffFlag = false;
				tMessage.tickMessageWindowOff(0);
				tSelect.invalidate();
				tcanvas.setRenewFlag();
				phase = phaseStack;
			}
			break;
		case TStatus.PStaffRollTick:
			tStaffRoll.tick(tKey);
			break;
		}

		// Drawing runs on every frame, even while the game menu holds the phases still.
		tcanvas.tick();
		tcanvas.render();
		tcanvas.invalidate();
		tDebug.statusRender();
	}

	private void startScript() {
		setGameMenuEnabled(true);
	}

	private void clearKey() {
		// Clears both the touch state and the stored key code.
		tKey.clear();
		tKey.clearKeyCode();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// デバッグメニューを開いた指の残りはゲームに渡さない
		if (debugFlag && tDebug.getVisibility()) return true;
		// Every event reaches both the gesture detector and tKey.
		gestureDetector.onTouchEvent(event);
		tKey.onTouchEvent(event);
		// タップでオートとスキップを止める (そのタップでは進まない)
		if (event.getAction() == MotionEvent.ACTION_UP && (autoFlag || skipFlag) && !mesOffFlag) {
			clearKey();
			autoFlag = false;
			skipFlag = false;
			// Requests a redraw so the auto or skip icon disappears.
			tcanvas.setIconMode(0);
		}
		// In debug builds, opens the debug menu once tKey.getMaxCount() reports 3 or more.
		if (debugFlag && tKey.getMaxCount() >= 3 && !tDebug.getVisibility()) {
			clearKey();
			tDebug.show();
		}
		return true;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Checks run in order: debug menu, game menu, debug MENU key, opening the game menu, then
		// tKey. Every path returns true, so BACK never closes the activity through the system.
		if (debugFlag && tDebug.getVisibility()) {
			if (keyCode == KeyEvent.KEYCODE_BACK) {
				tDebug.back();
			}
			return true;
		}
		if (tGameMenuBeta.isBusy()) {
			if (keyCode == KeyEvent.KEYCODE_BACK) {
				tGameMenuBeta.back();
			}
			return true;
		}
		if (debugFlag && keyCode == KeyEvent.KEYCODE_MENU) {
			tDebug.show();
			return true;
		}
		// スクリプトが文字か選択肢を待っている間は BACK と MENU でゲームメニューを開く
		if (gameMenuEnabled && (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_MENU)
				&& (phase == TStatus.PMessageTick || phase == TStatus.PMessageWait || phase == TStatus.PSelectTick)) {
			tGameMenuBeta.show();
			return true;
		}
		// Stored for the current phase to read on the next tick.
		tKey.setKeyCode(keyCode);
		return true;
	}

	public void setPhase(int phase) {
		this.phase = phase;
	}

	public int getPhase() {
		return phase;
	}

	// 今のフェーズを覚える (待ちのフェーズ PDownloadFilesTick, PScriptWaitedToRead が戻る先)
	public void setPhaseStack() {
		phaseStack = phase;
	}

	public void setInitScriptTick() {
		// Only sets the phase; the interpreter continues on the next frame.
		phase = TStatus.PScriptTick;
	}

	// スクリプトの状態を消す
	public void cleanScript() {
		// Stops media, removes images, drawn strings, face, message and choices, and resets every
		// mode flag, leaving the canvas ready for the title or a new script.
		tmediaplayer.stopall(true);
		tcanvas.destroyCGImage();
		tcanvas.destroyBGImage();
		tcanvas.clearStringArray();
		tcanvas.clearStringArrayMes();
		tMessage.meswin.setFaceWindow("clear");
		tMessage.meswin.clearString();
		tMessage.meswin.setVisible(false);
		tSelect.destroy();
		memorymodeFlag = false;
		mesOffFlag = false;
		skipFlag = false;
		autoFlag = false;
		tcanvas.setIconMode(0);
	}

	public boolean isSkip() {
		return skipFlag;
	}

	public boolean getSkipFlag() {
		return skipFlag;
	}

	public void setSkipFlag(boolean flag) {
		skipFlag = flag;
	}

	public boolean isAuto() {
		return autoFlag;
	}

	public boolean getAutoFlag() {
		return autoFlag;
	}

	public void setAutoFlag(boolean flag) {
		autoFlag = flag;
	}

	public boolean isMemorymodeFlag() {
		return memorymodeFlag;
	}

	// 選んだ選択肢を記録するか (回想中は記録しない)
	public boolean isSelectFlag() {
		// Inverse of memorymodeFlag, so choices made during a replay are not recorded.
		return !memorymodeFlag;
	}

	public boolean isMesOffFlag() {
		return mesOffFlag;
	}

	// メッセージウィンドウと選択肢をフェードで消す (タップで戻る)
	public void startMessageWindowOff() {
		// Fade mode 2 snapshots the back buffer; the window and choices are drawn onto that
		// snapshot, so the fade runs from the screen with them to the scene without them. With
		// effects off or while skipping it only redraws.
		tcanvas.setWipe(2, null, 0);
		tMessage.renderMessageView(tcanvas.getWipeCanvas());
		tSelect.renderSelectView(tcanvas.getWipeCanvas());
		mesOffFlag = true;
		tMessage.startMessageWindowOff();
		tSelect.invalidate();
		clearKey();
		// Saves the current phase so PMessageWindowOffTick can return to it on the next tap.
		setPhaseStack();
		phase = TStatus.PMessageWindowOffTick;
	}

	public void setGameMenuEnabled(boolean enabled) {
		gameMenuEnabled = enabled;
	}

	public void startKeyWait() {
		phase = TStatus.PKeyWaitStart;
	}

	public void startSEWait() {
		phase = TStatus.PSEWaitTick;
	}

	public void startVoiceWait() {
		phase = TStatus.PVoiceWaitTick;
	}

	// 購入の確認 (#buycheck)
	public void avgAuthentication() {
		// The store check runs on the next tick.
		phase = TStatus.PAuthenticationWait;
	}

	public void avgFinish() {
		// Saves global data and stops sound before stopping frames and closing the activity.
		tstorage.saveGlobalData();
		tmediaplayer.stopall(false);
		running = false;
		finish();
	}

	public void showNavigationBar() {
		getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
		tScreenStatus.navigationBarHide = false;
	}

	public void hideNavigationBar() {
		// Immersive sticky mode hides the bars; tScreenStatus records the choice.
		getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
				| View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
		tScreenStatus.navigationBarHide = true;
	}
}
