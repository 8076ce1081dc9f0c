/*
 * Composes the game screen from seven image layers plus menus, maps and script text into an
 * off-screen back buffer, and shows it through an ImageView whose bitmap is the front buffer. tick
 * advances the active transition, scrolls the background and rebuilds the back buffer when
 * renewFlag is set. render then moves the back buffer to the front according to wipeMode, overlays
 * the message window and skip/auto icons, and clears renewFlag. setWipe snapshots the current back
 * buffer into imageOld before the new scene is drawn, so transitions reveal the new scene over
 * that snapshot by strips, alpha, a grayscale mask or shaking. initialize needs the screen status
 * to hold the canvas size and must run before the other calls.
 */
package net.torrario.avg.promia_gp;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.ArrayList;

public class TCanvas {
	private Avg avg;
	
	/**
	 * Sorts the background after every other layer in drawBackBuffer, which draws the highest
	 * priority value first, so the background always ends up underneath.
	 */
	private static final int BGPriority = Integer.MAX_VALUE;

	/**
	 * Strip sizes in pixels for the strip, shutter and blind wipes; the blind pitches are also the
	 * step count of those wipes, since one row or column per band is copied each step.
	 */
	private static final int WipeHinoutPitch		= 8;
	private static final int WipeVinoutPitch		= 8;
	private static final int WipeTBPitch			= 8;
	private static final int WipeLRPitch			= 8;
	private static final int WipeHShutterPitch		= 32;
	private static final int WipeVShutterPitch		= 32;
	private static final int WipeHBlindPitch		= 16;
	private static final int WipeVBlindPitch		= 16;
	/**
	 * Step counts of the fixed-length effects; the counts that depend on canvas size are set in
	 * initialize.
	 */
	private static final int WipeFlashCountMax		= 1;
	private static final int WipeFadeCountMax		= 8;
	private static final int WipeShakeCountMax		= 17;
	private static final int WipeShake2CountMax		= 33;
	private int WipeTBCountMax;
	private int WipeLRCountMax;
	private int WipeHinoutCountMax;
	private int WipeVinoutCountMax;
	private int WipeHShutterCountMax;
	private int WipeVShutterCountMax;

	/**
	 * Thumbnail height in surface pixels before magnification is applied in makeThumbnail.
	 */
	private static final int ThumbnailHeight 	= 72;

