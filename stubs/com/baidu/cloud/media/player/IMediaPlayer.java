/*
 * Stand-in for IMediaPlayer of Baidu's cloud player SDK, which no registry serves. Written from this app's
 * callers (FullscreenActivity's listeners and the calls BDCloudVideoView makes), not from Baidu's code;
 * BDCloudMediaPlayer implements it on android.media.MediaPlayer.
 */
package com.baidu.cloud.media.player;

import android.view.SurfaceHolder;

import java.io.IOException;

public interface IMediaPlayer {
    void setDataSource(String path) throws IOException;

    void setDisplay(SurfaceHolder holder);

    void setVideoScalingMode(int mode);

    void prepareAsync();

    void start();

    void pause();

    void release();

    boolean isPlaying();

    int getCurrentPosition();

    int getDuration();

    void seekTo(int msec);

    void setOnPreparedListener(OnPreparedListener listener);

    void setOnCompletionListener(OnCompletionListener listener);

    void setOnErrorListener(OnErrorListener listener);

    void setOnBufferingUpdateListener(OnBufferingUpdateListener listener);

    interface OnPreparedListener {
        void onPrepared(IMediaPlayer mp);
    }

    interface OnCompletionListener {
        void onCompletion(IMediaPlayer mp);
    }

    interface OnErrorListener {
        boolean onError(IMediaPlayer mp, int what, int extra);
    }

    interface OnBufferingUpdateListener {
        void onBufferingUpdate(IMediaPlayer mp, int percent);
    }
}
