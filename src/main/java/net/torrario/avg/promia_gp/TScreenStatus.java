/*
 * Fits the fixed 800x480 game canvas into the screen with one uniform scale, centred, and hands
 * out matching layout parameters so overlay views land exactly on the scaled game area.
 */
package net.torrario.avg.promia_gp;

import android.view.Gravity;
import android.widget.FrameLayout;

// 画面の大きさと、ゲーム画面(キャンバス)の配置
class TScreenStatus
{
	public int canvasWidth = 800;		// ゲームの画面
	public int canvasHeight = 480;
	public int surfaceWidth;			// 画面に拡大したゲームの画面
	public int surfaceHeight;
	public int left;					// レターボックスの余白
	public int top;
	public float magnification = 1.0f;
	public float density = 1.0f;
	public int screenWidth;
	public int screenHeight;
	public int smallestScreenWidthDp;
	public boolean navigationBarHide;
	public boolean multiWindow;
	public int barSize;

	// 画面の大きさからキャンバスの配置を決める (ImageView の FIT_CENTER と同じ)
	public void setScreenSize(int width, int height)
	{
		screenWidth = width;
		screenHeight = height;
		// The smaller ratio keeps the whole canvas visible; a 1920x1080 screen gives min(2.4,
		// 2.25) = 2.25 and a 1800x1080 surface.
		magnification = Math.min((float) width / canvasWidth, (float) height / canvasHeight);
		surfaceWidth = (int) (canvasWidth * magnification);
		surfaceHeight = (int) (canvasHeight * magnification);
		// The spare room is split evenly on each side; in that example left = (1920 - 1800) / 2 =
		// 60 and top = 0.
		left = (width - surfaceWidth) / 2;
		top = (height - surfaceHeight) / 2;
	}

	// ゲーム画面に重ねるビューの配置
	public FrameLayout.LayoutParams getGameLayoutParams()
	{
		// Meaningful only after setScreenSize has run; before that the size and margins are still
		// zero.
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(surfaceWidth, surfaceHeight, Gravity.LEFT | Gravity.TOP);
		params.leftMargin = left;
		params.topMargin = top;
		return params;
	}
}
