/*
 * Collects the files listed in xml_downloadfiles2 that local storage lacks and fetches them one at
 * a time through THttp. start builds the missing list from the "file" tags when bought, or the
 * "trial" tags otherwise. It then shows a progress dialog, launches the first request and switches
 * the phase to PDownloadFilesTick. isBusy is then polled each frame to move through the list.
 * finish closes the dialog, records the result and, on success, stores the downloaded stage in
 * global data, so getResult is meaningful once isBusy has returned false or start found nothing
 * missing.
 */
package net.torrario.avg.promia_gp;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.XmlResourceParser;

import org.xmlpull.v1.XmlPullParser;

import java.util.ArrayList;
import java.util.List;

// xml_downloadfiles2 のファイルを揃える
class TDownloadFiles2
{
	private Avg avg;
	/**
	 * 0 when every missing file arrived, 1 when the user cancelled or a request failed.
	 */
	private int result;
	private boolean bought;
	private List<String> missing;
	/**
	 * Position in missing of the file being fetched, also used as the progress bar value.
	 */
	private int index;
	private boolean cancelFlag;
	private ProgressDialog progressDialog;

	TDownloadFiles2(Context context)
	{
		avg = (Avg) context;
	}

	// bought = 全部 (file)、そうでなければ体験版 (trial) のファイル。
	// 足りないものはフェーズ PDownloadFilesTick の間に THttp で一つずつ取ってくる
	public void start(boolean bought)
	{
		this.bought = bought;
		missing = new ArrayList<String>();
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
		} finally {
			xml.close();
		}
		// Nothing to fetch: finish succeeds at once and no dialog is created, so a later isBusy
		// returns false immediately.
		if (missing.isEmpty()) {
			finish(0);
			return;
		}
		index = 0;
		cancelFlag = false;
		progressDialog = new ProgressDialog(avg);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progressDialog.setTitle("ダウンロード中");
		progressDialog.setMessage("しばらくお待ちください");
		progressDialog.setMax(missing.size());
		progressDialog.setCancelable(true);
		progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				cancelFlag = true;
				avg.tHttp.cancel(false);
			}
		});
		progressDialog.show();
		// Clears any earlier error so a stale failure does not end this run after the first file.
		avg.tHttp.clearErrorStatus();
		avg.tHttp.executeCgi(missing.get(0), "this", "pack", true);
		avg.setPhaseStack();
		avg.setPhase(TStatus.PDownloadFilesTick);
	}

	// フレームごとに呼ばれ、一つ取り終えたら次を取る
	public boolean isBusy()
	{
		// The dialog is null before start, after finish, or when nothing was missing, which means
		// no download is in flight.
		if (progressDialog == null) {
			return false;
		}
		if (avg.tHttp.isBusy()) {
			return true;
		}
		// A cancel or one failed request ends the whole run with result 1; the files not yet
		// fetched stay missing.
		if (cancelFlag || avg.tHttp.getErrorStatus() != THttp.ErrorNone) {
			avg.tHttp.clearErrorStatus();
			finish(1);
			return false;
		}
		// One more file done: with 3 missing, index goes 1, 2, 3, and at 3 the run ends through
		// finish(0).
		progressDialog.setProgress(++index);
		if (index < missing.size()) {
			avg.tHttp.executeCgi(missing.get(index), "this", "pack", true);
			return true;
		}
		finish(0);
		return false;
	}

	// 揃ったらダウンロード済みの段階 (体験版 1、全部 2) を保存する
	private void finish(int result)
	{
		this.result = result;
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
		if (result == 0) {
			avg.globaldata.environment.setDownloadedFiles(bought ? 2 : 1);
			avg.tstorage.saveGlobalData();
		}
	}

	// 1 = 中断
	public int getResult()
	{
		return result;
	}
}
