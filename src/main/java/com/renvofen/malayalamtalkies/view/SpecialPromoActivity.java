/*
 * Loads the "url" extra into a WebView with JavaScript on and shows a progress bar while each page
 * loads. Because a WebViewClient is set, links tapped inside the page stay in this WebView instead
 * of going to a browser. The toolbar's up arrow closes the screen.
 */
package com.renvofen.malayalamtalkies.view;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.renvofen.malayalamtalkies.R;

/**
 * Opens a link tapped in an article's text in a WebView. The "links" extra is not needed to show
 * the page and is not read.
 */
public class SpecialPromoActivity extends AppCompatActivity {

    /**
     * Shown by onPageStarted and hidden by onPageFinished, so it tracks each navigation, not just
     * the first load.
     */
    private ProgressBar mProgressBar;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_special_promo);
        setUpActionBar();

        // Looked up before the WebViewClient is attached, since the client's callbacks use this
        // field.
        mProgressBar = (ProgressBar) findViewById(R.id.progressBar);
        WebView webView = (WebView) findViewById(R.id.promo_webview);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                mProgressBar.setVisibility(View.VISIBLE);
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                mProgressBar.setVisibility(View.GONE);
                super.onPageFinished(view, url);
            }
        });
        // Loading starts last, after the client that drives the progress bar is in place.
        webView.loadUrl(getIntent().getStringExtra("url"));
    }

    private void setUpActionBar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true);
            // The title shows the app name, not the page's own title.
            ab.setTitle(R.string.app_name);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
