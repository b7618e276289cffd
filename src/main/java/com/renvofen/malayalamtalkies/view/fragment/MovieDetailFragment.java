/*
 * Shows the detail screen for one movie: it reads a movie id and a position from its arguments,
 * asks the app object for the movie's details, and fills its views from the result that comes back
 * over the Otto event bus. Control runs from onCreateView, which finds the views and sends the
 * request, to getAPIResponse, which passes a matching result to loadMovieDetails(JSONObject); that
 * method then sends the ratings request, whose result reaches loadRatings(JSONObject) the same
 * way. mPhotoArray gathers the backdrop image and any extra photos for ImageViewerActivity, and
 * mDisplayImage must be set before the extra photos are added, because each one is compared with
 * it. Results are only received between onResume and onPause, and an app bar offset listener fades
 * the toolbar title, the sticky view and the certificate text as the header collapses.
 */
package com.renvofen.malayalamtalkies.view.fragment;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.v4.app.Fragment;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.renvofen.malayalamtalkies.KTAPP;
import com.renvofen.malayalamtalkies.R;
import com.renvofen.malayalamtalkies.view.ImageViewerActivity;
import com.renvofen.malayalamtalkies.view.YouTubeActivity;
import com.renvofen.malayalamtalkies.view.adapter.NearTheaterAdapter;
import com.renvofen.malayalamtalkies.view.customview.ExpandedListView;
import com.squareup.otto.Subscribe;
import com.squareup.picasso.Picasso;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the click listener for both the back button and the backdrop image; onClick tells them
 * apart by view id.
 */
public class MovieDetailFragment extends Fragment implements View.OnClickListener {

    private static final String TAG = "MovieDetailFragment";
    private View mRootView;
    private NestedScrollView mScrollView;
    private TextView mTitleTextView, mMovieCertTextView, mMovieTitle;
    private ImageView mBackDropImageView;
    private RelativeLayout mProgressBarRelative;
    private AppBarLayout mAppBarLayout;
    private CollapsingToolbarLayout mCollapsingToolBar;
    private AppBarLayout.OnOffsetChangedListener mOffsetListener;
    private ViewStub mViewStub;
    private String mCodeUrl;
    private String mDisplayImage;
    private Toolbar mToolBar;
    private View mStickView;
    private LinearLayout mLinearDetails;
    private ArrayList<HashMap<String, String>> mPhotoArray;
    private int mYouTubeSize;
    private TextView mOverAllTextView;
    private RatingBar mRatingBarMusic, mRatingBarDirection, mRatingBarCast, mRatingBarScript;
    private Tracker mTracker;
    /**
     * -1 means initialize has not run yet; the first call adds the offset listener and every call
     * increments this, so later calls do not add it.
     */
    private int mOpenCount = -1;
    /**
     * Sent with every request and compared with the "position" echoed in each bus result, so each
     * instance only handles its own responses even though all instances share the same TAG.
     */
    private int mCurrentPosition;
    private Location mUserLocation;
    private NearTheaterAdapter mAdapter;
    /**
     * Holds the host activity for Picasso and the theater adapter; get() returns null once the
     * activity has been garbage collected.
     */
    private WeakReference<Context> mWeakContext;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments, mCodeUrl stays null and mCurrentPosition stays 0.
        if (getArguments() != null) {
            mCodeUrl = getArguments().getString("codeurl");
            mCurrentPosition = getArguments().getInt("position");
        }
        mWeakContext = new WeakReference<>(getActivity());
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Passing false lets the fragment manager attach the view. The order below matters: the
        // offset listener built in initialize reads views found in setUpActionBar, and the request
        // goes out last because its result fills views from both.
        mRootView = inflater.inflate(R.layout.fragment_movie_detail, container, false);
        setUpActionBar();
        initialize();
        loadMovieDetails();
        return mRootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registration is paired with the unregister in onPause, so results posted while the
        // fragment is paused are not delivered to it.
        KTAPP.getBus().register(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        KTAPP.getBus().unregister(this);
    }

