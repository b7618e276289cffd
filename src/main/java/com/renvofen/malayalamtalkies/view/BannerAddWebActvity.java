/*
 * Opens the current banner advert's link inside the app's WebView. onCreate registers with the
 * app's model banner and takes the URL from the banner observer's advert. It then finds the views,
 * configures the WebView and starts loading, and finally sets the toolbar; any exception in these
 * steps ends the activity. Page progress shows and hides the progress bar. Back and the toolbar's
 * up arrow both just finish the activity.
 */
package com.renvofen.malayalamtalkies.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.renvofen.malayalamtalkies.KTAPP;
import com.renvofen.malayalamtalkies.R;

import java.lang.ref.WeakReference;
import java.util.Observable;
import java.util.Observer;

/**
 * Shows the current banner advert's URL in a WebView with a progress bar. It registers as an
 * observer of the model banner until it is destroyed, but update() ignores notifications.
 */
public class BannerAddWebActvity extends AppCompatActivity implements View.OnClickListener, Observer {
	private static final String TAG = "webviewPayment";
	ProgressBar progressBar;
	private WeakReference<Context> contextWeakReference;
	private WeakReference<Activity> activityWeakReference;




	private Toolbar mToolbar;



	private WebView webView;

	private String bannerTilte;


	WebSettings webSettings;
	String bannerUrl,url;
	private String From;
	TextView mTvTransationAlert;
	AlertDialog alertDialog;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_banner_add);
		// Any exception during setup is printed, for example when there is no banner advert, and the
		// activity closes rather than stay open without a loaded page.
		try {
			// Registration here pairs with deleteObserver in onDestroy.
			if (KTAPP.get().getModelBanner() != null) {
				KTAPP.get().getModelBanner().addObserver(this);
			}

			// A null getAdvts() throws here, which the catch turns into finish(); a null URL just
			// leaves bannerUrl null.
			if(KTAPP.get().getBannerObserver().getAdvts().getUrl() != null) {
				bannerUrl = KTAPP.get().getBannerObserver().getAdvts().getUrl();
			}

			// Must run before LoadPages, which uses the webView and progressBar found in
			// setupviews.
			setupviews();

			LoadPages();

			// Runs after setupviews' toolbarSettings and sets the same toolbar again, replacing
			// its empty title with the app name.
			setUpActionBar();

		} catch (Exception e) {
			e.printStackTrace();
			finish();
		}

	}

	@Override
	protected void onDestroy() {
		// Deregisters so the model banner stops holding a reference to this destroyed activity.
		KTAPP.get().getModelBanner().deleteObserver(this);
		super.onDestroy();
	}

	private void setUpActionBar() {
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		toolbar.setTitleTextColor(Color.WHITE);
		setSupportActionBar(toolbar);
		getSupportActionBar().setTitle(R.string.app_name);
	}



	private void LoadPages() {
		// CookieManager is a process-wide singleton, so this setting also applies to the app's
		// other WebViews.
		CookieManager.getInstance().setAcceptCookie(true);
		   url = bannerUrl;
		webSettings = webView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setAppCacheEnabled(true);
		webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
		webSettings.setSupportMultipleWindows(true);

		// Any progress below 100 shows the bar; for example, 40 shows it and 100 hides it.
		webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int progress) {

				try {
					if (progress == 100) {

						progressBar.setVisibility(View.GONE);

					} else {
						progressBar.setVisibility(View.VISIBLE);

					}
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		});
		webView.setWebViewClient(new WebViewClient() {

			// this method will run everytime a new url is loaded into the web view
			//  and set the progress bar to visible.
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {

				progressBar.setVisibility(View.VISIBLE);
				super.onPageStarted(view, url, favicon);
			}
		});


		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {

				//hide loading image
				progressBar.setVisibility(View.GONE);

				super.onPageFinished(view, url);
			}

			// Shows the bar before the new page loads; onPageFinished hides it again.
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				///show loading
				progressBar.setVisibility(View.VISIBLE);
				view.loadUrl(url);
				return false;
			}
		});


		//open url on load
		webView.loadUrl(url);
		webView.loadUrl(url);
	}

	/**
	 * Finishes outright instead of stepping back through the WebView's page history.
	 */
	@Override
	public void onBackPressed() {
		finish();
	}

	@Override
	public void onClick(View v) {

	}



	/**
	 * Besides finding views, this calls toolbarSettings, which enables the up arrow that
	 * onOptionsItemSelected handles as android.R.id.home.
	 */
	private void setupviews() {
		contextWeakReference = new WeakReference<Context>(getApplicationContext());
		activityWeakReference = new WeakReference<Activity>(this);

		progressBar = (ProgressBar) findViewById(R.id.progressBarSub);
		webView = (WebView) findViewById(R.id.webView_payment);
		mToolbar = (Toolbar) findViewById(R.id.toolbar);
		toolbarSettings();
	}

	private void toolbarSettings() {
		mToolbar.setTitleTextColor(Color.WHITE);
		setSupportActionBar(mToolbar);
		ActionBar ab = getSupportActionBar();
		ab.setDisplayHomeAsUpEnabled(true);
		ab.setTitle("");
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void update(Observable observable, Object data) {


	}
}
