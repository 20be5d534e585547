// Stand-in for the Polyv SDK's ijk video view: a renderer that draws no picture (a dark area naming the video), keeps a play position and reports to its listeners.
package com.easefun.polyvsdk.ijk;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.easefun.polyvsdk.PolyvSDKClient;

import java.io.File;

import tv.danmaku.ijk.media.player.IMediaPlayer;

public class IjkVideoView extends FrameLayout {
	private final TextView label;
	private View bufferingIndicator;
	private View mediaController;
	private int videoLayout;
	private OnPreparedListener onPreparedListener;
	private OnVideoStatusListener onVideoStatusListener;
	private OnVideoPlayErrorLisener onVideoPlayErrorLisener;
	private IMediaPlayer.OnErrorListener onErrorListener;
	// Set once prepared, null before and after release.
	private IMediaPlayer mediaPlayer;
	// Play position in ms at playStart; playStart is the uptime playing (re)started, -1 when not playing.
	private int position;
	private long playStart = -1;

	public IjkVideoView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setBackgroundColor(Color.DKGRAY);
		label = new TextView(context);
		label.setTextColor(Color.WHITE);
		addView(label, new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
	}

	public void setMediaBufferingIndicator(View view) {
		bufferingIndicator = view;
	}

	/** The scaling of the picture (1 fit, 3 landscape, 4 portrait as the callers use it); kept, there is no picture to scale. */
	public void setVideoLayout(int layout) {
		videoLayout = layout;
	}

	public void setMediaController(View controller) {
		mediaController = controller;
	}

	public void setOnPreparedListener(OnPreparedListener listener) {
		onPreparedListener = listener;
	}

	/** Kept; the stand-in has no player states to report. */
	public void setOnVideoStatusListener(OnVideoStatusListener listener) {
		onVideoStatusListener = listener;
	}

	/** Kept; the stand-in fetches nothing over the network, so this never fires. */
	public void setOnVideoPlayErrorLisener(OnVideoPlayErrorLisener listener) {
		onVideoPlayErrorLisener = listener;
	}

	public void setOnErrorListener(IMediaPlayer.OnErrorListener listener) {
		onErrorListener = listener;
	}

	/** Plays a live stream. */
	public void setLivePlay(String uid, String vid) {
		label.setText("视频 " + vid);
		prepare();
	}

	/** Plays a video: the downloaded file in the download dir when it is there, else from the video service. */
	public void setVid(String vid) {
		boolean local = new File(PolyvSDKClient.getInstance().getDownloadDir(), vid + ".mp4").isFile();
		label.setText((local ? "本地视频 " : "视频 ") + vid);
		prepare();
	}

	public void seekTo(int msec) {
		position = msec;
		if (playStart >= 0) {
			playStart = SystemClock.uptimeMillis();
		}
	}

	public int getCurrentPosition() {
		if (playStart < 0) {
			return position;
		}
		// This stub counts the position from uptime since play started, with no decoder behind it,
		// while the SDK view reads it from its media player.
		return position + (int) (SystemClock.uptimeMillis() - playStart);
	}

	public IMediaPlayer getMediaPlayer() {
		return mediaPlayer;
	}

	private void prepare() {
		position = 0;
		playStart = -1;
		if (bufferingIndicator != null) {
			bufferingIndicator.setVisibility(View.VISIBLE);
		}
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				mediaPlayer = new IMediaPlayer() {
					public void release() {
						position = getCurrentPosition();
						playStart = -1;
						mediaPlayer = null;
					}
				};
				playStart = SystemClock.uptimeMillis();
				if (bufferingIndicator != null) {
					bufferingIndicator.setVisibility(View.GONE);
				}
				if (onPreparedListener != null) {
					onPreparedListener.onPrepared(mediaPlayer);
				}
			}
		});
	}

	public interface OnVideoStatusListener {
		void onStatus(int status);
	}

	public interface OnVideoPlayErrorLisener {
		boolean onVideoPlayError(ErrorReason reason);
	}

	public static class ErrorReason {
		private final ErrorType type;

		public ErrorReason(ErrorType type) {
			this.type = type;
		}

		public ErrorType getType() {
			return type;
		}

		public enum ErrorType {
			NETWORK_DENIED
		}
	}
}
