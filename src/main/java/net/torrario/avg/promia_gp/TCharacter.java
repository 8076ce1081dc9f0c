package net.torrario.avg.promia_gp;

// TString が返す1文字
class TCharacter
{
	public char		character;
	public int		color;
	public int		wait;			// この文字の後の待ち
	public int		pitch;			// 文字幅
	public String	excharacter;	// 外字の画像名 ("" = 通常の文字)
	public boolean	isName;			// 【名前】の文字
}
