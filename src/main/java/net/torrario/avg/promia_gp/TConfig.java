/*
 * Builds a settings panel that sits over the game screen and starts hidden, with one row per entry
 * of Labels. The three volume rows get a 0–100 slider and every other row gets a button. A button
 * press changes the matching setting in the shared global environment, saves it, and redraws every
 * row through update. A slider applies its volume while it is dragged but saves only when the
 * finger lifts. Each control carries its row index as its tag, and both listeners use that tag to
 * pick the setting; show refills the rows from the current settings before making the panel
 * visible.
 */
package net.torrario.avg.promia_gp;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

// 環境設定
class TConfig
{
	private static final int ConfigBackgroundColor = 0xf0102030;
	/**
	 * These sizes are base units that the constructor multiplies by the screen magnification, so a
	 * magnification of 1.5 turns RowHeight 40 into 60-pixel rows.
	 */
	private static final int RowHeight = 40;
	private static final int LabelWidth = 240;
	private static final int ValueWidth = 320;
	private static final int ButtonSize = 48;

	// 項目 (並びは画面の上から)
	private static final String[] Labels = { "文字の速さ", "オートの速さ", "スキップ", "画面効果", "振動",
		"BGMの音量", "効果音の音量", "ボイスの音量", "ボイス", "ボイスカット" };
	private static final String[] Speeds = { "遅い", "普通", "速い" };
	/**
	 * Each index must match the position of its entry in Labels, because the same number is stored
	 * as the control's tag and compared in the listeners.
	 */
	private static final int ItemMessageSpeed = 0;
	private static final int ItemAutoSpeed = 1;
	private static final int ItemSkipMode = 2;
	private static final int ItemEffectMode = 3;
	private static final int ItemVibration = 4;
	private static final int ItemBGMVolume = 5;
	private static final int ItemSEVolume = 6;
	private static final int ItemVoiceVolume = 7;
	private static final int ItemVoiceMode = 8;
	private static final int ItemVoiceCut = 9;

	private Avg avg;
	private LinearLayout layout;
	/**
	 * Both arrays have one slot per row, but each row fills only one of them, so a given index is
	 * null in the other array.
	 */
	private Button[] buttons = new Button[Labels.length];
	private SeekBar[] seekBars = new SeekBar[Labels.length];

