/*
 * Video view that holds at most one cloud media player and a SurfaceView to draw into, tracks a
 * PlayerState and reports each change to an optional listener. setVideoPath releases any old
 * player and prepares a new one asynchronously. start() only records the wish to play until
 * preparation ends; the prepared callback then applies the saved scaling mode and start position
 * and starts. The outside listeners are read only when the internal callbacks fire, so they may be
 * set before or after setVideoPath.
 */
package com.qinbao.common.utils.widget;

import android.content.Context;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.FrameLayout;

import com.baidu.cloud.media.player.BDCloudMediaPlayer;
import com.baidu.cloud.media.player.IMediaPlayer;

import java.io.IOException;

public class BDCloudVideoView extends FrameLayout {
    public enum PlayerState {
        STATE_ERROR, STATE_IDLE, STATE_PREPARING, STATE_PREPARED, STATE_PLAYING, STATE_PAUSED, STATE_PLAYBACK_COMPLETED
    }

    public interface OnPlayerStateListener {
        void onPlayerStateChanged(PlayerState playerState);
    }

    private String mVideoPath;
    private IMediaPlayer mMediaPlayer;
    private SurfaceView mRenderView;
    private SurfaceHolder mSurfaceHolder;
    private PlayerState mCurrentState = PlayerState.STATE_IDLE;
    /**
     * Whether the caller wants playback: set by start, cleared by pause, stopPlayback and
     * completion, and read when preparation finishes.
     */
    private boolean mTargetPlaying;
    /**
     * Position in ms to seek to once prepared; seekTo stores it while no player is ready, and
     * release saves the current position here so the next open resumes there.
     */
    private int mInitPlayPosition;
    /**
     * 0 means no mode was set, so the player's default is kept.
     */
    private int mVideoScalingMode;
    private IMediaPlayer.OnPreparedListener mOnPreparedListener;
    private IMediaPlayer.OnErrorListener mOnErrorListener;
    private IMediaPlayer.OnCompletionListener mOnCompletionListener;
    private IMediaPlayer.OnBufferingUpdateListener mOnBufferingUpdateListener;
    private OnPlayerStateListener mOnPlayerStateListener;

    public BDCloudVideoView(Context context) {
        super(context);
        reSetRender();
    }

    public void setVideoCacheEnabled(boolean enabled, String cacheDir) {
        // The player streams the path as it is: it keeps no cache to turn on or off.
    }

    public void setVideoPath(String path) {
        mVideoPath = path;
        openVideo();
    }

    public String getVideoPath() {
        return mVideoPath;
    }

    public void setVideoScalingMode(int mode) {
        mVideoScalingMode = mode;
        if (isInPlaybackState()) {
            mMediaPlayer.setVideoScalingMode(mode);
        }
    }

    public void setInitPlayPosition(int position) {
        mInitPlayPosition = position;
    }

