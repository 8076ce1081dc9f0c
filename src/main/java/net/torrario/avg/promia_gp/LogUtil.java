/*
 * Writes debug-level log lines tagged with the application ID, in debug builds only.
 */
package net.torrario.avg.promia_gp;

import android.util.Log;

// デバッグビルドだけのログ
class LogUtil
{
	public static void log(String message)
	{
		if (BuildConfig.DEBUG) {
			Log.d(BuildConfig.APPLICATION_ID, message);
		}
	}
}
