package net.torrario.avg.promia_gp;

import android.content.Context;
import android.graphics.Canvas;

// メッセージの履歴
class TLog
{
	private Avg avg;

	TLog(Context context)
	{
		avg = (Avg) context;
	}

	public void add(String message, String voice)
	{
	}

	public void clear()
	{
	}
}