    /**
     * Finds the toolbar views that the offset listener fades, and wires the back button to
     * onClick, which finishes the activity.
     */
    private void setUpActionBar() {

        mToolBar = (Toolbar) mRootView.findViewById(R.id.toolbar);
        mAppBarLayout = (AppBarLayout) mRootView.findViewById(R.id.appbar);
        mCollapsingToolBar = (CollapsingToolbarLayout) mRootView.findViewById(R.id.collapsing_toolbar);
        mTitleTextView = (TextView) mRootView.findViewById(R.id.toolbar_title);
        mStickView = mRootView.findViewById(R.id.stickView);
        ImageButton mBackButton = (ImageButton) mRootView.findViewById(R.id.ic_action_back);
        mBackButton.setOnClickListener(this);
    }

    private void initialize() {
        mScrollView = (NestedScrollView) mRootView.findViewById(R.id.scroll);
        mMovieTitle = (TextView) mRootView.findViewById(R.id.newsTitle);
        mBackDropImageView = (ImageView) mRootView.findViewById(R.id.backdrop);
        mBackDropImageView.setOnClickListener(this);
        mProgressBarRelative = (RelativeLayout) mRootView.findViewById(R.id.progressBarRelative);
        mViewStub = (ViewStub) mRootView.findViewById(R.id.vsHeader);
        mLinearDetails = (LinearLayout) mRootView.findViewById(R.id.detail_linear);
        mMovieCertTextView = (TextView) mRootView.findViewById(R.id.movie_certificate_news);
        // A fresh list each time the view is built, so photos from an earlier view do not carry
        // over.
        mPhotoArray = new ArrayList<>();
        // Pixel height of each trailer thumbnail row built in createYouTubeView.
        mYouTubeSize = getResources().getDimensionPixelSize(R.dimen.detail_image_size);

        mOffsetListener = new AppBarLayout.OnOffsetChangedListener() {
            @Override
            public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
                // Integer division first turns the offset into a whole percentage of the collapse
                // range, and the division by 100f turns that into a fraction in steps of 0.01.
                // Example: offset -150, collapsing toolbar 400, toolbar 100 gives 150*100/300 =
                // 50, so alpha is 0.5.
                float alpha = ((Math.abs(verticalOffset) * 100 /
                        (mCollapsingToolBar.getHeight() - mToolBar.getHeight())) /
                        100f);

                // At or below 0.2 the sticky view keeps whatever alpha it was last given above the
                // threshold.
                if (alpha > 0.2) { // when to start
                    mStickView.setAlpha(alpha);
                }

                mTitleTextView.setAlpha(alpha);

                // Fades opposite to the title: fully shown when the header is expanded and hidden
                // when it is fully collapsed.
                mMovieCertTextView.setAlpha(1f - alpha);
            }
        };

        // After the first call, setUserVisibleHint adds or removes the listener as the fragment
        // becomes visible or hidden.
        if (mOpenCount == -1) {
            mAppBarLayout.addOnOffsetChangedListener(mOffsetListener);
        }
        mOpenCount++;

