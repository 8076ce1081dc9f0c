/*
 * Loads the CG list XML resource into rows of groups, each holding a thumbnail name then file
 * names, and answers lookups by group and item or by one running index over all items. Each "file"
 * entry is text like group,thumbnail,file,...; the group number picks the row, so unused numbers
 * leave null rows.
 */
package net.torrario.avg.promia_gp;

import android.content.Context;
import android.content.res.XmlResourceParser;

import java.io.IOException;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

// ＣＧモードのデータ
class AlbumData extends TData
{
	private String[][] albumlist;
	private Context context;

	AlbumData(Context context)
	{
		int i;
		String str;
		ArrayList<String> processArray = new ArrayList<String>();
		this.context = context;

		// 全データの読み込み
		XmlResourceParser xpp = this.context.getResources().getXml(R.xml.xml_cglist);
		// A parse or read error ends reading quietly; entries collected so far are still used, and
		// the parser is closed either way.
		try
		{
			int event;

			event = xpp.getEventType();
			while(event != XmlPullParser.END_DOCUMENT)
			{
				if(event == XmlPullParser.START_TAG)
				{
					if(xpp.getName().equals("file"))
					{
						processArray.add(xpp.nextText());
					}
				}
				event = xpp.next();
			}
		}
		catch (IOException e) {}
		catch (XmlPullParserException e) {}
		finally
		{
			xpp.close();
		}

		// 最大グループ数を取得
		int max = 0;
		for(i = 0; i < processArray.size(); i++)
		{
			String[] list = processArray.get(i).split(",");

			int n = Integer.parseInt(list[0]);
			if(n > max)
			{
				max = n;
			}
		}
	
		// データ配列の作成
		albumlist = new String[max + 1][];

		// データの取り込み
		for(i = 0; i < processArray.size(); i++)
		{
			str = processArray.get(i);
			int p = str.indexOf(',');

			int n = Integer.parseInt(str.substring(0, p));
			// Text after the first comma becomes the row, so the thumbnail is at 0 and item i at
			// i+1; a repeated group number replaces the earlier row.
			albumlist[n] = str.substring(p + 1).split(",");
		}
	}

	// アルバムのグローバルのインデックス(1)
	public int getAlbumGlobalIndex(int group, int index)
	{
		int count = 0;
		for (int i = 0; i < group; i++)
		{
			// Each earlier group adds its item count, row length minus the thumbnail; with groups
			// of 3 and 2 items, group 1 item 1 gives 3 + 1 = 4.
			count += albumlist[i].length - 1;
		}
		count += index;

		return count;
	}

	// アルバムのグローバルのインデックス(2)
	public int getAlbumGlobalIndex(String filename)
	{
		int count = 0;
		for (int i = 0; i < albumlist.length; i++)
		{
			if (albumlist[i] == null) continue;
			for(int k = 1; k < albumlist[i].length; k++)
			{
				if(albumlist[i][k].equals(filename)) return count;
				// Counts items the same way, skipping null rows; -1 when no row lists the name.
				count += 1;
			}
		}

		return -1;
	}

	// アルバムのグループ数を取り出す
	public int getAlbumGroupCount()
	{
		return albumlist.length;
	}

	// アルバムのグループの項目数を取り出す
	public int getAlbumItemCount(int group)
	{
		return albumlist[group].length - 1;
	}

	// アルバムのファイル名を取り出す
	public String getAlbumFileName(int group, int index)
	{
		if(group >= albumlist.length || albumlist[group] == null || (index + 1) >= albumlist[group].length) return null;
		return albumlist[group][index + 1];
	}

	// アルバムの表示画像名を取り出す
	public String getThumFileName(int group)
	{
		if(group >= albumlist.length || albumlist[group] == null) return null;
		return albumlist[group][0];
	}
}
