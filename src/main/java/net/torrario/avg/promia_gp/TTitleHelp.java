/*
 * Shows the title help pages help0, help1 and so on as drawables over the game area and steps
 * through them. The caller checks checkAvailable, calls createFrame once, then calls tick each
 * frame until it returns false, at which point the view has already been removed from the content
 * frame.
 */
package net.torrario.avg.promia_gp;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

// タイトルのヘルプ (help0, help1, ... の画像をタップでめくる)
class TTitleHelp
{
	private static final String HelpFileName = "help";

	private Avg avg;
	private ImageView imageView;
	private int page;
	private boolean shown;

	TTitleHelp(Context context)
	{
		avg = (Avg) context;
	}

	// 起動して最初のタイトルで、ヘルプの画像があるとき
	public boolean checkAvailable()
	{
		// shown is set by createFrame, so help appears at most once per TTitleHelp object, and
		// only when the setting is on and help0 exists.
		return !shown && avg.settings.titleHelp
				&& avg.getResources().getIdentifier(HelpFileName + 0, "drawable", avg.getPackageName()) != 0;
	}

	public void createFrame()
	{
		TScreenStatus screenStatus = avg.tScreenStatus;
		shown = true;
		page = 0;
		imageView = new ImageView(avg);
		// FIT_XY stretches the page to exactly the scaled game area given by getGameLayoutParams.
		imageView.setScaleType(ImageView.ScaleType.FIT_XY);
		imageView.setImageBitmap(avg.tstorage.loadImage(HelpFileName + page));
		FrameLayout.LayoutParams layoutParams = screenStatus.getGameLayoutParams();
		((FrameLayout) avg.findViewById(android.R.id.content)).addView(imageView, layoutParams);
		// Clears pending input so the touch that reached the title does not immediately turn the
		// first page.
		avg.tKey.clear();
		avg.tKey.clearKeyCode();
	}

	// タップで次のページ。最後のページの後は false
	public boolean tick(TKey key)
	{
		// Any other key code, including none, keeps the current page and reports that help is
		// still showing.
		if (key.getKeyCode() != KeyEvent.KEYCODE_DPAD_CENTER) {
			return true;
		}
		key.clear();
		key.clearKeyCode();
		// With help0 and help1 present, the first accepted tick shows help1 and the second finds
		// no help2, removes the view and returns false.
		Bitmap bitmap = avg.tstorage.loadImage(HelpFileName + (++page));
		if (bitmap != null) {
			imageView.setImageBitmap(bitmap);
			return true;
		}
		((ViewGroup) imageView.getParent()).removeView(imageView);
		imageView = null;
		return false;
	}
}
