/*
 * Extracts the last segment after '/', with or without its extension; a dot before the last slash
 * is ignored, so "a.b/c" gives "c" from getName.
 */
package net.torrario.avg.promia_gp;

/**
 * ファイルパスユーティリティクラス
 */
class FilePath
{
	// 拡張子を除いたファイル名の取得
	public static String getName(String path)
	{
		int start = path.lastIndexOf('/');
		int end = path.lastIndexOf('.');
		if(start == -1) start = 0;
		else start += 1;

		if(end < start) end = path.length();

		return path.substring(start, end);
	}

	// 拡張子付きファイル名の取得
	public static String getNameExt(String path)
	{
		int start = path.lastIndexOf('/');
		if(start == -1) start = 0;
		else start += 1;

		return path.substring(start);
	}

}
