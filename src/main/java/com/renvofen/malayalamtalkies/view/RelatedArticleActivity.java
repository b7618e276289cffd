/*
 * Shows a list of related articles as a swipeable pager and loads a banner ad beneath it. onCreate
 * reads the list, channel code and start position from the intent extras, then builds a
 * DetailPagerAdapter that makes one RelatedArticleDetailFragment per article. The adapter records
 * each live fragment by position so the page-change listener can call zoomAllTextViews on the page
 * just selected. The ad listener shows or hides the bottom ad depending on whether a load
 * succeeds.
 */
package com.renvofen.malayalamtalkies.view;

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

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.renvofen.malayalamtalkies.R;
import com.renvofen.malayalamtalkies.model.RelatedArticle;
import com.renvofen.malayalamtalkies.view.customview.ZoomOutPageTransformer;
import com.renvofen.malayalamtalkies.view.fragment.RelatedArticleDetailFragment;

import java.util.List;

public class RelatedArticleActivity extends AppCompatActivity {

    private PublisherAdView mAdView;
    private PublisherAdView mAdViewTop;
    private String mChannelCode;
    /**
     * Filled only from the "data" extra; it stays null when that extra is absent, and the pager
     * adapter reads it directly.
     */
    private List<RelatedArticle> mListMovies;
    /**
     * Index of the page to open first; it stays 0 when the extras carry no "data".
     */
    private int mPosition;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.view_pager);
        // Extras must be read before setUpViewPager, which hands mListMovies and mChannelCode to
        // the adapter and jumps to mPosition.
        loadIntentValues();
        setUpViewPager();
        // Runs after setContentView so the ad views can be found in the inflated layout.
        setUpAdMob();
    }

    private void loadIntentValues() {
        try {
            Bundle extras = getIntent().getExtras();

            // Without a "data" key, the channel code and position are not read either, so all
            // three fields keep their defaults.
            if (extras != null && extras.containsKey("data")) {
                // Unchecked cast of the serialized list; any exception here is caught below and
                // leaves the remaining fields unset.
                mListMovies = (List<RelatedArticle>) extras.getSerializable("data");
                mChannelCode = extras.getString("channelclicked");
                mPosition = extras.getInt("position");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void setUpViewPager() {
        final DetailPagerAdapter adapter = new DetailPagerAdapter(getSupportFragmentManager(), mListMovies, mChannelCode);
        final ViewPager mPager = (ViewPager) findViewById(R.id.pager);
        mPager.setAdapter(adapter);
        // Opens on the article the caller passed, e.g. position 3 shows the fourth item of the
        // list.
        mPager.setCurrentItem(mPosition);
        mPager.setPageTransformer(true, new ZoomOutPageTransformer());
        mPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // The adapter holds only fragments that are currently instantiated, so this can be
                // null for a page not yet created; the instanceof check below covers that case.
                Object fragment = adapter.getObject(mPager.getCurrentItem());

                if (fragment != null && fragment instanceof RelatedArticleDetailFragment) {
                    ((RelatedArticleDetailFragment) fragment).zoomAllTextViews();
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
        // Only the bottom ad gets a listener: it is hidden after a failed load and shown once an
        // ad arrives.
        mAdView.setAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(int errorCode) {
                mAdView.setVisibility(View.GONE);
                super.onAdFailedToLoad(errorCode);
            }

            @Override
            public void onAdLoaded() {
                mAdView.setVisibility(View.VISIBLE);
                super.onAdLoaded();
            }
        });
        loadAds();
    }

    /**
     * Loads only mAdView, so it depends on setUpAdMob having already looked that view up.
     */
    public void loadAds() {
        PublisherAdRequest adRequest = new PublisherAdRequest.Builder()
                .addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB").build();
        mAdView.loadAd(adRequest);
    }

    private static class DetailPagerAdapter extends FragmentStatePagerAdapter {

        private String channelCode;
        private List<RelatedArticle> items;

        /**
         * Maps each page position to its live fragment; getItem, instantiateItem and destroyItem
         * keep it in step with the pager.
         */
        private SparseArray<Fragment> list = new SparseArray<>();

        public DetailPagerAdapter(FragmentManager fragmentManager, List<RelatedArticle> list, String channelCode) {
            super(fragmentManager);
            items = list;
            this.channelCode = channelCode;
        }

        public Object getObject(int pos) {
            return list.get(pos);
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Fragment getItem(int position) {
            RelatedArticleDetailFragment fragment = new RelatedArticleDetailFragment();
            Bundle args = new Bundle();
            args.putString("articleurl", items.get(position).getRelatedArticleUrl());
            args.putString("channelclicked", channelCode);
            args.putInt("position", position);
            // Each page gets its own index plus the list size, e.g. the third of five articles
            // receives position 2 and total 5.
            args.putInt("total", items.size());
            fragment.setArguments(args);
            list.put(position, fragment);
            return fragment;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Pages restored after a re-creation skip getItem, so they are recorded here too.
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            list.put(position, fragment);
            return fragment;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            super.destroyItem(container, position, object);
            // Removing the entry keeps getObject from returning a fragment the pager has already
            // destroyed.
            list.remove(position);
        }

        /**
         * Same lookup as getObject, but typed as Fragment.
         */
        public Fragment getRegisteredFragment(int position) {
            return list.get(position);
        }
    }
}
