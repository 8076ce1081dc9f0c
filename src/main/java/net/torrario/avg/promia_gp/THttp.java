/*
 * Downloads one file at a time from the configured server into the app's files directory on a
 * background thread. executeCgi sets busy and starts the thread, and callers poll isBusy, then
 * read getErrorStatus, which the thread sets only on failure and which stays set until
 * clearErrorStatus. cancel may be called from the UI thread: it sets a flag the thread checks and
 * disconnects the live connection to break a blocking read. The shared fields are volatile because
 * the worker thread and the caller both touch them.
 */
package net.torrario.avg.promia_gp;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

// ゲームサーバーからファイルを取ってくる
class THttp
{
	static final int ErrorNone = 0;
	static final int ErrorFailed = 3;		// 取れなかった
	private static final int TimeOut = 10000;

	private Avg avg;
	private volatile boolean busy;
	private volatile boolean cancelFlag;
	private volatile int errorStatus = ErrorNone;
	/**
	 * Latest connection opened, kept so cancel can disconnect it from another thread.
	 */
	private volatile HttpURLConnection connection;

	THttp(Context context)
	{
		avg = (Avg) context;
	}

	/**
	 * path (bg/bg02.jpg など) を settings.serverUrl から files フォルダへ別スレッドで取ってくる。
	 * 書き終えてから名前を付けるので、TStorage が途中のファイルを見ることはない。
	 * title, type, flag はサーバー側の引数で、ここのサーバーはパスだけで答える。
	 */
	public void executeCgi(final String path, String title, String type, boolean flag)
	{
		// busy is set before the thread starts, so a poll right after this call already sees true.
		busy = true;
		cancelFlag = false;
		final File file = new File(avg.getFilesDir(), path);
		final String url = avg.settings.serverUrl + path;
		new Thread(new Runnable() {
			public void run() {
				// Data goes to path.tmp and is renamed to the real name only when complete.
				File temp = new File(file.getPath() + ".tmp");
				HttpURLConnection c = null;
				try {
					c = (HttpURLConnection) new URL(url).openConnection();
					connection = c;
					c.setConnectTimeout(TimeOut);
					c.setReadTimeout(TimeOut);
					// A cancel before the response, or any status other than 200, takes the
					// failure path.
					if (cancelFlag || c.getResponseCode() != HttpURLConnection.HTTP_OK) {
						throw new IOException("http " + url);
					}
					file.getParentFile().mkdirs();
					InputStream in = c.getInputStream();
					OutputStream out = new FileOutputStream(temp);
					try {
						byte[] buffer = new byte[8192];
						int n;
						while (!cancelFlag && (n = in.read(buffer)) != -1) {
							out.write(buffer, 0, n);
						}
					} finally {
						out.close();
						in.close();
					}
					// A cancel during the read loop ends it early, so the partial file is deleted
					// rather than renamed.
					if (cancelFlag || !temp.renameTo(file)) {
						throw new IOException("not saved:" + path);
					}
				} catch (IOException e) {
					LogUtil.log("THttp:" + e);
					temp.delete();
					// A cancelled download is not reported as an error, so the caller sees
					// ErrorNone and must rely on its own cancel flag.
					if (!cancelFlag) {
						errorStatus = ErrorFailed;
					}
				} finally {
					if (c != null) {
						c.disconnect();
					}
					// Cleared last, after the file is in place or deleted, so busy being false
					// means the outcome is final.
					busy = false;
				}
			}
		}).start();
	}

	public boolean isBusy()
	{
		return busy;
	}

	// 取ってくるのをやめる。途中のファイルは残さず、エラーにもしない
	public void cancel(boolean flag)
	{
		cancelFlag = true;
		HttpURLConnection c = connection;
		if (c != null) {
			c.disconnect();
		}
	}

	public int getErrorStatus()
	{
		return errorStatus;
	}

	public void clearErrorStatus()
	{
		errorStatus = ErrorNone;
	}
}
