/*
 * Writes and reads game state per slot and shows a scrolling slot list over the game. save stores
 * the live local data with a title and timestamp, writes a canvas thumbnail beside it and saves
 * global data. load swaps in a slot's local data and restores images, BGM and the message window
 * before restarting the script. show builds the overlay fresh from the slot files each time and
 * hide removes it, so a non-null layout is what marks it as visible.
 */
package net.torrario.avg.promia_gp;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * セーブとロード。スロット 0 はオートセーブ。
 * 1スロットが save/saveN.dat (SaveData) と save/saveN.jpg (サムネイル) になる。
 * 画面はゲームの上に重ねるビューで、ロードはスロット 0 から、セーブは 1 から count まで並ぶ。
 */
class TSaveLoad
{
	private static final int BackgroundColor = 0xe0000000;
	private static final int FontColor = 0xffe0e0e0;
	private static final int EmptyColor = 0xff404040;	// データのないスロットのサムネイル
	private static final int FontSize = 24;
	private static final int HeaderHeight = 48;
	private static final int RowHeight = 80;
	private static final int ThumbnailWidth = 120;
	private static final int ThumbnailHeight = 72;

	// 1スロットのデータ
	static class SaveData implements Serializable
	{
		private static final long serialVersionUID = 1;

		LocalData	localdata;
		String		title;
		String		date;
	}

	private Avg avg;
	private LinearLayout layout;
	private LinearLayout list;
	private boolean saveMode;

	TSaveLoad(Context context)
	{
		avg = (Avg) context;
	}

	private static String fileName(int slot)
	{
		// Slot 3 gives save/save3; callers append .dat or .jpg.
		return "save/save" + slot;
	}

	// スロットに書き、グローバルデータも保存する。スロット 0 はオートセーブがオンの時だけ。
	// 回想の再生中は何も書かない (オートセーブはゲーム本編の最後のものが残る)
	public void save(int slot)
	{
		// && binds tighter than ||, so this returns in recall mode for any slot, or for slot 0
		// when the script has autosave off.
		if (avg.isMemorymodeFlag() || slot == 0 && !avg.localdata.script.getAutoSave()) {
			return;
		}
		SaveData data = new SaveData();
		data.localdata = avg.localdata;
		data.title = avg.localdata.script.getSaveTitle();
		// The date is formatted once here and shown as stored in the slot list.
		data.date = new SimpleDateFormat("yyyy/MM/dd HH:mm").format(new Date());
		avg.tstorage.putStorageObject(fileName(slot) + ".dat", data);
		avg.tcanvas.makeThumbnail(fileName(slot) + ".jpg");
		avg.tstorage.saveGlobalData();
	}

	private SaveData read(int slot)
	{
		Object data = avg.tstorage.getStorageObject(fileName(slot) + ".dat");
		// A null or any object that is not a SaveData reads as an empty slot.
		return (data instanceof SaveData) ? (SaveData) data : null;
	}

	// スロットを読み、レイヤー、BGM、メッセージ枠、顔、最後のメッセージを戻してセーブポイントから再開する
	private void load(SaveData data)
	{
		avg.ttitlemenu.hide();
		// The running script is cleaned and the log emptied before the slot's local data replaces
		// the current one.
		avg.cleanScript();
		avg.tlog.clear();
		avg.localdata = data.localdata;
		avg.tcanvas.reloadBGImage();
		avg.tcanvas.reloadCGImage();
		avg.tcanvas.setRenewFlag();
		LocalData.ScriptData script = avg.localdata.script;
		avg.tmediaplayer.play(TMediaPlayer.ChannelBGM, script.getBGM(), true, script.getBGMFade());
		avg.tMessage.meswin.setMode(script.getMessageMode());
		// Only a non-empty saved message is put back into the window.
		if (script.getMessage().length() > 0) {
			avg.tMessage.meswin.setString(script.getMessage());
			avg.tMessage.meswin.flashChar();
		}
		avg.setPhase(TStatus.PScriptLoadStart);
	}

