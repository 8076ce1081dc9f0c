package net.torrario.avg.promia_gp;

import android.content.Context;
import android.graphics.Canvas;

// 固定マップ (#map0, #map1)
class TMap
{
	private Avg avg;

	TMap(Context context)
	{
		avg = (Avg) context;
	}

	public void start(int n)
	{
	}

	public void tick(TKey key)
	{
	}

	public boolean render(Canvas canvas)
	{
		return false;
	}
}
