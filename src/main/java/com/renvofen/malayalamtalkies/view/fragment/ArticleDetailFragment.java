/*
 * Shows one article as a page in a pager. On view creation it sends a request through the KTAPP
 * helper, and the reply comes back on the event bus to getAPIResponse. That method routes each
 * reply by tag, page position and callback name to a renderer. The renderer splits the body into
 * paragraph TextViews and inserts inline photos, YouTube thumbnails and a related-articles strip
 * after the paragraphs tagged for them. Side requests fetch the comment count, the average and
 * personal review ratings, post a rating, and fetch a stream path for an embedded video. Pinch
 * zoom resizes every paragraph at once and stores the size on the KTAPP instance, so pages created
 * later open at that size.
 */
package com.renvofen.malayalamtalkies.view.fragment;

import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.Spanned;
import android.util.Base64;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.gson.Gson;
import com.renvofen.malayalamtalkies.KTAPP;
import com.renvofen.malayalamtalkies.R;
import com.renvofen.malayalamtalkies.model.RelatedArticle;
import com.renvofen.malayalamtalkies.model.User;
import com.renvofen.malayalamtalkies.util.Constants;
import com.renvofen.malayalamtalkies.util.FontCache;
import com.renvofen.malayalamtalkies.util.Urls;
import com.renvofen.malayalamtalkies.util.Utils;
import com.renvofen.malayalamtalkies.view.CommentActivity;
import com.renvofen.malayalamtalkies.view.ImageViewerActivity;
import com.renvofen.malayalamtalkies.view.PlayerVideoActivity;
import com.renvofen.malayalamtalkies.view.RelatedArticleActivity;
import com.renvofen.malayalamtalkies.view.SpecialPromoActivity;
import com.renvofen.malayalamtalkies.view.WebViewLogin;
import com.renvofen.malayalamtalkies.view.YouTubeActivity;
import com.renvofen.malayalamtalkies.view.customview.TextViewLinkHandler;
import com.squareup.otto.Subscribe;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements View.OnClickListener so that one onClick handles the toolbar buttons, both
 * floating-button lookups, the header photo, the play button and the rating panel, dispatching on
 * the view id.
 */
public class ArticleDetailFragment extends Fragment implements View.OnClickListener {

    /**
     * Used as the log tag and also as the "tag" value in every request envelope. getAPIResponse
     * drops any bus reply whose tag differs, so changing this string changes which replies this
     * fragment accepts.
     */
    private static final String TAG = "ArticleDetailFragment";
    private String mArticleUrl;
    private View mRootView, mStickView;
    private Typeface mMalayalamFont;
    private NestedScrollView mScrollView;
    private ProgressBar mProgressBar;
    private RelativeLayout mBG;
    private LinearLayout mLinearSessionIconContainer, mLinearDetails;
    private TextView mErrorText, contentTextView, mCommentTextView;
    private ProgressBar mCommentProgress;
    private String mVideoUrl;
    private ArrayList<HashMap<String, String>> mPhotoArray, mYouTubeArray;
    /**
     * Wraps the activity captured in onCreate. Glide loads and most intents use get() on it;
     * onDestroy sets the reference itself to null.
     */
    private WeakReference<Context> mWeakContext;
    /**
     * All three sizes are pixels. The default comes from a dimension resource in initialize(). The
     * min and max bounds for pinch zoom are derived from it in onActivityCreated.
     */
    private float mDefaultTextSize, minTextSize;
    private ArrayList<TextView> scaleTextView;
    private ScaleGestureDetector scaleGesture;
    private float maxTextSize;
    /**
     * Starts at -1 and is incremented once per initialize(), so it reads 0 after the first view
     * creation.
     */
    private int mOpenCount = -1;
    private Dialog mUserRateDialog;
    private JSONObject mUserRateObject, mLinksObject;
    private Toolbar mToolBar;
    /**
     * mEncodedTitle is Utils.getHash of the title and keys the comment and rating calls.
     * mEncodedUrl is the Base64 of the article URL and is sent as "identifier". Unique_Id names
     * the latest article request, so older article replies can be told apart.
     */
    private String mEncodedUrl, mEncodedTitle, Unique_Id;
    private String mDisplayImage, mShareUrl, mDateText, mTitleText;
    /**
     * wasOpened marks that the comment screen was launched, so onResume refreshes the count.
     * isCountApiCalled lets pages after the first load the count once they become visible.
     * isRelatedAdded stops splitTextViews from adding a second related strip after its loop.
     */
    private boolean wasOpened = false, isCountApiCalled = false, isRelatedAdded = false;
    private User mUser;
    private Tracker mTracker;
    /**
     * mRelatedLimit is the number of related titles up to and including the last visible slot, so
     * the slots show indices limit-3 to limit-1 when all three are filled. mRelatedDiff is how far
     * the last right step moved, and it is how far the left arrow steps back.
     */
    private int mRelatedLimit = 0, mCurrentPosition, mRelatedDiff, mTotalSize;
    private RatingBar mRatingBarCast, mRatingBarDirection, mRatingBarScript, mRatingBarMusic;
    /**
     * isAlreadyRated is sent with each rating post and becomes true once a personal rating has
     * been loaded. isRateViewClicked ignores repeat taps on the rating panel until a dialog is
     * dismissed or the personal-rating fetch fails.
     */
    private boolean isAlreadyRated = false, isRateViewClicked = false;
    private String mChannelCode;
    /**
     * Line spacing for body paragraphs: an extra 1.5dp converted to pixels in initialize(), with a
     * multiplier of 1.
     */
    private float mFloatAdd;
    private float mFloatMultiplier;

    /**
     * Reads the page arguments. getInt returns 0 when "position" or "total" is missing. The font
     * is loaded here through the activity context, which is attached by the time onCreate runs.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mArticleUrl = getArguments().getString("articleurl");
            mChannelCode = getArguments().getString("channelclicked");
            mCurrentPosition = getArguments().getInt("position");
            mTotalSize = getArguments().getInt("total");
        }
        mWeakContext = new WeakReference<Context>(getActivity());
        mMalayalamFont = FontCache.get("fonts/NotoSansMalayalam-Regular.ttf", mWeakContext.get());
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The view is inflated without attaching it to the container, since the host attaches the
        // returned view. The three calls below must keep this order: setUpActionBar and initialize
        // look up the views that loadArticleDetails and every later reply handler use.
        mRootView = inflater.inflate(R.layout.fragment_article_detail_, container, false);
        setUpActionBar();
        initialize();
        loadArticleDetails();
        KTAPP.get().getInitClassName(getClass());
        return mRootView;
    }


    /**
     * Derives the zoom bounds from mDefaultTextSize, which initialize() set during onCreateView,
     * so this must run after onCreateView. For example, a 16px default gives a range of 14px to
     * 34px.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        minTextSize = mDefaultTextSize - 2;
        maxTextSize = mDefaultTextSize + 18;

        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The bus is registered only from onStart to onStop. Replies posted while the fragment is
        // stopped do not reach getAPIResponse, and onDestroy can null the views without a late
        // reply touching them.
        KTAPP.getBus().register(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // After the user returns from the comment screen, the spinner replaces the old count until
        // a fresh count arrives.
        if (wasOpened) {
            wasOpened = false;
            mCommentProgress.setVisibility(View.VISIBLE);
            mCommentTextView.setVisibility(View.GONE);
            loadComments();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        KTAPP.getBus().unregister(this);
    }

    /**
     * Wires the back button, the share button and the comment count to onClick. The count TextView
     * is both the display for the total and the button that opens the comment list without the
     * dialog flag.
     */
    private void setUpActionBar() {
        mToolBar = (Toolbar) mRootView.findViewById(R.id.toolbar);
        mStickView = mRootView.findViewById(R.id.stickView);
        ImageButton mBackButton = (ImageButton) mRootView.findViewById(R.id.ic_action_back);
        ImageButton mShareButton = (ImageButton) mRootView.findViewById(R.id.ic_action_share);
        mCommentTextView = (TextView) mRootView.findViewById(R.id.ic_action_comment);
        mCommentProgress = (ProgressBar) mRootView.findViewById(R.id.ic_action_progress);

        mBackButton.setOnClickListener(this);
        mShareButton.setOnClickListener(this);
        mCommentTextView.setOnClickListener(this);
    }

