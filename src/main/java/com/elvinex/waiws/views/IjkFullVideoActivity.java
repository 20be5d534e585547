/*
 * Plays one video, named by the intent extra "vid", in a full-screen landscape window, with a
 * MediaController wired to an IjkVideoView. The controller's back button and the device back key
 * both go through onBackPressed. onBackPressed finishes the screen and then releases the player.
 */
package com.elvinex.waiws.views;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ProgressBar;

import com.easefun.polyvsdk.ijk.IjkVideoView;
import com.elvinex.waiws.R;
import com.elvinex.waiws.base.BaseAct;
import com.elvinex.waiws.helper.MediaController;

/**
 * Plays a downloaded video (extra "vid") full screen. The SDK takes it from its download dir, so
 * it plays offline; back closes the screen and releases the player.
 */
public class IjkFullVideoActivity extends BaseAct {
	private IjkVideoView videoView;
	private MediaController mediaController;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		setContentView(R.layout.act_ijk_full_video);
		String vid = getIntent().getExtras().getString("vid");

		videoView = (IjkVideoView) findViewById(R.id.ivv_video);
		ProgressBar progressBar = (ProgressBar) findViewById(R.id.loadingprogress);
		progressBar.setVisibility(View.GONE);
		// The loading bar starts hidden and is handed to the video view as its buffering
		// indicator.
		videoView.setMediaBufferingIndicator(progressBar);
		videoView.setVideoLayout(3);

		mediaController = new MediaController(this, false, true);
		mediaController.setIjkVideoView(videoView);
		mediaController.setAnchorView(videoView);
		mediaController.setOnBackClickListener(new MediaController.OnBackListener() {
			@Override
			public void onBack() {
				onBackPressed();
			}
		});
		videoView.setMediaController(mediaController);
		videoView.setVid(vid);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The controller gets each key first, and only keys it does not consume fall through to
		// the default handling.
		boolean value = mediaController.dispatchKeyEvent(event);
		return value ? value : super.onKeyDown(keyCode, event);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// getMediaPlayer may return null, and release is skipped in that case.
		if (videoView.getMediaPlayer() != null) {
			videoView.getMediaPlayer().release();
		}
	}
}
