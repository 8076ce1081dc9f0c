/*
 * Splits a message string into characters for drawing, one TCharacter per call, carrying colour,
 * wait, pitch and an optional image name. The constructor peels off a leading bracketed name and
 * starts reading after it; setDefaultStringIndex rewinds so the name is also emitted, flagged as
 * name characters. Escape sequences either change state and are consumed silently (colour, wait)
 * or produce a single special character (heart, newline, image character).
 */
package net.torrario.avg.promia_gp;

import android.graphics.Color;

/**
 * メッセージの文字列を1文字ずつ取り出す。エスケープ \c0xAARRGGBB (色), \wN (待ち), \h (ハート),
 * \n (改行), \02 (外字 exch002 の U+5916) を解釈し、外字は画像名を付けて返す。先頭の【名前】は名前欄に出すので、通常は飛ばす。
 */
class TString
{
	/**
	 * Each character here is drawn as the image at the same index in ExCharacterImages, so both
	 * must stay the same length and order.
	 */
	private static final String ExCharacters = "\u2015\u2026\uff5e\uff03\uff20\uff04\u201d";
	private static final String[] ExCharacterImages = { "exch007", "exch008", "exch009",
		"exch003", "exch004", "exch006", "exch005" };

	private String text;
	private int index;
	private int color;
	private int fontSize;
	private String name;
	/**
	 * Both brackets count toward nameEnd, plus one real newline right after the closing bracket if
	 * present.
	 */
	private int nameEnd;	// 【名前】の次 (改行を含む)

	TString(String text, int fontSize)
	{
		this(text, Color.WHITE, fontSize);
	}

	TString(String text, int color, int fontSize)
	{
		this.text = (text == null) ? "" : text;
		this.color = color;
		this.fontSize = fontSize;
		name = "";
		nameEnd = 0;
		// For text starting with 【太郎】 and a newline, p = 3, the name is 太郎 and nameEnd = 5, so
		// reading starts at the first message character.
		if (this.text.startsWith("【")) {
			int p = this.text.indexOf('】');
			// A closing bracket missing from the text leaves the name empty and the whole text as
			// message.
			if (p > 0) {
				name = this.text.substring(1, p);
				nameEnd = p + 1;
				if (this.text.startsWith("\n", nameEnd)) {
					nameEnd++;
				}
			}
		}
		index = nameEnd;
	}

	// 名前を含めて最初から取り出す
	public void setDefaultStringIndex()
	{
		index = 0;
	}

	public String getName()
	{
		return name;
	}

	// 名前欄の幅。fixed のときは11文字分より狭くしない
	public int getNameWidth(boolean fixed)
	{
		if (name.length() == 0) {
			return 0;
		}
		int width = 0;
		for (int i = 0; i < name.length(); i++) {
			width += pitch(name.charAt(i));
		}
		// With fixed set, a font size of 24 pads the two-character name 太郎 from 48 to 24 * 11 =
		// 264.
		if (fixed && width < fontSize * 11) {
			width = fontSize * 11;
		}
		return width;
	}

	private int pitch(char c)
	{
		// Characters TF.isHankaku accepts advance by half the font size, all others by the full
		// size.
		return TF.isHankaku(c) ? fontSize / 2 : fontSize;
	}

	// 次の文字。終わりは null
	public TCharacter getCharacter()
	{
		// wait starts at zero on each call, so a \w value applies only to the one character this
		// call returns.
		int wait = 0;
		while (index < text.length()) {
			char c = text.charAt(index);
			if (c == '\\' && index + 1 < text.length()) {
				char e = text.charAt(index + 1);
				// \c0xAARRGGBB is exactly 12 characters; the 8 hex digits are parsed as a long so
				// values like FF000000 do not overflow before the cast back to an ARGB int.
				if (e == 'c' && text.startsWith("0x", index + 2) && index + 12 <= text.length()) {
					// The new colour stays in effect for every later character until another
					// colour escape.
					color = (int) Long.parseLong(text.substring(index + 4, index + 12), 16);
					index += 12;
					continue;
				} else if (e == 'w') {
					int p = index + 2;
					while (p < text.length() && Character.isDigit(text.charAt(p))) p++;
					// Reads the run of digits after \w and leaves index on the first non-digit,
					// which is then handled by the loop.
					wait = TF.strToInt(text.substring(index + 2, p));
					index = p;
					continue;
				} else if (e == 'h') {
					index += 2;
					return make('\u2665', wait, false);
				} else if (e == 'n') {
					index += 2;
					return make('\n', wait, false);
				} else if (text.startsWith("02", index + 1)) {
					index += 3;
					TCharacter ch = make('\u5916', wait, false);
					ch.excharacter = "exch002";
					return ch;
				}
			}
			// A backslash that matches no escape, or ends the text, falls through and is returned
			// as itself.
			index++;
			// isName is true only for characters up to nameEnd, which are reached only after
			// setDefaultStringIndex.
			return make(c, wait, index <= nameEnd);
		}
		return null;
	}

	private TCharacter make(char c, int wait, boolean isName)
	{
		TCharacter ch = new TCharacter();
		ch.character = c;
		ch.color = color;
		ch.wait = wait;
		ch.pitch = pitch(c);
		int ex = ExCharacters.indexOf(c);
		// Characters not in ExCharacters get an empty image name; the \02 path overwrites this
		// afterwards.
		ch.excharacter = (ex < 0) ? "" : ExCharacterImages[ex];
		ch.isName = isName;
		return ch;
	}
}
