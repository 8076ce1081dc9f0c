package net.torrario.avg.promia_gp;

import android.content.Context;
import android.graphics.Canvas;

// ゲーム中のメニュー
class TGameMenuBeta
{
	private Avg avg;

	TGameMenuBeta(Context context)
	{
		avg = (Avg) context;
	}

	public boolean isBusy()
	{
		return false;
	}
}