	TConfig(Context context)
	{
		// The context must be the Avg activity, or this cast throws ClassCastException.
		avg = (Avg) context;
		TScreenStatus s = avg.tScreenStatus;
		int rowHeight = (int) (RowHeight * s.magnification);
		int buttonSize = (int) (ButtonSize * s.magnification);

		layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setBackgroundColor(ConfigBackgroundColor);
		layout.setGravity(Gravity.CENTER);
		// 下のゲーム画面にタップを通さない
		layout.setClickable(true);
		for (int i = 0; i < Labels.length; i++) {
			LinearLayout row = new LinearLayout(context);
			row.setGravity(Gravity.CENTER_VERTICAL);
			TextView label = new TextView(context);
			label.setText(Labels[i]);
			label.setGravity(Gravity.CENTER_VERTICAL);
			row.addView(label, new LinearLayout.LayoutParams((int) (LabelWidth * s.magnification), rowHeight));
			View value;
			// Rows 5 to 7, which are the BGM, sound-effect and voice volumes, get sliders. All
			// other rows get buttons.
			if (i >= ItemBGMVolume && i <= ItemVoiceVolume) {
				seekBars[i] = new SeekBar(context);
				seekBars[i].setMax(100);
				seekBars[i].setTag(i);
				seekBars[i].setOnSeekBarChangeListener(seekBarListener);
				value = seekBars[i];
			} else {
				buttons[i] = new Button(context);
				buttons[i].setTag(i);
				buttons[i].setOnClickListener(clickListener);
				value = buttons[i];
			}
			row.addView(value, new LinearLayout.LayoutParams((int) (ValueWidth * s.magnification), rowHeight));
			layout.addView(row, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT));
		}
		View bar = TConfig.createCloseBar(context, s, buttonSize, new View.OnClickListener() {
			public void onClick(View v) {
				hide();
			}
		});
		layout.addView(bar, new LinearLayout.LayoutParams(s.surfaceWidth, buttonSize));
		FrameLayout.LayoutParams layoutParams = s.getGameLayoutParams();
		// The panel starts GONE so that it does not cover the game until show is called.
		layout.setVisibility(View.GONE);
		avg.addContentView(layout, layoutParams);
	}

	private View.OnClickListener clickListener = new View.OnClickListener() {
		public void onClick(View v) {
			GlobalData.Environment env = avg.globaldata.environment;
			// The tag was set as an int and comes back boxed as an Integer. Unboxing it selects
			// the case, and any tag without a case here still saves and refreshes.
			switch ((Integer) v.getTag()) {
			case ItemMessageSpeed:
				env.incMessageSpeed();
				break;
			case ItemAutoSpeed:
				env.incAutoSpeed();
				break;
			case ItemSkipMode:
				env.setSkipMode(!env.getSkipMode());
				break;
			case ItemEffectMode:
				env.setEffectMode(!env.getEffectMode());
				break;
			case ItemVibration:
				env.setVibrationMode(!env.getVibrationMode());
				break;
			case ItemVoiceMode:
				env.setVoiceMode(!env.getVoiceMode());
				// Turning voice off also stops any voice that is playing now, instead of letting
				// it finish.
				if (!env.getVoiceMode()) {
					avg.tmediaplayer.stopVoice(false);
				}
				break;
			case ItemVoiceCut:
				env.setVoiceCut(!env.getVoiceCut());
				break;
			}
			// Every button press is saved at once, and the labels are redrawn so the new value
			// appears.
			avg.tstorage.saveGlobalData();
			update();
		}
	};

	private SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {
		// This runs on each step of a drag, so the volume changes as the user listens. The value
		// is written to the environment here but saved only in onStopTrackingTouch.
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			GlobalData.Environment env = avg.globaldata.environment;
			switch ((Integer) seekBar.getTag()) {
			case ItemBGMVolume:
				env.setBGMVolume(progress);
				avg.tmediaplayer.setVolume(TMediaPlayer.ChannelBGM);
				break;
			case ItemSEVolume:
				env.setSEVolume(progress);
				avg.tmediaplayer.setVolume(1);
				break;
			case ItemVoiceVolume:
				env.setVoiceVolume(progress);
				avg.tmediaplayer.setVolume(TMediaPlayer.ChannelVoice);
				break;
			}
		}

		public void onStartTrackingTouch(SeekBar seekBar) {
		}

		// 指を離したときに保存する
		public void onStopTrackingTouch(SeekBar seekBar) {
			avg.tstorage.saveGlobalData();
		}
	};

	// 今の設定を項目に出す
	private void update()
	{
		GlobalData.Environment env = avg.globaldata.environment;
		// The speed value is used directly as an index into Speeds, so it must be 0, 1 or 2, or
		// this throws ArrayIndexOutOfBoundsException.
		buttons[ItemMessageSpeed].setText(Speeds[env.getMessageSpeed()]);
		buttons[ItemAutoSpeed].setText(Speeds[env.getAutoSpeed()]);
		buttons[ItemSkipMode].setText(env.getSkipMode() ? "すべて" : "既読のみ");
		buttons[ItemEffectMode].setText(onOff(env.getEffectMode()));
		buttons[ItemVibration].setText(onOff(env.getVibrationMode()));
		buttons[ItemVoiceMode].setText(onOff(env.getVoiceMode()));
		buttons[ItemVoiceCut].setText(onOff(env.getVoiceCut()));
		// If the stored volume differs from the slider, setProgress triggers onProgressChanged,
		// which writes that same value back to the environment.
		seekBars[ItemBGMVolume].setProgress(env.getBGMVolume());
		seekBars[ItemSEVolume].setProgress(env.getSEVolume());
		seekBars[ItemVoiceVolume].setProgress(env.getVoiceVolume());
	}

	private static String onOff(boolean on)
	{
		return on ? "ON" : "OFF";
	}

	public void show()
	{
		update();
		// bringToFront keeps the panel above any views that were added to the same parent after
		// it.
		layout.bringToFront();
		layout.setVisibility(View.VISIBLE);
	}

	public void hide()
	{
		layout.setVisibility(View.GONE);
	}

	public boolean isVisible()
	{
		return layout.getVisibility() == View.VISIBLE;
	}

	// 閉じるボタンの帯 (TLog と共用)
	static View createCloseBar(Context context, TScreenStatus s, int buttonSize, View.OnClickListener listener)
	{
		LinearLayout bar = new LinearLayout(context);
		bar.setGravity(Gravity.CENTER);
		bar.setBackgroundResource(R.drawable.close_back);
		Button button = new Button(context);
		button.setBackgroundResource(R.drawable.xml_close_button);
		button.setOnClickListener(listener);
		bar.addView(button, new LinearLayout.LayoutParams((int) (80 * s.magnification), buttonSize));
		return bar;
	}
}
