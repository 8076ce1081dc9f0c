/*
 * Resolves game assets by name or path and reads and writes save data under the app's files
 * folder. A bare name is a drawable resource, while a path goes through open, which prefers a
 * downloaded copy in the files folder over the bundled asset. Scripts and texts come back as line
 * lists, single saves as serialized objects, and the global data as a GlobalData sized from the
 * settings. Read failures generally come back as null or defaults and write failures are only
 * logged or ignored, so callers must handle null rather than exceptions.
 */
package net.torrario.avg.promia_gp;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * 画像、スクリプト、テキストとセーブデータの読み書き。
 * 名前だけのものはリソース (drawable)、パスはゲームデータのファイルで、アプリの files フォルダ
 * (THttp が取ってきたもの) を見てから assets/ を見る。
 */
class TStorage
{
	private static final String GlobalDataFileName = "global.dat";
	private static final String GlobalDataId = "promia_gp";

	private Avg avg;
	private BitmapFactory.Options options;

	TStorage(Context context)
	{
		avg = (Avg) context;
		// With inScaled off, bitmaps keep their stored pixel size whatever the screen density, so
		// they match the 800x480 canvas coordinates; ARGB_8888 keeps full alpha.
		options = new BitmapFactory.Options();
		options.inScaled = false;
		options.inPreferredConfig = Bitmap.Config.ARGB_8888;
	}

	// ゲームデータのファイルを開く。なければ null
	public InputStream open(String path)
	{
		try {
			// A file in the files folder shadows the asset of the same path, which lets downloaded
			// data replace bundled data.
			File file = new File(avg.getFilesDir(), path);
			if (file.isFile()) {
				return new FileInputStream(file);
			}
			return avg.getAssets().open(path);
		} catch (IOException e) {
			// Both a missing asset and any other I/O error end here as null.
			return null;
		}
	}

	public Bitmap loadImage(String name)
	{
		if (name == null) {
			return null;
		}
		// A name without a slash is looked up as a drawable; getIdentifier returns 0 when no such
		// resource exists.
		if (name.indexOf('/') < 0) {
			int id = avg.getResources().getIdentifier(name, "drawable", avg.getPackageName());
			return (id == 0) ? null : BitmapFactory.decodeResource(avg.getResources(), id, options);
		}
		InputStream in = open(name);
		if (in == null) {
			return null;
		}
		try {
			return BitmapFactory.decodeStream(in, null, options);
		} finally {
			// The stream is closed even when decoding fails; decodeStream itself returns null for
			// data it cannot decode.
			close(in);
		}
	}

	public List<String> loadScript(String path)
	{
		InputStream in = open(path);
		if (in == null) {
			return null;
		}
		List<String> lines = new ArrayList<String>();
		try {
			// Lines are read as UTF-8 with line endings stripped; an empty file gives an empty
			// list, not null.
			BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
			String line;
			while ((line = reader.readLine()) != null) {
				lines.add(line);
			}
		} catch (IOException e) {
			// A read error drops the partly read lines, so the caller sees the same null as for a
			// missing file.
			return null;
		} finally {
			close(in);
		}
		return lines;
	}

	// テキスト (text/NAME.txt) の行
	public List<String> loadText(String name)
	{
		return loadScript("text/" + name + ".txt");
	}

	// 0 = ある
	public int isFileExistsPack(String path)
	{
		InputStream in = open(path);
		if (in == null) {
			return 1;
		}
		close(in);
		return 0;
	}

	public boolean checkFile(String name)
	{
		return isFileExistsPack(name) == 0;
	}

	public void putStorageJpeg(String name, Bitmap bitmap)
	{
		try {
			FileOutputStream out = new FileOutputStream(new File(avg.getFilesDir(), name));
			try {
				// JPEG at quality 90; an I/O error is swallowed, so the caller gets no sign of
				// failure.
				bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
			} finally {
				out.close();
			}
		} catch (IOException e) {
		}
	}

	// セーブデータを書く (save/ のフォルダはここで作る)
	public void putStorageObject(String name, Object object)
	{
		File file = new File(avg.getFilesDir(), name);
		// Creates the parent folders (for example save/) so a first save into a new folder
		// succeeds.
		file.getParentFile().mkdirs();
		try {
			ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file));
			try {
				out.writeObject(object);
			} finally {
				out.close();
			}
		} catch (IOException e) {
			LogUtil.log("putStorageObject:" + e);
		}
	}

	// セーブデータを読む。ない、読めない時は null
	public Object getStorageObject(String name)
	{
		File file = new File(avg.getFilesDir(), name);
		if (!file.isFile()) {
			return null;
		}
		try {
			ObjectInputStream in = new ObjectInputStream(new FileInputStream(file));
			try {
				return in.readObject();
			} finally {
				in.close();
			}
		} catch (Exception e) {
			LogUtil.log("getStorageObject:" + e);
			return null;
		}
	}

	// グローバルデータを作り、保存されていれば読み込む
	public GlobalData loadGlobalData()
	{
		Settings s = avg.settings;
		// The object is built with sizes from the settings before any file is read, so a missing
		// or unreadable file still yields usable default data.
		GlobalData data = new GlobalData(GlobalDataId, s.globalFlagSize, s.selectFlagSize,
				s.albumFlagSize, s.memoryFlagSize, s.kidokuFlagSize, TTitleMenu.MenuBufferCount);
		File file = new File(avg.getFilesDir(), GlobalDataFileName);
		if (file.isFile()) {
			try {
				ObjectInputStream in = new ObjectInputStream(new FileInputStream(file));
				try {
					data.load(avg, in);
				} finally {
					in.close();
				}
			} catch (Exception e) {
				// A failed load is only logged, and the same object is returned with whatever load
				// had done to it before the error.
				LogUtil.log("loadGlobalData:" + e);
			}
		}
		return data;
	}

	public void saveGlobalData()
	{
		try {
			// Overwrites global.dat with avg.globaldata, so that field must be set before this is
			// called.
			ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(new File(avg.getFilesDir(), GlobalDataFileName)));
			try {
				avg.globaldata.save(out);
			} finally {
				out.close();
			}
		} catch (IOException e) {
			LogUtil.log("saveGlobalData:" + e);
		}
	}

	/**
	 * Closing errors are ignored because the data has already been read or probed.
	 */
	private static void close(InputStream in)
	{
		try {
			in.close();
		} catch (IOException e) {
		}
	}
}
