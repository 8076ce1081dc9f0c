package net.torrario.avg.promia_gp;

import android.content.Context;
import android.graphics.Canvas;

// ムービー
class TMovie
{
	private Avg avg;

	TMovie(Context context)
	{
		avg = (Avg) context;
	}

	public void play(String name)
	{
		avg.setInitScriptTick();
	}
}
