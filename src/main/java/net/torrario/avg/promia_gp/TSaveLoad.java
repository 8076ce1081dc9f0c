package net.torrario.avg.promia_gp;

import android.content.Context;
import android.graphics.Canvas;

// セーブとロード
class TSaveLoad
{
	private Avg avg;

	TSaveLoad(Context context)
	{
		avg = (Avg) context;
	}

	public void save(int slot)
	{
	}

	public void showLoad(int count)
	{
	}

	public void showSave(int count)
	{
	}

	public boolean getVisible()
	{
		return false;
	}
}