	public void showLoad(int count)
	{
		show(false, count);
	}

	public void showSave(int count)
	{
		show(true, count);
	}

	private void show(boolean save, int count)
	{
		// A second show while the list is up does nothing.
		if (layout != null) {
			return;
		}
		saveMode = save;
		float m = avg.tScreenStatus.magnification;
		layout = new LinearLayout(avg);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setBackgroundColor(BackgroundColor);
		// 下のゲームにタップを渡さず、BACK を受ける
		layout.setClickable(true);
		layout.setFocusable(true);
		layout.setFocusableInTouchMode(true);
		layout.setOnKeyListener(new View.OnKeyListener() {
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					if (event.getAction() == KeyEvent.ACTION_UP) {
						hide();
					}
					return true;
				}
				return false;
			}
		});
		TextView header = text(save ? "SAVE" : "LOAD");
		header.setPadding((int) (16 * m), 0, 0, 0);
		layout.addView(header, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) (HeaderHeight * m)));
		list = new LinearLayout(avg);
		list.setOrientation(LinearLayout.VERTICAL);
		// Load lists slots 0 through count, including autosave; save lists 1 through count, so the
		// autosave slot cannot be written from here. With count 6 that is 7 load rows and 6 save
		// rows.
		for (int slot = save ? 1 : 0; slot <= count; slot++) {
			list.addView(makeRow(slot));
		}
		ScrollView scroll = new ScrollView(avg);
		scroll.addView(list);
		layout.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		((FrameLayout) avg.findViewById(android.R.id.content)).addView(layout,
				new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		// The layout needs focus for its key listener to receive BACK.
		layout.requestFocus();
	}

	private void hide()
	{
		((FrameLayout) avg.findViewById(android.R.id.content)).removeView(layout);
		layout = null;
		list = null;
	}

	private TextView text(String s)
	{
		TextView textView = new TextView(avg);
		textView.setText(s);
		textView.setTextColor(FontColor);
		textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, FontSize * avg.tScreenStatus.magnification);
		textView.setGravity(Gravity.CENTER_VERTICAL);
		return textView;
	}

	// 1スロットの行: サムネイル、番号とセーブタイトル、日付
	private View makeRow(final int slot)
	{
		float m = avg.tScreenStatus.magnification;
		SaveData data = read(slot);
		LinearLayout row = new LinearLayout(avg);
		row.setPadding((int) (16 * m), (int) (4 * m), 0, (int) (4 * m));
		row.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) (RowHeight * m)));
		ImageView thumbnail = new ImageView(avg);
		// The thumbnail is loaded only when the .dat file reads, so a .jpg without data shows as
		// an empty slot.
		Bitmap bitmap = (data == null) ? null : avg.tstorage.loadImage(fileName(slot) + ".jpg");
		if (bitmap != null) {
			thumbnail.setImageBitmap(bitmap);
		} else {
			thumbnail.setBackgroundColor(EmptyColor);
		}
		row.addView(thumbnail, new LinearLayout.LayoutParams((int) (ThumbnailWidth * m), (int) (ThumbnailHeight * m)));
		String name = (slot == 0) ? "AUTO" : "No." + slot;
		TextView caption = text((data == null) ? name + "  NO DATA" : name + "  " + data.title + "\n" + data.date);
		caption.setPadding((int) (16 * m), 0, 0, 0);
		row.addView(caption, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		row.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// After saving, the row is rebuilt at the same index so it shows the new title,
				// date and thumbnail, and the list stays open.
				if (saveMode) {
					save(slot);
					int index = list.indexOfChild(v);
					list.removeViewAt(index);
					list.addView(makeRow(slot), index);
				} else {
					// The slot is read again at tap time rather than reusing the row's data; a tap
					// on an empty slot does nothing.
					SaveData data = read(slot);
					if (data != null) {
						hide();
						load(data);
					}
				}
			}
		});
		return row;
	}

	public boolean getVisible()
	{
		return layout != null;
	}
}
