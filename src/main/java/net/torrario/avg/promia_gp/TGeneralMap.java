package net.torrario.avg.promia_gp;

import android.content.Context;
import android.graphics.Canvas;

// 汎用マップ (#map ...)
class TGeneralMap
{
	private Avg avg;

	TGeneralMap(Context context)
	{
		avg = (Avg) context;
	}

	public void initialize()
	{
	}

	public void setBG(String file)
	{
	}

	public void setItem(int n, String image, int x, int y, String label)
	{
	}

	public void setDisabled(int n)
	{
	}

	public void setEnabled(int n)
	{
	}

	public void setWindow(int n, int x, int y)
	{
	}

	public void start()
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
