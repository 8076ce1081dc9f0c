/*
 * Holds save-wide system data: an identifier string, an Environment of player settings, and Flags
 * with int arrays for global and select flags plus bit arrays for title menu, album, memory and
 * kidoku flags. The constructor fills defaults; save writes the id, the environment and six flag
 * arrays as separate objects, and load must read them back in that same order. After loading, the
 * flag arrays are resized to the sizes held by the Avg activity's settings, so a save made with
 * other sizes keeps its leading flags. Bit arrays pack eight flags per byte, addressed by index.
 */
package net.torrario.avg.promia_gp;

import android.content.Context;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * システムデータ
 */
class GlobalData extends TData implements Serializable
{
	private static final long serialVersionUID = 1;

	private String	id;             //シグニチャ(セーブファイルの識別)
	public Environment environment;
	public Flags flags;

	public GlobalData(String id,
			int globalFlagSize, int selectFlagSize,
			int albumFlagSize, int memoryFlagSize, int kidokuFlagSize, int titleMenuFlagSize)
	{
		this.id = id;             //シグニチャ(セーブファイルの識別)

		environment = new Environment();
		// Defaults for a new save: both speeds 1 of the range 0 to 2, volumes 50, skip and
		// vibration off, effects, voice and voice cut on.
		environment.setMessageSpeed(1);
		environment.setAutoSpeed(1);
		environment.setSkipMode(false);
		environment.setEffectMode(true);
		environment.setVibrationMode(false);
		environment.setBGMVolume(50);
		environment.setSEVolume(50);
		environment.setVoiceVolume(50);
		environment.setVersion(2);
		environment.setVoiceMode(true);
		environment.setVoiceCut(true);
		environment.setStoreMode(0);

		// Sizes are flag counts; the bit arrays get count/8 + 16 bytes, as Flags computes.
		flags = new Flags(globalFlagSize, selectFlagSize, albumFlagSize, memoryFlagSize, kidokuFlagSize, titleMenuFlagSize);
	}

	// 保存
	public void save(ObjectOutputStream out) throws IOException
	{
		// The order of these writes is the file format; load reads the same objects in the same
		// order, so both must change together.
		out.writeObject(id);
		out.writeObject(environment);
		out.writeObject(flags.global);
		out.writeObject(flags.select);
		out.writeObject(flags.titlemenu);
		out.writeObject(flags.album);
		out.writeObject(flags.memory);
		out.writeObject(flags.kidoku);
	}

	// データサイズの変更と復元
	public void load(Context context, ObjectInputStream in)
			throws IOException, ClassNotFoundException
	{
		boolean result;

		result = ((String)in.readObject()).equals(id);

		// The context must be the Avg activity, since its settings supply the sizes for the resize
		// below.
		Avg avg = (Avg)context;
		result = avg.debugFlag;
		environment = (Environment)in.readObject();
		flags.global = (int[])in.readObject();
		flags.select = (int[])in.readObject();
		flags.titlemenu = (byte[])in.readObject();
		flags.album = (byte[])in.readObject();
		flags.memory = (byte[])in.readObject();
		// Until the resize, each array has whatever length the save held; the title menu target is
		// TTitleMenu.MenuBufferCount rather than a settings value.
		flags.kidoku = (byte[])in.readObject();

		// 読み込んだフラグ配列を現在の設定サイズに合わせる
		flags.resize(avg.settings.globalFlagSize, avg.settings.selectFlagSize,
				avg.settings.albumFlagSize, avg.settings.memoryFlagSize, avg.settings.kidokuFlagSize,
				TTitleMenu.MenuBufferCount);
	}

	// フラグ関係のデータ
	public class Flags implements Serializable
	{
		private static final long serialVersionUID = 1;

		private int[] 	global ;
		private int[] 	select;
		private byte[] 	titlemenu;	//タイトル画面のフラグ
		private byte[] 	album;
		private byte[] 	memory;
		private byte[] 	kidoku;		//一度読んだテキストかを保存するフラグ

