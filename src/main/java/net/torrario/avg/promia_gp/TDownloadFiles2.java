package net.torrario.avg.promia_gp;

import android.content.Context;
import android.content.res.XmlResourceParser;

import org.xmlpull.v1.XmlPullParser;

import java.util.ArrayList;
import java.util.List;

// xml_downloadfiles2 のファイルを揃える
class TDownloadFiles2
{
	private Avg avg;
	private int result;

	TDownloadFiles2(Context context)
	{
		avg = (Avg) context;
	}

	// bought = 全部 (file)、そうでなければ体験版 (trial) のファイル
	public void start(boolean bought)
	{
		List<String> missing = new ArrayList<String>();
		XmlResourceParser xml = avg.getResources().getXml(R.xml.xml_downloadfiles2);
		try {
			for (int event = xml.getEventType(); event != XmlPullParser.END_DOCUMENT; event = xml.next()) {
				if (event == XmlPullParser.START_TAG && xml.getName().equals(bought ? "file" : "trial")) {
					String name = xml.nextText();
					if (!avg.tstorage.checkFile(name)) {
						missing.add(name);
					}
				}
			}
		} catch (Exception e) {
		}
		result = missing.isEmpty() ? 0 : 1;
		if (result == 0) {
			avg.globaldata.environment.setDownloadedFiles(bought ? 2 : 1);
			avg.tstorage.saveGlobalData();
		}
	}

	public boolean isBusy()
	{
		return false;
	}

	// 1 = 中断
	public int getResult()
	{
		return result;
	}
}
