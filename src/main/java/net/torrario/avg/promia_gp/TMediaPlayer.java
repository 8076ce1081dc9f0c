package net.torrario.avg.promia_gp;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;

import java.io.File;
import java.io.IOException;

/**
 * 音の再生。チャンネル 0 = BGM, 1 = 効果音, 5 = ボイス。
 * 音量とボイスのオン/オフは globaldata.environment に従う。
 */
class TMediaPlayer
{
	private static final int ChannelCount = 6;
	private static final int ChannelBGM = 0;
	private static final int ChannelSE = 1;
	private static final int ChannelVoice = 5;

	private Avg avg;
	private MediaPlayer[] players = new MediaPlayer[ChannelCount];

	TMediaPlayer(Context context)
	{
		avg = (Avg) context;
	}

	// ファイルを鳴らす。fade は BGM のフェードの長さ (ms)、効果音では使わない
	public void play(int channel, String file, boolean loop, int fade)
	{
		stop(channel, false);
		if (file == null) {
			return;
		}
		int volume = volume(channel);
		if (volume <= 0) {
			return;
		}
		MediaPlayer player = new MediaPlayer();
		try {
			File data = new File(avg.getFilesDir(), file);
			if (data.isFile()) {
				player.setDataSource(data.getPath());
			} else {
				AssetFileDescriptor afd = avg.getAssets().openFd(file);
				player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
				afd.close();
			}
			player.setLooping(loop);
			player.setVolume(volume / 100.0f, volume / 100.0f);
			player.prepare();
			player.start();
			players[channel] = player;
		} catch (IOException e) {
			LogUtil.log("play:" + file + ":" + e);
			player.release();
		}
	}

	private int volume(int channel)
	{
		GlobalData.Environment env = avg.globaldata.environment;
		if (channel == ChannelBGM) {
			return env.getBGMVolume();
		} else if (channel == ChannelVoice) {
			return env.getVoiceVolume();
		}
		return env.getSEVolume();
	}

	public void stop(int channel, boolean fade)
	{
		if (players[channel] != null) {
			players[channel].stop();
			players[channel].release();
			players[channel] = null;
		}
	}

	public void stopall(boolean fade)
	{
		for (int i = 0; i < ChannelCount; i++) {
			stop(i, fade);
		}
	}

	public boolean isPlaying(int channel)
	{
		return players[channel] != null && players[channel].isPlaying();
	}

	public void playVoice(String name)
	{
		play(ChannelVoice, TScript.VoicePath + "/" + name + TScript.VoiceExt, false, 0);
	}

	public boolean isPlayingVoice()
	{
		return isPlaying(ChannelVoice);
	}

	public void stopVoice(boolean fade)
	{
		stop(ChannelVoice, fade);
	}
}
