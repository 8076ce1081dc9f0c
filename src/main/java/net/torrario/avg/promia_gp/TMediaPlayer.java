/*
 * Plays sound on numbered channels with one MediaPlayer each, preferring a downloaded copy in the
 * files directory over the bundled asset. play stops whatever the channel held and starts the new
 * file, fading in when fade is longer than one step. stop releases a player at once or hands it to
 * a fade-out that releases it when done. Fades run on the main looper, one step every FadeStep ms.
 * Volumes come from the environment settings as 0 to 100 and are mapped to 0.0 to 1.0.
 */
package net.torrario.avg.promia_gp;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.File;
import java.io.IOException;

/**
 * 音の再生。チャンネル 0 = BGM, 1 = 効果音, 5 = ボイス。
 * 音量とボイスのオン/オフは globaldata.environment に従う。
 */
class TMediaPlayer
{
	private static final int ChannelCount = 6;
	static final int ChannelBGM = 0;
	static final int ChannelVoice = 5;
	private static final int FadeStep = 50;

	private Avg avg;
	private MediaPlayer[] players = new MediaPlayer[ChannelCount];
	/**
	 * Fade length each channel was started with, reused by stop for its fade-out.
	 */
	private int[] fades = new int[ChannelCount];
	private Handler handler = new Handler(Looper.getMainLooper());

	TMediaPlayer(Context context)
	{
		avg = (Avg) context;
	}

	// ファイルを鳴らす。fade はフェードイン (止めるときはフェードアウト) の長さ (ms)。BGM は繰り返す
	public void play(int channel, String file, boolean loop, int fade)
	{
		// The old player is stopped without a fade, so a new file on the same channel replaces it
		// at once.
		stop(channel, false);
		if (file == null) {
			return;
		}
		int volume = volume(channel);	// 0 でも鳴らしておき、音量を上げれば聞こえる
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
			// BGM loops whatever loop says.
			player.setLooping(loop || channel == ChannelBGM);
			// Fades of FadeStep ms or less count as none and start at full volume; fade 500
			// instead starts silent and ramps up over about 10 steps.
			float v = (fade > FadeStep) ? 0 : volume / 100.0f;
			player.setVolume(v, v);
			player.prepare();
			player.start();
			// Stored only after start succeeds, so on an IOException the channel stays empty.
			players[channel] = player;
			fades[channel] = fade;
			if (fade > FadeStep) {
				fadeTo(channel, player, 0, volume / 100.0f, fade);
			}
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
		MediaPlayer player = players[channel];
		if (player == null) {
			return;
		}
		// Clearing the slot first makes a fade-in still running for this player stop at its next
		// step, because the player no longer matches the slot.
		players[channel] = null;
		if (fade && fades[channel] > FadeStep) {
			// channel -1 detaches the fade from the slot, so a new play on the same channel does
			// not stop it and the old player is released when the fade ends.
			fadeTo(-1, player, volume(channel) / 100.0f, 0, fades[channel]);
		} else {
			player.stop();
			player.release();
		}
	}

	// 音量を time (ms) かけて変える。channel が -1 ならフェードアウトで、終わったら止める
	private void fadeTo(final int channel, final MediaPlayer player, final float from, final float to, final int time)
	{
		final long start = SystemClock.uptimeMillis();
		handler.post(new Runnable() {
			public void run() {
				if (channel >= 0 && players[channel] != player) {
					return;
				}
				// t is the elapsed fraction, capped at 1: 250 ms into a 1000 ms fade from 0 to 0.8
				// sets 0.2.
				float t = Math.min(1.0f, (SystemClock.uptimeMillis() - start) / (float) time);
				float v = from + (to - from) * t;
				player.setVolume(v, v);
				if (t < 1.0f) {
					handler.postDelayed(this, FadeStep);
				} else if (channel < 0) {
					player.stop();
					player.release();
				}
			}
		});
	}

	// 鳴っている音を今の音量にする
	public void setVolume(int channel)
	{
		if (players[channel] != null) {
			float v = volume(channel) / 100.0f;
			players[channel].setVolume(v, v);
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
