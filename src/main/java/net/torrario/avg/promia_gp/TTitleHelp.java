package net.torrario.avg.promia_gp;

import android.content.Context;
import android.graphics.Canvas;

// タイトルのヘルプ
class TTitleHelp
{
	private Avg avg;

	TTitleHelp(Context context)
	{
		avg = (Avg) context;
	}

	public boolean checkAvailable()
	{
		return false;
	}

	public void createFrame()
	{
	}

	public boolean tick(TKey key)
	{
		return false;
	}
}
