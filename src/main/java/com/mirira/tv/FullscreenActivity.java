/*
 * Hosts a web page supplied by BaseActivity and lays a native video player over it, with the page
 * controlling the player's position, size and lifecycle through a JavaScript bridge. Bridge calls
 * arrive off the main thread. show and showFullScreenVideo package their arguments into a message
 * with code 4000, and the main-thread handler scales them and creates or reuses the player through
 * initVideoview and startVideo. Bridge calls and player callbacks set the flags isFull, isMenu,
 * isDown, isLeft, isRight and isError, which dispatchKeyEvent reads to map remote-control keys to
 * play, pause and seek. A purchase runs createOrder, then getProduct, then dbPayWithProduct across
 * two HTTP requests, and the payment result is reported back to the page.
 */
package com.mirira.tv;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.baidu.cloud.media.player.IMediaPlayer;
import com.dangbei.dangbeipaysdknew.DangBeiPayActivity;
import com.mirira.tv.babyland.R;
import com.qinbao.common.utils.BaseActivity;
import com.qinbao.common.utils.DeviceUuidFactory;
import com.qinbao.common.utils.HttpClient;
import com.qinbao.common.utils.StringUtils;
import com.qinbao.common.utils.bar.SimpleMediaController;
import com.qinbao.common.utils.widget.BDCloudVideoView;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONObject;

public class FullscreenActivity extends BaseActivity {
    /**
     * True while the player fills the screen. It is set by a cycle 2 message and by
     * enterFullScreen, and cleared by stopVideo and both exit methods. Pause, resume and seek keys
     * act only while it is true.
     */
    private boolean isFull;
    /**
     * Set by the player's error listener and cleared when the player is prepared. While it is set,
     * centre or enter only retries start.
     */
    private boolean isError;
    /**
     * Pixel size and margins of the windowed player, despite the dp prefix, since they hold dp2px
     * results. They are kept so exitFullScreen can restore the last windowed layout; before any
     * windowed show they are 0, which gives a 0x0 layout.
     */
    private int dpWidth, dpHeight;
    private int dpLeft, dpTop;
    /**
     * Toggled by the down key in fullscreen with no menu open. While true, left and right seeking
     * is disabled, and centre resumes playback and shows the controller.
     */
    private boolean isDown;
    /**
     * isLeft and isRight mark a held seek key, so that only the first press or repeat snapshots
     * the current position into time.
     */
    private boolean isLeft;
    private boolean isRight;
    /**
     * Toggled on each release of the menu key in fullscreen. While true, play, pause and seek keys
     * are ignored.
     */
    private boolean isMenu;
    /**
     * Scratch geometry overwritten by every 4000 message and then scaled in place by scalePlayer.
     */
    int top;
    int left;
    int width;
    int height;

