package net.torrario.avg.promia_gp;

/**
 * ファイルパスユーティリティクラス
 */
class FilePath
{
	// 拡張子を除いたファイル名の取得
	public static String getName(String path)
	{
		int i1 = path.lastIndexOf('/');
		int i2 = path.lastIndexOf('.');
		if(i1 == -1) i1 = 0;
		else i1 += 1;

		if(i2 < i1) i2 = path.length();

		// Example: "img/bg01.png" gives "bg01", and a name with no dot keeps its whole tail.
		return path.substring(i1, i2);
	}

	// 拡張子付きファイル名の取得
	public static String getNameExt(String path)
	{
		int i1 = path.lastIndexOf('/');
		if(i1 == -1) i1 = 0;
		else i1 += 1;

		return path.substring(i1);
	}

}