		Flags(int globalFlagSize, int selectFlagSize,
				int albumFlagSize, int memoryFlagSize, int kidokuFlagSize, int titleMenuFlagSize)
		{
			global 		= new int[globalFlagSize];
			select 		= new int[selectFlagSize];
			// One flag per bit plus 16 spare bytes: 100 album flags give 100/8 + 16 = 28 bytes.
			titlemenu 	= new byte[titleMenuFlagSize / 8 + 16];
			album 		= new byte[albumFlagSize / 8 + 16];
			memory 		= new byte[memoryFlagSize / 8 + 16];
			kidoku 		= new byte[kidokuFlagSize / 8 + 16];
		}

		// フラグの再設定
		public void resize(
				int globalFlagSize, int selectFlagSize,
				int albumFlagSize, int memoryFlagSize, int kidokuFlagSize, int titleMenuFlagSize)
		{
			// Uses the same count/8 + 16 formula as the constructor, so an array already at the
			// matching length is kept and only differing ones are copied.
			global 		= resizeInteger(global, 	globalFlagSize);
			select		= resizeInteger(select, 	selectFlagSize);
			titlemenu 	= resizeByte(titlemenu, 	titleMenuFlagSize / 8 + 16);
			album 		= resizeByte(album, 		albumFlagSize / 8 + 16);
			memory 		= resizeByte(memory, 		memoryFlagSize / 8 + 16);
			kidoku 		= resizeByte(kidoku, 		kidokuFlagSize / 8 + 16);
		}

		// 整数型配列のリサイズ
		private int[] resizeInteger(int[] buff, int size)
		{
			// A matching length returns the same array object, not a copy.
			if(buff.length == size)
			{
				return buff;
			}
			int[] newbuff = new int[size];
			// Copies the shorter length: shrinking drops trailing values, growing leaves new slots
			// at 0.
			int length = size > buff.length ? buff.length : size;
			for(int i = 0; i < length; i++)
			{
				newbuff[i] = buff[i];
			}
			return newbuff;
		}

		// バイト型配列のリサイズ
		private byte[] resizeByte(byte[] buff, int size)
		{
			if(buff.length == size)
			{
				return buff;
			}
			byte[] newbuff = new byte[size];
			int length = size > buff.length ? buff.length : size;
			for(int i = 0; i < length; i++)
			{
				newbuff[i] = buff[i];
			}
			return newbuff;
		}

		// フラグの判定
		private boolean getFlag(byte[] buff, int index)
		{
			// Byte index>>3, bit index&7: flag 13 is bit 5 of byte 1.
			return (buff[index >> 3] & (1 << (index & 7))) != 0;
		}

		// フラグの設定
		private void setFlag(byte[] buff, int index, boolean flag)
		{
			if(flag)
			{
				buff[index >> 3] |=  (1 << (index & 7));
			}
			else
			{
				// ANDing with the inverted mask clears one bit and leaves the other seven in the
				// byte untouched.
				buff[index >> 3] &= ~(1 << (index & 7));
			}
		}

		// 通常フラグの判定
		public int getGlobalFlag(int index)
		{
			// Global and select slots hold whole int values, unlike the bit flags below.
			return global[index];
		}

		// 通常フラグの設定
		public void setGlobalFlag(int index, int flag)
		{
			global[index] = flag;
		}

		// 選択フラグの判定
		public int getSelectFlag(int index)
		{
			return select[index];
		}

		// 選択フラグの設定
		public void setSelectFlag(int index, int flag)
		{
			select[index] = flag;
		}

		// 選択フラグの追加
		public void addSelectFlag(int index, int flag)
		{
			// ORs in bit number flag, keeping bits set earlier: flag 3 adds 8 to the slot.
			select[index] |= 1 << flag;
		}

		// アルバムフラグの判定
		public boolean getAlbumFlag(int index)
		{
			return getFlag(album, index);
		}

		// アルバムフラグの設定
		public void setAlbumFlag(int index, boolean flag)
		{
			setFlag(album, index, flag);
		}

		// メモリーフラグの判定
		public boolean getMemoryFlag(int index)
		{
			return getFlag(memory, index);
		}

		// メモリーフラグの設定
		public void setMemoryFlag(int index, boolean flag)
		{
			setFlag(memory, index, flag);
		}