        // May be null; the analytics send in loadMovieDetails(JSONObject) checks for that.
        mTracker = KTAPP.get().getDefaultTracker();
    }

    /**
     * With no connection this shows a toast and sends nothing, so the progress overlay stays up.
     * The tag and position are echoed back in the result for getAPIResponse to filter on, and
     * "callback" picks the handler.
     */
    private void loadMovieDetails() {
        if (KTAPP.get().isInternetPresent()) {
            HashMap<String, Object> data = new HashMap<>();
            data.put("tag", TAG);
            // The movie id is appended as is, without URL encoding.
            data.put("url", "http://tablet.movies.example/v1/movies/details?movieId=" + mCodeUrl);
            data.put("callback", "getMovie");
            data.put("position", mCurrentPosition);
            data.put("saveToDB", "false");
            HashMap<String, String> mHeader = new HashMap<>();
            KTAPP.get().callWithAcccesToken(getActivity().getApplicationContext(), data, mHeader, "custom_object");
        } else {
            Toast.makeText(getActivity().getApplicationContext(), getResources().getString(R.string.no_connection_alert), Toast.LENGTH_SHORT).show();

        }
    }


    /**
     * Has no connectivity check. It is called only at the end of a successful detail load, so
     * ratings are always requested after the details are shown, and the result comes back with
     * callback "getRate".
     */
    private void loadRatings() {
        HashMap<String, Object> data = new HashMap<>();
        data.put("tag", TAG);
        data.put("url", "https://ireact.movies.example/ratings?movie_url=" + mCodeUrl);
        data.put("callback", "getRate");
        data.put("position", mCurrentPosition);
        data.put("saveToDB", "false");
        KTAPP.get().getRatings(data);
    }


    /**
     * Bus subscriber for every API result. A result is handled only if its tag equals TAG, its
     * position equals this fragment's, and it carries "data". A VolleyError is handled only for
     * "getMovie"; a failed ratings request is ignored, and data of any other type is dropped.
     */
    @Subscribe
    public void getAPIResponse(HashMap<String, Object> mResultMap) {
        if (mResultMap.get("tag").equals(TAG)) {
            // The boxed Integer is unboxed, so the values are compared, not the references.
            if ((Integer) mResultMap.get("position") == mCurrentPosition) {
                if (mResultMap.containsKey("data")) {
                    Object object = mResultMap.get("data");
                    String callBack = (String) mResultMap.get("callback");
                    if (object instanceof VolleyError) {
                        if (callBack.equals("getMovie")) {
                            try {
                                mProgressBarRelative.setVisibility(View.GONE);
                                // Inflating replaces the stub with its error layout. A second
                                // inflate of the same stub throws, which the catch below absorbs.
                                if (mViewStub != null) {
                                    mViewStub.inflate();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    } else if (object instanceof JSONObject) {
                        if (callBack.equals("getMovie")) {
                            loadMovieDetails((JSONObject) object);
                        } else if (callBack.equals("getRate")) {
                            loadRatings((JSONObject) object);
                        }
                    }
                }
            }
        }
    }

    /**
     * Fills the screen from a detail response. If "movies" is missing or null, only the progress
     * overlay is hidden: no ratings request and no analytics event follow. Any exception stops the
     * remaining steps and leaves the views filled so far as they are.
     */
    private void loadMovieDetails(JSONObject jsonObject) {

        try {
            mProgressBarRelative.setVisibility(View.GONE);
            // Fully transparent, so the overlay no longer dims the content if it is shown again.
            mProgressBarRelative.setBackgroundColor(Color.parseColor("#00000000"));
            if (jsonObject.has("movies") && !jsonObject.isNull("movies")) {
                JSONObject objectArticle = jsonObject.getJSONObject("movies");


                // Kept in fields because loadRatings(JSONObject) sets these views later, when the
                // ratings result arrives.
                mOverAllTextView = (TextView) mRootView.findViewById(R.id.overAllRating_text);
                mRatingBarCast = (RatingBar) mRootView.findViewById(R.id.ratingBar_cast);
                mRatingBarDirection = (RatingBar) mRootView.findViewById(R.id.ratingBar_direction);
                mRatingBarMusic = (RatingBar) mRootView.findViewById(R.id.ratingBar_music);
                mRatingBarScript = (RatingBar) mRootView.findViewById(R.id.ratingBar_script);
                ExpandedListView theaters_list = (ExpandedListView) mRootView.findViewById(R.id.theaters_list);

                if (objectArticle.has("title") && !objectArticle.isNull("title")) {
                    String mTitleText = objectArticle.get("title").toString();
                    mMovieTitle.setText(mTitleText);

                    if (mTitleTextView != null) {
                        mTitleTextView.setText(mTitleText);
                    }
                }

                // The first key that is present and non-null wins, in this order: image, imgMob,
                // imgWeb, thumbnail. If none matches, mDisplayImage keeps its previous value,
                // which is null on the first load.
                if (objectArticle.has("image") && !objectArticle.isNull("image")) {
                    mDisplayImage = objectArticle.get("image").toString();
                } else if (objectArticle.has("imgMob") && !objectArticle.isNull("imgMob")) {
                    mDisplayImage = objectArticle.get("imgMob").toString();
                } else if (objectArticle.has("imgWeb") && !objectArticle.isNull("imgWeb")) {
                    mDisplayImage = objectArticle.get("imgWeb").toString();
                } else if (objectArticle.has("thumbnail") && !objectArticle.isNull("thumbnail")) {
                    mDisplayImage = objectArticle.get("thumbnail").toString();
                }

                // A usable image becomes the backdrop and the first entry of mPhotoArray, so the
                // image viewer opens on it. Its description is kept only when longer than three
                // characters.
                if (mDisplayImage != null && !mDisplayImage.equals("")) {
                    Picasso.with(mWeakContext.get())
                            .load(mDisplayImage)
                            .config(Bitmap.Config.RGB_565)
                            .placeholder(R.drawable.noimage_huge)
                            .error(R.drawable.noimage_huge)
                            .fit()
                            .into(mBackDropImageView);
                    HashMap<String, String> morePhotos = new HashMap<>();
                    morePhotos.put("url", mDisplayImage);
                    if (objectArticle.has("imageDescription")) {
                        String imgDesc = objectArticle.get("imageDescription").toString();
                        if (imgDesc != null) {
                            if (imgDesc.length() > 3) {
                                morePhotos.put("desc", imgDesc);
                            }

                        }
                    }
                    mPhotoArray.add(morePhotos);

                } else {
                    // With no image, the placeholder drawable is shown and the photo counter is
                    // hidden. mDisplayImage then fails the length check in addMorePhotoToArray, so
                    // no extra photos are added either.
                    Picasso.with(mWeakContext.get())
                            .load(R.drawable.noimage_huge)
                            .config(Bitmap.Config.RGB_565)
                            .placeholder(R.drawable.noimage_huge)
                            .error(R.drawable.noimage_huge)
                            .fit()
                            .into(mBackDropImageView);
                    mRootView.findViewById(R.id.image_count_parent).setVisibility(View.GONE);
                }


                // Language is shown whatever its length, unlike the crew sections below.
                if (objectArticle.has("language") && !objectArticle.isNull("language")) {
                    String language = objectArticle.get("language").toString();
                    if (language != null) {
                        TextView languageTextView = (TextView) mRootView.findViewById(R.id.language);
                        languageTextView.setText("Language: " + language);
                    }
                }


                // Each crew section (script, cast, music, direction, production) stays hidden
                // until a non-empty value arrives, and then it is made visible with that text.
                if (objectArticle.has("script") && !objectArticle.isNull("script")) {
                    String script = objectArticle.get("script").toString();
                    if (script != null && script.length() > 0) {
                        LinearLayout script_layout = (LinearLayout) mRootView.findViewById(R.id.script_layout);
                        script_layout.setVisibility(View.VISIBLE);
                        TextView script_name = (TextView) mRootView.findViewById(R.id.script_name);
                        script_name.setText(script);
                    }
                }

                if (objectArticle.has("cast") && !objectArticle.isNull("cast")) {
                    String cast = objectArticle.get("cast").toString();
                    if (cast != null && cast.length() > 0) {
                        LinearLayout cast_layout = (LinearLayout) mRootView.findViewById(R.id.cast_layout);
                        cast_layout.setVisibility(View.VISIBLE);
                        TextView cast_name = (TextView) mRootView.findViewById(R.id.cast_name);
                        cast_name.setText(cast);
                    }
                }

                if (objectArticle.has("music") && !objectArticle.isNull("music")) {
                    String music = objectArticle.get("music").toString();
                    if (music != null && music.length() > 0) {
                        LinearLayout music_layout = (LinearLayout) mRootView.findViewById(R.id.music_layout);
                        music_layout.setVisibility(View.VISIBLE);
                        TextView music_name = (TextView) mRootView.findViewById(R.id.music_name);
                        music_name.setText(music);
                    }
                }

                if (objectArticle.has("direction") && !objectArticle.isNull("direction")) {
                    String direction = objectArticle.get("direction").toString();
                    if (direction != null && direction.length() > 0) {
                        LinearLayout direction_layout = (LinearLayout) mRootView.findViewById(R.id.direction_layout);
                        direction_layout.setVisibility(View.VISIBLE);
                        TextView direction_name = (TextView) mRootView.findViewById(R.id.direction_name);
                        direction_name.setText(direction);
                    }
                }

                if (objectArticle.has("production") && !objectArticle.isNull("production")) {
                    String production = objectArticle.get("production").toString();
                    if (production != null && production.length() > 0) {
                        LinearLayout production_layout = (LinearLayout) mRootView.findViewById(R.id.production_layout);
                        production_layout.setVisibility(View.VISIBLE);
                        TextView production_name = (TextView) mRootView.findViewById(R.id.production_name);
                        production_name.setText(production);
                    }
                }

                // Release date is shown as received, with no parsing.
                if (objectArticle.has("releaseDate") && !objectArticle.isNull("releaseDate")) {
                    String releaseDate = objectArticle.get("releaseDate").toString();
                    if (releaseDate != null) {
                        TextView releaseTextView = (TextView) mRootView.findViewById(R.id.release_date);
                        releaseTextView.setText("Release Date: " + releaseDate);
                    }
                }


                // Each entry becomes one tappable trailer row in mLinearDetails. If the value is
                // not an array, getJSONArray throws and the outer catch skips every later step.
                if (objectArticle.has("videoYoutube") && !objectArticle.isNull("videoYoutube")) {

                    JSONArray youtubeArray = objectArticle.getJSONArray("videoYoutube");
                    if (youtubeArray.length() > 0) {
                        for (int i = 0; i < youtubeArray.length(); i++) {
                            createYouTubeView(youtubeArray.getJSONObject(i));
                        }
                    }
                }

                // Defaults to "NA"; a blank or whitespace-only certificate also shows "NA".
                String certString = "NA";
                if (objectArticle.has("certificate") && !objectArticle.isNull("certificate")) {
                    certString = objectArticle.getString("certificate");
                }
                if (certString != null && certString.trim().length() > 0) {
                    mMovieCertTextView.setText(certString);
                } else {
                    mMovieCertTextView.setText("NA");
                }

                // Read from the top-level response, not from "movies": a string that holds a JSON
                // object of photo objects. Strings of ten characters or fewer are skipped, and
                // each value is passed to addMorePhotoToArray in the iteration order of the keys.
                if (jsonObject.has("morePhotos")) {
                    String photoString = jsonObject.getString("morePhotos");
                    if (!photoString.equals("") && photoString.length() > 10) {
                        JSONObject photoObj = new JSONObject(photoString);
                        Iterator<String> keys = photoObj.keys();

                        while (keys.hasNext()) {
                            String currentDynamicKey = keys.next();
                            JSONObject currentDynamicValue = photoObj.getJSONObject(currentDynamicKey);
                            addMorePhotoToArray(currentDynamicValue);
                        }
                    }
                }
                // The count is set only when there is at least one photo; otherwise the layout's
                // text stays.
                TextView images_count = (TextView) mRootView.findViewById(R.id.images_count);
                if (mPhotoArray != null && mPhotoArray.size() != 0) {
                    images_count.setText("" + mPhotoArray.size());
                }
                ////////Theater////////
                if (jsonObject.has("theater") && !jsonObject.isNull("theater")) {
                    // The theater section is shown only for a non-empty array. The adapter gets
                    // mUserLocation, which is null until setLocation is called; setLocation
                    // forwards any later value.
                    JSONArray theater = jsonObject.getJSONArray("theater");
                    if (theater.length() > 0) {
                        LinearLayout now_playing = (LinearLayout) mRootView.findViewById(R.id.now_playing);
                        now_playing.setVisibility(View.VISIBLE);
                        mAdapter = new NearTheaterAdapter(mWeakContext.get(), theater, mUserLocation);
                        theaters_list.setExpanded(true);
                        theaters_list.setAdapter(mAdapter);

                    }
                }

                // Runs after the views are filled, so the target's position reflects the loaded
                // content.
                mScrollView.scrollTo(0, mOverAllTextView.getTop());
                // Ratings are requested only after a detail response with "movies" has been
                // processed this far.
                loadRatings();

                if (mTracker != null) {
                    // The label comes from the toolbar title, which holds the movie title only if
                    // one was received.
                    mTracker.send(new HitBuilders.EventBuilder()
                            .setLabel(mTitleTextView.getText().toString())
                            .setCategory("Movie Details")
                            .setAction("Movie Details Reading")
                            .build());
                }

            }

        } catch (Exception e) {
            e.printStackTrace();

        }
    }

    /**
     * The four bars are set only when "overall_rating" is present and non-null, since they are
     * nested inside that check. Each bar value is parsed with Float.valueOf, so "3.5" gives 3.5
     * stars. The bars are set in this order: music, direction, cast, script.
     */
    private void loadRatings(JSONObject jsonObject) {
        if (jsonObject != null) {
            if (jsonObject.has("average_rating") && !jsonObject.isNull("average_rating")) {
                try {
                    JSONObject average_rating = jsonObject.getJSONObject("average_rating");
                    if (average_rating.has("overall_rating") && !average_rating.isNull("overall_rating")) {
                        String overall_rating = average_rating.getString("overall_rating");
                        if (overall_rating != null) {
                            // The inner catch lets the bars still be set if the overall rating
                            // text view has not been looked up.
                            try {
                                mOverAllTextView.setText(overall_rating);
                            } catch (NullPointerException e) {

                            }
                        }
                        if (average_rating.has("music_rating") && !average_rating.isNull("music_rating")) {
                            String music_rating = average_rating.getString("music_rating");
                            if (music_rating != null) {
                                mRatingBarMusic.setRating(Float.valueOf(music_rating).floatValue());
                            }
                        }

                        if (average_rating.has("direction_rating") && !average_rating.isNull("direction_rating")) {
                            String direction_rating = average_rating.getString("direction_rating");
                            if (direction_rating != null) {
                                mRatingBarDirection.setRating(Float.valueOf(direction_rating).floatValue());
                            }
                        }
                        if (average_rating.has("cast_rating") && !average_rating.isNull("cast_rating")) {
                            String cast_rating = average_rating.getString("cast_rating");
                            if (cast_rating != null) {
                                mRatingBarCast.setRating(Float.valueOf(cast_rating).floatValue());
                            }
                        }
                        if (average_rating.has("script_rating") && !average_rating.isNull("script_rating")) {
                            String script_rating = average_rating.getString("script_rating");
                            if (script_rating != null) {
                                mRatingBarScript.setRating(Float.valueOf(script_rating).floatValue());
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (NullPointerException e) {
                    e.printStackTrace();
                } catch (NumberFormatException e) {
                    // An empty or non-numeric rating leaves the bars after it unset.
                    e.printStackTrace();
                }
            }

        }
    }

    /**
     * Builds one trailer row: a black thumbnail of height mYouTubeSize, an empty black strip at
     * the top, a centred play icon and a 20 px black bar at the bottom. The padding and bar sizes
     * are raw pixels. A row is added even when no video id is found; it then shows the placeholder
     * and ignores taps.
     */
    private void createYouTubeView(JSONObject article) {
        if (article.toString().trim().length() > 0) {


            mLinearDetails.setVisibility(View.VISIBLE);
            final RelativeLayout relative = new RelativeLayout(getActivity());
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            relative.setLayoutParams(params);
            relative.setPadding(0, 10, 0, 10);
            ImageView imageView = new ImageView(getActivity());
            RelativeLayout.LayoutParams relativeParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, mYouTubeSize);
            relative.addView(imageView, relativeParams);
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            imageView.setBackgroundColor(Color.BLACK);

            String videoId = null;
            try {
                if (article.has("youtubeVideo") && !article.isNull("youtubeVideo")) {
                    videoId = getYouTubeVideoId((article.getString("youtubeVideo")));
                }

                if (videoId != null) {
                    String youtube = String.format("http://img.youtube.com/vi/%s/0.jpg", videoId);

                    Picasso.with(getActivity())
                            .load(youtube)
                            .config(Bitmap.Config.RGB_565)
                            .placeholder(R.drawable.noimage_huge)
                            .error(R.drawable.noimage_huge)
                            .fit()
                            .into(imageView);
                } else {
                    // The bundled placeholder loads with no separate placeholder and is
                    // centre-cropped to fill the row.
                    Picasso.with(getActivity())
                            .load(R.drawable.noimage_huge)
                            .config(Bitmap.Config.RGB_565)
                            .noPlaceholder()
                            .fit().centerCrop()
                            .into(imageView);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }


            TextView text = new TextView(getActivity());
            RelativeLayout.LayoutParams textParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            textParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            text.setBackgroundColor(Color.BLACK);
            relative.addView(text, textParams);

            ImageView video = new ImageView(getActivity());
            RelativeLayout.LayoutParams videoParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            video.setImageResource(R.drawable.youtube_video_icon);
            videoParams.addRule(RelativeLayout.CENTER_IN_PARENT);
            relative.addView(video, videoParams);

            ImageView imageBottom = new ImageView(getActivity());
            RelativeLayout.LayoutParams imageBottomParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, 20);
            imageBottomParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            imageBottom.setBackgroundColor(Color.BLACK);
            relative.addView(imageBottom, imageBottomParams);

            // The anonymous click listener can only capture a final local, so the id is copied
            // here.
            final String videoIdFinal = videoId;
            relative.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Without an id the tap does nothing.
                    if (videoIdFinal != null) {
                        Intent intent = new Intent(getActivity(), YouTubeActivity.class);
                        intent.putExtra("videoid", videoIdFinal);
                        startActivity(intent);

                    }
                }
            });

            mLinearDetails.addView(relative);

        }
    }

    public String getYouTubeVideoId(String video_url) {
        String id = null;
        if (video_url != null && video_url.length() > 0) {

            String videoUrl = video_url.trim();
            Uri videoUri = Uri.parse(videoUrl);
            id = videoUri.getQueryParameter("v");
            if (id == null) {
                id = parseYoutubeVideoId(videoUrl);
            }
        }
        return id;
    }

    /**
     * Accepts only text that starts with "http" after trimming, and returns null for every other
     * input.
     */
    public String parseYoutubeVideoId(String youtubeUrl) {
        String video_id = null;
        if (youtubeUrl != null && youtubeUrl.trim().length() > 0 && youtubeUrl.trim().startsWith("http")) {

            // Matches any prefix, then one marker (youtu.be/, v/, /u/w/, embed/ or watch?), then
            // an optional "?", "v" and "="; group 7 captures the characters up to the next #, & or
            // ?, and the trailing .* takes the rest.
            String expression = "^.*((youtu.be" + "\\/)" + "|(v\\/)|(\\/u\\/w\\/)|(embed\\/)|(watch\\?))\\??v?=?([^#\\&\\?]*).*";
            Pattern pattern = Pattern.compile(expression, Pattern.CASE_INSENSITIVE);
            Matcher matcher = pattern.matcher(youtubeUrl);
            if (matcher.matches()) {
                // Group 7 is the id capture; groups 1 to 6 are the marker alternation and its five
                // branches.
                String groupIndex1 = matcher.group(7);
                if (groupIndex1 != null && groupIndex1.length() == 11)
                    video_id = groupIndex1;
                else {
                    if (groupIndex1 != null && groupIndex1.length() == 10) {
                        video_id = "v" + groupIndex1;
                    }
                }
            }
        }
        return video_id;
    }

    /**
     * Picks the first key present among photoPath, photoPathMob and photoPathWeb. has() is checked
     * without isNull, so a JSON null becomes the text "null", which then fails the length check
     * below.
     */
    private void addMorePhotoToArray(JSONObject articleObj) throws JSONException {
        String photoPath = null;
        if (articleObj.has("photoPath")) {
            photoPath = articleObj.get("photoPath").toString();
        } else if (articleObj.has("photoPathMob")) {
            photoPath = articleObj.get("photoPathMob").toString();
        } else if (articleObj.has("photoPathWeb")) {
            photoPath = articleObj.get("photoPathWeb").toString();
        }
        // Both the photo path and the backdrop must be longer than ten characters. Photos are
        // therefore added only after a backdrop image was found.
        if (photoPath != null && photoPath.length() > 10 && mDisplayImage != null && mDisplayImage.length() > 10) {

            // Skips a photo equal to the backdrop after trimming, so the backdrop is not listed
            // twice.
            boolean isSame = mDisplayImage.trim().equals(photoPath.trim());
            if (!isSame) {
                String photoDesc;
                String paraNum;
                HashMap<String, String> morePhotos = new HashMap<>();
                morePhotos.put("url", photoPath);
                if (articleObj.has("photoDesc")) {
                    photoDesc = articleObj.get("photoDesc").toString();
                    if (photoDesc != null) {
                        if (photoDesc.length() > 3) {
                            morePhotos.put("desc", photoDesc);
                        }
                    }
                }
                if (articleObj.has("photoParaNumber")) {
                    paraNum = articleObj.get("photoParaNumber").toString();
                    // The paragraph number is stored only when non-empty.
                    if (paraNum != null && !paraNum.equalsIgnoreCase("")) {
                        morePhotos.put("para", paraNum);
                    }
                }
                mPhotoArray.add(morePhotos);
            }

        }
    }

    /**
     * The list goes into the intent as a Serializable extra, since ArrayList and HashMap are both
     * serializable. Nothing opens when the list is empty.
     */
    private void callImageIntent() {
        if (mPhotoArray != null) {
            if (mPhotoArray.size() > 0) {
                Intent intent = new Intent(getActivity(), ImageViewerActivity.class);
                intent.putExtra("photos", mPhotoArray);
                startActivity(intent);
            }
        }
    }

    /**
     * May be called before or after the detail response arrives. The value is stored for when the
     * adapter is built, and forwarded at once if the adapter already exists.
     */
    public void setLocation(Location location) {
        mUserLocation = location;
        if (mAdapter != null)
            mAdapter.setLocation(mUserLocation);

    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {

            case R.id.ic_action_back:
                getActivity().finish();
                break;
            case R.id.backdrop:
                callImageIntent();
                break;
        }
    }

    /**
     * Only a visible fragment keeps the offset listener attached. Before onCreateView has run,
     * mAppBarLayout is null and the call is skipped.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            if (mAppBarLayout != null) {
                mAppBarLayout.addOnOffsetChangedListener(mOffsetListener);
            }
        } else {
            if (mAppBarLayout != null) {
                mAppBarLayout.removeOnOffsetChangedListener(mOffsetListener);
            }
        }
    }
}
