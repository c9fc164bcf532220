/*
 * On-screen control overlay for a BDCloudVideoView, made of a full-size background, a centred
 * error message and a bottom bar with the play state, the title and a seek bar. Once show() runs,
 * a Runnable on the main looper copies the player's position into the seek bar every second until
 * hide() removes it. setIsDragging suspends those copies so a position the user is choosing is not
 * overwritten. The state label is read from the player only in changeState, so callers must call
 * it after each play or pause.
 */
package com.qinbao.common.utils.bar;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.qinbao.common.utils.widget.BDCloudVideoView;

public class SimpleMediaController extends RelativeLayout {
    public View rel_bg;
    private final LinearLayout bar;
    private final TextView playState;
    private final TextView title;
    private final SeekBar seekBar;
    private final TextView errorInfo;
    private final Handler mainThreadHandler = new Handler(Looper.getMainLooper());
    private BDCloudVideoView player;
    private boolean isDragging;

    private final Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (player != null && !isDragging) {
                setProgress(player.getCurrentPosition());
            }
            mainThreadHandler.postDelayed(this, 1000);
        }
    };

    public SimpleMediaController(Context context) {
        super(context);
        rel_bg = new View(context);
        rel_bg.setBackgroundColor(Color.rgb(0x26, 0x32, 0x38));
        addView(rel_bg, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        errorInfo = new TextView(context);
        // The message reads "Video failed to load, press OK to retry" and stays hidden until
        // showErrorInfo.
        errorInfo.setText("视频加载失败，请按OK键重试");
        errorInfo.setTextColor(Color.WHITE);
        errorInfo.setBackgroundColor(Color.rgb(0xB7, 0x1C, 0x1C));
        errorInfo.setVisibility(GONE);
        LayoutParams errorParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        errorParams.addRule(CENTER_IN_PARENT);
        addView(errorInfo, errorParams);

        bar = new LinearLayout(context);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        bar.setBackgroundColor(0x99000000);
        playState = new TextView(context);
        playState.setTextColor(Color.WHITE);
        bar.addView(playState);
        title = new TextView(context);
        title.setTextColor(Color.WHITE);
        bar.addView(title);
        seekBar = new SeekBar(context);
        // Not focusable, so D-pad keys are not taken by the seek bar itself.
        seekBar.setFocusable(false);
        bar.addView(seekBar, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        LayoutParams barParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        barParams.addRule(ALIGN_PARENT_BOTTOM);
        addView(bar, barParams);
    }

    public void setMediaPlayerControl(BDCloudVideoView player) {
        this.player = player;
        changeState();
    }

    public void setVideoTitle(String videoTitle) {
        title.setText(videoTitle);
    }

    public void show() {
        bar.setVisibility(VISIBLE);
        // Removing first keeps repeated show() calls from starting a second once-a-second chain.
        mainThreadHandler.removeCallbacks(progressUpdater);
        mainThreadHandler.post(progressUpdater);
    }

    public void hide() {
        bar.setVisibility(GONE);
        mainThreadHandler.removeCallbacks(progressUpdater);
    }

    public void setIsDragging(boolean dragging) {
        isDragging = dragging;
    }

    public void setProgress(int position) {
        // The max is refreshed on every update because the duration is 0 until the player is
        // prepared; a negative duration is clamped to 0. player must be set first, or this throws
        // NullPointerException.
        seekBar.setMax(Math.max(player.getDuration(), 0));
        seekBar.setProgress(position);
    }

    public void onTotalCacheUpdate(int cached) {
        seekBar.setSecondaryProgress(cached);
    }

    public void changeState() {
        // A missing player counts as paused; starting playback also hides the error message, while
        // pausing leaves it as it is.
        boolean playing = player != null && player.isPlaying();
        playState.setText(playing ? "播放中" : "已暂停");
        playState.setBackgroundColor(playing ? Color.rgb(0x2E, 0x7D, 0x32) : Color.rgb(0xE6, 0x51, 0x00));
        if (playing) {
            hideErrorInfo();
        }
    }

    public void showErrorInfo() {
        errorInfo.setVisibility(VISIBLE);
    }

    public void hideErrorInfo() {
        errorInfo.setVisibility(GONE);
    }

    public Handler getMainThreadHandler() {
        return mainThreadHandler;
    }
}
