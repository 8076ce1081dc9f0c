/*
 * Keeps the message history as two parallel lists, the message text and an optional voice name per
 * entry, and shows it in a list overlay with a close bar. add is called once per message and clear
 * empties both lists. show refreshes the adapter and scrolls to the newest entry. Entries with a
 * voice are tinted and replay that voice when tapped. The overlay is added hidden once at
 * construction and afterwards only has its visibility toggled.
 */
package net.torrario.avg.promia_gp;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.util.ArrayList;

// メッセージの履歴
class TLog
{
	private static final int LogBackgroundColor = 0xe0000020;
	private static final int MessageColor = 0xffffffff;
	private static final int VoiceMessageColor = 0xffffe080;	// タップでボイスを鳴らせる行
	private static final int ButtonSize = 48;
	private static final int FontSize = 20;

	private Avg avg;
	private ArrayList<String> messages = new ArrayList<String>();
	/**
	 * Same length and order as messages; a null entry means that line has no voice.
	 */
	private ArrayList<String> voices = new ArrayList<String>();
	private LinearLayout layout;
	private ListView listView;
	private LogAdapter adapter;

	TLog(Context context)
	{
		avg = (Avg) context;
		TScreenStatus s = avg.tScreenStatus;
		int buttonSize = (int) (ButtonSize * s.magnification);

		layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setBackgroundColor(LogBackgroundColor);
		// 下のゲーム画面にタップを通さない
		layout.setClickable(true);
		adapter = new LogAdapter();
		listView = new ListView(context);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				if (voices.get(position) != null) {
					avg.tmediaplayer.playVoice(voices.get(position));
				}
			}
		});
		// The list gets the surface height minus the close bar, so the two together fill the game
		// area.
		layout.addView(listView, new LinearLayout.LayoutParams(s.surfaceWidth, s.surfaceHeight - buttonSize));
		View bar = TConfig.createCloseBar(context, s, buttonSize, new View.OnClickListener() {
			public void onClick(View v) {
				hide();
			}
		});
		layout.addView(bar, new LinearLayout.LayoutParams(s.surfaceWidth, buttonSize));
		FrameLayout.LayoutParams layoutParams = s.getGameLayoutParams();
		layout.setVisibility(View.GONE);
		avg.addContentView(layout, layoutParams);
	}

	/**
	 * voice may be null; both lists grow together so a list position indexes both.
	 */
	public void add(String message, String voice)
	{
		messages.add(message);
		voices.add(voice);
	}

	public void clear()
	{
		messages.clear();
		voices.clear();
	}

	// 新しいものを一番下に出す
	public void show()
	{
		// The adapter is told about changes only here, so messages added while the log is hidden
		// appear on the next show.
		adapter.notifyDataSetChanged();
		listView.setSelection(messages.size() - 1);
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

	private class LogAdapter extends BaseAdapter {
		public int getCount() {
			return messages.size();
		}

		public Object getItem(int position) {
			return messages.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			// Recycled rows are reused with only text and color reset; padding and text size are
			// set once when the view is created.
			ExTextView textView = (ExTextView) convertView;
			if (textView == null) {
				textView = new ExTextView(avg);
				textView.setPadding(16, 8, 16, 8);
				textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, FontSize * avg.tScreenStatus.magnification);
			}
			textView.setExText(messages.get(position));
			textView.setTextColor(voices.get(position) != null ? VoiceMessageColor : MessageColor);
			return textView;
		}
	}
}
