/*
 * Shared helpers for parsing space-separated script text and for drawing a bitmap that may be
 * absent.
 */
package net.torrario.avg.promia_gp;

import android.graphics.Bitmap;
import android.graphics.Canvas;

// 共通の関数
class TF
{
	// 10進数または 0x で始まる16進数を整数にする。数字がなければ 0
	public static int strToInt(String s)
	{
		// Leading spaces or tabs and one sign are accepted, and parsing stops at the first
		// character that is not a digit in the radix, so " -0x1Fz" gives -31 and "12ab" gives 12.
		int pos = skipSpace(s, 0);
		boolean minus = false;
		if (pos < s.length() && (s.charAt(pos) == '-' || s.charAt(pos) == '+')) {
			minus = s.charAt(pos) == '-';
			pos++;
		}
		int radix = 10;
		if (s.startsWith("0x", pos) || s.startsWith("0X", pos)) {
			radix = 16;
			pos += 2;
		}
		long value = 0;
		for (; pos < s.length(); pos++) {
			int d = Character.digit(s.charAt(pos), radix);
			if (d < 0) break;
			value = value * radix + d;
		}
		// The long is narrowed to int, so values outside the int range wrap.
		return (int) (minus ? -value : value);
	}

	// 空白とタブを飛ばした位置
	public static int skipSpace(String s, int pos)
	{
		while (pos < s.length() && (s.charAt(pos) == ' ' || s.charAt(pos) == '\t')) pos++;
		return pos;
	}

	// 次の空白かタブまでの位置
	public static int skipWord(String s, int pos)
	{
		while (pos < s.length() && s.charAt(pos) != ' ' && s.charAt(pos) != '\t') pos++;
		return pos;
	}

	public static void DrawBitmap(Canvas canvas, Bitmap bitmap, int x, int y)
	{
		if (bitmap != null) canvas.drawBitmap(bitmap, x, y, null);
	}

	// 半角文字か
	public static boolean isHankaku(char c)
	{
		// Every character below 0x100 and the halfwidth katakana block U+FF61 to U+FF9F count as
		// half width.
		return c < 0x100 || (c >= '\uff61' && c <= '\uff9f');
	}
}