    /**
     * Looks up the body views and tints the bottom layer of each of the four review rating bars
     * light grey. It also creates the shared scale detector, reads the default text size, and
     * attaches the scroll listener that hides or shows the toolbar.
     */
    private void initialize() {
        mScrollView = (NestedScrollView) mRootView.findViewById(R.id.scroll);
        mProgressBar = (ProgressBar) mRootView.findViewById(R.id.progress);
        mBG = (RelativeLayout) mRootView.findViewById(R.id.bg);
        mErrorText = (TextView) mRootView.findViewById(R.id.error_text);
        mLinearSessionIconContainer = (LinearLayout) mRootView.findViewById(R.id.ic_container);

        mRatingBarCast = (RatingBar) mRootView.findViewById(R.id.ratingBar_cast);
        LayerDrawable ratingCastDrawable = (LayerDrawable) mRatingBarCast.getProgressDrawable();
        ratingCastDrawable.getDrawable(0).setColorFilter(Color.LTGRAY, PorterDuff.Mode.SRC_ATOP);

        mRatingBarDirection = (RatingBar) mRootView.findViewById(R.id.ratingBar_direction);
        LayerDrawable ratingDirectionDrawable = (LayerDrawable) mRatingBarDirection.getProgressDrawable();
        ratingDirectionDrawable.getDrawable(0).setColorFilter(Color.LTGRAY, PorterDuff.Mode.SRC_ATOP);

        mRatingBarMusic = (RatingBar) mRootView.findViewById(R.id.ratingBar_music);
        LayerDrawable ratingMusicDrawable = (LayerDrawable) mRatingBarMusic.getProgressDrawable();
        ratingMusicDrawable.getDrawable(0).setColorFilter(Color.LTGRAY, PorterDuff.Mode.SRC_ATOP);

        mRatingBarScript = (RatingBar) mRootView.findViewById(R.id.ratingBar_script);
        LayerDrawable ratingScriptDrawable = (LayerDrawable) mRatingBarScript.getProgressDrawable();
        ratingScriptDrawable.getDrawable(0).setColorFilter(Color.LTGRAY, PorterDuff.Mode.SRC_ATOP);

        FloatingActionButton mFab = (FloatingActionButton) mRootView.findViewById(R.id.fab);
        mFab.setOnClickListener(this);

        mPhotoArray = new ArrayList<HashMap<String, String>>();
        scaleTextView = new ArrayList<TextView>();
        mDefaultTextSize = getResources().getDimension(R.dimen.detailNewsFontSize);//default text size
        // One detector serves every paragraph. singleTextView forwards each paragraph's touches to
        // it, and ScaleListener resizes them all.
        scaleGesture = new ScaleGestureDetector(getActivity(), new ScaleListener());

        mOpenCount++;
        mTracker = KTAPP.get().getDefaultTracker();
        // Converts 1.5dp to pixels for the display. On a screen with density 2.0 this adds 3px
        // between lines.
        mFloatAdd = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1.5f, getResources().getDisplayMetrics());
        mFloatMultiplier = 1.0f;
        TextView tv_count = (TextView) mRootView.findViewById(R.id.view_pager_count);
        // The position argument is zero-based, so position 0 with a total of 12 shows "1 of 12".
        tv_count.setText((mCurrentPosition + 1) + " of " + mTotalSize);

        mScrollView.setOnScrollChangeListener(new NestedScrollView.OnScrollChangeListener() {
            @Override
            public void onScrollChange(NestedScrollView v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {

                // Scrolling down hides the toolbar and scrolling up shows it again. Equal offsets,
                // such as a horizontal-only change, leave it as it is.
                if (scrollY > oldScrollY) {
                    mToolBar.setVisibility(View.GONE);
                }
                if (scrollY < oldScrollY) {
                    mToolBar.setVisibility(View.VISIBLE);
                }

                if (scrollY == v.getChildAt(0).getMeasuredHeight() - v.getMeasuredHeight()) {
                }
            }
        });
    }

    /**
     * Each call makes a fresh random id and sends it with the request. getAPIResponse renders only
     * the reply that echoes the current id, so a reply to an earlier call is dropped. The tag,
     * callback and position values come back in the reply map and are used for routing. The
     * request is sent only when the token header map is not empty; otherwise nothing is sent and
     * the spinner shown here stays visible.
     */
    private void loadArticleDetails() {
        Unique_Id = UUID.randomUUID().toString();
        mProgressBar.setVisibility(View.VISIBLE);
        HashMap<String, Object> data = new HashMap<String, Object>();
        data.put("tag", TAG);
        data.put("url", mArticleUrl);
        data.put("callback", "getArticle");
        data.put("position", mCurrentPosition);
        data.put("saveToDB", "true");
        data.put("code", mArticleUrl);
        data.put("parentCode", mChannelCode);
        data.put(Constants.RANDOM_ID, Unique_Id);
        data.put("pagenumber", String.valueOf(0));
        HashMap<String, String> mHeader = KTAPP.get().getTokenHeader(getActivity().getApplicationContext());
        if (!mHeader.isEmpty()) {
            KTAPP.get().callWithAcccesToken(getActivity().getApplicationContext(), data, mHeader, "custom_object");
        }
    }

    /**
     * Hashes the title on first use, so it needs mTitleText to be set first. The two callers check
     * or guarantee this: rendering sets the title before calling, and setUserVisibleHint checks
     * it. The reply is routed to loadComments(JSONObject) on success or shows "0" on failure.
     */
    private void loadComments() {
        if (mEncodedTitle == null || mEncodedTitle.equals("")) {
            mEncodedTitle = Utils.getHash(mTitleText);
        }
        String url = String.format("https://ireact.news-portal.example/ccount?type=%s&news_url=%s", "article", mEncodedTitle);
        HashMap<String, Object> data = new HashMap<String, Object>();
        data.put("tag", TAG);
        data.put("url", url);
        data.put("callback", "getCommentCount");
        data.put("position", mCurrentPosition);
        HashMap<String, String> mHeader = KTAPP.get().getTokenHeader(getActivity().getApplicationContext());
        if (!mHeader.isEmpty()) {
            KTAPP.get().callWithAcccesToken(getActivity().getApplicationContext(), data, mHeader, "custom_object");
        }
    }

