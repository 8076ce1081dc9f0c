/*
 * Keeps one purchase flag on disk. The constructor reads a single boolean from the app's private
 * file, and save writes it back; a missing or unreadable file leaves bought false.
 */
package net.torrario.avg.promia_gp;

import android.content.Context;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

// 購入の状態 (アプリの files フォルダに保存し、起動時に読む)
class Authentication
{
	private static final String FileName = "authentication.dat";

	private Avg avg;

	Authentication(Context context)
	{
		avg = (Avg) context;
		try {
			DataInputStream in = new DataInputStream(avg.openFileInput(FileName));
			try {
				bought = in.readBoolean();
			} finally {
				in.close();
			}
		} catch (IOException e) {
		}
	}

	public boolean bought;

	public void save()
	{
		try {
			// MODE_PRIVATE replaces the file on each save, so it only ever holds the latest flag.
			DataOutputStream out = new DataOutputStream(avg.openFileOutput(FileName, Context.MODE_PRIVATE));
			try {
				out.writeBoolean(bought);
			} finally {
				out.close();
			}
		} catch (IOException e) {
		}
	}
}
