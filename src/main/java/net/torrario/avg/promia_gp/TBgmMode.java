/*
 * Lists the game's songs over the game screen and plays the tapped one on the BGM channel. show
 * builds captions and file paths from the bgm_list resource, tick closes the list on BACK and
 * reports whether it is still open, and the two static helpers build and remove such a list for
 * other modes.
 */
package net.torrario.avg.promia_gp;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

// BGMモード
class TBgmMode
{
	private static final int BackgroundColor = 0xc0000000;
	private static final int EnableFontColor = 0xffe0e0e0;
	private static final int DisableFontColor = 0xff606060;
	private static final int FontSize = 24;
	private static final int ItemHeight = 48;

	private Avg avg;
	private ListView listView;
	private String[] files;

	TBgmMode(Context context)
	{
		avg = (Avg) context;
	}

	public void show()
	{
		// 曲の一覧 (番号,表示名)
		String[] list = avg.getResources().getStringArray(R.array.bgm_list);
		String[] captions = new String[list.length];
		boolean[] enabled = new boolean[list.length];
		files = new String[list.length];
		for (int i = 0; i < list.length; i++) {
			// The limit of 2 keeps commas inside captions: "3,Theme, reprise" gives "3" and
			// "Theme, reprise". An entry with no comma has no item[1] and throws.
			String[] item = list[i].split(",", 2);
			// The number is zero-padded to two digits: "3" gives "bgm/bgm03.snd".
			files[i] = String.format("bgm/bgm%02d.snd", TF.strToInt(item[0]));
			captions[i] = item[1];
			enabled[i] = true;
		}
		listView = createList(avg, captions, enabled, new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				// Looks up the file by the tapped row in the current files array.
				avg.tmediaplayer.play(TMediaPlayer.ChannelBGM, files[position], true, 0);
			}
		});
	}

	public boolean tick(TKey key)
	{
		if (key.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			listView = closeList(avg, listView);
		}
		// False after closing, telling the caller the mode has ended.
		return listView != null;
	}

	// 一覧の画面をゲームの画面の上に出す (回想モードも使う)
	static ListView createList(final Context context, final String[] captions, final boolean[] enabled,
			AdapterView.OnItemClickListener listener)
	{
		final TScreenStatus screenStatus = ((Avg) context).tScreenStatus;
		ListView listView = new ListView(context);
		listView.setBackgroundColor(BackgroundColor);
		listView.setAdapter(new BaseAdapter() {
			public int getCount() {
				return captions.length;
			}

			public Object getItem(int position) {
				return captions[position];
			}

			public long getItemId(int position) {
				return position;
			}

			public boolean isEnabled(int position) {
				return enabled[position];
			}

			public View getView(int position, View convertView, ViewGroup parent) {
				// Reuses a recycled row; size and font are set only on new views, while color and
				// text are set every time because a recycled view may have shown another row.
				TextView textView = (TextView) convertView;
				if (textView == null) {
					textView = new TextView(context);
					textView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
							(int) (ItemHeight * screenStatus.magnification)));
					textView.setGravity(Gravity.CENTER_VERTICAL);
					textView.setPadding((int) (24 * screenStatus.magnification), 0, 0, 0);
					textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, FontSize * screenStatus.magnification);
				}
				textView.setTextColor(enabled[position] ? EnableFontColor : DisableFontColor);
				textView.setText(captions[position]);
				return textView;
			}
		});
		listView.setOnItemClickListener(listener);
		((FrameLayout) ((Avg) context).findViewById(android.R.id.content)).addView(listView, screenStatus.getGameLayoutParams());
		return listView;
	}

	// 一覧の画面を消す (null を返す)
	static ListView closeList(Avg avg, ListView listView)
	{
		if (listView != null) {
			((ViewGroup) listView.getParent()).removeView(listView);
		}
		avg.tKey.clear();
		avg.tKey.clearKeyCode();
		return null;
	}
}
