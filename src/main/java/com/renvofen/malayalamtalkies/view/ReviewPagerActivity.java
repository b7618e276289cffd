/*
 * Opens a swipeable pager of movie reviews that the caller passes in as a JSON array string.
 * getIntentValues reads the extras and parses the array, then setUpViewPager builds an adapter
 * that turns each array element into a ReviewDetailFragment. The movie title, image, release date
 * and comment flag are shared by every page, while each page also receives its own JSON object and
 * index.
 */
package com.renvofen.malayalamtalkies.view;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;

import com.renvofen.malayalamtalkies.R;
import com.renvofen.malayalamtalkies.view.customview.ZoomOutPageTransformer;
import com.renvofen.malayalamtalkies.view.fragment.ReviewDetailFragment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReviewPagerActivity extends AppCompatActivity {

    private String mImageDisplay;
    private String mReleaseDate;
    private String mTitleText;
    private boolean mIsAllowComment;

    /**
     * Stays null when the "data" extra is missing or cannot be parsed as a JSON array.
     */
    private JSONArray mReviewArray;

    private int mPosition = 0;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.view_pager);
        getIntentValues();
        setUpViewPager();
    }

    private void getIntentValues() {
        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        if (extras != null) {
            // getInt yields 0 when "position" is absent, so the pager then starts on the first
            // review.
            mPosition = extras.getInt("position");
            mTitleText = extras.getString("titletext");
            mImageDisplay = extras.getString("imageDisplay");
            mReleaseDate = extras.getString("releaseDate");
            mIsAllowComment = extras.getBoolean("allowComment");
            String mReviewArrayString = extras.getString("data");

            if (mReviewArrayString != null) {
                try {
                    mReviewArray = new JSONArray(mReviewArrayString);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private void setUpViewPager(){
        ViewPager mViewPager = (ViewPager) findViewById(R.id.pager);
        mViewPager.setPageTransformer(true, new ZoomOutPageTransformer());
        // With no parsed array, the pager is left without an adapter and shows no pages.
        if (mReviewArray != null) {
            DetailPagerAdapter adapter = new DetailPagerAdapter(getSupportFragmentManager(),
                    mReviewArray, mTitleText, mImageDisplay, mReleaseDate, mIsAllowComment);
            mViewPager.setAdapter(adapter);
            mViewPager.setCurrentItem(mPosition);
        }
    }

    private static class DetailPagerAdapter extends FragmentStatePagerAdapter {

        /**
         * The activity builds this adapter only after parsing succeeds, so this is never null
         * here; getCount depends on that.
         */
        private JSONArray jsonArray;
        private String title;
        private String image;
        private String releaseDate;
        private boolean allowComment;

        public DetailPagerAdapter(FragmentManager fm, JSONArray jsonArray,
                                  String title, String image, String releaseDate,
                                  boolean allowComment) {
            super(fm);
            this.jsonArray = jsonArray;
            this.title = title;
            this.image = image;
            this.releaseDate = releaseDate;
            this.allowComment = allowComment;
        }

        /**
         * A review without "user_name" gets no "user" argument, so its page shows no reviewer. Any
         * other JSON error makes this return null instead of a fragment.
         */
        @Override
        public Fragment getItem(int i) {
            Fragment fragment = null;
            try {
                fragment = new ReviewDetailFragment();
                Bundle args = new Bundle();
                JSONObject object = jsonArray.getJSONObject(i);
                // The key is skipped when it is absent or JSON null; otherwise any value type is
                // turned into text, e.g. a numeric id 42 becomes "42".
                if (object.has("review_id") && !object.isNull("review_id")) {
                    String review_id = object.get("review_id").toString();
                    args.putString("review", review_id);
                }
                args.putInt("pos", i);
                // The full review object is passed as JSON text so the fragment can read any of
                // its fields.
                args.putString("data", jsonArray.getJSONObject(i).toString());
                args.putString("user", jsonArray.getJSONObject(i).optString("user_name", null));
                args.putString("titletext", title);
                args.putString("imageDisplay", image);
                args.putString("releaseDate", releaseDate);
                args.putBoolean("allowComment", allowComment);
                fragment.setArguments(args);
            } catch (JSONException e) {
                e.printStackTrace();
                fragment = null;
            }
            return fragment;
        }

        @Override
        public int getCount() {
            // One page per array element, e.g. an array of three reviews gives three pages.
            return jsonArray.length();
        }
    }
}
