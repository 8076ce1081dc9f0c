package net.torrario.avg.promia_gp;

import android.content.Context;
import android.graphics.Canvas;

// ゲームサーバーからファイルを取ってくる
class THttp
{
	private Avg avg;

	THttp(Context context)
	{
		avg = (Avg) context;
	}

	public void executeCgi(String path, String title, String type, boolean flag)
	{
	}

	public boolean isBusy()
	{
		return false;
	}

	public void cancel(boolean flag)
	{
	}

	public int getErrorStatus()
	{
		return 0;
	}

	public void clearErrorStatus()
	{
	}
}
