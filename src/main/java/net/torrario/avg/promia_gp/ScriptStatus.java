/*
 * Script position kept in save data: a name without extension, a line counter, and a second name
 * that Avg's load start uses instead of name when it is set.
 */
package net.torrario.avg.promia_gp;

import java.io.Serializable;

// スクリプトの位置 (ファイル名と行)
class ScriptStatus implements Serializable
{
	private static final long serialVersionUID = 1;

	public String	name;		// 拡張子なしのファイル名
	public int		counter;	// 行
	public String	name2;		// セーブポイントのファイル名

	public String getName()
	{
		return name;
	}

	// "script/NAME.src" も "NAME" も受ける
	public void setName(String path)
	{
		name = (path == null) ? null : FilePath.getName(path);
	}

	public void setName2(String path)
	{
		name2 = (path == null) ? null : FilePath.getName(path);
	}

	public void setCounter(int counter)
	{
		this.counter = counter;
	}
}
