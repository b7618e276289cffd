/*
 * Pages through a list of movies in a ViewPager, one detail fragment per item, with banner and
 * interstitial ads. Intent extras supply the list, a channel code and the starting position. The
 * channel "yourReview" selects review fragments on a white background, and any other value selects
 * article fragments on black. Each page change zooms the text of the newly current fragment,
 * counts the change and reloads ads on every third one. It shows an interstitial at most once per
 * section for the whole app, tracked in KTAPP's adShownSections. Ad views pause, resume and are
 * destroyed with the activity's lifecycle.
 */
package com.renvofen.malayalamtalkies.view;

import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.google.android.gms.ads.doubleclick.PublisherInterstitialAd;
import com.renvofen.malayalamtalkies.KTAPP;
import com.renvofen.malayalamtalkies.R;
import com.renvofen.malayalamtalkies.model.Movie;
import com.renvofen.malayalamtalkies.view.customview.ZoomOutPageTransformer;
import com.renvofen.malayalamtalkies.view.fragment.ArticleDetailFragment;
import com.renvofen.malayalamtalkies.view.fragment.UserReviewDetailFragment;

import java.util.List;

public class DetailArticleActivity extends AppCompatActivity {

	/**
	 * Filled only by loadIntentValues; callers must supply "data", since the adapter's getCount
	 * calls size() on this list.
	 */
	private List<Movie> mListMovies;
	private String mChannelCode;
	private int mPosition;
	private ViewPager mPager; // The pager widget, handles animation and allows swiping horizontally between detail pages.
	private DetailPagerAdapter mAdapter; // Supplies the detail page fragments

	private PublisherAdView mAdView;
	private PublisherAdView mAdViewTop;
	private PublisherInterstitialAd mInterstitialAd;

