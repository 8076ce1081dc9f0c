/*
 * Shows a fixed map picture for #map0 or #map1 and turns a tap into a spot number. start loads the
 * mapN image, parses the spot list from the matching XML resource and enters PMapTick. tick tests
 * the tap against the spots and, on a hit, stores the spot number in local flag 0, clears the
 * image and moves to PMapEnd. render draws only while the image is set.
 */
package net.torrario.avg.promia_gp;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.KeyEvent;

import org.xmlpull.v1.XmlPullParser;

import java.util.ArrayList;
import java.util.List;

// 固定マップ (#map0, #map1)
// 絵は drawable の mapN、場所は xml_mapN.xml の <spot>番号,x,y,幅,高さ</spot>
class TMap
{
	private Avg avg;
	private Bitmap image;
	private List<int[]> spots = new ArrayList<int[]>();

	TMap(Context context)
	{
		avg = (Avg) context;
	}

	public void start(int n)
	{
		image = avg.tstorage.loadImage("map" + n);
		spots.clear();
		XmlResourceParser xml = avg.getResources().getXml(
				avg.getResources().getIdentifier("xml_map" + n, "xml", avg.getPackageName()));
		try {
			for (int event = xml.getEventType(); event != XmlPullParser.END_DOCUMENT; event = xml.next()) {
				if (event == XmlPullParser.START_TAG && xml.getName().equals("spot")) {
					String[] s = xml.nextText().split(",");
					// Each spot is number, x, y, width, height, so "2,100,50,80,40" covers x 100
					// to 179 and y 50 to 89; an entry with fewer than five fields throws and ends
					// parsing, keeping the spots read so far.
					int[] spot = new int[5];
					for (int i = 0; i < 5; i++) {
						spot[i] = TF.strToInt(s[i]);
					}
					spots.add(spot);
				}
			}
		} catch (Exception e) {
			LogUtil.log("TMap:" + e);
		} finally {
			xml.close();
		}
		avg.tKey.clear();
		avg.tKey.clearKeyCode();
		avg.tcanvas.setRenewFlag();
		avg.setPhase(TStatus.PMapTick);
	}

	// タップした場所の番号をローカルフラグ0に入れてスクリプトへ戻る
	public void tick(TKey key)
	{
		if (key.getKeyCode() != KeyEvent.KEYCODE_DPAD_CENTER) {
			return;
		}
		TPoint p = key.getUpPoint();
		key.clear();
		key.clearKeyCode();
		// Spots are tried in XML order, so the first one listed wins where they overlap; a tap
		// that misses every spot leaves the map up.
		for (int[] s : spots) {
			if (p != null && new Rect(s[1], s[2], s[1] + s[3], s[2] + s[4]).contains(p.x, p.y)) {
				avg.localdata.flags.setLocalFlag(0, s[0]);
				image = null;
				avg.tcanvas.setRenewFlag();
				avg.setPhase(TStatus.PMapEnd);
				return;
			}
		}
	}

	public boolean render(Canvas canvas)
	{
		if (image == null) {
			return false;
		}
		canvas.drawBitmap(image, 0, 0, null);
		return true;
	}
}