    /**
     * Order number from the latest successful create-order response. It is written on the HTTP
     * callback and then read by posted runnables.
     */
    String order_sn = "";
    /**
     * The no-argument Handler binds to the looper of the thread that builds the activity, so
     * handleMessage runs on the main thread, where view changes are allowed.
     */
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            int what = msg.what;
            Log.e(TAG,"what "+what);
            // Only code 4000, sent by the bridge's show and showFullScreenVideo, does anything.
            // Other codes are logged and ignored.
            switch (what) {
                case 4000:
                    Bundle data = msg.getData();
                    String title = data.getString("title");
                    String path = data.getString("path");
                    // cycle 2 means full screen and any other value means a window at the given
                    // page coordinates; initVideoview makes that choice.
                    int cycle = data.getInt("cycle");

                    top = data.getInt("top");
                    left = data.getInt("left");
                    width = data.getInt("width");
                    height = data.getInt("height");

                    // The scale factor chosen below is later multiplied by the density in dp2px,
                    // so page pixels land about 1:1 on the screen. For example, a 1920-wide XHIGH
                    // screen uses 160/320 = 0.5, then density 2.0 gives a net factor of 1.0.
                    DisplayMetrics dm = getResources().getDisplayMetrics();
                    int screenWidth = dm.widthPixels; // 屏幕宽（像素，如：480px）
                    Log.e(TAG,"screenWidth: "+screenWidth);
                    int dpi = dm.densityDpi;
                    Log.e(TAG,"dpi: "+dpi);
                    // Scale the page coordinates according to the screen's density and width
                    if(dpi == DisplayMetrics.DENSITY_MEDIUM){
                        // At medium density (density 1.0) the scale is the screen width over 1920.
                        // On a 1280-wide screen that is 0.667, so a page left of 300 becomes 200
                        // pixels.
                        double v = screenWidth / 1920.0;
                        Log.e(TAG,"scale: "+v);
                        scalePlayer(v);
                    }else if(dpi == DisplayMetrics.DENSITY_XHIGH && screenWidth>=1170 && screenWidth<=1280){
                        // XHIGH screens 1170 to 1280 wide use 110/320 = 0.34375, times density 2.0
                        // for a net of about 0.69. A page width of 1000 becomes 344 dp, then 688
                        // px.
                        double v = 110.0 / dpi;
                        Log.e(TAG,"d_e_if: "+v);
                        scalePlayer(v);
                    }else if(dpi == DisplayMetrics.DENSITY_XHIGH
                        &&screenWidth>1280&&screenWidth<1800){
                        // XHIGH screens wider than 1280 and narrower than 1800 use 140/320 =
                        // 0.4375, for a net of 0.875 after dp2px.
                        double v = 140.0 / dpi;
                        Log.e(TAG,"d_e_if: "+v);
                        scalePlayer(v);
                    }else if((dpi == DisplayMetrics.DENSITY_HIGH&&screenWidth==1920)||(dpi == DisplayMetrics.DENSITY_XHIGH
                            &&screenWidth>=1800&&screenWidth<=1920)){
                        // 160/dpi gives 0.667 at HIGH (density 1.5) and 0.5 at XHIGH (density
                        // 2.0). Both give a net factor of 1.0 after dp2px, matching a 1920-wide
                        // page.
                        double d = 160.0 / dpi;
                        Log.e(TAG,"d: "+d);
                        scalePlayer(d);
                        Log.e(TAG,"(in)top, left, width, height:"+top+";"+left+";"+width+";"+height+";");
                    }else{
                        // Any other density or width falls back to 110/dpi.
                        double v = 110.0 / dpi;
                        scalePlayer(v);
                        Log.e(TAG,"d_e: "+v);
                    }
                    Log.e(TAG,"path,top, left, width, height:"+path+";"+top+";"+left+";"+width+";"+height+";");
                    // The scaled fields are passed on. Full-screen messages carry zeros, which
                    // stay zero after scaling and are ignored by the full-screen branch.
                    initVideoview(cycle,title,path,top,left,width,height);
                    break;
            }
        }
    };

    private BDCloudVideoView mVV = null;
    private SimpleMediaController mediaController = null;

    /**
     * Multiplies the four geometry fields in place and rounds each to the nearest int, so it must
     * run once per message or the factor compounds.
     */
    void scalePlayer(double scale){
        top = (int)Math.round(top*scale);
        left = (int)Math.round(left*scale);
        width = (int)Math.round(width*scale);
        height = (int)Math.round(height*scale);
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    protected void setJsInterface(){
        webView.addJavascriptInterface(new MyJavaScriptInterface(this), "MyJSInterface");
    }

    @Override
    protected void getPageFinishedUrl(String urlStr) {
        // A plain substring test: any finished URL containing one of these words keeps the player,
        // and every other page tears it down through stopVideo.
        if(urlStr.contains("video") || urlStr.contains("album-detail") || urlStr.contains("ip")){
            Log.e(TAG,"=====czly, album-detail======");
        }else{
            stopVideo();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mVV != null) {
            mVV.pause();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mVV != null) {
            mVV.start();
        }
    }

    @Override
    protected void onDestroy() {
        // Stops playback only; the player and controller references stay set.
        super.onDestroy();
        if (mVV != null) {
            mVV.stopPlayback();
        }
        Log.v(TAG,"onDestroy");
    }

    /**
     * Seek target in whole seconds. It is kept across the repeated key events of one held left or
     * right press.
     */
    private int time = 0;
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        int keyCode = event.getKeyCode();
        Log.v(TAG,"======dispatchKeyEvent======"+keyCode);
        if(mediaController==null || mVV ==null){
            return super.dispatchKeyEvent(event);
        }
        // Menu only toggles on key release, so a single press flips the flag once.
        if (keyCode == KeyEvent.KEYCODE_MENU && event.getAction() == KeyEvent.ACTION_UP && isFull) {
            isMenu = !isMenu;
        }
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
            Log.v(TAG,"======dispatchKeyEvent======"+keyCode);
            // Back in fullscreen closes the menu and down states. Leaving fullscreen is left to
            // the page through the bridge.
            if(isFull){
                if(isMenu){
                    isMenu = false;
                }
                if(isDown){
                    isDown = false;
                }
            }
        }else if((keyCode == KeyEvent.KEYCODE_DPAD_CENTER ||keyCode == KeyEvent.KEYCODE_ENTER) && event.getAction() == KeyEvent.ACTION_UP){
            Log.v(TAG,"======dispatchKeyEvent=====isDown="+isDown);
            if(!isError){
                // Plain fullscreen: centre toggles play and pause. On pause the auto-hide timer is
                // cancelled so the controller stays visible until playback resumes.
                if (isFull && !isMenu && !isDown) {
                    if (mVV.isPlaying()) {
                        mVV.pause();
                        hideTimer();
                        mediaController.show();

                    } else {
                        mVV.start();
                        mediaController.hide();
                    }
                }else if(isFull && !isMenu && isDown){
                    if(!mVV.isPlaying()){
                        mVV.start();
                    }
                    showPlayUI();
                    isDown= false;
                }
            }else{
                // After a player error, centre in fullscreen only retries start.
                if(isFull){
                    mVV.start();
                }
            }
        }else if(keyCode == KeyEvent.KEYCODE_DPAD_UP && event.getAction() == KeyEvent.ACTION_UP){
            // The up key has no action
        }else if(keyCode == KeyEvent.KEYCODE_DPAD_DOWN && event.getAction() == KeyEvent.ACTION_UP){
            // Down toggles isDown, but only in fullscreen with the menu closed.
            if(isFull && !isMenu){
                if(!isDown){
                    isDown = true;
                }else{
                    isDown= false;
                }

            }
        }
        // Seeking runs only in plain fullscreen without error, menu or down state. Press and
        // repeat events move the target, and the release commits it.
        if(!isError && isFull && !isMenu && !isDown){
            // The first event snapshots the position in seconds, and every event, including the
            // first, adds one second capped at the duration. At 65,000 ms, ten events give time 75
            // and a bar showing 75,000 ms.
            if(keyCode == KeyEvent.KEYCODE_DPAD_RIGHT && event.getAction() != KeyEvent.ACTION_UP){
                Log.v(TAG,"======dispatchKeyEvent=000===="+keyCode);
                if(!isRight){
                    isRight = true;
                    mediaController.setIsDragging(true);
                    hideTimer();
                    mediaController.show();
                    time = mVV.getCurrentPosition()/1000;
                }
                int duration = mVV.getDuration()/1000;
                if(time>=duration){
                    time = duration;
                }else{
                    time++;
                }
                mediaController.setProgress(time*1000);
            }else if(keyCode == KeyEvent.KEYCODE_DPAD_RIGHT ){
                Log.v(TAG,"======dispatchKeyEvent=111===="+keyCode);
                isRight = false;
                mediaController.setIsDragging(false);
                hideOuterAfterThreeSeconds();
                mVV.seekTo(time*1000);
                if(!mVV.isPlaying()){
                    mVV.start();
                }
            }
            // Left mirrors right, subtracting one second per event with a floor of 0.
            if(keyCode == KeyEvent.KEYCODE_DPAD_LEFT && event.getAction() != KeyEvent.ACTION_UP){
                Log.v(TAG,"======dispatchKeyEvent=222===="+keyCode);
                if(!isLeft){
                    isLeft = true;
                    mediaController.setIsDragging(true);
                    hideTimer();
                    mediaController.show();
                    time = mVV.getCurrentPosition()/1000;
                }
                time--;
                if(time<=0){
                    time = 0;
                }
                mediaController.setProgress(time*1000);
            }else if(keyCode == KeyEvent.KEYCODE_DPAD_LEFT){
                Log.v(TAG,"======dispatchKeyEvent=333===="+keyCode);
                isLeft = false;
                mediaController.setIsDragging(false);
                hideOuterAfterThreeSeconds();
                mVV.seekTo(time*1000);
                if(!mVV.isPlaying()){
                    mVV.start();
                }
            }
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        Log.v(TAG,"======onKeyDown======"+keyCode);
        return super.onKeyDown(keyCode, event);
    }

    /**
     * cycle 2 stretches the frame to match its parent and sets isFull. Any other cycle converts
     * the scaled dp values to pixels, stores them for exitFullScreen and positions the frame with
     * margins. Both paths then create or reuse the player.
     */
    private void initVideoview(int cycle,String title,String path, int top, int left, int width, int height
    ) {
        Log.e(TAG,"=====czly, initVideoview=="+path+"=w="+width+"=h="+height+"=left="+left+"=top="+top);
        if(cycle ==2){
            isFull = true;
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams
                    .MATCH_PARENT
                    , RelativeLayout.LayoutParams
                    .MATCH_PARENT);
            mFrameLayout.setLayoutParams(lp);
        }else{
            dpWidth = dp2px(this,width);
            dpHeight = dp2px(this,height);
            dpTop = dp2px(this,top);
            dpLeft = dp2px(this,left);
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(dpWidth, dpHeight);
            lp.leftMargin = dpLeft;
            lp.topMargin = dpTop;
            lp.width = dpWidth;
            lp.height = dpHeight;
            mFrameLayout.setLayoutParams(lp);
        }
        startVideo(title,path);
    }

    /**
     * Resets every key flag and the auto-hide timer. It then releases the player and empties and
     * hides the frame, but only when both player and controller exist. Nulling both makes the next
     * startVideo build them afresh.
     */
    private void stopVideo() {
        isFull = false;
        isDown = false;
        isLeft = false;
        isRight = false;
        isMenu = false;
        hideTimer();
        if (mediaController != null && mVV != null) {
            mVV.pause();
            mVV.stopPlayback();
            mVV.release();
            mFrameLayout.removeAllViews();
            mFrameLayout.setVisibility(View.GONE);
            mediaController = null;
            mVV = null;
        }
    }

    /**
     * With no controller, builds a new player and controller and adds them to the frame, player
     * first and then controller. Otherwise it reuses the existing pair: it updates the title, sets
     * the path only if it differs, so the same video is not reloaded, and starts if not already
     * playing.
     */
    void startVideo(String title,String path) {
        if (mediaController == null) {
            mediaController = new SimpleMediaController(FullscreenActivity.this);
            mVV = new BDCloudVideoView(FullscreenActivity.this);
            mVV.setVideoCacheEnabled(false, null);
            mVV.setVideoPath(path);
            mVV.setVideoScalingMode(1);
            mVV.setBackgroundColor(getResources().getColor(R.color.black));
            mFrameLayout.removeAllViews();
            mFrameLayout.setVisibility(View.VISIBLE);
            mFrameLayout.addView(mVV);
            mediaController.setVideoTitle(title);
            mediaController.setMediaPlayerControl(mVV);
            mFrameLayout.addView(mediaController);

            // One second after creation the controller, its error view and its background are
            // hidden. The try block keeps a failure while touching the controller's views from
            // crashing the posted task.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (mediaController != null) {
                        try {
                            mediaController.hide();
                            mediaController.hideErrorInfo();
                            mediaController.rel_bg.setVisibility(View.GONE);

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                }
            }, 1000);

            // Playback begins as soon as the video is ready, and a successful prepare clears an
            // earlier error state.
            mVV.setOnPreparedListener(new IMediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(IMediaPlayer mp) {
                    isError = false;
                    mVV.start();

                }
            });
            mVV.setOnErrorListener(new IMediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(IMediaPlayer mp, int what, int extra) {
                    // Marks the error so key handling switches to retry-only, and cancels any
                    // pending hide so the error view shown next is not hidden by the timer.
                    isError = true;
                    hideTimer();
                    mediaController.showErrorInfo();
                    return false;
                }
            });
            mVV.setOnCompletionListener(new IMediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(IMediaPlayer mp) {
                    // Tells the page the video ended by calling its videoEnded function.
                    // evaluateJavascript exists from API 19 (KITKAT); older systems use a
                    // javascript: URL instead.
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
                        webView.evaluateJavascript("videoEnded()", new ValueCallback<String>() {
                            @Override
                            public void onReceiveValue(String s) {

                            }
                        });
                    } else {
                        webView.loadUrl("javascript:videoEnded()");
                    }
                }
            });
            mVV.setOnBufferingUpdateListener(new IMediaPlayer.OnBufferingUpdateListener() {
                @Override
                public void onBufferingUpdate(IMediaPlayer mp, int percent) {
                    if (mediaController != null && mVV != null) {
                        // Converts buffered percent to milliseconds for the cache bar. For a
                        // 600,000 ms video at 25 percent, that is 150,000 ms.
                        mediaController.onTotalCacheUpdate(mVV.getDuration() * percent / 100);
                    }
                }
            });
            mVV.setOnPlayerStateListener(new BDCloudVideoView.OnPlayerStateListener() {
                @Override
                public void onPlayerStateChanged(BDCloudVideoView.PlayerState playerState) {
                    if (mediaController != null) {
                        // Lets the controller refresh its play or pause display on every player
                        // state change.
                        mediaController.changeState();
                    }
                }
            });
            // Keeps the web view focusable so it still receives keys while the native player is on
            // screen.
            webView.setFocusable(true);
            webView.setFocusableInTouchMode(true);
        } else {
            mediaController.setVideoTitle(title);
            if (!path.equals(mVV.getVideoPath())) {
                mVV.setVideoPath(path);
            }
            if (!mVV.isPlaying()) {
                mVV.start();
            }
        }
    }
    /**
     * Cancels any pending hide, shows the controller and schedules a fresh three-second hide.
     * Without a controller it only cancels the timer.
     */
    public void showPlayUI(){
        Log.e(TAG,"======showPlayUI==");
        hideTimer();
        if(mediaController!=null){
            Log.e(TAG,"======showPlayUI==111");
            mediaController.show();
            hideOuterAfterThreeSeconds();
        }
    }

    @Override
    public Context getContext() {
        return null;
    }

    @Override
    protected String getLoadUrl() {
        return "https://m.kidsvideo.example/qinbao_tv.html?channel=tv4#/";
    }

    /**
     * At most one pending auto-hide. Every scheduling path first cancels the previous one through
     * hideTimer.
     */
    private Timer barTimer;

    /**
     * Bridge exposed to the page as MyJSInterface. Only the annotated methods are callable from
     * script, and they run on a WebView thread, not the main thread, so view work is posted to the
     * handler, the frame or the player.
     */
    private class MyJavaScriptInterface {
        private Context mContext;

        public MyJavaScriptInterface(Context mContext) {
            this.mContext = mContext;
        }

        @JavascriptInterface
        public void androidNativeSayHello() {
            System.exit(0);
        }

        @JavascriptInterface
        public String androidNativegetChannelName(){
            // Returns the channel value held by the base activity.
            return channel;
        }

        @JavascriptInterface
        public void androidNativevideoPlay() {
            // After 150 ms on the main thread it allows media playback without a user gesture and
            // turns on a hardware layer, both on API 17 and later. It then calls play() on the
            // page's video element, looked up by its element id.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1){
                        webView.getSettings().setMediaPlaybackRequiresUserGesture(false);
                        webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
                    }
                    Log.e(TAG,"======NativevideoPlay==");
                    webView.loadUrl("javascript:(function(){var video = document.getElementById" +
                            "('vjs_video_3_html5_api');video.play();})()");
                }
            },150);

        }

        @JavascriptInterface
        public String androidNativegetDeviceId() {
            DeviceUuidFactory deviceUuidFactory = new DeviceUuidFactory(mContext);
            UUID uuid = deviceUuidFactory.getDeviceUuid();
            String deviceId = uuid.toString();
            String md5 = StringUtils.md5(deviceId);
            Log.e(TAG, deviceId + "========md5========" + md5);
            device_id = md5;
            return md5;
        }

        @JavascriptInterface
        public void androidDangbeiPay(int productId) {
            createOrder(productId);
            Toast.makeText(FullscreenActivity.this, "订购中，请勿关闭该页面。", Toast.LENGTH_LONG).show();
        }

        @JavascriptInterface
        public void show(final String path, final int top, final int left, final int width, final int height, final String title) {
            Log.e(TAG, "=====show=====");
            new Thread() {
                public void run() {
                    Message msg = new Message();
                    msg.what = 4000;
                    Bundle bundle = new Bundle();
                    bundle.putInt("cycle", 1);
                    bundle.putString("title", title);
                    bundle.putString("path", path);
                    bundle.putInt("top", top);
                    bundle.putInt("left", left);
                    bundle.putInt("width", width);
                    bundle.putInt("height", height);

                    msg.setData(bundle);
                    handler.sendMessage(msg);
                    Log.e(TAG, "----path----" + path);
                }

            }.start();
        }
        @JavascriptInterface
        public void showFullScreenVideo(final String path, final String title) {
            new Thread() {
                public void run() {
                    Message msg = new Message();
                    msg.what = 4000;
                    Bundle bundle = new Bundle();
                    bundle.putInt("cycle", 2);
                    bundle.putString("title", title);
                    bundle.putString("path", path);
                    bundle.putInt("top", 0);
                    bundle.putInt("left", 0);
                    bundle.putInt("width", 0);
                    bundle.putInt("height", 0);

                    msg.setData(bundle);
                    handler.sendMessage(msg);
                }

            }.start();
        }

        @JavascriptInterface
        public void exitFullScreenVideo() {
            Log.e(TAG, "==========exitFullScreenVideo==");
            isFull = false;
            isDown = false;
            isLeft = false;
            isRight = false;
            isMenu = false;
            mFrameLayout.post(new Runnable() {
                @Override
                public void run() {
                    RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(0, 0);
                    mFrameLayout.setLayoutParams(lp);
                    if (mVV != null) {
                        mVV.pause();
                        mVV.release();
                        mVV.reSetRender();
                        mVV.setInitPlayPosition(0);
                    }
                    if (mediaController != null) {
                        mediaController.hide();
                    }
                }
            });
        }

        @JavascriptInterface
        public void enterFullScreen() {
            isFull = true;
            mFrameLayout.post(new Runnable() {
                @Override
                public void run() {
                    RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams
                            .MATCH_PARENT
                            , RelativeLayout.LayoutParams
                            .MATCH_PARENT);
                    mFrameLayout.setLayoutParams(lp);
                    showPlayUI();
                }
            });
        }
        @JavascriptInterface
        public void exitFullScreen() {
            isFull = false;
            isDown = false;
            isLeft = false;
            isRight = false;
            isMenu = false;
            mFrameLayout.post(new Runnable() {
                @Override
                public void run() {
                    RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(dpWidth, dpHeight);
                    lp.leftMargin = dpLeft;
                    lp.topMargin = dpTop;
                    lp.width = dpWidth;
                    lp.height = dpHeight;
                    mFrameLayout.setLayoutParams(lp);
                    if (mediaController != null) {
                        mediaController.hide();
                    }
                }
            });
        }
        @JavascriptInterface
        public void playNext(final String path, final String title) {
            if (mVV != null && mediaController != null) {
                mVV.post(new Runnable() {
                    @Override
                    public void run() {
                        if (mVV == null || mediaController == null) {
                            return;
                        }
                        mVV.stopPlayback();
                        mVV.reSetRender();
                        mediaController.setVideoTitle(title);
                        mVV.setVideoPath(path);
                        mVV.start();
                    }
                });
            }
        }
    }

    /**
     * Starts the payment activity with the product fields as extras. Request code 0 is matched in
     * onActivityResult.
     */
    public void dbPayWithProduct(String pId,String pName,String pPri,String pDesc,String channel,String
            order_sn){

        Log.e("sssssssssssssss4", "ssssssssssssssssssssssss");
        Intent callPay = new Intent();
        callPay.setClass(this, DangBeiPayActivity.class);

        callPay.putExtra("PID", pId);
        callPay.putExtra("Pname",pName) ;
        callPay.putExtra("Pprice", pPri);
        callPay.putExtra("Pdesc", pDesc);
        callPay.putExtra("Pchannel", channel);
        callPay.putExtra("order", order_sn);
        callPay.putExtra("extra", "");
        startActivityForResult(callPay, 0); // 需要返回值，其返回结果处理 看 onActivityResult方法

    }

    /**
     * First request of the purchase chain. On code 0 it reads data.order_sn and passes it to the
     * page's orderNumberGenerated, with JSONObject.quote making it a JavaScript string literal. It
     * then appends it to the on-screen text and requests payment details. A non-zero or missing
     * code ends the chain silently, and a missing data object throws inside the try and is only
     * printed.
     */
    private void createOrder(int productId){
        Log.e("sssssssssssssss2", "ssssssssssssssssssssssss");
        try {
            String url = "http://m.kidsvideo.example/index.php?g=QinbaoTv&m=Order&a=create&product_id=" + productId + "&device_id=" + device_id + "&channel=tv4";
            HttpClient.getInstance(this).get(url, new HttpClient.MyCallback() {
                @Override
                public void success(Response response) throws IOException {
                    if (response != null) {
                        ResponseBody body = response.body();
                        if (body != null) {
                            String s = new String(body.bytes());
                            try {
                                JSONObject jsonObject = new JSONObject(s);
                                if (jsonObject.has("code")) {
                                    int code = jsonObject.getInt("code");
                                    Log.d(TAG, "======code=====" + code);
                                    if (code == 0) {
                                        JSONObject json = jsonObject.optJSONObject("data");
                                        Log.d(TAG, "======json=====" + json.toString());
                                        order_sn = json.getString("order_sn");
                                        webView.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
                                                    webView.evaluateJavascript("orderNumberGenerated(" + JSONObject.quote(order_sn) + ")", new ValueCallback<String>() {
                                                        @Override
                                                        public void onReceiveValue(String s) {
                                                            Log.d(TAG, "====orderNumberGueenerated===" + s);
                                                        }
                                                    });
                                                } else {
                                                    webView.loadUrl("javascript:orderNumberGenerated(" + JSONObject.quote(order_sn) + ")");
                                                }
                                            }
                                        });
                                        FullscreenActivity.this.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                tv.setText(tv.getText() +"\r\n==order_sn=="+order_sn);
                                            }
                                        });
                                        Log.e("sssssssssssssssb", "ssssssssssssssssssssssss");

                                        getProduct(order_sn);

                                    }

                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }

                }

                @Override
                public void failed(IOException e) {
                    e.printStackTrace();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("sssssssssssssssa", "ssssssssssssssssssssssss");
        }
    }
    /**
     * Second request, for the payment details of an order. Response fields map to extras: id to
     * product id, body to name, fee to price, product_id to description. The order_sn read from
     * the response shadows the parameter.
     */
    private void getProduct(String order_sn) {
        Log.e("sssssssssssssss3", "ssssssssssssssssssssssss");
        try {
            String url = "http://m.kidsvideo.example/index.php?g=QinbaoTv&m=Order&a=get_code&order_sn=" + order_sn + "&pay_type=dangbei_pay&&device_id=" + device_id + "&channel=tv4";
            HttpClient.getInstance(this).get(url, new HttpClient.MyCallback() {
                @Override
                public void success(Response response) throws IOException {
                    if (response != null) {
                        ResponseBody body = response.body();
                        if (body != null) {
                            String s = new String(body.bytes());
                            try {
                                JSONObject jsonObject = new JSONObject(s);
                                if (jsonObject.has("code")) {
                                    int code = jsonObject.getInt("code");
                                    Log.d(TAG, "======code=====" + code);
                                    if (code == 0) {
                                        JSONObject json = jsonObject.optJSONObject("data");
                                        Log.d(TAG, "======json=====" + json.toString());

                                        String pId = json.getString("id");
                                        String pName = json.getString("body");
                                        String pPri = json.getString("fee");
                                        String pDesc = json.getString("product_id");
                                        String pChannel = "tv4";
                                        String order_sn = json.getString("order_sn");

                                        dbPayWithProduct(pId, pName, pPri, pDesc, pChannel, order_sn);
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }

                @Override
                public void failed(IOException e) {
                    e.printStackTrace();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        Log.e("ssssssssssssssss9", "ssssssssssssssssssssss");
        if (requestCode == 0) {
            if (resultCode == RESULT_OK) {
                Bundle bundle = intent.getExtras();
                int back = bundle.getInt("back");
                Log.e(TAG, "onActivityResult:back " + back);
                if (back == 0) {
                    webView.loadUrl("javascript:orderCancelled()");
                }
            }
        }

    }

    /**
     * Cancels the pending auto-hide, if any, and clears the reference so a new timer can be made.
     */
    private void hideTimer() {
        if (barTimer != null) {
            barTimer.cancel();
            barTimer = null;
        }
    }

    /**
     * The Timer fires on its own thread after 3000 ms and hands the hide to the controller's
     * main-thread handler. The controller is checked again there because stopVideo may have nulled
     * it in the meantime.
     */
    private void hideOuterAfterThreeSeconds() {
        hideTimer();
        barTimer = new Timer();
        barTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (mediaController != null) {
                    mediaController.getMainThreadHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            if (mediaController == null) {
                                return;
                            }
                            mediaController.hide();
                        }
                    });
                }
            }
        }, 3000);
    }

    /**
     * Converts dp to pixels with the display density, rounded. For example, 100 dp at density 2.0
     * gives 200 px.
     */
    public static int dp2px(Context context, float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return Math.round(dpValue * scale);
    }

    /**
     * Current display width in pixels; the next method gives the height the same way.
     */
    public int getScreenWidth() {

        DisplayMetrics dm = getResources().getDisplayMetrics();
        return dm.widthPixels; // 屏幕宽（像素，如：480px）
    }

    public int getScreenHeight() {

        DisplayMetrics dm = getResources().getDisplayMetrics();
        return dm.heightPixels; // 屏幕高（像素，如：800p）
    }
}
