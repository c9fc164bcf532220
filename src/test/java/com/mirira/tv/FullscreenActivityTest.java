/*
 * Robolectric tests of FullscreenActivity, driven through the JavaScript bridge that the activity
 * registers on its WebView as "MyJSInterface". Each test calls bridge methods by name through
 * reflection, then checks the video frame, the player inside it, the control overlay, what the
 * WebView loaded or evaluated, and which activities were started. Two media paths are registered
 * with ShadowMediaPlayer so playback and completion can be simulated. Because the results arrive
 * through posted work, the helpers idle the main looper and poll until the expected state appears.
 * The pay tests send HTTP through a local OrderServer by means of proxy system properties.
 */
package com.mirira.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.dangbei.dangbeipaysdknew.DangBeiPayActivity;
import com.qinbao.common.utils.bar.SimpleMediaController;
import com.qinbao.common.utils.widget.BDCloudVideoView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import orderserver.OrderServer;

@RunWith(RobolectricTestRunner.class)
public class FullscreenActivityTest {
    private static final String PAGE = "https://m.kidsvideo.example/qinbao_tv.html?channel=tv4#/";
    private static final String MOVIE = "http://m.kidsvideo.example/movie.mp4";
    private static final String NEXT = "http://m.kidsvideo.example/next.mp4";

    /**
     * Shadows of every MediaPlayer created during a test, in creation order, so a test can fire
     * the newest player's listeners.
     */
    private final List<ShadowMediaPlayer> players = new ArrayList<>();
    private ActivityController<FullscreenActivity> controller;
    private FullscreenActivity activity;
    private WebView webView;
    private FrameLayout frame;
    private OrderServer orderServer;

    @Before
    public void setUp() {
        // MediaInfo sets a 60 s and a 30 s duration with no preparation delay, so the prepared
        // callbacks fire as soon as the looper idles.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(MOVIE), new ShadowMediaPlayer.MediaInfo(60000, 0));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(NEXT), new ShadowMediaPlayer.MediaInfo(30000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        // setup() drives create, start and resume, so the page load and the bridge exist before
        // any test body runs.
        controller = Robolectric.buildActivity(FullscreenActivity.class).setup();
        activity = controller.get();
        // The activity's own root is the first child of the content frame; its children 0 and 1
        // are expected to be the WebView and the video frame.
        ViewGroup root = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        webView = (WebView) root.getChildAt(0);
        frame = (FrameLayout) root.getChildAt(1);
    }

    @After
    public void tearDown() {
        // The proxy properties are set only together with the server, so they are cleared only
        // then; left in place, they would send later tests' HTTP to a stopped port.
        if (orderServer != null) {
            orderServer.stop();
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
        }
    }

    @Test
    public void startsFullScreenWithThePageAndTheBridge() {
        assertEquals(PAGE, shadowOf(webView).getLastLoadedUrl());
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertNotNull(shadowOf(webView).getJavascriptInterface("MyJSInterface"));
        assertEquals(View.GONE, frame.getVisibility());
        assertTrue(((ViewGroup) frame.getParent()).getChildAt(2) instanceof TextView);
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
    }

    @Test
    public void aPageWithoutVideoStopsAndRemovesTheVideo() throws Exception {
        bridge("show", MOVIE, 0, 0, 640, 360, "Movie");
        await(() -> video() != null && video().isPlaying());
        // A finished load under the page's own path must leave playback alone, while an unrelated
        // blank page must stop the video and empty the frame.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, PAGE + "album-detail/7");
        assertTrue(video().isPlaying());
        shadowOf(webView).getWebViewClient().onPageFinished(webView, "about:blank");
        assertEquals(View.GONE, frame.getVisibility());
        assertEquals(0, frame.getChildCount());
    }

    @Test
    public void channelNameIsTheAppsChannel() throws Exception {
        assertEquals("tv4", bridge("androidNativegetChannelName"));
    }

    @Test
    public void deviceIdIsAnMd5ThatStaysAcrossRestarts() throws Exception {
        // Calling setUp() again builds a fresh activity, which must read back the same 32-digit
        // hex id.
        String id = (String) bridge("androidNativegetDeviceId");
        assertTrue(id, id.matches("[0-9a-f]{32}"));
        assertEquals(id, bridge("androidNativegetDeviceId"));
        setUp();
        assertEquals(id, bridge("androidNativegetDeviceId"));
    }

    @Test
    public void videoPlayTellsThePageVideoToPlay150msLater() throws Exception {
        bridge("androidNativevideoPlay");
        // After 149 ms the last URL is unchanged and one more ms brings the javascript: URL, which
        // pins the delay at exactly 150 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(149));
        assertEquals(PAGE, shadowOf(webView).getLastLoadedUrl());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertTrue(shadowOf(webView).getLastLoadedUrl().matches("javascript:.*'vjs_video_3_html5_api'.*video\\.play\\(\\).*"));
    }