    /**
     * The holder is cleared at once and set again only when the new surface reports it was
     * created; index 0 keeps the surface beneath any other children.
     */
    public void reSetRender() {
        if (mRenderView != null) {
            removeView(mRenderView);
        }
        mSurfaceHolder = null;
        mRenderView = new SurfaceView(getContext());
        mRenderView.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                mSurfaceHolder = holder;
                // If preparation started before the surface existed, the display is attached here
                // instead of in openVideo.
                if (mMediaPlayer != null) {
                    mMediaPlayer.setDisplay(holder);
                }
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                // The display is detached so the player never draws into a destroyed surface.
                mSurfaceHolder = null;
                if (mMediaPlayer != null) {
                    mMediaPlayer.setDisplay(null);
                }
            }
        });
        addView(mRenderView, 0, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    private void openVideo() {
        // Releasing first keeps one player alive at a time and moves the state to IDLE before the
        // new one is prepared.
        releasePlayer();
        mMediaPlayer = new BDCloudMediaPlayer();
        mMediaPlayer.setOnPreparedListener(new IMediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(IMediaPlayer mp) {
                setCurrentState(PlayerState.STATE_PREPARED);
                if (mVideoScalingMode != 0) {
                    mp.setVideoScalingMode(mVideoScalingMode);
                }
                // Example: release() at 12000 ms stores 12000; a later start() finds no player,
                // reopens the path, and this seeks to 12000 before starting.
                if (mInitPlayPosition > 0) {
                    mp.seekTo(mInitPlayPosition);
                }
                if (mOnPreparedListener != null) {
                    mOnPreparedListener.onPrepared(mp);
                }
                if (mTargetPlaying) {
                    start();
                }
            }
        });
        mMediaPlayer.setOnErrorListener(new IMediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(IMediaPlayer mp, int what, int extra) {
                setCurrentState(PlayerState.STATE_ERROR);
                if (mOnErrorListener != null) {
                    mOnErrorListener.onError(mp, what, extra);
                }
                return true;
            }
        });
        mMediaPlayer.setOnCompletionListener(new IMediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(IMediaPlayer mp) {
                // With this cleared, a later reopen, such as after release, does not start by
                // itself.
                mTargetPlaying = false;
                setCurrentState(PlayerState.STATE_PLAYBACK_COMPLETED);
                if (mOnCompletionListener != null) {
                    mOnCompletionListener.onCompletion(mp);
                }
            }
        });
        mMediaPlayer.setOnBufferingUpdateListener(new IMediaPlayer.OnBufferingUpdateListener() {
            @Override
            public void onBufferingUpdate(IMediaPlayer mp, int percent) {
                if (mOnBufferingUpdateListener != null) {
                    mOnBufferingUpdateListener.onBufferingUpdate(mp, percent);
                }
            }
        });
        try {
            mMediaPlayer.setDataSource(mVideoPath);
            if (mSurfaceHolder != null) {
                mMediaPlayer.setDisplay(mSurfaceHolder);
            }
            mMediaPlayer.prepareAsync();
            setCurrentState(PlayerState.STATE_PREPARING);
        } catch (IOException | IllegalArgumentException e) {
            setCurrentState(PlayerState.STATE_ERROR);
            // The listeners are set after setVideoPath: report the error once this call is over.
            final IMediaPlayer player = mMediaPlayer;
            post(new Runnable() {
                @Override
                public void run() {
                    // The identity check skips the report if another openVideo or a release
                    // replaced the failed player before the post ran; the error is reported with
                    // what=1 and extra=0.
                    if (mOnErrorListener != null && mMediaPlayer == player) {
                        mOnErrorListener.onError(player, 1, 0);
                    }
                }
            });
        }
    }

    /**
     * True only with a live player in PREPARED, PLAYING, PAUSED or PLAYBACK_COMPLETED; every call
     * into the player that needs it prepared is guarded by this.
     */
    private boolean isInPlaybackState() {
        return mMediaPlayer != null && mCurrentState != PlayerState.STATE_ERROR
                && mCurrentState != PlayerState.STATE_IDLE && mCurrentState != PlayerState.STATE_PREPARING;
    }

    private void setCurrentState(PlayerState state) {
        if (mCurrentState != state) {
            mCurrentState = state;
            if (mOnPlayerStateListener != null) {
                mOnPlayerStateListener.onPlayerStateChanged(state);
            }
        }
    }

    public void start() {
        mTargetPlaying = true;
        if (isInPlaybackState()) {
            mMediaPlayer.start();
            setCurrentState(PlayerState.STATE_PLAYING);
        } else if ((mMediaPlayer == null || mCurrentState == PlayerState.STATE_ERROR) && mVideoPath != null) {
            openVideo();
        }
    }

    public void pause() {
        mTargetPlaying = false;
        // Pausing during preparation only clears mTargetPlaying, which stops the prepared callback
        // from starting.
        if (isInPlaybackState() && mMediaPlayer.isPlaying()) {
            mMediaPlayer.pause();
            setCurrentState(PlayerState.STATE_PAUSED);
        }
    }

    public void stopPlayback() {
        mTargetPlaying = false;
        // Unlike release, this discards the position, so the next open starts from the beginning.
        mInitPlayPosition = 0;
        releasePlayer();
    }

    public void release() {
        if (isInPlaybackState()) {
            mInitPlayPosition = mMediaPlayer.getCurrentPosition();
        }
        releasePlayer();
    }

    private void releasePlayer() {
        if (mMediaPlayer != null) {
            mMediaPlayer.release();
            mMediaPlayer = null;
            setCurrentState(PlayerState.STATE_IDLE);
        }
    }

    public boolean isPlaying() {
        return isInPlaybackState() && mMediaPlayer.isPlaying();
    }

    /**
     * Position and duration read 0 whenever no prepared player exists, such as before preparation
     * ends or after a release.
     */
    public int getCurrentPosition() {
        return isInPlaybackState() ? mMediaPlayer.getCurrentPosition() : 0;
    }

    public int getDuration() {
        return isInPlaybackState() ? mMediaPlayer.getDuration() : 0;
    }

    /**
     * Before preparation the seek is deferred: seekTo(5000) while PREPARING stores 5000 and
     * onPrepared seeks there.
     */
    public void seekTo(int msec) {
        if (isInPlaybackState()) {
            mMediaPlayer.seekTo(msec);
        } else {
            mInitPlayPosition = msec;
        }
    }

    public void setOnPreparedListener(IMediaPlayer.OnPreparedListener listener) {
        mOnPreparedListener = listener;
    }

    public void setOnErrorListener(IMediaPlayer.OnErrorListener listener) {
        mOnErrorListener = listener;
    }

    public void setOnCompletionListener(IMediaPlayer.OnCompletionListener listener) {
        mOnCompletionListener = listener;
    }

    public void setOnBufferingUpdateListener(IMediaPlayer.OnBufferingUpdateListener listener) {
        mOnBufferingUpdateListener = listener;
    }

    public void setOnPlayerStateListener(OnPlayerStateListener listener) {
        mOnPlayerStateListener = listener;
    }
}
