package net.torrario.avg.promia_gp;

import android.content.Context;
import android.graphics.Canvas;

// BGMモード
class TBgmMode
{
	private Avg avg;

	TBgmMode(Context context)
	{
		avg = (Avg) context;
	}

	public void show()
	{
	}

	public boolean tick(TKey key)
	{
		return false;
	}
}
