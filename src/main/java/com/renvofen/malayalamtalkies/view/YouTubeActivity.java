/*
 * Loads the YouTube embed page for the "videoid" extra in a full-screen WebView with JavaScript
 * on. The activity's pause, resume and destroy are forwarded to the WebView.
 */
package com.renvofen.malayalamtalkies.view;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.renvofen.malayalamtalkies.R;

/**
 * Plays the YouTube video in the "videoid" extra through its embed page, full screen.
 */
public class YouTubeActivity extends AppCompatActivity {

    private WebView mWebView;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_youtube);

        mWebView = (WebView) findViewById(R.id.youtube_webview);
        mWebView.getSettings().setJavaScriptEnabled(true);
        // A WebChromeClient is set alongside the WebViewClient, and the WebViewClient keeps
        // navigation inside this view.
        mWebView.setWebChromeClient(new WebChromeClient());
        mWebView.setWebViewClient(new WebViewClient());
        mWebView.loadUrl("https://www.youtube.com/embed/" + getIntent().getStringExtra("videoid"));
    }

    @Override
    protected void onPause() {
        // Pauses the WebView before the activity itself pauses; onResume resumes it only after the
        // activity has resumed.
        mWebView.onPause();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mWebView.onResume();
    }

    @Override
    protected void onDestroy() {
        // Releases the WebView's resources when the activity goes away; the WebView must not be
        // used afterwards.
        mWebView.destroy();
        super.onDestroy();
    }
}