	TCanvas(Context context, TScreenStatus t) {
		// The context must be the Avg activity or this cast throws; the ImageView then replaces
		// the activity's whole content view.
		avg = (Avg) context;
		tScreenStatus = t;

		imageView = new ImageView(avg);
		avg.setContentView(imageView,
				new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.FILL_PARENT));
	}
	
	
	private TScreenStatus tScreenStatus;
	private ImageView imageView;
	/**
	 * The background at TImage.BGIndex and the CG layers, reached as n + TImage.CGIndex.
	 */
	private TImage[] layer;
	/**
	 * Front buffer, the bitmap the ImageView shows.
	 */
	private Bitmap imageFore;
	/**
	 * Back buffer holding the fully composed current scene, rebuilt in tick.
	 */
	private Bitmap imageBack;
	/**
	 * Snapshot of the outgoing scene taken by setWipe2; strip, shutter, blind and mask wipes paint
	 * parts of imageBack into it and then show it.
	 */
	private Bitmap imageOld;
	private Canvas canvasFore;
	private Canvas canvasBack;
	private Canvas canvasOld;
	private Bitmap iconAuto;
	private Bitmap iconSkip;

	/**
	 * 0 means no transition; other values select the effect handled in tick and render.
	 */
	private int wipeMode;
	/**
	 * Starts at -1 in setWipe2 and is incremented at the start of each tick, so the first render
	 * of an effect sees 0.
	 */
	private int wipeCount;
	/**
	 * Per-pixel threshold from 0 to 255 read from a mask image; a pixel is set to 256 once it has
	 * switched to the new scene.
	 */
	private short[] maskEffect;
	/**
	 * Duration in milliseconds of the timed mask wipe.
	 */
	private long timeEffect;
	private long timeEffectStart;
	private int[] backpixels;
	private int[] oldpixels;
	public BitmapFactory.Options bitmapoptions;

	private int scrollPitch;

	/**
	 * Set when the back buffer must be rebuilt on the next tick and copied on the next render;
	 * render clears it.
	 */
	private boolean renewFlag;

	// layerの0は常に背景
	public void initialize() {
		imageFore = null;
		imageBack = null;
		// Mask bitmaps are decoded unscaled and as ARGB_8888 so their pixels line up one to one
		// with the canvas.
		bitmapoptions = new BitmapFactory.Options();
		bitmapoptions.inScaled = false;
		bitmapoptions.inPreferredConfig = Config.ARGB_8888;

		// Step counts follow the canvas size: with 800x480 they are TB 60, LR 100, Hinout 30,
		// Vinout 50, HShutter 15 and VShutter 25. The in-out counts are halved because two strips
		// open per step.
		WipeTBCountMax = tScreenStatus.canvasHeight / WipeTBPitch;
		WipeLRCountMax = tScreenStatus.canvasWidth / WipeLRPitch;
		WipeHinoutCountMax = tScreenStatus.canvasHeight / WipeHinoutPitch / 2;
		WipeVinoutCountMax = tScreenStatus.canvasWidth / WipeVinoutPitch / 2;
		WipeHShutterCountMax = tScreenStatus.canvasHeight / WipeHShutterPitch;
		WipeVShutterCountMax = tScreenStatus.canvasWidth / WipeVShutterPitch;
		scrollPitch = 1;

		layer = new TImage[7];

		for (int i = 0; i < 7; i++) {
			layer[i] = new TImage(avg, i);
			// Default priorities equal the index, so a lower-indexed layer is drawn above a higher
			// one until setCGPriority changes it.
			layer[i].setPriority(i);
		}

		layer[TImage.BGIndex].setPriority(BGPriority);

		imageFore = Bitmap.createBitmap(tScreenStatus.canvasWidth, tScreenStatus.canvasHeight, Config.ARGB_8888);
		imageBack = Bitmap.createBitmap(tScreenStatus.canvasWidth, tScreenStatus.canvasHeight, Config.ARGB_8888);
		imageOld = Bitmap.createBitmap(tScreenStatus.canvasWidth, tScreenStatus.canvasHeight, Config.ARGB_8888);
		canvasFore = new Canvas(imageFore);
		canvasBack = new Canvas(imageBack);
		canvasOld = new Canvas(imageOld);
		// Both buffers start black; imageOld is not cleared here and gets its content from
		// setWipe2.
		imageFore.eraseColor(Color.BLACK);
		imageBack.eraseColor(Color.BLACK);
		imageView.setImageBitmap(imageFore);
		// One threshold per canvas pixel, filled by setWipe2 for the mask wipes.
		maskEffect = new short[tScreenStatus.canvasWidth * tScreenStatus.canvasHeight];

		iconAuto = avg.tstorage.loadImage("icon_auto");
		iconSkip = avg.tstorage.loadImage("icon_skip");

		renewFlag = true;
		wipeMode = 0;
	}

	/**
	 * Drops any running transition and forces a full rebuild on the next tick; layers and buffers
	 * are kept.
	 */
	public void restart() {
		renewFlag = true;
		wipeMode = 0;
	}

	public void tick() {
		int h;

		// Fixed-length effects end when wipeCount reaches their count, and scroll modes end when
		// the background reaches its limit. Mask modes 27 and 28 are ended in render instead.
		if (wipeMode != 0) {
			wipeCount++;
			// The shutter modes run two counts past their strip count because render spends one
			// count as a pause between closing and opening.
			if ((wipeMode == 1) && (wipeCount >= WipeFlashCountMax)
				|| (wipeMode == 2) && (wipeCount >= WipeFadeCountMax)
				|| ((wipeMode == 3) || (wipeMode == 4)) && (wipeCount >= WipeFadeCountMax)
				|| ((wipeMode == 5) || (wipeMode == 6)) && (wipeCount >= WipeHBlindPitch)
				|| ((wipeMode == 7) || (wipeMode == 8)) && (wipeCount >= WipeVBlindPitch)
				|| ((wipeMode == 9) || (wipeMode == 10)) && (wipeCount >= WipeTBCountMax)
				|| ((wipeMode == 11) || (wipeMode == 12)) && (wipeCount >= WipeLRCountMax)
				|| ((wipeMode == 13) || (wipeMode == 14)) && (wipeCount >= WipeHinoutCountMax)
				|| ((wipeMode == 15) || (wipeMode == 16)) && (wipeCount >= WipeVinoutCountMax)
				|| (wipeMode == 17) && (wipeCount > (WipeHShutterCountMax + 1))
				|| (wipeMode == 18) && (wipeCount > (WipeVShutterCountMax + 1))
				|| (wipeMode >= 29) && (wipeMode <= 31) && (wipeCount >= WipeShakeCountMax)
			    || (wipeMode >= 32) && (wipeMode <= 34) && (wipeCount >= WipeShake2CountMax)) {
				wipeMode = 0;
				// The last fade step is not opaque, so the finished scene is drawn whole once more.
				renewFlag = true;
			}
			else if (wipeMode == 23) {
				// The scroll limit is canvas height minus background height, negative for a tall
				// background. With a 480 high canvas and an 800 high image it is -320, and y moves
				// from 0 toward -320 by scrollPitch per tick, clamped so it stops exactly there.
				h = getBGScrollHeight();
				if (layer[TImage.BGIndex].getY() > h) {
					layer[TImage.BGIndex].addY(-scrollPitch);
					if (layer[TImage.BGIndex].getY() < h) {
						layer[TImage.BGIndex].setY(h);
					}
					setRenewFlag();
				}
				else {
					wipeMode = 0;
				}
			}
			else if (wipeMode == 24) {
				// Mode 24 scrolls back toward y = 0, clamping any overshoot.
				if (layer[TImage.BGIndex].getY() < 0) {
					layer[TImage.BGIndex].addY(scrollPitch);
					if (layer[TImage.BGIndex].getY() > 0) {
						layer[TImage.BGIndex].setY(0);
					}
					setRenewFlag();
				}
				else {
					wipeMode = 0;
				}
			}
			else if (wipeMode == 25) {
				// Horizontal counterparts: 25 moves x toward canvas width minus background width,
				// and 26 moves it back toward 0.
				h = getBGScrollWidth();
				if (layer[TImage.BGIndex].getX() > h) {
					layer[TImage.BGIndex].addX(-scrollPitch);
					if (layer[TImage.BGIndex].getX() < h) {
						layer[TImage.BGIndex].setX(h);
					}
					setRenewFlag();
				}
				else {
					wipeMode = 0;
				}
			}
			else if (wipeMode == 26) {
				if (layer[TImage.BGIndex].getX() < 0) {
					layer[TImage.BGIndex].addX(scrollPitch);
					if (layer[TImage.BGIndex].getX() > 0) {
						layer[TImage.BGIndex].setX(0);
					}
					setRenewFlag();
				}
				else {
					wipeMode = 0;
				}
			}
		}

		// 移動中のレイヤーがあれば描き直す
		for (h = 0; h < 7; h++) {
			if (layer[h].isMove()) {
				renewFlag = true;
			}
		}

		if (renewFlag) {
			// Layers go down first; the title menu, staff roll, maps and script strings are then
			// painted over them in this order, each later one on top.
			drawBackBuffer();

			avg.ttitlemenu.render(canvasBack);
			avg.tStaffRoll.render(canvasBack);
			avg.tMap.render(canvasBack);
			avg.tGeneralMap.render(canvasBack);
			renderStringArray(canvasBack);
		}
	}

	public void drawBackBuffer() {
		int i, j, k, work, order[];

		// The black clear shows wherever no layer covers the canvas.
		imageBack.eraseColor(Color.BLACK);
		order = new int[7];
		for (k = 0; k < 7; k++) {
			order[k] =  k;
		}
		// Exchange sort of layer indices by ascending priority value. Drawing then runs from the
		// end, so the largest value lands at the bottom and the smallest on top. With the
		// background at Integer.MAX_VALUE and the others at their index, the background is drawn
		// first and the lowest-indexed other layer last.
		for (i = 0; i < (7 - 1); i++) {
			for (j = i + 1; j < 7; j++) {
				if (layer[order[i]].getPriority() > layer[order[j]].getPriority()) {
					work = order[i];
					order[i] = order[j];
					order[j] = work;
				}
			}
		}
		for (i = 7 - 1; i >= 0; i--) {
			layer[order[i]].render(canvasBack);
		}
	}

	public void render() {
		Rect rect;
		BitmapDrawable bitmapdrawable;
		Paint paint;
		int i, j, p;
		int h1, h2;

		// With no transition the back buffer is copied only when it was rebuilt, so idle frames
		// leave the front buffer as it is.
		if (wipeMode == 0) {
			if (renewFlag) {
				canvasFore.drawBitmap(imageBack, 0, 0, null);
			}
		}
		else if (wipeMode == 1) {
			// Flash shows the rebuilt scene directly and ends on the next tick.
			canvasFore.drawBitmap(imageBack, 0, 0, null);
		}
		else if ((wipeMode == 23) || (wipeMode == 24) || (wipeMode == 25) || (wipeMode == 26)) {
			canvasFore.drawBitmap(imageBack, 0, 0, null);
		}
		else if ((wipeCount >= 0) && (wipeMode == 2) && (wipeCount < WipeFadeCountMax)) {
			// フェード
			canvasFore.drawBitmap(imageOld, 0, 0, null);
			// The new scene is drawn over the snapshot with alpha (wipeCount + 1) * 31, rising
			// from 31 at count 0 to 248 at count 7.
			bitmapdrawable = new BitmapDrawable(imageBack);
			bitmapdrawable.setBounds(0, 0, tScreenStatus.canvasWidth, tScreenStatus.canvasHeight);
			bitmapdrawable.setAlpha((wipeCount + 1) * 31);
			bitmapdrawable.draw(canvasFore);
		}
		else if ((wipeCount >= 0) && ((wipeMode == 3) && (wipeCount < WipeFadeCountMax))) {
			// フェードイン、テキスト表示
			avg.tMessage.meswin.setAlpha((wipeCount + 1) * 31);
		}
		else if ((wipeCount >= 0) && ((wipeMode == 4) && (wipeCount < WipeFadeCountMax))) {
			// フェードアウト、テキスト非表示
			avg.tMessage.meswin.setAlpha(255 - ((wipeCount + 1) * 31));
			// On the last fade-out count the alpha is 255 - 248 = 7, and the window is then hidden
			// outright.
			if (wipeCount == (WipeFadeCountMax - 1)) {
				avg.tMessage.meswin.setVisible(false);
			}
		}
		else if ((wipeCount >= 0) && (((wipeMode == 5) || (wipeMode == 6)) && (wipeCount < WipeHBlindPitch))) {
			// 上からのブラインド
			if (wipeMode == 5) {
				// ブラインド
				j = wipeCount;
			}
			else {
				// ブラインドクローズ
				j = WipeHBlindPitch - wipeCount - 1;
			}
			// One row per 16-pixel band is copied each count. In mode 5 at count 3 these are rows
			// 3, 19, 35 and so on, while mode 6 walks the offsets from 15 down to 0. After 16
			// counts every row is new, because copies accumulate in imageOld.
			for (i = 0; i < tScreenStatus.canvasHeight; i += WipeHBlindPitch) {
				rect = new Rect(0, i + j, tScreenStatus.canvasWidth, i + j + 1);
				canvasOld.drawBitmap(imageBack, rect, rect, null);
			}
			canvasFore.drawBitmap(imageOld, 0, 0, null);
		}
		else if ((wipeCount >= 0) && (((wipeMode == 7) || (wipeMode == 8)) && (wipeCount < WipeVBlindPitch))) {
			// 左からのブラインド
			if (wipeMode == 7) {
				// ブラインド
				j = wipeCount;
			}
			else {
				// ブラインドクローズ
				j = WipeVBlindPitch - wipeCount - 1;
			}
			// Same as the horizontal blind, with one column per 16-pixel band.
			for (i = 0; i < tScreenStatus.canvasWidth; i += WipeVBlindPitch) {
				rect = new Rect(i + j, 0, i + j + 1, tScreenStatus.canvasHeight);
				canvasOld.drawBitmap(imageBack, rect, rect, null);
			}
			canvasFore.drawBitmap(imageOld, 0, 0, null);
		}
		else if ((wipeCount >= 0) && (((wipeMode == 9) || (wipeMode == 10)) && (wipeCount < WipeTBCountMax))) {
			// 上下から開く
			if (wipeMode == 9) {
				// Mode 9 reveals 8-pixel strips from the top down, and mode 10 from the bottom up,
				// one strip per count. Earlier strips stay because they are kept in imageOld.
				j = wipeCount;
			}
			else {
				j = WipeTBCountMax - wipeCount - 1;
			}
			rect = new Rect(0, j  * WipeTBPitch, tScreenStatus.canvasWidth, (j + 1) * WipeTBPitch);
			canvasOld.drawBitmap(imageBack, rect, rect, null);
			canvasFore.drawBitmap(imageOld, 0, 0, null);
		}
		else if ((wipeCount >= 0) && (((wipeMode == 11) || (wipeMode == 12)) && (wipeCount < WipeLRCountMax))) {
			// 左右から開く
			if (wipeMode == 11) {
				// Column version: mode 11 runs from the left and mode 12 from the right.
				j = wipeCount;
			}
			else {
				j = WipeLRCountMax - wipeCount - 1;
			}
			rect = new Rect(j * WipeLRPitch, 0, (j + 1) * WipeLRPitch, tScreenStatus.canvasHeight);
			canvasOld.drawBitmap(imageBack, rect, rect, null);
			canvasFore.drawBitmap(imageOld, 0, 0, null);
		}
		else if ((wipeCount >= 0) && (((wipeMode == 13) || (wipeMode == 14)) && (wipeCount < WipeHinoutCountMax))) {
			// 中央から開く
			if (wipeMode == 13) {
				// Mode 13 opens a strip at each edge and moves both toward the middle: with 30
				// counts, count 0 uses strips 0 and 59. Mode 14 starts at strips 29 and 30 and
				// moves outward.
				h1 = wipeCount;
				h2 = WipeHinoutCountMax * 2 - wipeCount - 1;
			}
			else {
				h1 = WipeHinoutCountMax - wipeCount - 1;
				h2 = WipeHinoutCountMax + wipeCount;
			}
			rect = new Rect(0, h1 * WipeHinoutPitch, tScreenStatus.canvasWidth, (h1 + 1) * WipeHinoutPitch);
			canvasOld.drawBitmap(imageBack, rect, rect, null);
			rect = new Rect(0, h2 * WipeHinoutPitch, tScreenStatus.canvasWidth, (h2 + 1) * WipeHinoutPitch);
			canvasOld.drawBitmap(imageBack, rect, rect, null);
			canvasFore.drawBitmap(imageOld, 0, 0, null);
		}
		else if ((wipeCount >= 0) && (((wipeMode == 15) || (wipeMode == 16)) && (wipeCount < WipeVinoutCountMax))) {
			// 中央から開く
			if (wipeMode == 15) {
				// Column version of modes 13 and 14.
				h1 = wipeCount;
				h2 = WipeVinoutCountMax * 2 - wipeCount - 1;
			}
			else {
				h1 = WipeVinoutCountMax - wipeCount - 1;
				h2 = WipeVinoutCountMax + wipeCount;
			}
			rect = new Rect(h1 * WipeVinoutPitch, 0, (h1 + 1) * WipeVinoutPitch, tScreenStatus.canvasHeight);
			canvasOld.drawBitmap(imageBack, rect, rect, null);
			rect = new Rect(h2 * WipeVinoutPitch, 0, (h2 + 1) * WipeVinoutPitch, tScreenStatus.canvasHeight);
			canvasOld.drawBitmap(imageBack, rect, rect, null);
			canvasFore.drawBitmap(imageOld, 0, 0, null);
		}
		else if ((wipeCount >= 0) && (wipeMode == 17) && (wipeCount <= (WipeHShutterCountMax + 1))) {
			// 上下から開く水平シャッター
			if (wipeCount <= (WipeHShutterCountMax / 2)) {
				// Closing phase: black strips grow from the top and bottom edges over the snapshot
				// until they meet. With 15 strips, count 0 blacks strips 0 and 14, and count 7
				// blacks strip 7 twice.
				paint = new Paint();
				paint.setColor(Color.BLACK);
				canvasOld.drawRect(0, wipeCount * WipeHShutterPitch,
					tScreenStatus.canvasWidth, (wipeCount + 1) * WipeHShutterPitch, paint);
				canvasOld.drawRect(0, (WipeHShutterCountMax - wipeCount - 1) * WipeHShutterPitch,
					tScreenStatus.canvasWidth, (WipeHShutterCountMax - wipeCount) * WipeHShutterPitch, paint);
			}
			else if (wipeCount > ((WipeHShutterCountMax / 2) + 1)) {
				// Opening phase, after one idle count: new-scene strips spread from the middle
				// outward. With 15 strips, count 9 copies strip 7 twice and count 16 copies strips
				// 0 and 14.
				h1 = (WipeHShutterCountMax - wipeCount + 1) * WipeHShutterPitch;
				rect = new Rect(0, h1, tScreenStatus.canvasWidth, h1 + WipeHShutterPitch);
				canvasOld.drawBitmap(imageBack, rect, rect, null);
				h1 = (wipeCount - 2) * WipeHShutterPitch;
				rect = new Rect(0, h1, tScreenStatus.canvasWidth, h1 + WipeHShutterPitch);
				canvasOld.drawBitmap(imageBack, rect, rect, null);
			}
			canvasFore.drawBitmap(imageOld, 0, 0, null);
		}
		else if ((wipeCount >= 0) && (wipeMode == 18) && (wipeCount <= (WipeVShutterCountMax + 1))) {
			// 左右から開く垂直シャッター
			if (wipeCount <= (WipeVShutterCountMax / 2)) {
				// Vertical shutter, with the same phases over columns.
				paint = new Paint();
				paint.setColor(Color.BLACK);
				canvasOld.drawRect(wipeCount * WipeVShutterPitch, 0,
					(wipeCount + 1) * WipeVShutterPitch, tScreenStatus.canvasHeight, paint);
				canvasOld.drawRect((WipeVShutterCountMax - wipeCount - 1) * WipeVShutterPitch, 0,
					(WipeVShutterCountMax - wipeCount) * WipeVShutterPitch, tScreenStatus.canvasHeight, paint);
			}
			else if (wipeCount > ((WipeVShutterCountMax / 2) + 1)) {
				h1 = (WipeVShutterCountMax - wipeCount + 1) * WipeVShutterPitch;
				rect = new Rect(h1, 0, h1 + WipeVShutterPitch, tScreenStatus.canvasHeight);
				canvasOld.drawBitmap(imageBack, rect, rect, null);
				h1 = (wipeCount - 2) * WipeVShutterPitch;
				rect = new Rect(h1, 0, h1 + WipeVShutterPitch, tScreenStatus.canvasHeight);
				canvasOld.drawBitmap(imageBack, rect, rect, null);
			}
			canvasFore.drawBitmap(imageOld, 0, 0, null);
		}
		else if ((wipeCount >= 0) && (wipeMode == 27)) {
			// マスク:縮小アニメ・拡大アニメ
			if (wipeCount == 0) {
				// On the first count both scenes are read once into pixel arrays; later counts
				// only update oldpixels and write them back.
				backpixels = new int[tScreenStatus.canvasWidth * tScreenStatus.canvasHeight];
				oldpixels = new int[tScreenStatus.canvasWidth * tScreenStatus.canvasHeight];
				imageBack.getPixels(backpixels, 0, tScreenStatus.canvasWidth, 0, 0,
					tScreenStatus.canvasWidth, tScreenStatus.canvasHeight);
				imageOld.getPixels(oldpixels, 0, tScreenStatus.canvasWidth, 0, 0,
					tScreenStatus.canvasWidth, tScreenStatus.canvasHeight);
			}
			short maskval;
			boolean flagModify = false;

			// The threshold rises by 16 per count; count 15 gives 256, which reaches 255 and ends
			// the wipe after that last pass.
			maskval = (short) (16 * (wipeCount + 1));
			if (maskval > 256) {
				maskval = 255;
			}
			p = 0;
			for (h1 = 0; h1 < tScreenStatus.canvasHeight; h1++) {
				for (h2 = 0; h2 < tScreenStatus.canvasWidth; h2 += 16) {
					// Each row is walked 16 pixels per step, so p stays aligned with rows only
					// when the canvas width is a multiple of 16. Each matched pixel takes the new
					// scene, and its mask becomes 256, above any byte mask value.
					if (maskEffect[p] <= maskval) {
						maskEffect[p] = 256;
						oldpixels[p] = backpixels[p];
						flagModify = true;
					}
					p++;
					if (maskEffect[p] <= maskval) {
						maskEffect[p] = 256;
						oldpixels[p] = backpixels[p];
						flagModify = true;
					}
					p++;
					if (maskEffect[p] <= maskval) {
						maskEffect[p] = 256;
						oldpixels[p] = backpixels[p];
						flagModify = true;
					}
					p++;
					if (maskEffect[p] <= maskval) {
						maskEffect[p] = 256;
						oldpixels[p] = backpixels[p];
						flagModify = true;
					}
					p++;
					if (maskEffect[p] <= maskval) {
						maskEffect[p] = 256;
						oldpixels[p] = backpixels[p];
						flagModify = true;
					}
					p++;
					if (maskEffect[p] <= maskval) {
						maskEffect[p] = 256;
						oldpixels[p] = backpixels[p];
						flagModify = true;
					}
					p++;
					if (maskEffect[p] <= maskval) {
						maskEffect[p] = 256;
						oldpixels[p] = backpixels[p];
						flagModify = true;
					}
					p++;
					if (maskEffect[p] <= maskval) {
						maskEffect[p] = 256;
						oldpixels[p] = backpixels[p];
						flagModify = true;
					}
					p++;
					if (maskEffect[p] <= maskval) {
						maskEffect[p] = 256;
						oldpixels[p] = backpixels[p];
						flagModify = true;
					}
					p++;
					if (maskEffect[p] <= maskval) {
						maskEffect[p] = 256;
						oldpixels[p] = backpixels[p];
						flagModify = true;
					}
					p++;
					if (maskEffect[p] <= maskval) {
						maskEffect[p] = 256;
						oldpixels[p] = backpixels[p];
						flagModify = true;
					}
					p++;
					if (maskEffect[p] <= maskval) {
						maskEffect[p] = 256;
						oldpixels[p] = backpixels[p];
						flagModify = true;
					}
					p++;
					if (maskEffect[p] <= maskval) {
						maskEffect[p] = 256;
						oldpixels[p] = backpixels[p];
						flagModify = true;
					}
					p++;
					if (maskEffect[p] <= maskval) {
						maskEffect[p] = 256;
						oldpixels[p] = backpixels[p];
						flagModify = true;
					}
					p++;
					if (maskEffect[p] <= maskval) {
						maskEffect[p] = 256;
						oldpixels[p] = backpixels[p];
						flagModify = true;
					}
					p++;
					if (maskEffect[p] <= maskval) {
						maskEffect[p] = 256;
						oldpixels[p] = backpixels[p];
						flagModify = true;
					}
					p++;
				}
			}
			// Pixels are written back only when something changed, since setPixels copies the
			// whole canvas.
			if (flagModify) {
				imageOld.setPixels(oldpixels, 0, tScreenStatus.canvasWidth, 0, 0,
					tScreenStatus.canvasWidth, tScreenStatus.canvasHeight);
			}
			// This mode ends here rather than in tick.
			if (maskval >= 255) {
				wipeMode = 0;
			}
			canvasFore.drawBitmap(imageOld, 0, 0, null);
		}
		else if ((wipeCount >= 0) && (wipeMode == 28)) {
			// マスク:フェードイン・フェードアウト
			if (wipeCount == 0) {
				// The start time is taken on the first count so progress follows elapsed time, not
				// the number of frames.
				timeEffectStart = SystemClock.uptimeMillis();
				backpixels = new int[tScreenStatus.canvasWidth * tScreenStatus.canvasHeight];
				oldpixels = new int[tScreenStatus.canvasWidth * tScreenStatus.canvasHeight];
				imageBack.getPixels(backpixels, 0, tScreenStatus.canvasWidth, 0, 0,
					tScreenStatus.canvasWidth, tScreenStatus.canvasHeight);
				imageOld.getPixels(oldpixels, 0, tScreenStatus.canvasWidth, 0, 0,
					tScreenStatus.canvasWidth, tScreenStatus.canvasHeight);
			}
			long timeProc;
			short maskval;
			boolean flagModify = false;

			timeProc = SystemClock.uptimeMillis() - timeEffectStart;
			if (timeProc > timeEffect) {
				timeProc = timeEffect;
			}
			// The threshold grows linearly with time: with timeEffect 1000 and 400 ms elapsed it
			// is 255 * 400 / 1000 = 102. timeProc is capped, so the threshold never exceeds 255.
			maskval = (short) (255 * timeProc / timeEffect);
			p = 0;
			for (h1 = 0; h1 < tScreenStatus.canvasHeight; h1++) {
				for (h2 = 0; h2 < tScreenStatus.canvasWidth; h2 += 16) {
					if (maskEffect[p] <= maskval) {
						maskEffect[p] = 256;
						oldpixels[p] = backpixels[p];
						flagModify = true;
					}
					p++;
					if (maskEffect[p] <= maskval) {
						maskEffect[p] = 256;
						oldpixels[p] = backpixels[p];
						flagModify = true;
					}
					p++;
					if (maskEffect[p] <= maskval) {
						maskEffect[p] = 256;
						oldpixels[p] = backpixels[p];
						flagModify = true;
					}
					p++;
					if (maskEffect[p] <= maskval) {
						maskEffect[p] = 256;
						oldpixels[p] = backpixels[p];
						flagModify = true;
					}
					p++;
					if (maskEffect[p] <= maskval) {
						maskEffect[p] = 256;
						oldpixels[p] = backpixels[p];
						flagModify = true;
					}
					p++;
					if (maskEffect[p] <= maskval) {
						maskEffect[p] = 256;
						oldpixels[p] = backpixels[p];
						flagModify = true;
					}
					p++;
					if (maskEffect[p] <= maskval) {
						maskEffect[p] = 256;
						oldpixels[p] = backpixels[p];
						flagModify = true;
					}
					p++;
					if (maskEffect[p] <= maskval) {
						maskEffect[p] = 256;
						oldpixels[p] = backpixels[p];
						flagModify = true;
					}
					p++;
					if (maskEffect[p] <= maskval) {
						maskEffect[p] = 256;
						oldpixels[p] = backpixels[p];
						flagModify = true;
					}
					p++;
					if (maskEffect[p] <= maskval) {
						maskEffect[p] = 256;
						oldpixels[p] = backpixels[p];
						flagModify = true;
					}
					p++;
					if (maskEffect[p] <= maskval) {
						maskEffect[p] = 256;
						oldpixels[p] = backpixels[p];
						flagModify = true;
					}
					p++;
					if (maskEffect[p] <= maskval) {
						maskEffect[p] = 256;
						oldpixels[p] = backpixels[p];
						flagModify = true;
					}
					p++;
					if (maskEffect[p] <= maskval) {
						maskEffect[p] = 256;
						oldpixels[p] = backpixels[p];
						flagModify = true;
					}
					p++;
					if (maskEffect[p] <= maskval) {
						maskEffect[p] = 256;
						oldpixels[p] = backpixels[p];
						flagModify = true;
					}
					p++;
					if (maskEffect[p] <= maskval) {
						maskEffect[p] = 256;
						oldpixels[p] = backpixels[p];
						flagModify = true;
					}
					p++;
					if (maskEffect[p] <= maskval) {
						maskEffect[p] = 256;
						oldpixels[p] = backpixels[p];
						flagModify = true;
					}
					p++;
				}
			}
			if (flagModify) {
				imageOld.setPixels(oldpixels, 0, tScreenStatus.canvasWidth, 0, 0,
					tScreenStatus.canvasWidth, tScreenStatus.canvasHeight);
			}
			// The wipe ends once the full time has passed, after a pass at threshold 255 has
			// switched every pixel still pending.
			if (timeProc >= timeEffect) {
				wipeMode = 0;
			}
			canvasFore.drawBitmap(imageOld, 0, 0, null);
		}
		else if ((wipeCount >= 0) && ((wipeMode >= 29) && (wipeMode <= 31) && (wipeCount < WipeShakeCountMax)
			|| (wipeMode >= 32) && (wipeMode <= 34) && (wipeCount < WipeShake2CountMax))){
			// 揺れ:最後のカウントは元の位置に戻す
			if ((wipeCount < (WipeShakeCountMax - 1)) && (wipeMode >= 29) && (wipeMode <= 31)
				|| (wipeCount < (WipeShake2CountMax - 1)) && (wipeMode >= 32) && (wipeMode <= 34)) {
				// Table rows give the offsets per mode: 29 and 32 shake diagonally, 30 and 33 only
				// vertically, and 31 and 34 only horizontally. Modes 29 to 31 take a new offset
				// each count, while 32 to 34 hold each offset for two counts. For example, mode 29
				// at count 5 uses index 1, offset (8, 8).
				int[][] xx = {{-8, 8, 8, -8},{0, 0, 0, 0},{-8, 8, -8, 8}};
				int[][] yy = {{-8, 8, -8, 8},{-8, 8, -8, 8},{0, 0, 0, 0}};

				i = xx[(wipeMode - 29) % 3][(wipeMode <= 31)? (wipeCount & 3) : ((wipeCount >> 1) & 3)];
				j = yy[(wipeMode - 29) % 3][(wipeMode <= 31)? (wipeCount & 3) : ((wipeCount >> 1) & 3)];
				// Clearing first leaves the uncovered edge black instead of showing the previous
				// frame.
				imageFore.eraseColor(Color.BLACK);
			}
			else {
				// The last count draws at (0, 0) so the scene ends in place.
				i = 0;
				j = 0;
			}
			canvasFore.drawBitmap(imageBack, i, j, null);
		}

		if (!avg.isMesOffFlag()) {
			avg.tMessage.meswin.render();
			p = avg.getPhase();
			if ((p >= TStatus.PScriptInitialStart) && (p <= TStatus.PWaitLast)) {
				// The skip and auto icons share the bottom-right corner; when both flags are set,
				// the auto icon is drawn last and covers the other.
				if (avg.getSkipFlag()) {
					canvasFore.drawBitmap(iconSkip, tScreenStatus.canvasWidth - iconSkip.getWidth() ,
						tScreenStatus.canvasHeight - iconSkip.getHeight(), null);
				}
				if (avg.getAutoFlag()) {
					canvasFore.drawBitmap(iconAuto, tScreenStatus.canvasWidth - iconAuto.getWidth() ,
						tScreenStatus.canvasHeight - iconAuto.getHeight(), null);
				}
			}
		}
		// The flag is consumed here, after tick has used it to rebuild and this method to copy.
		resetRenewFlag();
	}

	public void setRenewFlag() {
		renewFlag = true;
	}

	public void resetRenewFlag() {
		renewFlag = false;
	}


	// 背景画像の読み込み
	public boolean loadBGImage(String name) {
		return layer[TImage.BGIndex].loadImage(name);
	}

	// 背景の単色塗り
	public boolean loadBGColor(int rgb) {
		return layer[TImage.BGIndex].loadImageColor(rgb);
	}

	public void reloadBGImage() {
		layer[TImage.BGIndex].reloadImage();
	}

	public void destroyBGImage() {
		layer[TImage.BGIndex].destroyImage();
	}

	public void setBGPos(int x, int y) {
		layer[TImage.BGIndex].setXY(x, y);
	}

	public void addBGPos(int x, int y) {
		layer[TImage.BGIndex].addXY(x, y);
	}

	public void setScrollPitch(int pitch) {
		scrollPitch = pitch;
	}

	/**
	 * Negative when the background is wider than the canvas; scroll mode 25 uses it as the
	 * leftmost x.
	 */
	public int getBGScrollWidth() {
		return tScreenStatus.canvasWidth - layer[TImage.BGIndex].getWidth();
	}

	public int getBGScrollHeight() {
		return tScreenStatus.canvasHeight - layer[TImage.BGIndex].getHeight();
	}


	/**
	 * n counts CG layers from 0; the loops below treat 0 to 5 as valid.
	 */
	public boolean loadCGImage(int n, String name) {
		return layer[n + TImage.CGIndex].loadImage(name);
	}

	public void reloadCGImage() {
		int i;

		for (i = 0; i < 6; i++) {
			reloadCGImage(i);
		}
	}

	public void reloadCGImage(int n) {
		layer[n + TImage.CGIndex].reloadImage();
	}

	public void destroyCGImage() {
		int i;

		for (i = 0; i < 6; i++) {
			destroyCGImage(i);
		}
	}

	public void destroyCGImage(int n) {
		layer[n + TImage.CGIndex].destroyImage();
	}

	public void setCGPos(int n, int x, int y) {
		layer[n + TImage.CGIndex].setXY(x, y);
		layer[n + TImage.CGIndex].setCenter(true);
	}

	public void addCGPos(int n, int x, int y) {
		layer[n + TImage.CGIndex].addXY(x, y);
		layer[n + TImage.CGIndex].setCenter(true);
	}

	public void setCGPriority(int n, int priority) {
		layer[n + TImage.CGIndex].setPriority(priority);
	}


	public void setWipe(int n, String name, long effecttime) {
		int wipemode;

		// With effects turned off or while skipping, the scene still goes through setWipe2 with
		// mode 0, which snapshots and forces a redraw but shows the new scene at once.
		if (!avg.globaldata.environment.getEffectMode()
			|| avg.getSkipFlag()) {
			wipemode = 0;
		}
		else {
			wipemode = n;
		}
		setWipe2(wipemode, name, effecttime);
	}

	public void setWipe2(int n, String name, long effecttime) {
		wipeMode = n;
		// Set to -1 so the first tick raises it to 0 before render.
		wipeCount = -1;
		// Shake modes reuse the current back buffer, so no rebuild is requested for them.
		if (n < 29) {
			renewFlag = true;
		}

		// Modes 19 to 22 are fixed masks run through mask mode 27, replacing the given name.
		if (n == 19) {
			wipeMode = 27;
			name = "maskcirclein";
		}
		else if (n == 20) {
			wipeMode = 27;
			name = "maskcircleout";
		}
		else if (n == 21) {
			wipeMode = 27;
			name = "maskrrotate";
		}
		else if (n == 22) {
			wipeMode = 27;
			name = "masklrotate";
		}

		// The snapshot is taken before the new scene is drawn, since the rebuild only happens on
		// the next tick.
		canvasOld.drawBitmap(imageBack, 0, 0, null);
		if ((wipeMode == 28) || (wipeMode == 27)) {
			// The mask comes from a drawable resource of this name and is read at canvas size.
			// Only its low 8 bits, the blue channel, are kept as the threshold.
			int resid = avg.getResources().getIdentifier(name, "drawable", avg.getPackageName());
			Bitmap bitmap = BitmapFactory.decodeResource(avg.getResources(), resid, bitmapoptions);
			int y, x, pix[], p;

			p = 0;
			pix = new int[tScreenStatus.canvasWidth];
			for (y = 0; y < tScreenStatus.canvasHeight; y++) {
				bitmap.getPixels(pix, 0, tScreenStatus.canvasWidth, 0, y, tScreenStatus.canvasWidth, 1);
				for (x = 0; x < tScreenStatus.canvasWidth; x++) {
					maskEffect[p] = (short) (pix[x] & 0xff);
					p++;
				}
			}
			timeEffect = effecttime;
			// A zero duration would divide by zero in render, so it becomes 1 ms and the wipe
			// finishes on its first pass.
			if (timeEffect == 0) {
				timeEffect = 1;
			}
		}
	}

	public Canvas getWipeCanvas() {
		return canvasOld;
	}

	public boolean isWipe() {
		return wipeMode != 0;
	}


	public void makeThumbnail(String fname) {
		int w, h;

		// Width keeps the surface aspect ratio at a 72-pixel height, then both sides scale by
		// magnification: with an 800x480 surface and magnification 1 the thumbnail is 120x72.
		w = (int) ((tScreenStatus.surfaceWidth * ThumbnailHeight / tScreenStatus.surfaceHeight) * tScreenStatus.magnification);
		h = (int) (ThumbnailHeight * tScreenStatus.magnification);

        Bitmap bitmap = Bitmap.createBitmap(w, h, Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        Rect dst = new Rect(0, 0, w, h);
        // A null source rectangle scales the whole front buffer, overlays included, into the
        // thumbnail.
        canvas.drawBitmap(imageFore, null, dst, null);

        avg.tstorage.putStorageJpeg(fname, bitmap);
	}

	// 10インチ級 (最小幅 600dp 以上) か
	public static boolean isTablet(int smallestScreenWidthDp) {
		return smallestScreenWidthDp >= 600;
	}

	public static boolean isKindle() {
		return "Amazon".equals(android.os.Build.MANUFACTURER);
	}

	public void invalidate() {
		imageView.invalidate();
	}

	public int getWidth() {
		return imageView.getWidth();
	}

	public int getHeight() {
		return imageView.getHeight();
	}

	public boolean isMove(int i) {
		return layer[i].isMove();
	}

	public void setBGMove(int x, int y, int time) {
		layer[TImage.BGIndex].setMove(x, y, time);
	}

	public void setBGMove(int x, int y, int time, int alpha) {
		layer[TImage.BGIndex].setMove(x, y, time, alpha);
	}

	public void setCGMove(int n, int x, int y, int time) {
		layer[n + TImage.CGIndex].setMove(x, y, time);
	}

	public void setCGMove(int n, int x, int y, int time, int alpha) {
		layer[n + TImage.CGIndex].setMove(x, y, time, alpha);
	}

	// スキップ・オートのアイコンが変わったので描き直す
	public void setIconMode(int mode) {
		// Only a full redraw is requested; the icons themselves are drawn in render.
		renewFlag = true;
	}

	// スクリプトの #text と #mtext の文字列
	class StringItem {
		String text;
		int x, y, size, color;
	}

	/**
	 * Both lists are painted into the back buffer by tick, so each change sets renewFlag to take
	 * effect.
	 */
	private ArrayList<StringItem> stringArray = new ArrayList<StringItem>();
	private ArrayList<String> stringArrayMes = new ArrayList<String>();

	public void clearStringArray() {
		stringArray.clear();
		renewFlag = true;
	}

	public void addStringArray(String text, int x, int y, int size, int color) {
		StringItem item = new StringItem();
		item.text = text;
		item.x = x;
		item.y = y;
		item.size = size;
		item.color = color;
		stringArray.add(item);
		renewFlag = true;
	}

	public void clearStringArrayMes() {
		stringArrayMes.clear();
		renewFlag = true;
	}

	public void addStringArrayMes(String text) {
		stringArrayMes.add(text);
		renewFlag = true;
	}

	private void renderStringArray(Canvas canvas) {
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		for (StringItem item : stringArray) {
			paint.setTextSize(item.size);
			paint.setColor(item.color);
			// Subtracting the font's top metric, which is negative, makes item.y the top edge of
			// the text: with top -20 and y 100, the baseline is at 120.
			canvas.drawText(item.text, item.x, item.y - paint.getFontMetrics().top, paint);
		}
		for (int i = 0; i < stringArrayMes.size(); i++) {
			// Message lines start at (40, 340) and step down 28 pixels each, drawn in white by the
			// message window.
			avg.tMessage.meswin.drawChars(canvas, stringArrayMes.get(i), MesTextX, MesTextY + i * MesTextPitch, Color.WHITE);
		}
	}

	private static final int MesTextX = 40;
	private static final int MesTextY = 340;
	private static final int MesTextPitch = 28;
}
