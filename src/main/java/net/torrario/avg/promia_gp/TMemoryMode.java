/*
 * Lists the recall scenes from the memory_list string array and, when one is picked, records its
 * script file and label on Avg for the title to play, then closes the list.
 */
package net.torrario.avg.promia_gp;

import android.content.Context;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

// 回想モード
class TMemoryMode
{
	private Avg avg;
	private ListView listView;
	private String[][] scenes;

	TMemoryMode(Context context)
	{
		avg = (Avg) context;
	}

	public void show()
	{
		// 場面の一覧 (スクリプト,ラベル,表示名)。n 番目は回想フラグ n が立っていれば選べる
		String[] list = avg.getResources().getStringArray(R.array.memory_list);
		String[] captions = new String[list.length];
		boolean[] enabled = new boolean[list.length];
		scenes = new String[list.length][];
		for (int i = 0; i < list.length; i++) {
			// The limit of 3 keeps any commas after the second inside the display name; each entry
			// needs at least two commas to have a caption.
			scenes[i] = list[i].split(",", 3);
			captions[i] = scenes[i][2];
			enabled[i] = avg.globaldata.flags.getMemoryFlag(i);
		}
		listView = TBgmMode.createList(avg, captions, enabled, new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				// タイトルがフェーズ 44 で場面を再生する
				avg.cleanScript();
				avg.memoryScriptFile = scenes[position][0];
				avg.memoryLabelName = scenes[position][1];
				listView = TBgmMode.closeList(avg, listView);
			}
		});
	}

	public boolean tick(TKey key)
	{
		if (key.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			listView = TBgmMode.closeList(avg, listView);
		}
		// listView is replaced by what closeList returns on BACK or a pick, and the result reports
		// whether it is still set.
		return listView != null;
	}
}
