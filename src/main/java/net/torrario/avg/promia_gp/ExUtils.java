/*
 * Rewrites script text for Html.fromHtml: colour and wait commands are dropped, \h becomes a
 * heart, line breaks become br tags, and listed characters become img tags naming drawables.
 */
package net.torrario.avg.promia_gp;

/**
 * 拡張機能のユーティリティクラス
 */
public class ExUtils
{
	// 拡張タグテキストの変換
	public static String convertTag(String text)
	{
		// 無視するコマンド
		text = text.replaceAll("\\\\c0x[0-9a-f]{8}", "");	// 文字色コマンド
		text = text.replaceAll("\\\\w[0-9]*", "");	// 表示ウエイトコマンド

		// 変換するコマンド
    	text = text.replaceAll("\\\\h", "♥");	// ハートマーク

    	// 変換するコマンド（画像）
    	text = text.replaceAll("\\n", "<br />");
    	// Real newlines are replaced first, then the two-character backslash-n escape.
    	text = text.replaceAll("\\\\n", "<br />");

    	text = text.replaceAll("\\\\02", "<img src=\"exch002\" />");
    	text = text.replaceAll("＃", "<img src=\"exch003\" />");
    	text = text.replaceAll("＠", "<img src=\"exch004\" />");
    	text = text.replaceAll("”", "<img src=\"exch005\" />");
    	text = text.replaceAll("＄", "<img src=\"exch006\" />");

		return text;
	}
}
