/*
 * Plays movie/NAME.mp4 full screen in a VideoView laid over the game, then resumes the script.
 * play prefers the downloaded copy in the files directory and otherwise copies the packaged file
 * into the cache. If neither is available, the script resumes at once. Completion, a playback
 * error or a tap each call end, which removes the view, drops pending key input and resumes the
 * script.
 */
package net.torrario.avg.promia_gp;

import android.content.Context;
import android.media.MediaPlayer;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.VideoView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

// ムービー (#movie NAME: movie/NAME.mp4 を画面いっぱいに流す)
class TMovie
{
	private static final String MoviePath = "movie/";
	private static final String MovieExt = ".mp4";

	private Avg avg;
	private VideoView videoView;

	TMovie(Context context)
	{
		avg = (Avg) context;
	}

	public void play(String name)
	{
		File file = new File(avg.getFilesDir(), MoviePath + name + MovieExt);
		if (!file.isFile()) {
			// VideoView は assets を開けないので、キャッシュに写してから流す
			file = new File(avg.getCacheDir(), name + MovieExt);
			if (!copy(MoviePath + name + MovieExt, file)) {
				avg.setInitScriptTick();
				return;
			}
		}

		videoView = new VideoView(avg);
		videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			public void onCompletion(MediaPlayer mp) {
				end();
			}
		});
		videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			public boolean onError(MediaPlayer mp, int what, int extra) {
				end();
				return true;
			}
		});
		// タップで終わる
		videoView.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent e) {
				if (e.getAction() == MotionEvent.ACTION_UP) {
					end();
				}
				// Every touch is consumed, so nothing reaches the game underneath while the movie
				// plays.
				return true;
			}
		});
		avg.addContentView(videoView, new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		videoView.setVideoPath(file.getPath());
		videoView.start();
		// 流している間はフレームで何もしないフェーズで待つ
		avg.setPhase(TStatus.PWaitedToDialog);
	}

	// ムービーを閉じてスクリプトへ戻る
	private void end()
	{
		// end can be reached more than once, for example an error after a tap; the null check
		// makes later calls do nothing.
		if (videoView == null) {
			return;
		}
		videoView.stopPlayback();
		((ViewGroup) videoView.getParent()).removeView(videoView);
		videoView = null;
		// Clearing keys stops the tap that ended the movie from also advancing the script.
		avg.tKey.clear();
		avg.tKey.clearKeyCode();
		avg.setInitScriptTick();
	}

	private boolean copy(String path, File to)
	{
		InputStream in = avg.tstorage.open(path);
		if (in == null) {
			return false;
		}
		try {
			FileOutputStream out = new FileOutputStream(to);
			try {
				byte[] buffer = new byte[8192];
				// Copies until read returns 0 or -1 at end of stream.
				for (int n; (n = in.read(buffer)) > 0; ) {
					out.write(buffer, 0, n);
				}
			} finally {
				out.close();
				in.close();
			}
			return true;
		} catch (IOException e) {
			LogUtil.log("TMovie:" + e);
			return false;
		}
	}
}
