package net.torrario.avg.promia_gp;

// ゲームごとの設定
class Settings
{
	public int		globalFlagSize		= 100;
	public int		selectFlagSize		= 100;
	public int		albumFlagSize		= 1000;
	public int		memoryFlagSize		= 100;
	public int		kidokuFlagSize		= 10000;
	public int		localFlagSize		= 100;		// f フラグ
	public int		localFlagSize2		= 100;		// w フラグ (f の後ろ)

	public boolean	adultMode			= false;
	public boolean	fileExtIsImg		= false;	// 画像の拡張子を .img にする
	public int		packDataType		= 0;		// 画像のフォルダの分け方
	public int		scriptLoadType		= 0;		// ロードの再開位置 (0 = テキストの先頭)
	public int		staffRollColor		= 0xffffffff;

	public boolean	TitleBgFlagNumUse	= false;	// タイトル画像をグローバルフラグで変える
	public int		TitleBgFlagNum		= 0;
	public boolean	TitleBgmFlagNumUse	= false;	// タイトルBGMをグローバルフラグで変える
	public int		TitleBgmFlagNum		= 0;
	public boolean	TitleSeFlagNumUse	= false;	// タイトルの効果音をグローバルフラグで変える
	public int		TitleSeFlagNum		= 0;

	public boolean	titleHelp			= true;		// 起動して最初のタイトルでヘルプを出す (テストは消す)

	public String	serverUrl			= "http://127.0.0.1:8080/";	// ゲームサーバー
}
