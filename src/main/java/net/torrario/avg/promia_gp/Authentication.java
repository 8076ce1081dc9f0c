package net.torrario.avg.promia_gp;

import android.content.Context;
import android.graphics.Canvas;

// 購入の状態
class Authentication
{
	private Avg avg;

	Authentication(Context context)
	{
		avg = (Avg) context;
	}

	public boolean bought;

	public void save()
	{
	}
}
