/*
 * Scrolls the lines of the "staff" text up the canvas, 30 pixels apart, and then waits for the
 * centre key before returning to script start; a long press ends it at any time. start loads the
 * text and switches to PStaffRollTick, tick advances the scroll offset by 2 per call, and render
 * draws the lines that offset makes visible.
 */
package net.torrario.avg.promia_gp;

import android.content.Context;
import android.graphics.Canvas;
import android.view.KeyEvent;

import java.util.List;

/**
 * スタッフロール。
 */
public class TStaffRoll {
	private List<String> list;
	
	private Context context;

	/**
	 * Pixels scrolled so far; -1 means not running, and render then draws nothing.
	 */
	private int count;
	private int pitch = 30;
	private int fontPitch = 24;
	private int fontColor = 0xffffffff;
	private int bgColor = 0xff000000;

	/**
	 * コンストラクタ。
	 * 
	 * @param context
	 *            スクリプト中のサブルーチンを使うので、その Context。
	 * @param fontColor
	 *            文字の色 0xAARRGGBB (AA=alpha, RR=red, GG=green, BB=blue)
	 */
	public TStaffRoll(Context context, int fontColor) {
		this.context = context;
		this.fontColor = fontColor;
		this.count = -1;
	}// TStaffRoll

	/**
	 * スタッフロールを開始する。
	 */
	public void start(int fontColor) {
		this.list = ((Avg) context).tstorage.loadText("staff");

		// Without a staff text, setInitScriptTick is called instead and the phase is not switched.
		if (this.list == null) {
			((Avg) context).setInitScriptTick();
			return;
		}// if

		((Avg) context).tKey.clear();
		((Avg) context).tKey.clearKeyCode();

		this.count = 0;
		this.fontColor = fontColor;

		((Avg) context).setPhase(TStatus.PStaffRollTick);
	}// start()

	/**
	 * スタッフロールのループ。
	 */
	public void tick(TKey tKey) {
		if (tKey.getStatus() == TKey.S_LongPress) {
			tKey.clear();
			tKey.clearKeyCode();
			this.count = -1;
			((Avg) context).tcanvas.setRenewFlag();
			((Avg) context).setPhase(TStatus.PScriptStart);
		}// if
		else if (this.count < this.list.size() * this.pitch
				+ (((Avg) context).tScreenStatus.canvasHeight + this.fontPitch - this.pitch * 2) / 2) {
			((Avg) context).tcanvas.setRenewFlag();
			// Scrolling stops when the last line's top reaches (canvasHeight - fontPitch)/2. With
			// 10 lines and a canvasHeight of 360, the limit is 300 + 162 = 462, reached after 231
			// ticks.
			count += 2;
		}// else if
		else if (tKey.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER) {
			tKey.clear();
			tKey.clearKeyCode();
			this.count = -1;
			((Avg) context).tcanvas.setRenewFlag();
			((Avg) context).setPhase(TStatus.PScriptStart);
		}// else if
	}// tick()

	/**
	 * 描画処理。
	 * 
	 * @param g
	 *            Canvas
	 * @return true=描画の必要あり。
	 */
	public boolean render(Canvas g) {
		if (this.count < 0) return false;

		for (int i = 0; i < this.list.size(); i++) {
			int top = ((Avg) context).tScreenStatus.canvasHeight - this.count + this.pitch * i;
			// Tops grow with i, so the first line below the canvas ends the loop.
			if (top < -this.fontPitch)
				continue;
			else if (top >= ((Avg) context).tScreenStatus.canvasHeight)
				break;

		((Avg) context).tMessage.meswin.centeringChars(g, list.get(i), ((Avg) context).tScreenStatus.canvasWidth / 2, top, fontColor);
		}// for(i)

		return true;
	}// render()

	/**
	 * 描画を止める。
	 */
	public void hide() {
		this.count = -1;
	}// hide()

	/**
	 * 解放処理。
	 */
	public void destroy() {
	}// destory()
}// class
