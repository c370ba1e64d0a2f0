/*
 * Plays the URL given in the "url" parameter in a CustomVideoView with a MediaController, and
 * shows a buffering dialog until the player is prepared and again while it rebuffers. Buttons
 * switch between full-screen and aspect-kept display or close the activity. A touch shows the menu
 * layout, and ControlsHideHandler hides it three seconds later; the two share the static
 * controlsShown flag. The playback position is saved with the instance state and restored into
 * resumePosition, which onPrepared uses to decide whether to start or pause.
 */
package m.client.library.addon.media;

import android.app.ProgressDialog;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.MediaController;

import app.request.RequestOptions;
import mobile.client.android.library.core.common.PacketBuffer;
import mobile.client.android.library.core.common.ParameterMap;
import m.client.android.library.core.view.AbstractActivity;

/** Activity to handle media activity */
public class MediaPlayActivity extends AbstractActivity {

	private ImageButton fullscreenButton;
	private ImageButton originScreenButton;
	private ImageButton cancelButton;
	private ProgressDialog bufferingDialog;

	/**
	 * Static, so it is shared by every instance of this activity and by the handler, which clears
	 * it.
	 */
	private static boolean controlsShown = false;

	private CustomVideoView videoView;
	@SuppressWarnings("deprecation")
	private MediaController mediaController;
	/**
	 * 0 means start playback once prepared; any other value seeks there and leaves the video
	 * paused.
	 */
	private int resumePosition = 0;
	private boolean playbackError = false;
	private LinearLayout menuLayout;

	private Handler hideHandler;

	@SuppressWarnings("deprecation")
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Intent Parameter
		String url = (String) parameters.get("url");
		String mode = (String) parameters.get("mode");

		Resources res = getResources();
		setContentView(res.getIdentifier("activity_media_player", "layout", getPackageName()));

		if (mediaController == null)
			mediaController = new MediaController(this);

		videoView = (CustomVideoView) findViewById(res.getIdentifier("customVideoView", "id", getPackageName()));

		videoView.setBackgroundColor(Color.BLACK);

		this.menuLayout = (LinearLayout) findViewById(res.getIdentifier("menuLayout", "id", getPackageName()));
		// Created on the UI thread, so the handler uses the main Looper and may change view
		// visibility.
		hideHandler = new ControlsHideHandler(menuLayout);

		bufferingDialog = new ProgressDialog(this);
		bufferingDialog.setMessage("Buffering...");
		bufferingDialog.setCancelable(false);
		// Shown before the URI is set; onPrepared, onError and the buffering-end info all dismiss
		// it.
		bufferingDialog.show();

		try {
			videoView.setMediaController(mediaController);
			videoView.setVideoURI(Uri.parse(url));

		} catch (Exception e) {
			e.printStackTrace();
		}
		videoView.requestFocus();
		videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {

			// If error is obtained while playing video
			public boolean onError(MediaPlayer arg0, int arg1, int arg2) {
				// Returning false makes MediaPlayer then call the completion listener, which
				// closes the activity because this flag is set.
				playbackError = true;
				bufferingDialog.dismiss();
				return false;
			}
		});

		videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

			// If VideoView has finished playing video
			public void onCompletion(MediaPlayer arg0) {

				// A normal completion, with no error, leaves the activity open.
				if (playbackError) {
					// If an error occurred while playing, close the player
					MediaPlayActivity.this.finish();
				}

			}
		});

		videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

			public void onPrepared(MediaPlayer mp) {
				bufferingDialog.dismiss();
				videoView.setBackgroundColor(Color.TRANSPARENT);
				videoView.seekTo(resumePosition);

				if (resumePosition == 0) {
					videoView.start();
				} else {
					videoView.pause();
				}

				// Registered on the prepared player so that later buffering stalls show and hide
				// the dialog again.
				mp.setOnInfoListener(new MediaPlayer.OnInfoListener() {
					@Override
					@SuppressWarnings("unused")
					public boolean onInfo(MediaPlayer mp, int what, int extra) {
						if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
							bufferingDialog.show();
						} else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
							bufferingDialog.dismiss();
						}
						return false;
					}

				});

			}
		});

		fullscreenButton = (ImageButton) findViewById(res.getIdentifier("fullscreenBtn", "id", getPackageName()));
		// The listener reads originScreenButton, which is assigned below before onCreate returns,
		// so it is set by the time any click arrives.
		fullscreenButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The window flag hides the status bar while the view measures in FULL_SCREEN
				// mode.
				getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
				videoView.setDisplayMode(CustomVideoView.ScaleMode.FULL_SCREEN);
				fullscreenButton.setVisibility(View.GONE);
				originScreenButton.setVisibility(View.VISIBLE);
			}
		});

		originScreenButton = (ImageButton) findViewById(res.getIdentifier("originscreenBtn", "id", getPackageName()));
		originScreenButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
				 videoView.setDisplayMode(CustomVideoView.ScaleMode.KEEP_ASPECT_RATIO);
				fullscreenButton.setVisibility(View.VISIBLE);
				originScreenButton.setVisibility(View.GONE);
			}
		});

		cancelButton = (ImageButton) findViewById(res.getIdentifier("cancelBtn", "id", getPackageName()));
		cancelButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});

	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// Runs after onCreate, so videoView exists; the stored position also steers onPrepared if
		// preparation completes afterwards.
		int position = savedInstanceState.getInt("Position");
		resumePosition = position;
		videoView.seekTo(position);
	}

	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		// Pauses only after reading the position, so the saved value matches where playback
		// stopped.
		savedInstanceState.putInt("Position", videoView.getCurrentPosition());
		videoView.pause();
	}

	public void scheduleHide(int delayMillis) {
		Message hideMessage = hideHandler.obtainMessage(1);
		// A delay of 0 sends nothing; a nonzero delay first cancels any pending hide so that only
		// one is queued.
		if (delayMillis == 0) {
		} else {
			hideHandler.removeMessages(1);
			hideHandler.sendMessageDelayed(hideMessage, delayMillis);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {

		// Touches while the menu is shown do not extend the three-second timer, because
		// scheduleHide runs only on the first touch.
		if (!controlsShown) {
			menuLayout.setVisibility(View.VISIBLE);
			scheduleHide(3000);
			controlsShown = true;
		}

		return super.onTouchEvent(event);
	}

	private static class ControlsHideHandler extends Handler {
		private final LinearLayout menu;

		ControlsHideHandler(LinearLayout menu) {
			this.menu = menu;
		}

		@Override
		public void handleMessage(Message msg) {
			// Only message code 1 is handled; it hides the menu and clears the flag so the next
			// touch shows it again.
			if (msg.what == 1) {
				menu.setVisibility(View.GONE);
				controlsShown = false;
			}
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	
	@Override
	public void onDataReceived(int arg0, String arg1, String arg2, String arg3,
			RequestOptions arg4) {}

	@Override
	public void onNetworkError(String arg0, String arg1, String arg2, String arg3,
			RequestOptions arg4) {}

	@Override
	public void sendRequest(String arg0, String arg1, PacketBuffer arg2,
			RequestOptions arg3) {}

	@Override
	public void onTerminate() {}

	@Override
	public void onParameters(ParameterMap arg0) {}
}
