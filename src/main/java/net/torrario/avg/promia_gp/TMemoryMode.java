package net.torrario.avg.promia_gp;

import android.content.Context;
import android.graphics.Canvas;

// 回想モード
class TMemoryMode
{
	private Avg avg;

	TMemoryMode(Context context)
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
