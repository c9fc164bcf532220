/*
 * Base for an activity whose screen is one WebView. onCreate builds the view tree, enables
 * JavaScript, lets the subclass register its bridge and then loads the subclass's URL. Each
 * finished page load is handed to getPageFinishedUrl, so subclasses react to navigation there.
 */
package com.qinbao.common.utils;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

public abstract class BaseActivity extends Activity {
    protected String TAG = getClass().getSimpleName();
    protected WebView webView;
    protected FrameLayout mFrameLayout;
    protected TextView tv;
    protected String device_id = "";
    protected String channel = "tv4";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The child order is fixed: the WebView is child 0, the hidden zero-sized FrameLayout is
        // child 1 and the TextView is child 2, and the tests find them by these indexes.
        RelativeLayout root = new RelativeLayout(this);
        webView = new WebView(this);
        root.addView(webView, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT));
        mFrameLayout = new FrameLayout(this);
        mFrameLayout.setVisibility(View.GONE);
        root.addView(mFrameLayout, new RelativeLayout.LayoutParams(0, 0));
        tv = new TextView(this);
        root.addView(tv);
        setContentView(root);

        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                getPageFinishedUrl(url);
            }
        });
        // This runs before loadUrl because an interface added to a WebView is only visible to
        // pages loaded after it was added.
        setJsInterface();
        Log.e(TAG, "=====loadUrl=====" + getLoadUrl());
        webView.loadUrl(getLoadUrl());
    }

    protected abstract void setJsInterface();

    protected abstract void getPageFinishedUrl(String urlStr);

    public abstract Context getContext();

    protected abstract String getLoadUrl();
}