		// 既読フラグの判定
		public boolean getKidokuFlag(int index)
		{
			return getFlag(kidoku, index);
		}

		// 既読フラグの設定
		public void setKidokuFlag(int index, boolean flag)
		{
			setFlag(kidoku, index, flag);
		}

		// タイトルメニューフラグの判定
		public boolean getTitleMenuFlag(int index)
		{
			return getFlag(titlemenu, index);
		}

		// タイトルメニューフラグの設定
		public void setTitleMenuFlag(int index, boolean flag)
		{
			setFlag(titlemenu, index, flag);
		}

	}

	// システム環境
	public class Environment implements Serializable
	{
	    private static final long serialVersionUID = 1;

		/**
		 * These counts bound the cycling speeds: the inc methods step 0, 1, 2 and wrap back to 0.
		 */
		private static final int MessageSpeedCount = 3;	//テキストの表示速度
		private static final int AutoSpeedCount = 3;	//オートモードのテキストの表示速度
		private int		autoSpeed;
		private boolean	effectMode;
		private boolean	skipMode;
		private int		messageSpeed;
		private boolean	vibrationMode;
		private boolean	voiceCut;
		private boolean	voiceMode;
		private int		bgmVolume;
		private int		seVolume;
		private int		voiceVolume;
		private int		version;
		private int		storeMode;
		private int		downloadedFiles;	//ダウンロード済のファイル

		public void setMessageSpeed(int messageSpeed)
		{
			this.messageSpeed = messageSpeed;
		}

		public void incMessageSpeed()
		{
			// Pre-increment then wrap: from 2 the speed becomes 3, reaches the count and resets to
			// 0.
			if(++messageSpeed >= MessageSpeedCount)
	        {
	            messageSpeed = 0;
	        }
		}

		public int getMessageSpeed()
		{
			return messageSpeed;
		}

		public void setAutoSpeed(int autoSpeed)
		{
			this.autoSpeed = autoSpeed;
		}

		public void incAutoSpeed()
		{
			// Same wrap as message speed, bounded by AutoSpeedCount.
			if(++autoSpeed >= AutoSpeedCount)
	        {
	            autoSpeed = 0;
	        }
		}

		public int getAutoSpeed()
		{
			return autoSpeed;
		}

		public void setSkipMode(boolean skipMode)
		{
			this.skipMode = skipMode;
		}

		public boolean getSkipMode()
		{
			return skipMode;
		}

		public void setEffectMode(boolean effectMode)
		{
			this.effectMode = effectMode;
		}

		public boolean getEffectMode()
		{
			return effectMode;
		}

		public void setVibrationMode(boolean vibrationMode)
		{
			this.vibrationMode = vibrationMode;
		}

		public boolean getVibrationMode()
		{
			return vibrationMode;
		}

		public void setBGMVolume(int volume)
		{
			this.bgmVolume = volume;
		}

		public int getBGMVolume()
		{
			return bgmVolume;
		}

		public void setSEVolume(int volume)
		{
			this.seVolume = volume;
		}

		public int getSEVolume()
		{
			return seVolume;
		}

		public void setVoiceVolume(int volume)
		{
			this.voiceVolume = volume;
		}

		public int getVoiceVolume()
		{
			return voiceVolume;
		}

		public void setVersion(int version)
		{
			this.version = version;
		}

		public int getVersion()
		{
			return version;
		}

		public void setVoiceMode(boolean voiceMode)
		{
			this.voiceMode = voiceMode;
		}

		public boolean getVoiceMode()
		{
			return voiceMode;
		}

		public void setStoreMode(int storeMode)
		{
			this.storeMode = storeMode;
		}

		public int getStoreMode()
		{
			return storeMode;
		}

		public void setDownloadedFiles(int downloadedFiles)
		{
			this.downloadedFiles = downloadedFiles;
		}

		public int getDownloadedFiles()
		{
			return downloadedFiles;
		}

		public boolean getVoiceCut()
		{
			return voiceCut;
		}

		public void setVoiceCut(boolean voiceCut)
		{
			this.voiceCut = voiceCut;
		}
	}
}
