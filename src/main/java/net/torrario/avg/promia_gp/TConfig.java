package net.torrario.avg.promia_gp;

import android.content.Context;
import android.graphics.Canvas;

// 環境設定
class TConfig
{
	private Avg avg;

	TConfig(Context context)
	{
		avg = (Avg) context;
	}

	public void show()
	{
	}
}
