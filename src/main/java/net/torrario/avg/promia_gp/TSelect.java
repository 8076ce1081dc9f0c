/*
 * Shows a script's choices as a full-screen Android view and turns the touch states read from TKey
 * into the index of the chosen item. makeSelect builds one SelectCaptionImage per choice, each
 * with its caption already drawn into an unfocused and a focused bitmap. tick is then called
 * repeatedly: keyAction moves the items' focus flags until a tap confirms one, and that index goes
 * to the script's decidedSelectMenu. onDraw draws each item scaled by the screen magnification,
 * and renderSelectView copies this view's drawing cache onto another canvas.
 */
package net.torrario.avg.promia_gp;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.LinearLayout;

/**
 * 選択肢の処理。 とくにポインタを使った選択肢の判定。タッチ対応。
 */
public class TSelect extends View {
	private boolean visible;

	private Context context;

	/**
	 * One entry per choice, in the same order as the selects array given to makeSelect; null
	 * before the first makeSelect, after destroy and once tick has confirmed a choice.
	 */
	private SelectCaptionImage[] items;

	/**
	 * コンストラクタ。
	 */
	public TSelect(Context context) {
		super(context);

		// The context must be the Avg activity: it is cast to lay this view over the whole content
		// area, hidden until makeSelect.
		this.context = context;
		((Avg) context).addContentView(this, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT));
		this.setVisibility(View.INVISIBLE);
	}

	/**
	 * 選択肢を作る。
	 * 
	 * @param selects
	 *            選択肢のデータ
	 */
	public void makeSelect(TScript.Select[] selects) {
		this.items = new SelectCaptionImage[selects.length];

		// Spreads the choices over 190 pixels, never closer than SelectPitch: 3 choices give 190/3
		// = 63, while 6 give 31, which is raised to 38. An empty array throws ArithmeticException
		// here.
		int pitch = 190 / selects.length;
		if (pitch < SelectCaptionImage.SelectPitch) {
			pitch = SelectCaptionImage.SelectPitch;
		}// if

		// Centres the block of captions on SelectCenter: with 3 choices, (2*63 + 22)/2 = 74, so
		// the tops are 106, 169 and 232 in unscaled canvas pixels.
		int top = SelectCaptionImage.SelectCenter
				- ((selects.length - 1) * pitch + SelectCaptionImage.FontSize) / 2;

		for (int i = 0; i < this.items.length; i++, top += pitch) {
			this.items[i] = new SelectCaptionImage(context, top,
					selects[i].caption, selects[i].enabled);
		}// for(i)

		// The key state is cleared after the menu is shown, so a touch made before it appeared
		// cannot focus or confirm a choice.
		this.setVisible(true);
		((Avg) context).tKey.clear();
		((Avg) context).tKey.clearKeyCode();
	}// makeSelect()

	/**
	 * 選択肢画面を解放する。
	 */
	public void destroy() {
		this.items = null;
		this.setVisible(false);
	}// destroy()

	/**
	 * 選択肢を画面に表示するか否かを設定する。
	 * 
	 * @param visible
	 *            true=表示する
	 */
	public void setVisible(boolean visible) {
		this.visible = visible;
		this.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
		this.invalidate();
	}// setVisible()

	/**
	 * 選択肢を画面に表示するかを取得する。
	 * 
	 * @return true=表示する*/
	public boolean getVisible() {
		return this.visible;
	}// getVisible()

	/**
	 * 選択肢ルーチンのメインループ。
	 * 
	 * @param tKey
	 *            キー制御のオブジェクト
	 */
	public void tick(TKey tKey) {
		int selectNo = this.keyAction(tKey);
		if (selectNo != -1) {
			// With the items dropped, onDraw and renderSelectView draw nothing, but the view stays
			// visible until setVisible(false) or destroy.
			this.items = null;
			((Avg) context).tScript.decidedSelectMenu(selectNo);
		}// if
	}// tick()

	/**
	 * キー入力に対するアクションの処理。
	 * 
	 * @param tKey
	 *            キー制御のオブジェクト
	 * @return 選択肢の番号
	 */
	private int keyAction(TKey tKey) {
		int selectNo = -1;

		int action = tKey.getStatus();

		TPoint pressPoint = tKey.getDownPoint();

		if (pressPoint != null) LogUtil.log(pressPoint.x + "," + pressPoint.y);

		// 押された位置の選択肢をフォーカスする
		if (action == TKey.S_Down) {
			pressPoint = tKey.getDownPoint();

			// Focuses only the first enabled item whose box holds the down point. Points are
			// compared in unscaled canvas pixels, because checkPos uses left and top before
			// magnification.
			for (int i = 0; i < this.items.length; i++) {
				if (this.items[i] != null && pressPoint != null
						&& this.items[i].checkPos(pressPoint.x, pressPoint.y)) {
					this.items[i].setFocused(true);
					break;
				}// if
			}// for(i)
		}// if

		// フォーカス中の選択肢を確定する
		else if (action == TKey.S_SingleTap || action == TKey.S_DoubleTap
				|| action == TKey.S_LongTap) {
			// Any kind of tap confirms the focused item (the last one if several are focused) and
			// clears every focus; if none is focused the result stays -1. Clearing the key keeps
			// the same tap from being read again on the next tick.
			for (int i = 0; i < this.items.length; i++) {
				if (this.items[i] != null) {
					if (this.items[i].getFocused()) selectNo = i;
					this.items[i].setFocused(false);
				}// if
			}// for(i)
			tKey.clear();
			tKey.clearKeyCode();
		}// else if

		// 押下位置と現在位置が同じ選択肢の上にあるときだけフォーカスする
		else if (action == TKey.S_Move || action == TKey.S_LongMove) {
			pressPoint = tKey.getDownPoint();
			TPoint currentPoint = tKey.getCurrentPoint();

			// An item stays focused only while both points are inside it. Dragging off it removes
			// the focus, so the following tap confirms nothing.
			for (int i = 0; i < this.items.length; i++) {
				if (this.items[i] != null) {
					if (pressPoint != null && currentPoint != null) {
						if (this.items[i].checkPos(pressPoint.x, pressPoint.y)
								&& this.items[i].checkPos(currentPoint.x,
										currentPoint.y)) {
							this.items[i].setFocused(true);
						}// if
						else {
							this.items[i].setFocused(false);
						}// else
					}// if
					else {
						this.items[i].setFocused(false);
					}// else
				}// if
			}// for(i)
		}// else if

		// フォーカスを外し、選択肢の上ならキー入力を消す
		else if (action == TKey.S_Fling) {
			pressPoint = tKey.getDownPoint();
			// A fling never confirms. The key is cleared only when the fling started on an enabled
			// item.
			for (int i = 0; i < this.items.length; i++) {
				if (this.items[i] != null) {
					if (pressPoint != null
							&& this.items[i].checkPos(pressPoint.x,
									pressPoint.y)) {
						tKey.clear();
						tKey.clearKeyCode();
					}// if
					this.items[i].setFocused(false);
				}// if
			}// for(i)
		}// else if

		return selectNo;
	}// keyAction()

	/**
	 * Canvas を使った描画。
	 * 
	 * @param canvas
	 *            描画先のCanvas
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		if (!this.visible || this.items == null || ((Avg) context).isMesOffFlag()) return;

		for (int i = 0; i < this.items.length; i++) {
			if (this.items[i] != null) this.items[i].render(context, canvas);
		}// for(i)
	}// onDraw()

	/**
	 * 描画キャッシュを canvas に転写する。
	 * 
	 * @param canvas
	 *            描画先のCanvas
	 */
	public void renderSelectView(Canvas canvas) {
		// Turning the cache off and on discards the old bitmap, so getDrawingCache renders the
		// view again. The screen rectangle from tScreenStatus is then stretched over the whole
		// target canvas, undoing the offset and magnification used in render.
		if (!this.visible || this.items == null || ((Avg) context).isMesOffFlag()) return;
		
		((Avg) context).tSelect.setDrawingCacheEnabled(false);
		((Avg) context).tSelect.setDrawingCacheEnabled(true);
		canvas.drawBitmap(((Avg) context).tSelect.getDrawingCache(),
				new Rect(
						((Avg) context).tScreenStatus.left,
						((Avg) context).tScreenStatus.top,
						((Avg) context).tScreenStatus.left
								+ ((Avg) context).tScreenStatus.surfaceWidth,
						((Avg) context).tScreenStatus.top
								+ ((Avg) context).tScreenStatus.surfaceHeight),
				new Rect(0, 0, canvas.getWidth(), canvas.getHeight()),
				null);
	}// renderSelectView()

	/**
	 * One choice. Both bitmaps are prepared in the constructor, and the focused flag only picks
	 * which of them is drawn.
	 */
	class SelectCaptionImage {
		private static final int SelectPitch = 38;
		private static final int SelectCenter = 180;
		private static final int FocusedFrameColor = 0xffffff00;
		private static final int EnabledFrameColor = 0xffffffff;
		private static final int DisabledFrameColor = 0xff808080;
		private static final int EnabledFontColor = 0xffffffff;
		private static final int DisabledFontColor = 0xff808080;
		private static final int BackGroundColor = 0x80000000;
		private static final int FontSize = 22;

		private Context context;

		private Canvas canvasUnfocused;
		private Canvas canvasFocused;
		private Bitmap bitmapUnfocused;
		private Bitmap bitmapFocused;

		private String caption;
		/**
		 * top and left place the item in unscaled canvas pixels and are what checkPos tests
		 * touches against; render scales top but works out its own left.
		 */
		private int top;
		private int left;
		private boolean enabled;
		private boolean focused;

		private Paint textPaint;

		private SelectCaptionImage(Context context, int top, String caption,
				boolean enabled) {
			this.context = context;

			this.caption = caption;
			this.top = top;
			this.enabled = enabled;
			this.focused = false;
			
			Avg avg = (Avg) context;
			
			LogUtil.log("" + top);

			// A disabled item uses select2 for both states, so focus does not change how it looks.
			// The copies are mutable ARGB_8888 bitmaps, so the caption can be drawn into them.
			this.bitmapUnfocused = (avg.tstorage
					.loadImage(enabled ? "select0" : "select2")).copy(
					Bitmap.Config.ARGB_8888, true);
			this.bitmapFocused = (avg.tstorage
					.loadImage(enabled ? "select1" : "select2")).copy(
					Bitmap.Config.ARGB_8888, true);
			this.canvasUnfocused = new Canvas(this.bitmapUnfocused);
			this.canvasFocused = new Canvas(this.bitmapFocused);

			this.left = (avg.tScreenStatus.canvasWidth - bitmapUnfocused.getWidth()) / 2;

			this.textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
			this.textPaint.setTextSize(FontSize);
			this.textPaint.setTypeface(Typeface.create(Typeface.MONOSPACE,
					Typeface.NORMAL));
			this.textPaint.setTextAlign(Paint.Align.CENTER);

			// 1ピクセル右へずらして既定色で描き、その上に文字色で描く。
			canvasUnfocused.drawText(caption, 0, caption.length(),
					canvasUnfocused.getWidth() / 2 + 1, -textPaint
							.getFontMetrics().top + 10, textPaint);
			canvasFocused.drawText(caption, 0, caption.length(),
					canvasFocused.getWidth() / 2 + 1, -textPaint
							.getFontMetrics().top + 10, textPaint);

			// The first pass above used the Paint's default black, giving a one-pixel shadow. A
			// baseline of -top + 10 puts the tallest glyphs 10 pixels below the bitmap's top edge.
			textPaint.setColor(enabled ? EnabledFontColor : DisabledFontColor);
			canvasUnfocused.drawText(caption, 0, caption.length(),
					canvasUnfocused.getWidth() / 2, -textPaint.getFontMetrics().top + 10,
					textPaint);
			canvasFocused.drawText(caption, 0, caption.length(),
					canvasFocused.getWidth() / 2, -textPaint.getFontMetrics().top + 10,
					textPaint);
		}// SelectCaptionImage()

		private void render(Context context, Canvas canvas) {
			Bitmap bitmap = null;

			if (this.focused)
				bitmap = this.bitmapFocused;
			else
				bitmap = this.bitmapUnfocused;

			BitmapDrawable d = new BitmapDrawable(bitmap);
			d.setAntiAlias(true);
			// With magnification 2, a 300-pixel bitmap and surfaceWidth 800, width is 600 and the
			// item starts 100 pixels right of tScreenStatus.left. A top of 106 becomes 212 below
			// tScreenStatus.top.
			int width = (int) (bitmap.getWidth() * ((Avg) context).tScreenStatus.magnification);
			int height = (int) (bitmap.getHeight() * ((Avg) context).tScreenStatus.magnification);
			int left = ((Avg) context).tScreenStatus.left
					+ (((Avg) context).tScreenStatus.surfaceWidth - width)
					/ 2;
			int top = ((Avg) context).tScreenStatus.top
					+ (int) (this.top * ((Avg) context).tScreenStatus.magnification);
			d.setBounds(left, top, left + width, top + height);
			d.draw(canvas);
		}//render()

		private boolean checkPos(int x, int y) {
			// Disabled items never match, so they can be neither focused nor chosen. The right and
			// bottom edges are exclusive.
			return this.enabled && x >= this.left
					&& x < this.left + this.canvasUnfocused.getWidth()
					&& y >= this.top
					&& y < this.top + this.canvasUnfocused.getHeight();
		}// checkPos()

		private void setEnabled(boolean enabled) {
			this.enabled = enabled;
		}// setEnabled()

		private boolean getEnabled() {
			return this.enabled;
		}// getEnabled()

		private void setFocused(boolean focused) {
			this.focused = focused;
		}// setFocused()

		private boolean getFocused() {
			return this.focused;
		}// getFocused();
	}// class SelectCaptionImage
}// class
