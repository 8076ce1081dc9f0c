/*
 * Builds a dimmed overlay over the game area with a centred column of menu buttons, added hidden
 * to the activity once at construction. show fades it in. A tap on a button, or on the dim area
 * outside the buttons, calls hide, which fades the overlay out and remembers the chosen item. Only
 * when the fade-out animation ends is the overlay set to GONE and the item run, so the action
 * starts after the menu has gone. back and isBusy let the game loop route the BACK key and wait
 * while the menu or a screen it opened is up.
 */
package net.torrario.avg.promia_gp;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

// ゲーム中のメニュー
class TGameMenuBeta
{
	private static final int MenuBackgroundColor = 0xa0000000;
	/**
	 * Button size in base pixels, scaled by the screen magnification when the buttons are created.
	 */
	private static final int ItemWidth = 240;
	private static final int ItemHeight = 50;
	private static final int MoveTime = 150;

	// 項目 (並びは画面の上から)
	private static final String[] MenuItems = { "セーブ", "ロード", "ログ", "オート", "スキップ",
		"ウィンドウを消す", "環境設定", "タイトルへ" };
	private static final int MenuSave = 0;
	private static final int MenuLoad = 1;
	private static final int MenuLog = 2;
	private static final int MenuAuto = 3;
	private static final int MenuSkip = 4;
	private static final int MenuWindowOff = 5;
	private static final int MenuConfig = 6;
	private static final int MenuTitle = 7;

	private Avg avg;
	private FrameLayout layout;
	private boolean visible;
	private boolean moving;
	private int command;	// 閉じたあとに行う項目 (-1 = なし)

	TGameMenuBeta(Context context)
	{
		avg = (Avg) context;
		TScreenStatus s = avg.tScreenStatus;

		layout = new FrameLayout(context);
		layout.setBackgroundColor(MenuBackgroundColor);
		// 項目の外をタップすると閉じる
		layout.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				hide(-1);
			}
		});
		LinearLayout column = new LinearLayout(context);
		column.setOrientation(LinearLayout.VERTICAL);
		for (int i = 0; i < MenuItems.length; i++) {
			Button button = new Button(context);
			button.setText(MenuItems[i]);
			// The tag holds the item index, which clickListener passes to hide and run matches
			// against the Menu constants, so the MenuItems order must match those constants.
			button.setTag(i);
			button.setOnClickListener(clickListener);
			column.addView(button, new LinearLayout.LayoutParams((int) (ItemWidth * s.magnification),
					(int) (ItemHeight * s.magnification)));
		}
		layout.addView(column, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
				FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
		FrameLayout.LayoutParams layoutParams = s.getGameLayoutParams();
		layout.setVisibility(View.GONE);
		avg.addContentView(layout, layoutParams);
	}

	private View.OnClickListener clickListener = new View.OnClickListener() {
		public void onClick(View v) {
			hide((Integer) v.getTag());
		}
	};

	private Animation.AnimationListener animationListener = new Animation.AnimationListener() {
		public void onAnimationStart(Animation animation) {
		}

		// Fires after both fades; only the fade-out (visible false) hides the view and runs the
		// stored command, and -1 matches no case so nothing runs.
		public void onAnimationEnd(Animation animation) {
			moving = false;
			if (!visible) {
				layout.setVisibility(View.GONE);
				run(command);
			}
		}

		public void onAnimationRepeat(Animation animation) {
		}
	};

	public void show()
	{
		layout.bringToFront();
		layout.setVisibility(View.VISIBLE);
		visible = true;
		move(0.0f, 1.0f);
	}

	private void hide(int command)
	{
		// Taps during a fade are ignored, so a second tap cannot replace the chosen command or
		// start another animation.
		if (moving) return;
		this.command = command;
		visible = false;
		move(1.0f, 0.0f);
	}

	private void move(float from, float to)
	{
		AlphaAnimation animation = new AlphaAnimation(from, to);
		animation.setDuration(MoveTime);
		animation.setAnimationListener(animationListener);
		moving = true;
		layout.startAnimation(animation);
	}

	// 選んだ項目を行う
	private void run(int command)
	{
		switch (command) {
		case MenuSave:
			// 6 is the slot count passed on to the save/load list.
			avg.tSaveLoad.showSave(6);
			break;
		case MenuLoad:
			avg.tSaveLoad.showLoad(6);
			break;
		case MenuLog:
			avg.tlog.show();
			break;
		case MenuAuto:
			avg.setAutoFlag(!avg.getAutoFlag());
			avg.tcanvas.setIconMode(1);
			break;
		case MenuSkip:
			avg.setSkipFlag(!avg.getSkipFlag());
			avg.tcanvas.setIconMode(1);
			break;
		case MenuWindowOff:
			avg.startMessageWindowOff();
			break;
		case MenuConfig:
			avg.tconfig.show();
			break;
		case MenuTitle:
			avg.cleanScript();
			avg.setPhase(TStatus.PTitleStart);
			break;
		}
	}

	// BACK: 上に出ているものから閉じる
	public void back()
	{
		// The config screen is checked before the log, so when both are up the config closes
		// first; the save/load screen closes on BACK through its own key listener.
		if (avg.tconfig.isVisible()) {
			avg.tconfig.hide();
		} else if (avg.tlog.isVisible()) {
			avg.tlog.hide();
		} else if (visible) {
			hide(-1);
		}
	}

	// メニューが出ているか動いている間、またはログか環境設定かセーブ/ロード画面が出ている間
	public boolean isBusy()
	{
		return visible || moving || avg.tlog.isVisible() || avg.tconfig.isVisible() || avg.tSaveLoad.getVisible();
	}
}
