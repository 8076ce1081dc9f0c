/*
 * Holds everything a save slot stores: seven image layers, the script state and the local flags,
 * serialized together. The nested classes are inner classes, so each carries its enclosing
 * LocalData, which is Serializable too.
 */
package net.torrario.avg.promia_gp;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * プレイ中のデータ (セーブスロットの中身)
 */
class LocalData implements Serializable
{
	/**
	 * Saved slots deserialize only while this value matches the one they were written with.
	 */
	private static final long serialVersionUID = 1;

	public ImageData[]	image;		// 0 = 背景, 1-6 = CG
	public ScriptData	script;
	public Flags		flags;

	LocalData(int localFlagSize)
	{
		// Seven entries, matching the seven TCanvas layers: CG slot n is layer n + 1.
		image = new ImageData[7];
		for (int i = 0; i < image.length; i++) {
			image[i] = new ImageData();
		}
		script = new ScriptData();
		// The size passed in is the f and w counts added together by Avg.
		flags = new Flags(localFlagSize);
	}

	// 画像レイヤー
	class ImageData implements Serializable
	{
		private static final long serialVersionUID = 1;

		private String	fileName;
		private int		color;
		private boolean	visible;
		private int		x, y;
		/**
		 * New layers start at alpha 255 and scale 100; the other fields start at zero, false or
		 * null.
		 */
		private int		alpha = 255;
		private int		scale = 100;
		private boolean	center;
		private int		priority;

		public String getFileName() { return fileName; }
		public void setFileName(String fileName) { this.fileName = fileName; }
		public int getColor() { return color; }
		public void setColor(int color) { this.color = color; }
		public boolean getVisible() { return visible; }
		public void setVisible(boolean visible) { this.visible = visible; }
		public int getX() { return x; }
		public int getY() { return y; }
		public void setX(int x) { this.x = x; }
		public void setY(int y) { this.y = y; }
		public void setXY(int x, int y) { this.x = x; this.y = y; }
		public void addX(int x) { this.x += x; }
		public void addY(int y) { this.y += y; }
		public void addXY(int x, int y) { this.x += x; this.y += y; }
		public int getAlpha() { return alpha; }
		public void setAlpha(int alpha) { this.alpha = alpha; }
		public int getScale() { return scale; }
		public void setScale(int scale) { this.scale = scale; }
		public boolean getCenter() { return center; }
		public void setCenter(boolean center) { this.center = center; }
		public int getPriority() { return priority; }
		public void setPriority(int priority) { this.priority = priority; }
	}

	// スクリプトの状態
	class ScriptData implements Serializable
	{
		private static final long serialVersionUID = 1;

		private ScriptStatus	status;
		private String			message;
		private String			voice;
		private String			bgm;
		private int				bgmFade;
		private String			faceFileName;
		private int				faceX, faceY;
		private int				fontSize;
		private int				fontSizeDefault;
		private int				frameImage;
		private int				messageMode;
		private String			saveTitle;
		private boolean			autoSave;
		private ArrayList<ScriptStatus> stack;

		ScriptData()
		{
			// Shares its reset with initialize, so a new slot and a cleared one start alike.
			initialize();
		}

		public void initialize()
		{
			status = new ScriptStatus();
			message = "";
			voice = null;
			bgm = null;
			bgmFade = 0;
			// "clear" is the same face name that Avg.cleanScript passes to the message window.
			faceFileName = "clear";
			faceX = faceY = 0;
			// fontSizeDefault is still 0 in the constructor, so fontSize is 0 until
			// setFontSizeDefault is followed by another initialize.
			fontSize = fontSizeDefault;
			frameImage = 0;
			messageMode = 0;
			saveTitle = "";
			autoSave = true;
			// A new list drops every pending return point.
			stack = new ArrayList<ScriptStatus>();
		}

		public ScriptStatus getStatus() { return status; }
		public String getMessage() { return message; }
		public void setMessage(String message) { this.message = message; }
		public String getVoice() { return voice; }
		public void setVoice(String voice) { this.voice = voice; }

		public void setBGM(String bgm, int fade)
		{
			this.bgm = bgm;
			this.bgmFade = fade;
		}

		public String getBGM() { return bgm; }
		public int getBGMFade() { return bgmFade; }
		public String getFaceFileName() { return faceFileName; }
		public void setFaceFileName(String faceFileName) { this.faceFileName = faceFileName; }
		public int getFaceX() { return faceX; }
		public int getFaceY() { return faceY; }
		public void setFaceX(int faceX) { this.faceX = faceX; }
		public void setFaceY(int faceY) { this.faceY = faceY; }
		public int getFontSize() { return fontSize; }
		public void setFontSize(int fontSize) { this.fontSize = fontSize; }
		public void setFontSizeDefault(int size) { this.fontSizeDefault = size; }
		public void setFrameImage(int frameImage) { this.frameImage = frameImage; }
		public int getFrameType() { return frameImage; }

		// メッセージ枠, 名前欄の左, 中, 右の画像名
		public String[] getFrameImage()
		{
			// With frameImage 2 this gives "frame2", "namel2", "namec2" and "namer2".
			return new String[] { "frame" + frameImage, "namel" + frameImage, "namec" + frameImage, "namer" + frameImage };
		}

		public int getMessageMode() { return messageMode; }
		public void setMessageMode(int messageMode) { this.messageMode = messageMode; }
		public String getSaveTitle() { return saveTitle; }
		public void setSaveTitle(String saveTitle) { this.saveTitle = saveTitle; }
		public boolean getAutoSave() { return autoSave; }
		public void setAutoSave(boolean autoSave) { this.autoSave = autoSave; }

		// call のスタック
		public void pushStack(ScriptStatus ss)
		{
			// Stores the given object itself, so later changes to it show in the stack.
			stack.add(ss);
		}

		public ScriptStatus popStack()
		{
			// Removes the last pushed entry; on an empty stack ArrayList throws
			// IndexOutOfBoundsException.
			return stack.remove(stack.size() - 1);
		}
	}

	// ローカルフラグ (f, w)
	class Flags implements Serializable
	{
		private static final long serialVersionUID = 1;

		private int[] local;

		Flags(int size)
		{
			// All flags start at zero.
			local = new int[size];
		}

		public void initialize()
		{
			// Keeps the size and zeroes every flag.
			local = new int[local.length];
		}

		/**
		 * An index outside the array throws ArrayIndexOutOfBoundsException.
		 */
		public int getLocalFlag(int index) { return local[index]; }
		public void setLocalFlag(int index, int flag) { local[index] = flag; }
	}
}
