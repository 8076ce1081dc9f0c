package net.torrario.avg.promia_gp;

import android.content.Context;
import android.graphics.Canvas;

// 購入の確認
class TAuthentication
{
	private Avg avg;

	TAuthentication(Context context)
	{
		avg = (Avg) context;
	}

	public void showPurchaseDialog()
	{
	}
}
