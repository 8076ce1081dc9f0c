/*
 * Holds a map built by the script: a background plus numbered image items, each optionally with a
 * label and a caption box. The script fills it with initialize, setBG, setItem and the enable and
 * window setters. start then shows it and enters PGeneralMapTick; tick is fed key input each frame
 * and render draws the map while it is visible. A tap on an enabled item hides the map and either
 * jumps to the item's label or stores the item number in local flag 0, then moves to
 * PGeneralMapEnd.
 */
package net.torrario.avg.promia_gp;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.util.SparseArray;
import android.view.KeyEvent;

// 汎用マップ (#map ...)
class TGeneralMap
{
	private static final int WindowColor = 0x80000000;
	private static final int CaptionColor = 0xffffffff;
	private static final int CaptionSize = 20;
	private static final int CaptionPad = 6;

	private Avg avg;
	private Bitmap bg;
	/**
	 * Keyed by item number, and SparseArray keeps keys in ascending order, so higher numbers draw
	 * later and sit on top; setItem with an existing number replaces that item.
	 */
	private SparseArray<Item> items = new SparseArray<Item>();
	private boolean visible;
	/**
	 * Draws disabled items desaturated and partly transparent.
	 */
	private Paint greyPaint = new Paint();
	private Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	// マップ上の項目。ラベルがなければタップで番号をローカルフラグ0に入れる
	private class Item
	{
		Bitmap image;
		int x, y;
		String label;
		boolean enabled = true;
		boolean window;
		int windowX, windowY;
	}

	TGeneralMap(Context context)
	{
		avg = (Avg) context;
		ColorMatrix grey = new ColorMatrix();
		grey.setSaturation(0);
		greyPaint.setColorFilter(new ColorMatrixColorFilter(grey));
		greyPaint.setAlpha(160);
		textPaint.setTextSize(CaptionSize);
	}

	public void initialize()
	{
		bg = null;
		items.clear();
		visible = false;
	}

	public void setBG(String file)
	{
		bg = avg.tstorage.loadImage(file);
	}

	public void setItem(int n, String image, int x, int y, String label)
	{
		Item item = new Item();
		item.image = avg.tstorage.loadImage(image);
		item.x = x;
		item.y = y;
		item.label = label;
		items.put(n, item);
	}

	public void setDisabled(int n)
	{
		if (items.get(n) != null) items.get(n).enabled = false;
	}

	public void setEnabled(int n)
	{
		if (items.get(n) != null) items.get(n).enabled = true;
	}

	// 項目の名前 (ラベル、なければ番号) を出す窓の位置
	public void setWindow(int n, int x, int y)
	{
		Item item = items.get(n);
		if (item != null) {
			item.window = true;
			item.windowX = x;
			item.windowY = y;
		}
	}

	public void start()
	{
		visible = true;
		// Drops any key or tap left over from before, so it cannot pick an item on the first tick.
		avg.tKey.clear();
		avg.tKey.clearKeyCode();
		avg.tcanvas.setRenewFlag();
		avg.setPhase(TStatus.PGeneralMapTick);
	}

	// 有効な項目のタップで、そのラベルへ飛ぶか番号をローカルフラグ0に入れてスクリプトへ戻る
	public void tick(TKey key)
	{
		// Any key code other than DPAD_CENTER returns at once and leaves the pending input in
		// place.
		if (key.getKeyCode() != KeyEvent.KEYCODE_DPAD_CENTER) {
			return;
		}
		TPoint p = key.getUpPoint();
		key.clear();
		key.clearKeyCode();
		// 上に描いた項目から調べる
		for (int i = items.size() - 1; i >= 0 && p != null; i--) {
			Item item = items.valueAt(i);
			if (item.enabled && item.image != null && p.x >= item.x && p.y >= item.y
					&& p.x < item.x + item.image.getWidth() && p.y < item.y + item.image.getHeight()) {
				visible = false;
				avg.tcanvas.setRenewFlag();
				if (item.label != null) {
					avg.tScript.gotoLabelorFile(item.label);
				} else {
					// Tapping item 3 with no label sets local flag 0 to 3.
					avg.localdata.flags.setLocalFlag(0, items.keyAt(i));
				}
				avg.setPhase(TStatus.PGeneralMapEnd);
				return;
			}
		}
	}

	public boolean render(Canvas canvas)
	{
		if (!visible) {
			return false;
		}
		TF.DrawBitmap(canvas, bg, 0, 0);
		for (int i = 0; i < items.size(); i++) {
			Item item = items.valueAt(i);
			if (item.image != null) {
				canvas.drawBitmap(item.image, item.x, item.y, item.enabled ? null : greyPaint);
			}
			if (item.window) {
				String caption = (item.label != null) ? item.label : String.valueOf(items.keyAt(i));
				textPaint.setColor(WindowColor);
				// The box is the caption width plus padding on both sides wide, and the text size
				// plus padding above and below high.
				canvas.drawRect(item.windowX, item.windowY, item.windowX + textPaint.measureText(caption) + CaptionPad * 2,
						item.windowY + CaptionSize + CaptionPad * 2, textPaint);
				textPaint.setColor(CaptionColor);
				// ascent is negative, so subtracting it moves the baseline down until the top of
				// the text sits at the padding.
				canvas.drawText(caption, item.windowX + CaptionPad, item.windowY + CaptionPad - textPaint.ascent(), textPaint);
			}
		}
		return true;
	}
}