    @Test
    @Config(qualifiers = "w960dp-h540dp-xhdpi")
    public void showPlaysInAWindowAtThePagesPlaceOnA1920pxXhdpiScreen() throws Exception {
        // Page coordinates are scaled by screen width over 1920. On this 960dp xhdpi screen the
        // width is 1920 px, so the factor is 1, and the second and third arguments (100 and 200)
        // become the top and left margins unchanged.
        bridge("show", MOVIE, 100, 200, 640, 360, "Movie");
        await(() -> video() != null && video().isPlaying());
        assertWindow(200, 100, 640, 360);
        assertTrue(visibleTexts().contains("Movie"));
    }

    @Test
    public void showScalesThePagesPlaceByTheScreenWidthOnAnMdpiScreen() throws Exception {
        int width = activity.getResources().getDisplayMetrics().widthPixels;
        // On the default screen the factor is width/1920, so 1920 becomes width and 960 becomes
        // width/2, with the second argument as the top and the third as the left.
        bridge("show", MOVIE, 1920, 960, 1920, 960, "Movie");
        await(() -> video() != null && video().isPlaying());
        assertWindow(width / 2, width, width, width / 2);
    }

    @Test
    public void fullScreenSwitchesExitsAndPlaysNext() throws Exception {
        bridge("show", MOVIE, 0, 0, 640, 360, "Movie");
        await(() -> video() != null && video().isPlaying());
        RelativeLayout.LayoutParams window = (RelativeLayout.LayoutParams) frame.getLayoutParams();
        bridge("enterFullScreen");
        // Full screen must make both frame dimensions MATCH_PARENT, and exiting must restore the
        // window size that was read before entering.
        await(() -> frame.getLayoutParams().width == ViewGroup.LayoutParams.MATCH_PARENT);
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, frame.getLayoutParams().height);
        bridge("exitFullScreen");
        await(() -> frame.getLayoutParams().width == window.width);
        assertEquals(window.height, frame.getLayoutParams().height);

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        // exitFullScreenVideo must shrink the frame to 0×0 and stop playback; showFullScreenVideo
        // then plays another path from 0 at full width, and playNext switches again, which the
        // 60000 ms duration confirms.
        bridge("exitFullScreenVideo");
        await(() -> frame.getLayoutParams().width == 0 && frame.getLayoutParams().height == 0);
        assertFalse(video().isPlaying());
        bridge("showFullScreenVideo", NEXT, "Next");
        await(() -> video().isPlaying());
        assertEquals(0, video().getCurrentPosition());
        assertEquals(30000, video().getDuration());
        assertTrue(visibleTexts().contains("Next"));
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, frame.getLayoutParams().width);

        bridge("playNext", MOVIE, "Movie");
        await(() -> video().isPlaying() && video().getDuration() == 60000);
        assertTrue(visibleTexts().contains("Movie"));
    }

    @Test
    public void remoteKeysPauseSeekAndHideTheBarInFullScreen() throws Exception {
        bridge("showFullScreenVideo", MOVIE, "Movie");
        await(() -> video() != null && video().isPlaying());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        SeekBar bar = find(mediaController(), SeekBar.class);
        assertFalse(bar.isShown());

        // OK and ENTER toggle on key-up: pausing shows the bar and resuming hides it.
        key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER);
        assertFalse(video().isPlaying());
        assertTrue(bar.isShown());
        key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER);
        assertTrue(video().isPlaying());
        assertFalse(bar.isShown());

        for (int i = 0; i < 3; i++) {
            // Key-downs move only the seek bar; the player seeks to the bar's position on key-up,
            // as the next assertion checks.
            key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT);
        }
        assertEquals(4000, bar.getProgress());
        key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_RIGHT);
        assertEquals(4000, video().getCurrentPosition());
        // Two left key-downs take the bar from 4000 to 2000, and the key-up seeks there.
        key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT);
        key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT);
        key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_LEFT);
        assertEquals(2000, video().getCurrentPosition());
        assertTrue(bar.isShown());
        await(() -> !bar.isShown());

        // After DPAD_DOWN, a right press must not advance the position to 3000, and OK must leave
        // the video playing while showing the bar.
        key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_DOWN);
        key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT);
        key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_RIGHT);
        assertTrue(video().getCurrentPosition() < 3000);
        key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER);
        assertTrue(video().isPlaying());
        assertTrue(bar.isShown());
    }

    @Test
    public void aPlayerErrorShowsTheErrorInfoAndOkRetries() throws Exception {
        bridge("showFullScreenVideo", MOVIE, "Movie");
        await(() -> video() != null && video().isPlaying());
        // Firing the newest player's error listener simulates a playback failure; OK must then
        // reopen the video and hide the message.
        players.get(players.size() - 1).invokeErrorListener(1, 0);
        assertTrue(visibleTexts().contains("视频加载失败，请按OK键重试"));
        key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER);
        await(() -> video().isPlaying());
        assertFalse(visibleTexts().contains("视频加载失败，请按OK键重试"));
    }

    @Test
    public void completionTellsThePageAndTheActivityLifecycleDrivesThePlayer() throws Exception {
        bridge("show", MOVIE, 0, 0, 640, 360, "Movie");
        await(() -> video() != null && video().isPlaying());
        // Activity pause and resume must pause and restart the video.
        controller.pause();
        assertFalse(video().isPlaying());
        controller.resume();
        await(() -> video().isPlaying());
        // 61 idle seconds run past the 60 s duration, so completion fires and the page is told
        // videoEnded().
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertEquals("videoEnded()", shadowOf(webView).getLastEvaluatedJavascript());
        assertEquals(60000, video().getDuration());
        controller.pause().stop().destroy();
        // The view reads duration 0 only when no prepared player exists, so this shows that
        // destroying the activity released the player.
        assertEquals(0, video().getDuration());
    }

    @Test
    public void payCreatesAnOrderAndStartsTheDangbeiPayScreen() throws Exception {
        startOrderServer();
        bridge("androidNativegetDeviceId");
        bridge("androidDangbeiPay", 1);
        // The toast reads "Ordering, do not close this page."
        assertEquals("订购中，请勿关闭该页面。", ShadowToast.getTextOfLatestToast());
        // The order request completes off the main thread, so the test polls for the started pay
        // activity.
        await(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        Intent pay = shadowOf(activity).getNextStartedActivityForResult().intent;
        String orderSn = pay.getStringExtra("order");
        assertEquals(DangBeiPayActivity.class.getName(), pay.getComponent().getClassName());
        // The order number passed in the intent's order extra must also reach the page through
        // orderNumberGenerated and appear in the activity's TextView.
        assertEquals("orderNumberGenerated(\"" + orderSn + "\")", shadowOf(webView).getLastEvaluatedJavascript());
        assertTrue(((TextView) ((ViewGroup) frame.getParent()).getChildAt(2)).getText().toString().contains(orderSn));
        assertEquals("VIP month", pay.getStringExtra("Pname"));
        assertEquals("30.00", pay.getStringExtra("Pprice"));
        assertEquals("1", pay.getStringExtra("Pdesc"));
        assertEquals("tv4", pay.getStringExtra("Pchannel"));
        assertNotNull(pay.getStringExtra("PID"));

        Activity payScreen = Robolectric.buildActivity(DangBeiPayActivity.class, pay).setup().get();
        // The pay screen's result is read straight after setup and fed back; the activity must
        // answer by loading javascript:orderCancelled().
        shadowOf(activity).receiveResult(pay, shadowOf(payScreen).getResultCode(), shadowOf(payScreen).getResultIntent());
        assertEquals("javascript:orderCancelled()", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void anUnknownProductStartsNoPayScreen() throws Exception {
        startOrderServer();
        bridge("androidDangbeiPay", 99);
        // A real one-second wait gives the order request time to finish before the looper is
        // idled; no pay activity may start for product 99.
        Thread.sleep(1000);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(activity).peekNextStartedActivityForResult());
    }

    private void startOrderServer() throws Exception {
        orderServer = new OrderServer(0);
        // Java's default proxy selector reads these properties, so plain-HTTP requests go to the
        // local server at the port it reports.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(orderServer.getPort()));
    }

    private Object bridge(String name, Object... args) throws Exception {
        Object bridge = shadowOf(webView).getJavascriptInterface("MyJSInterface");
        // The first public method with a matching name is called, inherited ones included;
        // overloads are not told apart, and a wrong argument count makes invoke throw
        // IllegalArgumentException.
        for (Method method : bridge.getClass().getMethods()) {
            if (method.getName().equals(name)) {
                method.setAccessible(true);
                return method.invoke(bridge, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    private void key(int action, int keyCode) {
        // Idling afterwards runs anything the key handling posted.
        activity.dispatchKeyEvent(new KeyEvent(action, keyCode));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Polls up to 500 times with 10 ms real sleeps, about 5 s in all, idling the main looper
     * before each check so that results posted from background threads get run; it throws
     * AssertionError if the condition never holds.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("timed out");
    }

    private BDCloudVideoView video() {
        // While a video is shown the frame holds the video view at index 0 and the controller at
        // index 1; after removal the frame is empty.
        return frame.getChildCount() > 0 ? (BDCloudVideoView) frame.getChildAt(0) : null;
    }

    private SimpleMediaController mediaController() {
        return (SimpleMediaController) frame.getChildAt(1);
    }

    private void assertWindow(int left, int top, int width, int height) {
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) frame.getLayoutParams();
        assertEquals(left, lp.leftMargin);
        assertEquals(top, lp.topMargin);
        assertEquals(width, lp.width);
        assertEquals(height, lp.height);
    }

    private List<String> visibleTexts() {
        List<String> texts = new ArrayList<>();
        collect(mediaController(), texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        // Only each TextView's own visibility is checked, not that of its parents.
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
            texts.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    /**
     * Depth-first search that returns the first view of the given type, or null.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