	/**
	 * Counts page selections since creation; mIsAdShown limits the interstitial to one per
	 * activity instance.
	 */
	private int mScrollCount=0;
	private boolean mIsAdShown=false;

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.view_pager);

		loadIntentValues();
		setUpViewPager();
		setUpAdMob();
	}

	@Override
	protected void onResume() {
		super.onResume();
		if(mAdapter != null && mPager != null) {
			// getObject gives null for pages the pager no longer keeps, and instanceof is false
			// for null, so nothing happens then.
			Object object = mAdapter.getObject(mPager.getCurrentItem());
			// Only article fragments are zoomed on resume; review fragments are zoomed only in
			// onPageSelected.
			if(object instanceof ArticleDetailFragment) {
				ArticleDetailFragment articleFragment = (ArticleDetailFragment)object;
				articleFragment.zoomAllTextViews();
			}
		}
		if (mAdView != null) {
			mAdView.resume();
		}
		if (mAdViewTop != null) {
			mAdViewTop.resume();
		}
	}

	@Override
	protected void onPause() {
		if (mAdView != null) {
			mAdView.pause();
		}
		if (mAdViewTop != null) {
			mAdViewTop.pause();
		}
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		if (mAdView != null) {
			mAdView.destroy();
		}
		if (mAdViewTop != null) {
			mAdViewTop.destroy();
		}
		super.onDestroy();
	}

	private void loadIntentValues() {
		Bundle extras = getIntent().getExtras();
		if (extras != null && extras.containsKey("data")) {
			// Unchecked cast: a list of another element type passes here and fails with
			// ClassCastException only when the adapter reads an item.
			mListMovies = (List<Movie>)extras.getSerializable("data");
			mChannelCode = extras.getString("channelclicked");
			mPosition=extras.getInt("position");
		}
	}

	private void setUpViewPager(){
		RelativeLayout rl_Parent = (RelativeLayout) findViewById(R.id.viewPagerParent);

		// Uses the same case-insensitive test as the adapter's getItem, so background and fragment
		// type always agree.
		if(mChannelCode !=null && mChannelCode.equalsIgnoreCase("yourReview")){
			rl_Parent.setBackgroundColor(Color.WHITE);
		}else {
			rl_Parent.setBackgroundColor(Color.BLACK);
		}
		mAdapter = new DetailPagerAdapter(getSupportFragmentManager(),mListMovies,mChannelCode);
		mPager = (ViewPager)findViewById(R.id.pager);
		mPager.setAdapter(mAdapter);
		// Comes after setAdapter so the pager has pages to move to.
		mPager.setCurrentItem(mPosition);
		mPager.setPageTransformer(true, new ZoomOutPageTransformer());
		mPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

			}

			@Override
			public void onPageSelected(int position) {
				Object object = mAdapter.getObject(mPager.getCurrentItem());
				if(object != null) {
					if(object instanceof ArticleDetailFragment) {
						ArticleDetailFragment articleFragment = (ArticleDetailFragment)object;
						articleFragment.zoomAllTextViews();
					} else if(object instanceof UserReviewDetailFragment){
						UserReviewDetailFragment reviewFragment=(UserReviewDetailFragment) object;
						reviewFragment.zoomAllTextViews();

					}
				}
				// Trace: the third change makes the count 3, which shows the interstitial if the
				// section is new. The sixth change only reloads ads, because mIsAdShown is already
				// true.
				mScrollCount++;
				// interstitial once per section, on the third page change
				if(!mIsAdShown  && mScrollCount == 3 && !KTAPP.get().adShownSections.contains(mChannelCode)) {
					showInterstitial();
					mIsAdShown = true;
					// The section is marked even when showInterstitial found no loaded ad, so that
					// section never retries. A null channel code is stored the same way.
					KTAPP.get().adShownSections.add(mChannelCode);
				}
				// Changes 3, 6, 9 and so on each request a fresh banner and interstitial.
				if(mScrollCount%3 == 0){
					loadAds();
				}

			}

			@Override
			public void onPageScrollStateChanged(int state) {

			}
		});
	}

	private void setUpAdMob() {
		mAdView = (PublisherAdView) findViewById(R.id.ad_view);
		mAdViewTop = (PublisherAdView) findViewById(R.id.ad_view_top);
		// Hides the bottom banner when it fails to load and shows it once one arrives.
		mAdView.setAdListener(new AdListener() {
			@Override
			public void onAdFailedToLoad(int i) {
				mAdView.setVisibility(View.GONE);
				super.onAdFailedToLoad(i);
			}
			@Override
			public void onAdLoaded() {
				mAdView.setVisibility(View.VISIBLE);
				super.onAdLoaded();
			}
		});
		mInterstitialAd = new PublisherInterstitialAd(this);
		mInterstitialAd.setAdUnitId(getString(R.string.interstitial_ad_unit_id));
		// This first load gives the interstitial time to be ready by the third page change.
		loadAds();
	}
	public void loadAds() {
		// One request object serves both the bottom banner and the interstitial; mAdViewTop is
		// never loaded here.
		PublisherAdRequest adRequest = new PublisherAdRequest.Builder()
				.addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB").build();
		mAdView.loadAd(adRequest);
		mInterstitialAd.loadAd(adRequest);
	}
	private void showInterstitial() {
		// If the interstitial has not finished loading, nothing is shown.
		if (mInterstitialAd != null && mInterstitialAd.isLoaded()) {
			mInterstitialAd.show();
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
	}

	/**
	 * Pager adapter that creates a detail fragment per movie and keeps
	 * the live fragments by position.
	 */
	private static class DetailPagerAdapter extends FragmentStatePagerAdapter {
		private List<Movie> items;
		private String channelCode;

		/**
		 * Maps position to its live fragment. It is filled in getItem and instantiateItem (which
		 * also hands back pages restored after a re-creation) and emptied in destroyItem, so it
		 * holds only the pages the pager currently keeps.
		 */
		private SparseArray<Fragment> list = new SparseArray<>();

		public DetailPagerAdapter(FragmentManager fm, List<Movie>  items,String channelCode) {
			super(fm);
			this.items = items;
			this.channelCode=channelCode;
		}
		/**
		 * Returns null for any position whose fragment is not currently kept in the map.
		 */
		public Object getObject(int pos) {
			return list.get(pos);
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Fragment getItem(int position) {
			Fragment fragment;
			Bundle args;
			// Review pages receive the movie code and position. Article pages receive the article
			// URL, channel code, position and the list size.
			if(channelCode !=null && channelCode.equalsIgnoreCase("yourReview")) {
				fragment = new UserReviewDetailFragment();
				args = new Bundle();
				args.putString("movie_code", items.get(position).getCode());
				args.putInt("position",position);
				fragment.setArguments(args);
				list.put(position, fragment);
			} else {
				fragment = new ArticleDetailFragment();
				args = new Bundle();
				args.putString("articleurl", items.get(position).getArticleUrl());
				args.putString("channelclicked", channelCode);
				args.putInt("position",position);
				args.putInt("total",items.size());
				fragment.setArguments(args);
				list.put(position, fragment);
			}
			return fragment;
		}
		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			Fragment fragment = (Fragment) super.instantiateItem(container, position);
			list.put(position, fragment);
			return fragment;
		}
		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			super.destroyItem(container, position, object);
			// Removing the entry after super keeps the map in step with the fragments the pager
			// has dropped.
			list.remove(position);
		}

		/**
		 * Returns the same entry as getObject, but typed as Fragment.
		 */
		public Fragment getRegisteredFragment(int position) {
			return list.get(position);
		}
	}
}
