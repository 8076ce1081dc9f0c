/*
 * A TextView whose setExText turns the game's extension codes into HTML via ExUtils.convertTag and
 * shows it, resolving each img tag by name to a drawable of the app's package, drawn at 1.25 times
 * its intrinsic size.
 */
package net.torrario.avg.promia_gp;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * 拡張TextViewクラス
 */
public class ExTextView extends TextView
{
	private Context context;

	// 拡張タグの処理
	private Html.ImageGetter exGetter = new Html.ImageGetter()
	{
		public Drawable getDrawable(String source)
		{
			int id = getResources().getIdentifier(source, "drawable", context.getPackageName());
			Drawable d = getResources().getDrawable(id);
			// These bounds fix the drawn size: a 40×40 drawable is drawn at 50×50.
			d.setBounds(0, 0, (int)(d.getIntrinsicWidth() * 1.25), (int)(d.getIntrinsicHeight() * 1.25));
			return d;
		}
	};

	public ExTextView(Context context)
	{
		super(context);

		this.context = context;
	}

	public ExTextView(Context context, AttributeSet attrs)
	{
		super(context, attrs);

		this.context = context;
	}

	public ExTextView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);

		this.context = context;
	}

	public void setExText(String str)
	{
		String s = ExUtils.convertTag(str);  // 拡張タグテキストの変換
		this.setText(Html.fromHtml(s, exGetter, null));
	}

}