    /**
     * The callBack string chooses how the reply is handled. "getRate" fills the average bars
     * through loadRatings, and "getYourRate" opens the personal rating dialog. The hash is
     * computed only when a title is known, and any exception while building the request is only
     * logged.
     */
    private void loadRating(String callBack) {
        try {
            if (mEncodedTitle == null || mEncodedTitle.equals("")) {
                if (mTitleText != null && !mTitleText.equals("")) {
                    mEncodedTitle = Utils.getHash(mTitleText);
                }
            }

            HashMap<String, Object> data = new HashMap<>();
            data.put("tag", TAG);
            data.put("url", "https://ireact.news-portal.example/ratings?movie_url=" + mEncodedTitle);
            data.put("callback", callBack);
            data.put("position", mCurrentPosition);
            KTAPP.get().getRatings(data);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A signed-in user gets the personal rating dialog, filled from the cached reply if there is
     * one, or else after fetching it. A user who is not signed in gets the login dialog, whose
     * result comes back in onActivityResult.
     */
    private void checkAuthBeforeLoadRate() {
        mUser = KTAPP.get().getCurrentUser();
        if (mUser != null) {
            if (mUserRateObject == null) {
                loadRating("getYourRate");
            } else {
                loadYourRatings(mUserRateObject);
            }
        } else {
            showLoginAlert();
        }
    }

    /**
     * Replies come back under "postRating". A String reply is treated as success, which refreshes
     * the averages and closes the dialog. A VolleyError shows a toast and closes the dialog.
     */
    private void postRate(HashMap<String, String> params) {
        HashMap<String, Object> data = new HashMap<>();
        data.put("tag", TAG);
        data.put("url", "https://ireact.news-portal.example/ratings");
        data.put("callback", "postRating");
        data.put("position", mCurrentPosition);
        data.put("params", params);
        data.put("isRated", isAlreadyRated);
        KTAPP.get().postRating(data);
    }

    /**
     * Unlike the article and comment calls, this passes an empty header map straight to
     * callWithAcccesToken without checking for a token. The reply is joined to mVideoUrl in
     * loadVideoUrl(JSONObject).
     */
    private void loadVideoUrl() {
        mProgressBar.setVisibility(View.VISIBLE);
        HashMap<String, Object> data = new HashMap<String, Object>();
        data.put("tag", TAG);
        data.put("url", "http://mobilenews.news-portal.example/v3/videos/getUrl/1?lang=eng");
        data.put("callback", "getVideoUrl");
        data.put("position", mCurrentPosition);
        HashMap<String, String> mHeader = new HashMap<>();
        KTAPP.get().callWithAcccesToken(getActivity().getApplicationContext(), data, mHeader, "custom_object");
    }

    /**
     * Hides the spinner and shows one of two messages, chosen by whether KTAPP reports a
     * connection. A connection that is present but failing gets the network-failure text; no
     * connection gets the offline text.
     */
    private void ErrorAlert() {
        if (KTAPP.get().isInternetPresent()) {
            mProgressBar.setVisibility(View.GONE);
            mErrorText.setText(R.string.network_failed_alert);
            mErrorText.setVisibility(View.VISIBLE);
        } else {
            mProgressBar.setVisibility(View.GONE);
            mErrorText.setText(R.string.no_connection_alert);
            mErrorText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The bus delivers every posted HashMap to every registered subscriber, so a reply is handled
     * only if its tag is TAG and its position matches this page. The type of "data" decides the
     * branch: VolleyError for failures, JSONObject for successful reads, and String for a
     * successful rating post. The callback-to-action numbers differ between branches, for example
     * "getVideoUrl" is 3 on failure but 4 on success. An unlisted callback, such as a failed
     * "getRate", leaves action at -1 and nothing happens.
     */
    @Subscribe
    public void getAPIResponse(HashMap<String, Object> mResultMap) {
        int action = -1;
        int stringAction = 0;
        if (mResultMap.get("tag").equals(TAG)) {
            int position = (int) mResultMap.get("position");
            if (position == mCurrentPosition) {
                // A reply map without "data" is ignored entirely, so no spinner or error state
                // changes.
                if (!mResultMap.containsKey("data")) return;
                Object object = mResultMap.get("data");
                String callBack = (String) mResultMap.get("callback");
                if (object instanceof VolleyError) {
                    switch (callBack) {
                        case "getArticle":
                            action = 0;
                            break;
                        case "getCommentCount":
                            action = 1;
                            break;
                        case "postRating":
                            action = 2;
                            break;
                        case "getVideoUrl":
                            action = 3;
                            break;
                        case "getYourRate":
                            action = 4;
                            break;
                    }
                    switch (action) {
                        case 0:
                            ErrorAlert();
                            break;
                        case 1:
                            // A failed count request shows a count of "0" instead of leaving the
                            // spinner running.
                            setActionComment("0");
                            break;
                        case 2:
                            toastMessage("Unable to post your ratings.");
                            if (mUserRateDialog != null && mUserRateDialog.isShowing()) {
                                mUserRateDialog.cancel();
                            }
                            break;
                        case 3:
                            toastMessage("Unable to play the video");
                            break;
                        // A failed fetch of the personal rating still opens an empty dialog so the
                        // user can rate, and it re-enables the rating panel.
                        case 4:
                            isRateViewClicked = false;
                            loadYourRatings(null);
                            break;
                    }
                } else if (object instanceof JSONObject) {
                    switch (callBack) {
                        case "getArticle":
                            action = 0;
                            break;
                        case "getCommentCount":
                            action = 1;
                            break;
                        case "getRate":
                            action = 2;
                            break;
                        case "getYourRate":
                            action = 3;
                            break;
                        case "getVideoUrl":
                            action = 4;
                            break;
                    }
                    switch (action) {
                        case 0:
                            // only the response to the latest article request is handled
                            if (Unique_Id == null || !Unique_Id.equals(mResultMap.get(Constants.RANDOM_ID)))
                                return;
                            // The id is cleared after the first match, so a duplicate delivery of
                            // the same reply is not rendered a second time.
                            Unique_Id = null;
                            loadArticleDetails((JSONObject) object);
                            break;
                        case 1:
                            loadComments((JSONObject) object);
                            break;
                        case 2:
                            loadRatings((JSONObject) object);
                            break;
                        case 3:
                            // The reply is cached so that later taps on the rating panel open the
                            // dialog without another request.
                            mUserRateObject = (JSONObject) object;
                            loadYourRatings((JSONObject) object);
                            break;
                        case 4:
                            loadVideoUrl((JSONObject) object);
                            break;
                    }
                } else if (object instanceof String) {
                    switch (callBack) {
                        case "postRating":
                            stringAction = 0;
                            break;
                        default:
                            stringAction = -1;
                            break;
                    }
                    switch (stringAction) {
                        case 0:
                            toastMessage("Successfully posted your ratings.");
                            // After a successful post, the averages are requested again so the
                            // panel shows the new totals.
                            loadRating("getRate");
                            if (mUserRateDialog != null && mUserRateDialog.isShowing()) {
                                mUserRateDialog.cancel();
                            }
                            break;
                    }
                }
            }
        }

    }

    /**
     * Renders the "article" object. If that key is absent, the spinner is hidden but the
     * background overlay stays. A JSONException stops rendering at that point, and the steps
     * already done stay on screen. Photos, YouTube entries, related articles and links are parsed
     * before splitTextViews, which reads all of them.
     */
    private void loadArticleDetails(JSONObject jsonObject) {
        mProgressBar.setVisibility(View.GONE);
        JSONObject objecArticle;
        JSONArray authorArray;
        try {
            if (jsonObject.has("article")) {
                objecArticle = jsonObject.getJSONObject("article");
                TextView newsTitleTextView = (TextView) mRootView.findViewById(R.id.newstitle);
                TextView dateTextView = (TextView) mRootView.findViewById(R.id.newsdate);
                TextView authorTextView = (TextView) mRootView.findViewById(R.id.author);
                newsTitleTextView.setTypeface(mMalayalamFont);
                authorTextView.setTypeface(mMalayalamFont);

                if (objecArticle.has("title") && !objecArticle.isNull("title")) {
                    mTitleText = objecArticle.getString("title").trim();
                    newsTitleTextView.setText(fromHtml("<b>" + mTitleText + "</b>"));
                }
                // The first page loads its comment count as soon as it renders. Other pages wait
                // until setUserVisibleHint sets isCountApiCalled. If the page became visible
                // before the title arrived, the count is loaded here instead.
                if (mCurrentPosition == 0 || isCountApiCalled) {
                    loadComments();
                }
                // Only the first author entry that has an "authorname" is shown; the loop stops
                // there.
                if (objecArticle.has("authordetails")) {
                    authorArray = objecArticle.getJSONArray("authordetails");
                    if (authorArray != null && authorArray.length() > 0) {
                        for (int i = 0, length = authorArray.length(); i < length; i++) {
                            JSONObject object = authorArray.getJSONObject(i);
                            if (object.has("authorname")) {
                                authorTextView.setText(fromHtml(object.getString("authorname")));
                                authorTextView.setVisibility(View.VISIBLE);
                                break;
                            }
                        }
                    }
                }
                if (objecArticle.has("lastModified")) {
                    // The date text is shown exactly as received, with " IST" appended. It is kept
                    // for the comment screen.
                    mDateText = objecArticle.getString("lastModified") + " IST";
                    dateTextView.setText(mDateText);
                    dateTextView.setVisibility(View.VISIBLE);
                }

                mLinearDetails = (LinearLayout) mRootView.findViewById(R.id.detail_linear);
                // The "video" key is read with get(), which throws JSONException when the key is
                // absent. That ends rendering before the image and body are built.
                String video = objecArticle.get("video").toString();
                // A video is offered only when "video" is "true" in any letter case and "videoMob"
                // is longer than 10 characters, so empty or very short values leave the play
                // button hidden.
                if (video.equalsIgnoreCase("true") && objecArticle.has("videoMob") && !objecArticle.isNull("videoMob") && objecArticle.get("videoMob") != null && objecArticle.getString("videoMob").length() > 10) {
                    mVideoUrl = objecArticle.get("videoMob").toString();
                    if (mLinearSessionIconContainer.getVisibility() != View.VISIBLE) {
                        mLinearSessionIconContainer.setVisibility(View.VISIBLE);
                    }
                    mRootView.findViewById(R.id.play_button).setVisibility(View.VISIBLE);
                    mRootView.findViewById(R.id.play_button).setOnClickListener(this);
                }

                FloatingActionButton mPostCommentFab = (FloatingActionButton) mRootView.findViewById(R.id.fab);
                mPostCommentFab.setVisibility(View.VISIBLE);
                mPostCommentFab.setOnClickListener(this);
                ImageView image = (ImageView) mRootView.findViewById(R.id.session_photo);
                image.setOnClickListener(this);
                // The header image is the first non-null value among image, imgMob, imgWeb and
                // thumbnail.
                if (objecArticle.has("image") && !objecArticle.isNull("image")) {
                    mDisplayImage = objecArticle.get("image").toString();
                } else if (objecArticle.has("imgMob") && !objecArticle.isNull("imgMob")) {
                    mDisplayImage = objecArticle.get("imgMob").toString();
                } else if (objecArticle.has("imgWeb") && !objecArticle.isNull("imgWeb")) {
                    mDisplayImage = objecArticle.get("imgWeb").toString();
                } else if (objecArticle.has("thumbnail") && !objecArticle.isNull("thumbnail")) {
                    mDisplayImage = objecArticle.get("thumbnail").toString();
                }

                // The header image becomes index 0 of mPhotoArray, so the image viewer's position
                // 0 is the header. splitTextViews skips that entry when placing inline photos.
                if (mDisplayImage != null && !mDisplayImage.equals("")) {
                    Glide.with(mWeakContext.get()).load(mDisplayImage).asBitmap().format(DecodeFormat.PREFER_ARGB_8888).
                            fitCenter().placeholder(R.drawable.noimage_huge).error(R.drawable.noimage_huge).into(image);
                    /*image setting*/
                    HashMap<String, String> morePhotos = new HashMap<>();
                    morePhotos.put("url", mDisplayImage);
                    if (objecArticle.has("imageDescription")) {
                        String imgDesc = objecArticle.get("imageDescription").toString();
                        // Descriptions of 3 characters or fewer are ignored. A longer description
                        // shows the info button, which toggles the caption between visible and
                        // gone.
                        if (imgDesc != null && imgDesc.length() > 3) {
                            morePhotos.put("desc", imgDesc);
                            if (mLinearSessionIconContainer.getVisibility() != View.VISIBLE) {
                                mLinearSessionIconContainer.setVisibility(View.VISIBLE);
                            }
                            ImageButton infoButton = (ImageButton) mRootView.findViewById(R.id.info_button);
                            infoButton.setVisibility(View.VISIBLE);
                            final TextView infoText = (TextView) mRootView.findViewById(R.id.infoTextView);
                            infoText.setText(Html.fromHtml(imgDesc));
                            infoButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    if (infoText.getVisibility() == View.GONE) {
                                        infoText.setVisibility(View.VISIBLE);
                                    } else {
                                        infoText.setVisibility(View.GONE);
                                    }
                                }
                            });
                        }
                    }
                    mPhotoArray.add(morePhotos);

                } else {
                    // Without a header image, the placeholder is shown and the photo-count badge
                    // is hidden. The photo list stays empty, because addMorePhotoToArray also
                    // needs a header image to add anything.
                    Glide.with(mWeakContext.get()).load(R.drawable.noimage_huge).asBitmap().format(DecodeFormat.PREFER_ARGB_8888).
                            fitCenter().placeholder(R.drawable.noimage_huge).error(R.drawable.noimage_huge).into(image);
                    try {
                        if (mRootView != null) {
                            TextView imageCountParent = (TextView) mRootView.findViewById(R.id.imageCount);
                            if (imageCountParent != null) {
                                imageCountParent.setVisibility(View.GONE);
                            }
                        }
                    } catch (NullPointerException e) {
                    }

                }

                if (objecArticle.has("shareUrl")) {
                    mShareUrl = objecArticle.get("shareUrl").toString();
                }

                // The raw text must be longer than 10 characters before it is parsed as an array,
                // which skips short values such as "[]". getJSONArray throws if the value is not
                // an array.
                if (jsonObject.has("morePhotos")) {
                    String photoString = jsonObject.getString("morePhotos");
                    if (!photoString.equals("") && photoString.length() > 10) {
                        if (jsonObject.getJSONArray("morePhotos").length() > 0) {
                            addMorePhotoToArray(jsonObject);
                        }
                    }
                }

                // The badge counts the header image together with the extra photos. For example,
                // one header and two extras show 3.
                if (mPhotoArray.size() > 0) {
                    if (mLinearSessionIconContainer.getVisibility() != View.VISIBLE) {
                        mLinearSessionIconContainer.setVisibility(View.VISIBLE);
                    }
                    TextView tv_count = (TextView) mRootView.findViewById(R.id.imageCount);
                    tv_count.setText(String.valueOf(mPhotoArray.size()));
                    tv_count.setVisibility(View.VISIBLE);
                }

                // Every array element adds a map, even one without a "youtubeVideo" value. Such an
                // empty map has no "para" key, so splitTextViews never places it.
                if (objecArticle.has("youtubeVideos") && objecArticle.get("youtubeVideos").toString().length() > 10) {
                    JSONArray youTubeArray = objecArticle.getJSONArray("youtubeVideos");
                    if (youTubeArray.length() > 0) {
                        mYouTubeArray = new ArrayList<HashMap<String, String>>();
                        for (int i = 0, length = youTubeArray.length(); i < length; i++) {
                            JSONObject object = youTubeArray.getJSONObject(i);
                            HashMap<String, String> list = new HashMap<String, String>();
                            if (object.has("youtubeVideo") && !object.getString("youtubeVideo").equals("")) {
                                list.put("url", object.getString("youtubeVideo"));
                                if (object.has("youTubeVideoDescription") && !object.getString("youTubeVideoDescription").equals("")) {
                                    list.put("desc", object.getString("youTubeVideoDescription"));
                                }
                                if (object.has("youTubeVideoParaNo") && !object.getString("youTubeVideoParaNo").equals("")) {
                                    list.put("para", object.getString("youTubeVideoParaNo"));
                                }
                            }
                            mYouTubeArray.add(list);
                        }

                    }
                }

                // Stays null when the reply has no "relatedArticles", and then no related strip is
                // built. Each element is mapped to RelatedArticle by Gson from its JSON text.
                List<RelatedArticle> relatedArticlesList = null;
                if (jsonObject.has("relatedArticles")) {
                    Gson gson = new Gson();
                    relatedArticlesList = new ArrayList<RelatedArticle>();
                    JSONArray relatedArray = jsonObject.getJSONArray("relatedArticles");
                    int len = relatedArray.length();
                    RelatedArticle relatedArticle;
                    for (int relatedIndex = 0; relatedIndex < len; relatedIndex++) {
                        relatedArticle = gson.fromJson(relatedArray.getJSONObject(relatedIndex).toString(), RelatedArticle.class);
                        relatedArticlesList.add(relatedArticle);
                    }
                }
                if (objecArticle.has("links") && !objecArticle.isNull("links")) {
                    mLinksObject = objecArticle.getJSONObject("links");
                }
                splitTextViews(objecArticle, relatedArticlesList);

                // Only the "reviews" channel, in any letter case, shows the rating panel and
                // requests the average ratings.
                if (mChannelCode != null && mChannelCode.equalsIgnoreCase("reviews")) {
                    LinearLayout bottom_panel = (LinearLayout) mRootView.findViewById(R.id.bottom_panel);
                    bottom_panel.setVisibility(View.VISIBLE);
                    bottom_panel.setOnClickListener(this);
                    loadRating("getRate");
                }
                if (mTracker != null) {
                    mTracker.send(new HitBuilders.EventBuilder().setLabel(mTitleText)
                            .setCategory(mChannelCode)
                            .setAction("Article Reading")
                            .build());
                }
                // The overlay is hidden only after a complete render. An early JSONException
                // leaves it in place.
                mBG.setVisibility(View.GONE);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows "total_comments" as text. If the key is missing, the exception is only logged and the
     * spinner stays.
     */
    private void loadComments(JSONObject jsonObject) {
        if (jsonObject != null) {
            try {
                setActionComment(jsonObject.getString("total_comments"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Swaps the spinner for the count text. Both the success and the failure paths end here.
     */
    private void setActionComment(String commentCount) {
        mCommentTextView.setText("" + commentCount);
        mCommentProgress.setVisibility(View.GONE);
        mCommentTextView.setVisibility(View.VISIBLE);
    }

    /**
     * The overall value is shown as text. A value starting with "0" is treated as unrated, so
     * "0.0" shows "Be the first to rate!" while "3.5" shows "Click here to rate". Each category
     * bar is set only when its key is present and not null.
     */
    private void loadRatings(JSONObject jsonObject) {

        if (jsonObject != null) {
            TextView mOverAllTextView, rating_text = null;
            String overall_rating, music_rating, direction_rating, cast_rating, script_rating;
            if (jsonObject.has("average_rating") && !jsonObject.isNull("average_rating")) {
                mOverAllTextView = (TextView) mRootView.findViewById(R.id.overralrating_text);
                rating_text = (TextView) mRootView.findViewById(R.id.rating_text);
                try {
                    JSONObject average_rating = jsonObject.getJSONObject("average_rating");
                    if (average_rating.has("overall_rating") && !average_rating.isNull("overall_rating")) {
                        overall_rating = average_rating.getString("overall_rating");
                        if (overall_rating != null) {
                            mOverAllTextView.setText(overall_rating);
                            if (overall_rating.startsWith("0")) {
                                if (rating_text != null) {
                                    rating_text.setText("Be the first to rate!");
                                }
                            } else {
                                if (rating_text != null) {
                                    rating_text.setText("Click here to rate");
                                }

                            }
                        }

                        if (average_rating.has("music_rating") && !average_rating.isNull("music_rating")) {
                            music_rating = average_rating.getString("music_rating");
                            if (music_rating != null) {
                                mRatingBarMusic.setRating(Float.valueOf(music_rating));
                            }
                        }

                        if (average_rating.has("direction_rating") && !average_rating.isNull("direction_rating")) {
                            direction_rating = average_rating.getString("direction_rating");
                            if (direction_rating != null) {
                                mRatingBarDirection.setRating(Float.valueOf(direction_rating));
                            }
                        }

                        if (average_rating.has("cast_rating") && !average_rating.isNull("cast_rating")) {
                            cast_rating = average_rating.getString("cast_rating");
                            if (cast_rating != null) {
                                mRatingBarCast.setRating(Float.valueOf(cast_rating));
                            }
                        }

                        if (average_rating.has("script_rating") && !average_rating.isNull("script_rating")) {
                            script_rating = average_rating.getString("script_rating");
                            if (script_rating != null) {
                                mRatingBarScript.setRating(Float.valueOf(script_rating));
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
            // When the reply carries the user's own rating, the whole reply is cached so that a
            // tap on the panel opens the dialog pre-filled. rating_text is only looked up inside
            // the average block, so the hint changes only if "average_rating" was present.
            if (jsonObject.has("user_rating") && !jsonObject.isNull("user_rating")) {
                mUserRateObject = jsonObject;
                if (rating_text != null) {
                    rating_text.setText("Click to view your rating");
                }
            }

        }
    }

    /**
     * Each call builds a new dialog and replaces mUserRateDialog. The dialog is shown before the
     * bars are filled. A null reply, or one without "user_rating", gives a blank dialog and leaves
     * isAlreadyRated unchanged.
     */
    private void loadYourRatings(JSONObject jsonObject) {
        mUserRateDialog = new Dialog(getActivity(), R.style.MyDialogTheme);
        mUserRateDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mUserRateDialog.setContentView(R.layout.layout_ratings_popup);
        TextView save_rating = (TextView) mUserRateDialog.findViewById(R.id.save_rating);
        TextView cancel_rating = (TextView) mUserRateDialog.findViewById(R.id.cancel_rating);
        final RatingBar ratingBar_cast = (RatingBar) mUserRateDialog.findViewById(R.id.ratingBar_cast);
        final RatingBar ratingBar_direction = (RatingBar) mUserRateDialog.findViewById(R.id.ratingBar_direction);
        final RatingBar ratingBar_music = (RatingBar) mUserRateDialog.findViewById(R.id.ratingBar_music);
        final RatingBar ratingBar_overall = (RatingBar) mUserRateDialog.findViewById(R.id.ratingBar_overall);
        final RatingBar ratingBar_script = (RatingBar) mUserRateDialog.findViewById(R.id.ratingBar_script);

        save_rating.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The article URL is Base64-encoded once and reused. NO_WRAP keeps the result on
                // one line with no trailing newline.
                if (mEncodedUrl == null) {
                    try {
                        byte[] byteArray = mArticleUrl.getBytes("UTF-8");
                        mEncodedUrl = Base64.encodeToString(byteArray, Base64.NO_WRAP);
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }
                // Ratings are cast to int, so half stars are dropped: 3.5 is sent as 3.
                int comboCast = (int) ratingBar_cast.getRating();
                int comboDirection = (int) ratingBar_direction.getRating();
                int comboMusic = (int) ratingBar_music.getRating();
                int comboOverall = (int) ratingBar_overall.getRating();
                int comboScript = (int) ratingBar_script.getRating();

                HashMap<String, String> params = new HashMap<>();
                params.put("movie_url", mEncodedTitle);
                params.put("identifier", mEncodedUrl);
                params.put("overall_rating", String.valueOf(comboOverall));
                params.put("script_rating", String.valueOf(comboScript));
                params.put("cast_rating", String.valueOf(comboCast));
                params.put("music_rating", String.valueOf(comboMusic));
                params.put("direction_rating", String.valueOf(comboDirection));

                postRate(params);

            }
        });

        cancel_rating.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mUserRateDialog.cancel();
            }
        });
        // Runs on any dismissal, including Cancel and the cancel after a post. This re-enables the
        // rating panel.
        mUserRateDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                isRateViewClicked = false;
            }
        });
        if (!mUserRateDialog.isShowing()) {
            mUserRateDialog.show();
        }
        if (jsonObject != null && jsonObject.has("user_rating") && !jsonObject.isNull("user_rating")) {
            String music_rating, direction_rating, cast_rating, script_rating, overall_rating;
            try {
                JSONObject user_rating = jsonObject.getJSONObject("user_rating");
                if (user_rating != null) {
                    // Once a personal rating object exists, later posts are sent with isRated
                    // true.
                    isAlreadyRated = true;
                    if (user_rating.has("music_rating") && !user_rating.isNull("music_rating")) {
                        music_rating = user_rating.getString("music_rating");
                        if (music_rating != null) {
                            ratingBar_music.setRating(Float.valueOf(music_rating));
                        }
                    }

                    if (user_rating.has("direction_rating") && !user_rating.isNull("direction_rating")) {
                        direction_rating = user_rating.getString("direction_rating");
                        if (direction_rating != null) {
                            ratingBar_direction.setRating(Float.valueOf(direction_rating));
                        }
                    }

                    if (user_rating.has("cast_rating") && !user_rating.isNull("cast_rating")) {
                        cast_rating = user_rating.getString("cast_rating");
                        if (cast_rating != null) {
                            ratingBar_cast.setRating(Float.valueOf(cast_rating));
                        }
                    }

                    if (user_rating.has("script_rating") && !user_rating.isNull("script_rating")) {
                        script_rating = user_rating.getString("script_rating");
                        if (script_rating != null) {
                            ratingBar_script.setRating(Float.valueOf(script_rating));
                        }
                    }

                    if (user_rating.has("overall_rating") && !user_rating.isNull("overall_rating")) {
                        overall_rating = user_rating.getString("overall_rating");
                        if (overall_rating != null) {
                            ratingBar_overall.setRating(Float.valueOf(overall_rating));
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Joins the stored mobile video address and the returned "ModifiedUrl" with a slash. For
     * example, "base" and " clip " give "base/clip". A missing key is only logged, after the
     * spinner has already been hidden.
     */
    private void loadVideoUrl(JSONObject jsonObject) {
        mProgressBar.setVisibility(View.GONE);
        try {
            String videoUrl = jsonObject.get("ModifiedUrl").toString();
            if (mVideoUrl != null && videoUrl != null) {
                Intent intent = new Intent(getActivity(), PlayerVideoActivity.class);
                intent.putExtra("url", mVideoUrl + "/" + videoUrl.trim());
                startActivity(intent);
            } else {
                Toast.makeText(getActivity(), "Unable play this video", Toast.LENGTH_SHORT).show();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Each entry takes the first of photoPath, photoPathMob and photoPathWeb that is present.
     * Entries are skipped if the path is 10 characters or shorter, or if it equals the header
     * image after trimming. No entry is added unless the header image is longer than 10
     * characters. Captions need more than 3 characters, and the optional "para" value sets the
     * paragraph the photo follows.
     */
    private void addMorePhotoToArray(JSONObject articleObj) throws JSONException {
        JSONObject obj;
        JSONArray photoObj = articleObj.getJSONArray("morePhotos");
        for (int i = 0; i < photoObj.length(); i++) {
            String photoPath = null;
            obj = photoObj.getJSONObject(i);
            if (obj.has("photoPath")) {
                photoPath = obj.get("photoPath").toString();
            } else if (obj.has("photoPathMob")) {
                photoPath = obj.get("photoPathMob").toString();
            } else if (obj.has("photoPathWeb")) {
                photoPath = obj.get("photoPathWeb").toString();
            }
            if (photoPath != null && photoPath.length() > 10) {
                if (mDisplayImage != null && mDisplayImage.length() > 10) {
                    if (!mDisplayImage.trim().equals(photoPath.trim())) {
                        HashMap<String, String> morePhotos = new HashMap<String, String>();
                        morePhotos.put("url", photoPath);
                        if (obj.has("photoDesc")) {
                            String photoDesc = obj.get("photoDesc").toString();
                            if (photoDesc != null && photoDesc.length() > 3) {
                                morePhotos.put("desc", photoDesc);
                            }
                        }
                        if (obj.has("photoParaNumber")) {
                            String paraNum = obj.get("photoParaNumber").toString();
                            if (paraNum != null && !paraNum.equalsIgnoreCase("")) {
                                morePhotos.put("para", paraNum);
                            }
                        }
                        mPhotoArray.add(morePhotos);
                    }
                }

            }

        }
    }

    /**
     * Splits the content at each "</p>". For example, "<p>A</p><p>B</p>" gives "<p>A" and "<p>B",
     * because split drops the trailing empty string. After paragraph i it places the first photo
     * and the first YouTube entry whose 1-based "para" equals i+1. The related strip goes after
     * the second-to-last piece. With only one piece, the check after the loop adds the strip at
     * the end.
     */
    private void splitTextViews(JSONObject articleObj, List<RelatedArticle> mRelatedArticlesList) {
        String content = null;
        try {
            if (articleObj.has("content") && !articleObj.isNull("content")) {
                content = articleObj.get("content").toString();
            }

            if (content != null) {
                String splitChar = "</p>";
                String[] textContents = content.trim().split(splitChar);

                int textLength = textContents.length;
                String article;
                int j, photoSize;
                for (int i = 0; i < textLength; i++) {
                    article = textContents[i];
                    singleTextView(i, article);
                    // Starts at 1 when a header image exists, so the header entry at index 0 is
                    // never placed inline.
                    j = mDisplayImage == null ? 0 : 1;
                    photoSize = mPhotoArray.size();
                    for (; j < photoSize; j++) {
                        HashMap<String, String> map = mPhotoArray.get(j);
                        if (map.containsKey("para") && (map.get("para")).equals(String.valueOf(i + 1))) {
                            // The photo's list index is passed along, so tapping it opens the
                            // viewer at that photo, not at the header.
                            addImageToLayout(map, j);
                            break;
                        }
                    }

                    if (mYouTubeArray != null && mYouTubeArray.size() > 0) {
                        photoSize = mYouTubeArray.size();
                        for (j = 0; j < photoSize; j++) {
                            HashMap<String, String> map = mYouTubeArray.get(j);
                            if (map.containsKey("para") && (map.get("para")).equals(String.valueOf(i + 1))) {
                                addYouTubeToLayout(map);
                                break;
                            }
                        }
                    }

                    // For 5 pieces, the strip is added after the piece at index 3, so it comes
                    // before the last piece.
                    if (i == textLength - 2) {
                        if (mRelatedArticlesList != null && !mRelatedArticlesList.isEmpty()) {
                            addRelatedToLayout(mRelatedArticlesList);
                            isRelatedAdded = true;
                        }
                    }
                }
                if (!isRelatedAdded) {
                    if (mRelatedArticlesList != null && !mRelatedArticlesList.isEmpty()) {
                        addRelatedToLayout(mRelatedArticlesList);
                        isRelatedAdded = true;
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Each piece becomes its own TextView. Its id is the piece index, and its size is the shared
     * zoom value if one has been set, or else the default size. The leading "<p>" is removed and
     * "<br/>" is appended to keep a gap between pieces. The contentTextView field ends up holding
     * the last piece built, and ScaleListener reads the current size from it. Each view is added
     * to scaleTextView so that zoom reaches every paragraph.
     */
    private void singleTextView(int id, String article) {
        contentTextView = new TextView(getActivity());
        contentTextView.setTypeface(mMalayalamFont);
        contentTextView.setIncludeFontPadding(false);
        contentTextView.setLinksClickable(true);
        contentTextView.setLineSpacing(mFloatAdd, mFloatMultiplier);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        float zoomValue = KTAPP.get().zoomValue;
        if (zoomValue > 0) {
            contentTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, zoomValue);
        } else {
            contentTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, mDefaultTextSize);
        }
        String s = article.replace("<p>", "") + "<br/>";
        contentTextView.setId(id);
        contentTextView.setPadding(0, 0, 0, 0);
        contentTextView.setTextColor(Color.WHITE);
        contentTextView.setIncludeFontPadding(false);
        contentTextView.setText(fromHtml(s));

         /*Registering click listener for promo links*/
        contentTextView.setMovementMethod(new TextViewLinkHandler() {
            @Override
            public void onLinkClick(String url) {
                Intent intent = new Intent(mWeakContext.get(), SpecialPromoActivity.class);
                intent.putExtra("url", url);
                // The links object is set only when the article has "links".
                if (mLinksObject != null) intent.putExtra("links", mLinksObject.toString());
                startActivity(intent);
            }
        });
        // The pinch detector sees every touch on a paragraph; with two fingers down the scroll
        // view leaves the gesture to it. Returning false lets the link handler work as before.
        contentTextView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getPointerCount() > 1) v.getParent().requestDisallowInterceptTouchEvent(true);
                scaleGesture.onTouchEvent(event);
                return false;
            }
        });
        mLinearDetails.addView(contentTextView, params);
        scaleTextView.add(contentTextView);
    }

    /**
     * Builds a fixed-height frame holding the photo, with an optional caption pinned to its bottom
     * edge. Tapping the photo opens the viewer at the given list index. The frame is appended to
     * the body at the current point, so it comes after the paragraph just added.
     */
    private void addImageToLayout(final HashMap<String, String> map, final int position) {
        RelativeLayout relativeLayout = new RelativeLayout(mWeakContext.get());
        Resources resources = getResources();
        int imageHeight = resources.getDimensionPixelSize(R.dimen.horizontal_height);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, imageHeight);
        params.setMargins(0, 0, 0, resources.getDimensionPixelSize(R.dimen.detailImageMargin));
        relativeLayout.setLayoutParams(params);

        ImageView imageView = new ImageView(mWeakContext.get());
        RelativeLayout.LayoutParams imageParam = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        imageParam.setMargins(0, 0, 0, resources.getDimensionPixelSize(R.dimen.detailImageMargin));
        imageView.setLayoutParams(imageParam);
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        Glide.with(mWeakContext.get()).load(map.get("url")).asBitmap().format(DecodeFormat.PREFER_ARGB_8888).
                fitCenter().placeholder(R.drawable.noimage_huge).error(R.drawable.noimage_huge).into(imageView);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callImageIntent(position);
            }
        });
        relativeLayout.addView(imageView);

        if (map.containsKey("desc") && !(map.get("desc")).equals("")) {
            TextView textView = new TextView(mWeakContext.get());
            RelativeLayout.LayoutParams textParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            textParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            textView.setLayoutParams(textParams);
            textView.setBackgroundColor(Color.parseColor("#191919"));
            textView.setTextColor(Color.parseColor("#A0A0A0"));
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            textView.setIncludeFontPadding(false);
            textView.setGravity(Gravity.CENTER);
            int padding = resources.getDimensionPixelSize(R.dimen.eight_dp);
            textView.setPadding(padding, padding, padding, padding);
            textView.setText(map.get("desc"));
            relativeLayout.addView(textView);
        }
        mLinearDetails.addView(relativeLayout);
    }

    /**
     * Shows up to three related titles in three slots. Each title's tag holds its list index for
     * the click handler. The arrows page through the list. The caller passes a non-empty list; an
     * empty list would fail on get(0), and that exception is only logged.
     */
    private void addRelatedToLayout(final List<RelatedArticle> mRelatedArticlesList) {
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View mRowView = inflater.inflate(R.layout.layout_related_ariticles_view, null);
        final RelativeLayout mRlItem1 = (RelativeLayout) mRowView.findViewById(R.id.rl_related_item1);
        final RelativeLayout mRlItem2 = (RelativeLayout) mRowView.findViewById(R.id.rl_related_item2);
        final RelativeLayout mRlItem3 = (RelativeLayout) mRowView.findViewById(R.id.rl_related_item3);
        final TextView mTvRelatedItem1 = (TextView) mRowView.findViewById(R.id.tv_related_item1);
        final TextView mTvRelatedItem2 = (TextView) mRowView.findViewById(R.id.tv_related_item2);
        final TextView mTvRelatedItem3 = (TextView) mRowView.findViewById(R.id.tv_related_item3);
        final ImageView iv_left = (ImageView) mRowView.findViewById(R.id.left_navigation);
        final ImageView iv_right = (ImageView) mRowView.findViewById(R.id.right_navigation);

        mTvRelatedItem1.setTypeface(mMalayalamFont);
        mTvRelatedItem2.setTypeface(mMalayalamFont);
        mTvRelatedItem3.setTypeface(mMalayalamFont);

        try {
            final int count = mRelatedArticlesList.size();
            RelatedArticle relatedArticle;
            // With 7 titles, slots show indices 0, 1 and 2, the limit becomes 3, and the right
            // arrow appears because 7 > 3. With 1 or 2 titles, only those slots are filled and no
            // arrow is shown.
            if (count >= 3) {
                relatedArticle = mRelatedArticlesList.get(0);
                mTvRelatedItem1.setText(relatedArticle.getTitle());
                mTvRelatedItem1.setTag(0);
                mRlItem1.setVisibility(View.VISIBLE);

                relatedArticle = mRelatedArticlesList.get(1);
                mTvRelatedItem2.setText(relatedArticle.getTitle());
                mTvRelatedItem2.setTag(1);
                mRlItem2.setVisibility(View.VISIBLE);

                relatedArticle = mRelatedArticlesList.get(2);
                mTvRelatedItem3.setText(relatedArticle.getTitle());
                mTvRelatedItem3.setTag(2);
                mRlItem3.setVisibility(View.VISIBLE);
                mRelatedLimit = 3;
                if(count > mRelatedLimit){
                    iv_right.setVisibility(View.VISIBLE);
                }
            } else {
                relatedArticle = mRelatedArticlesList.get(0);
                mTvRelatedItem1.setText(relatedArticle.getTitle());
                mTvRelatedItem1.setTag(0);
                mRlItem1.setVisibility(View.VISIBLE);

                if (count == 2) {
                    relatedArticle = mRelatedArticlesList.get(1);
                    mTvRelatedItem2.setText(relatedArticle.getTitle());
                    mTvRelatedItem2.setTag(1);
                    mRlItem2.setVisibility(View.VISIBLE);
                }
                mRelatedLimit = count;
            }

            // Continuing the 7-title example: the first tap finds diff 4, caps it at 3, shows 3,
            // 4, 5, sets the limit to 6 and keeps the right arrow. The second tap finds diff 1,
            // shows 6 in the first slot, hides the others, sets the limit to 7 and hides the right
            // arrow.
            iv_right.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        if (count > mRelatedLimit) {
                            mRelatedDiff = count - mRelatedLimit;
                            // The step is capped at 3 so that the left arrow steps back by at most
                            // one full page.
                            if (mRelatedDiff >= 3) {
                                mRelatedDiff = 3;
                                mRelatedLimit++;
                                RelatedArticle relatedArticle = mRelatedArticlesList.get(mRelatedLimit - 1);
                                mTvRelatedItem1.setText(relatedArticle.getTitle());
                                mTvRelatedItem1.setTag(mRelatedLimit - 1);
                                mRlItem1.setVisibility(View.VISIBLE);

                                mRelatedLimit++;
                                relatedArticle = mRelatedArticlesList.get(mRelatedLimit - 1);
                                mTvRelatedItem2.setText(relatedArticle.getTitle());
                                mTvRelatedItem2.setTag(mRelatedLimit - 1);
                                mRlItem2.setVisibility(View.VISIBLE);

                                mRelatedLimit++;
                                relatedArticle = mRelatedArticlesList.get(mRelatedLimit - 1);
                                mTvRelatedItem3.setText(relatedArticle.getTitle());
                                mTvRelatedItem3.setTag(mRelatedLimit - 1);
                                mRlItem3.setVisibility(View.VISIBLE);

                                if(count>mRelatedLimit){
                                    iv_right.setVisibility(View.VISIBLE);
                                }else {
                                    iv_right.setVisibility(View.INVISIBLE);
                                }
                            } else {
                                mRelatedLimit++;
                                RelatedArticle relatedArticle = mRelatedArticlesList.get(mRelatedLimit - 1);
                                mTvRelatedItem1.setText(relatedArticle.getTitle());
                                mTvRelatedItem1.setTag(mRelatedLimit - 1);
                                mRlItem1.setVisibility(View.VISIBLE);

                                if (mRelatedDiff == 2) {
                                    mRelatedLimit++;
                                    relatedArticle = mRelatedArticlesList.get(mRelatedLimit - 1);
                                    mTvRelatedItem2.setText(relatedArticle.getTitle());
                                    mTvRelatedItem2.setTag(mRelatedLimit - 1);
                                    mRlItem2.setVisibility(View.VISIBLE);
                                } else {
                                    mRlItem2.setVisibility(View.GONE);
                                }

                                mRlItem3.setVisibility(View.GONE);
                                iv_right.setVisibility(View.INVISIBLE);

                            }
                            iv_left.setVisibility(View.VISIBLE);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

            // Steps back by the last advance and then refills all three slots ending at the new
            // limit. From limit 7 with diff 1 this gives limit 6 and shows 3, 4, 5. Another tap
            // gives limit 3, shows 0, 1, 2, and hides the left arrow. After each step diff is
            // reset to 3 for the next step back.
            iv_left.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        mRelatedLimit = mRelatedLimit - mRelatedDiff;
                        if (mRelatedLimit >= 0) {
                            RelatedArticle relatedArticle = mRelatedArticlesList.get(mRelatedLimit - 1);
                            mTvRelatedItem3.setText(relatedArticle.getTitle());
                            mTvRelatedItem3.setTag(mRelatedLimit - 1);
                            mRlItem3.setVisibility(View.VISIBLE);

                            relatedArticle = mRelatedArticlesList.get(mRelatedLimit - 2);
                            mTvRelatedItem2.setText(relatedArticle.getTitle());
                            mTvRelatedItem2.setTag(mRelatedLimit - 2);
                            mRlItem2.setVisibility(View.VISIBLE);

                            relatedArticle = mRelatedArticlesList.get(mRelatedLimit - 3);
                            mTvRelatedItem1.setText(relatedArticle.getTitle());
                            mTvRelatedItem1.setTag(mRelatedLimit - 3);
                            mRlItem1.setVisibility(View.VISIBLE);

                            mRelatedDiff = 3;
                            iv_right.setVisibility(View.VISIBLE);
                            if (mRelatedLimit > 3) {
                                iv_left.setVisibility(View.VISIBLE);
                            } else {
                                iv_left.setVisibility(View.GONE);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

            // Each slot opens the related-articles screen at the list index stored in its tag,
            // which the arrows update as they page.
            mTvRelatedItem1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startRelatedArticlesActivity(mRelatedArticlesList, (int) mTvRelatedItem1.getTag());
                }
            });

            mTvRelatedItem2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startRelatedArticlesActivity(mRelatedArticlesList, (int) mTvRelatedItem2.getTag());
                }
            });

            mTvRelatedItem3.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startRelatedArticlesActivity(mRelatedArticlesList, (int) mTvRelatedItem3.getTag());
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The row is added outside the try block, so the strip appears even if filling the slots
        // threw.
        mLinearDetails.addView(mRowView);
    }

    /**
     * Shows the video's thumbnail from the public YouTube image host, with the optional caption
     * and a centred play icon. Tapping opens YouTubeActivity only when a video id could be parsed.
     */
    private void addYouTubeToLayout(final HashMap<String, String> map) {
        RelativeLayout relativeLayout = new RelativeLayout(mWeakContext.get());
        Resources resources = getResources();
        int heigh = resources.getDimensionPixelSize(R.dimen.horizontal_height);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, heigh);
        params.setMargins(0, 0, 0, resources.getDimensionPixelSize(R.dimen.detailImageMargin));
        relativeLayout.setLayoutParams(params);
        relativeLayout.setBackgroundResource(R.drawable.youtube_layout_bg);
        int relativePadding = resources.getDimensionPixelSize(R.dimen.one_dp);
        relativeLayout.setPadding(relativePadding, relativePadding, relativePadding, relativePadding);

        ImageView imageView = new ImageView(mWeakContext.get());
        RelativeLayout.LayoutParams imageParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, resources.getDimensionPixelSize(R.dimen.horizontal_height));
        imageView.setLayoutParams(imageParams);
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        final String videoId = getYouTubeVideoId(map.get("url"));
        String youtube = String.format("http://img.youtube.com/vi/%s/0.jpg", videoId);
        Log.d(TAG, "addYouTubeToLayout: " + youtube);
        Glide.with(mWeakContext.get()).load(youtube).asBitmap().format(DecodeFormat.PREFER_RGB_565).
                fitCenter().placeholder(R.drawable.noimage_huge).error(R.drawable.noimage_huge).into(imageView);
        relativeLayout.addView(imageView);

        if (map.containsKey("desc") && !(map.get("desc")).equals("")) {
            TextView textView = new TextView(mWeakContext.get());
            RelativeLayout.LayoutParams textParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            textParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            textView.setLayoutParams(textParams);
            textView.setBackgroundColor(Color.parseColor("#191919"));
            textView.setTextColor(Color.parseColor("#A0A0A0"));
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            textView.setIncludeFontPadding(false);
            textView.setGravity(Gravity.CENTER);
            int padding = resources.getDimensionPixelSize(R.dimen.eight_dp);
            textView.setPadding(padding, padding, padding, padding);
            textView.setText(map.get("desc"));
            relativeLayout.addView(textView);
        }

        ImageView video = new ImageView(getActivity());
        RelativeLayout.LayoutParams videoParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        video.setImageResource(R.drawable.youtube_video_icon);
        videoParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        relativeLayout.addView(video, videoParams);
        relativeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (videoId != null) {
                    Intent intent = new Intent(getActivity(), YouTubeActivity.class);
                    intent.putExtra("videoid", videoId);
                    startActivity(intent);
                }
            }
        });
        mLinearDetails.addView(relativeLayout);
    }

    /**
     * First tries the "v" query parameter, as in a watch?v= address, and falls back to parsing the
     * path with the pattern. Returns null for a null or empty input.
     */
    public String getYouTubeVideoId(String video_url) {
        String video_id = null;
        if (video_url != null && video_url.length() > 0) {
            video_url = video_url.trim();
            Uri uri = Uri.parse(video_url);
            video_id = uri.getQueryParameter("v");
            if (video_id == null) {
                video_id = parseYoutubeVideoId(video_url);
            }
        }
        return video_id;
    }

    /**
     * Accepts only input that starts with "http" after trimming. Group 7 is the text after a
     * marker such as "youtu.be/", "embed/" or "watch?", stopping at #, & or ?. For example, a
     * youtu.be address ending in "/abcdefghijk" yields that 11-character id. A 10-character
     * capture gets a "v" prefix, and any other length returns null.
     */
    public String parseYoutubeVideoId(String youtubeUrl) {
        String video_id = null;
        if (youtubeUrl != null && youtubeUrl.trim().length() > 0 && youtubeUrl.trim().startsWith("http")) {

            String expression = "^.*((youtu.be\\/)|(v\\/)|(\\/u\\/w\\/)|(embed\\/)|(watch\\?))\\??v?=?([^#\\&\\?]*).*";
            Pattern pattern = Pattern.compile(expression, Pattern.CASE_INSENSITIVE);
            Matcher matcher = pattern.matcher(youtubeUrl);
            if (matcher.matches()) {
                String groupIndex1 = matcher.group(7);
                if (groupIndex1 != null && groupIndex1.length() == 11)
                    video_id = groupIndex1;
                if (groupIndex1 != null && groupIndex1.length() == 10)
                    video_id = "v" + groupIndex1;
            }

        }
        return video_id;
    }

    /*ZOOM view class*/
    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            float textSize = contentTextView.getTextSize();
            float scalefactor = detector.getScaleFactor();
            float wantedSize = textSize * scalefactor;
            if (wantedSize >= minTextSize && wantedSize <= maxTextSize) {
                for (int i = 0; i < scaleTextView.size(); i++) {
                    scaleTextView.get(i).setTextSize(TypedValue.COMPLEX_UNIT_PX, wantedSize);
                }
                // The accepted size is stored on the KTAPP instance, and later pages read it in
                // singleTextView.
                KTAPP.get().zoomValue = wantedSize;
            }
            return true;
        }

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {

            return true;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {

        }
    }

    /**
     * Applies the shared zoom value to every paragraph of this page, or the default size when the
     * value is 0 or less. It does nothing after onDestroy has set the list to null.
     */
    public void zoomAllTextViews() {
        float zoomValue = KTAPP.get().zoomValue;
        if (scaleTextView != null) {
            if (zoomValue > 0) {
                for (int i = 0; i < scaleTextView.size(); i++) {
                    scaleTextView.get(i).setTextSize(TypedValue.COMPLEX_UNIT_PX, zoomValue);
                }
            } else {
                for (int i = 0; i < scaleTextView.size(); i++) {
                    scaleTextView.get(i).setTextSize(TypedValue.COMPLEX_UNIT_PX, mDefaultTextSize);
                }
            }
        }
    }

    /*Condition for image Click*/
    private void callImageIntent(int position) {
        // Passes the whole photo list, header first, with the start index. Does nothing when the
        // list is null or empty.
        if (mPhotoArray != null && mPhotoArray.size() > 0) {
            Intent intent = new Intent(getActivity(), ImageViewerActivity.class);
            intent.putExtra("photos", mPhotoArray);
            intent.putExtra("position", position);
            startActivity(intent);
        }
    }

    /**
     * Does nothing without a share URL. The greeting and text are rendered from HTML and then
     * joined to the URL as plain text, so any styling is lost. The send intent is started
     * directly.
     */
    private void shareArticle() {
        if (mShareUrl != null) {
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            try {
                sendIntent.putExtra(Intent.EXTRA_SUBJECT, Constants.SHARE_ARTICLE_TITLE);
                String start = "Hi,<br>";
                String second = Constants.SHARE_ARTICLE_TEXT;
                sendIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(start + second) + mShareUrl);
            } catch (Exception e) {
                e.printStackTrace();
            }
            sendIntent.setType("text/plain");
            startActivity(sendIntent);
        }
    }

    /**
     * Computes the title hash and the Base64 URL on first use, and passes them with the title,
     * image and date to the comment screen. The floating button adds the "openDialog" extra; the
     * toolbar count does not. wasOpened is set so onResume reloads the count when the user
     * returns.
     */
    private void startCommentActivity(boolean openDialog) {
        if (mEncodedTitle == null && mTitleText != null && !mTitleText.equals("")) {
            mEncodedTitle = Utils.getHash(mTitleText);
        }
        if (mEncodedUrl == null) {
            try {
                byte[] byteArray = mArticleUrl.getBytes("UTF-8");
                mEncodedUrl = Base64.encodeToString(byteArray, Base64.NO_WRAP);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }

        Intent intent = new Intent(mWeakContext.get(), CommentActivity.class);
        intent.putExtra("newsUrl", mEncodedTitle);
        intent.putExtra("identifier", mEncodedUrl);
        intent.putExtra("titleText", mTitleText);
        intent.putExtra("imageDisplay", mDisplayImage);
        intent.putExtra("lastmodified", mDateText);
        intent.putExtra("allowComment", "Y");
        if (openDialog) {
            intent.putExtra("openDialog", "true");
        }
        wasOpened = true;
        startActivity(intent);
    }

    /**
     * Passes the full related list, the channel code and the tapped index. The cast relies on the
     * list being serializable; the list built in loadArticleDetails is an ArrayList.
     */
    private void startRelatedArticlesActivity(List<RelatedArticle> mRelatedArticlesList, int position) {
        Intent intent = new Intent(getActivity(), RelatedArticleActivity.class);
        Bundle args = new Bundle();
        args.putSerializable("data", (Serializable) mRelatedArticlesList);
        args.putString("channelclicked", mChannelCode);
        args.putInt("position", position);
        intent.putExtras(args);
        startActivity(intent);
    }

    /**
     * Login and register both start WebViewLogin for result with request code 1 and the same
     * "funtioname" extra. onActivityResult uses that extra to fetch the personal rating. Closing
     * the dialog by any route clears isRateViewClicked.
     */
    private void showLoginAlert() {
        final Dialog dialogue = new Dialog(getActivity(), R.style.MyDialogTheme);
        dialogue.setContentView(R.layout.custom_login);
        Button login = (Button) dialogue.findViewById(R.id.login);
        login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mWeakContext.get(), WebViewLogin.class);
                intent.putExtra("funtioname", "loadYourRatings");
                intent.putExtra("url", "https://id.news-portal.example/authorize?scope=email+openid+profile+offline_access&response_type=code&client_id=YOUR_CLIENT_ID&redirect_uri=http://movie-app.example&nonce=123456&prompt=consent&code_challenge_method=S256&code_challenge=%s");
                startActivityForResult(intent, 1);
                dialogue.cancel();
            }
        });
        Button register = (Button) dialogue.findViewById(R.id.register);
        register.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mWeakContext.get(), WebViewLogin.class);
                intent.putExtra("funtioname", "loadYourRatings");
                intent.putExtra("url", Urls.REGISTER);
                startActivityForResult(intent, 1);
                dialogue.cancel();
            }
        });
        ImageView closeButton = (ImageView) dialogue.findViewById(R.id.close_login);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialogue.cancel();
            }
        });
        dialogue.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                isRateViewClicked = false;
            }
        });
        dialogue.show();
    }

    private void toastMessage(String messsage) {
        Toast.makeText(getActivity(), messsage, Toast.LENGTH_SHORT).show();
    }

    /**
     * The rating panel is handled only when no earlier tap is still pending and a connection is
     * present. isRateViewClicked is cleared again by the dialog dismiss listeners or by a failed
     * personal-rating fetch.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.fab:
                startCommentActivity(true);
                break;
            case R.id.session_photo:
                callImageIntent(0);
                break;
            case R.id.play_button:
                loadVideoUrl();
                break;
            case R.id.ic_action_back:
                getActivity().finish();
                break;
            case R.id.ic_action_share:
                shareArticle();
                break;
            case R.id.ic_action_comment:
                startCommentActivity(false);
                break;
            case R.id.bottom_panel:
                if (!isRateViewClicked) {
                    if (KTAPP.get().isInternetPresent()) {
                        isRateViewClicked = true;
                        checkAuthBeforeLoadRate();
                    } else {
                        toastMessage("Unable to process the request. Check your internet connection");
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Only pages after the first mark that the count may now load. Position 0 loads its count
     * during rendering. If the title has not arrived yet, rendering sees isCountApiCalled and
     * loads the count then.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            if (getArguments().getInt("position") > 0) {
                isCountApiCalled = true;
                if (mTitleText != null && !mTitleText.equals("")) {
                    loadComments();
                }
            }
        }
    }

    /**
     * After any returned activity, the current user is read again. A result carrying "funtioname"
     * triggers the personal-rating fetch, whose reply opens the dialog. The request code is not
     * checked.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        mUser = KTAPP.get().getCurrentUser();
        if (data != null) {
            if (data.hasExtra("funtioname")) {
                String function = data.getStringExtra("funtioname");
                if (function != null) {
                    loadRating("getYourRate");
                }
            }
        }
    }

    /**
     * Dismisses any open rating dialog and empties the lists before dropping references to the
     * views, data and context.
     */
    @Override
    public void onDestroy() {
        mChannelCode = null;
        mArticleUrl = null;
        mWeakContext = null;
        mMalayalamFont = null;
        mVideoUrl = null;
        mDisplayImage = null;
        mShareUrl = null;

        if (mPhotoArray != null) {
            mPhotoArray.clear();
            mPhotoArray = null;
        }
        if (mYouTubeArray != null) {
            mYouTubeArray.clear();
            mYouTubeArray = null;
        }
        if (scaleTextView != null) {
            scaleTextView.clear();
            scaleTextView = null;
        }
        scaleGesture = null;
        if (mUserRateDialog != null) mUserRateDialog.dismiss();
        mUserRateDialog = null;
        mToolBar = null;
        mEncodedUrl = null;
        mEncodedTitle = null;
        mDateText = null;
        mTitleText = null;
        mUserRateObject = null;
        mLinksObject = null;
        mUser = null;
        mTracker = null;

        mStickView = null;
        mRootView = null;
        mScrollView = null;
        mProgressBar = null;
        mBG = null;
        mLinearSessionIconContainer = null;
        mLinearDetails = null;
        mErrorText = null;
        contentTextView = null;
        mCommentTextView = null;
        mCommentProgress = null;
        super.onDestroy();
    }

    /**
     * On API 24 and later, FROM_HTML_MODE_LEGACY gives the same parsing as the one-argument call
     * used on older versions.
     */
    @SuppressWarnings("deprecation")
    @TargetApi(Build.VERSION_CODES.N)
    public static Spanned fromHtml(String html) {
        Spanned result;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            result = Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY);
        } else {
            result = Html.fromHtml(html);
        }
        return result;
    }

}
