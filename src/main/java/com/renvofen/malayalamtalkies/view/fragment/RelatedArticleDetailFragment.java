/*
 * Shows one article as a page in a paged reader. It sends the article request through the app-wide
 * request helper, receives every reply on the Otto bus in getAPIResponse, and routes each reply by
 * its callback name to a builder that fills the layout. The body is split into paragraph
 * TextViews, and inline photos, YouTube tiles and a pageable block of related articles are placed
 * after the paragraphs whose numbers they carry. A pinch on any paragraph resizes all of them and
 * stores the size app-wide. Comment count, aggregate review ratings and the user's own rating
 * dialog come from separate requests, and returning from the comment or login screens triggers a
 * reload.
 */
package com.renvofen.malayalamtalkies.view.fragment;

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
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.util.Base64;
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
 * Implementing OnClickListener lets the toolbar buttons, the fab, the header image, the play
 * button and the rating panel share one onClick switch keyed by view id; views built at run time
 * use their own anonymous listeners instead.
 */
public class RelatedArticleDetailFragment extends Fragment implements View.OnClickListener{

    /**
     * Weak reference to the hosting activity, used as the context for Glide, for views built at
     * run time and for intents; onDestroy sets it to null.
     */
    private WeakReference<Context> mWeakContext;
    private String mArticleUrl ;
    private Typeface mMalayalamFont ;
    private View mRootView;
    private static final String TAG = "RelatedArticleDetailFragment";

    private ProgressBar mProgressBar ;
    private RelativeLayout mBG ;
    private String mChannelCode ;
    private LinearLayout mLinearDetails ;

    private String mVideoUrl;
    private String mDisplayImage;
    private String mShareUrl;
    /**
     * Photos handed to the image viewer, each a map with a "url" key and optional "desc" and
     * "para" keys. When a header image exists it is added first, so index 0 is the header and
     * inline photos start at index 1.
     */
    private ArrayList<HashMap<String , String>> mPhotoArray ;
    /**
     * YouTube entries using the same url, desc and para keys; stays null unless the article has a
     * youtubeVideos array longer than 10 characters as text.
     */
    private ArrayList<HashMap<String , String>> mYouTubeArray ;

    /**
     * The paragraph view built last, so after layout it holds the final paragraph; ScaleListener
     * reads its text size as the current size shared by all paragraphs.
     */
    private TextView contentTextView ;

    /**
     * Optional links object from the article, passed as a string to SpecialPromoActivity on each
     * paragraph link click.
     */
    private JSONObject mLinksObject ;

    /**
     * Base paragraph size in pixels from the detailNewsFontSize dimension; it is used when no
     * app-wide zoom is stored and as the centre of the pinch range.
     */
    private float mDefaultTextSize ;

    /**
     * Fed by the touch listener of each paragraph; its ScaleListener resizes every paragraph
     * together.
     */
    private ScaleGestureDetector scaleGesture ;
    /**
     * Every paragraph TextView of this page, so a pinch or zoomAllTextViews can resize them all in
     * one pass.
     */
    private ArrayList<TextView> scaleTextView ;
    /**
     * Pinch limits in pixels, set in onActivityCreated from mDefaultTextSize; a scaled size
     * outside them is ignored.
     */
    private float minTextSize ;
    private float maxTextSize ;

    private LinearLayout mLinearSessionIconContainer ;
    private User mUser ;
    private Tracker mTracker ;

    /**
     * Zero-based page index from the arguments. It is put into every request and checked on every
     * bus reply, so only this page handles the replies it asked for.
     */
    private int mCurrentPosition;

    private View mStickView ;
    private Toolbar mToolBar ;
    private int mTotalSize;
    private String mTitleText ;
    private String mDateText ;
    private int mOpenCount = -1;

    /* Ratings */

    private RatingBar mRatingBarCast ;
    private RatingBar mRatingBarDirection ;
    private RatingBar mRatingBarMusic ;
    private RatingBar mRatingBarScript ;
    private Dialog mUserRateDialog ;
    /**
     * Last reply holding the user's own rating, stored either from a getYourRate reply or from an
     * aggregate reply that carries user_rating; it prefills the rating dialog.
     */
    private JSONObject mUserRateObject ;
    /**
     * Set when the comment screen is opened and cleared in onResume, which then fetches the
     * comment count again.
     */
    private boolean wasOpened = false;
    private TextView mCommentTextView ;
    private ProgressBar mCommentProgress ;
    private NestedScrollView mScrollView ;
    /**
     * Base64 of the article URL, built on first need and sent as the identifier with comments and
     * ratings.
     */
    private String mEncodedUrl ;
    /**
     * Hash of the article title, built once the title is known; it keys the comment count, ratings
     * and comment screen.
     */
    private String mEncodedTitle ;
    /**
     * How far the last right-arrow press advanced the related list (1 to 3); the left arrow
     * subtracts it again from mRelatedLimit.
     */
    private int mRelatedDiff;
    /**
     * Set when this page becomes visible at a position above zero, so an article reply that
     * arrives later still fetches its comment count.
     */
    private boolean isCountApiCalled = false;
    /**
     * Makes sure the related block is added only once, either after the second-to-last paragraph
     * or after the paragraph loop.
     */
    private boolean isRelatedAdded = false;
    /**
     * One past the index of the last related article on screen; for example 3 while items 0, 1 and
     * 2 are shown.
     */
    private int mRelatedLimit = 0 ;
    /**
     * Set when the user-rating reply contains earlier ratings; postRate sends it under the isRated
     * key.
     */
    private boolean isAlreadyRated = false ;
    /**
     * 1.5 dp converted to pixels and added as extra line spacing for paragraphs; at a density of 2
     * this is 3 px.
     */
    private float mFloatAdd;
    /**
     * Blocks a second start of the rating flow; onClick sets it, and it is cleared when either the
     * rating or the login dialog is dismissed or the user-rating request fails.
     */
    private boolean isRateViewClicked = false ;
    private AppBarLayout.OnOffsetChangedListener mOffsetListener;
    private float mFloatMultiplier;
    /**
     * Random id of the pending article request. A getArticle reply is accepted only when it
     * carries the same id, and the id is then cleared so any further reply with it is dropped.
     */
    private String Unique_Id;
    private TextView mErrorTextView ;

    /**
     * Reads the page arguments; without them the url and channel stay null and position and total
     * stay 0. The font is loaded once here and set on every title, author and paragraph view.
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

        mWeakContext = new WeakReference<>(getActivity());
        mMalayalamFont = FontCache.get("fonts/NotoSansMalayalam-Regular.ttf",
                mWeakContext.get());
    }

    /**
     * The view lookups in setUpActionBar and initialize must happen before loadArticleDetails
     * sends the request, because every reply handler uses those fields. The layout is inflated
     * without attaching, as the fragment manager attaches the returned view.
     */
    @Nullable
    @Override
    public View onCreateView(final LayoutInflater inflater, @Nullable final ViewGroup container, @Nullable final Bundle savedInstanceState) {

        mRootView = inflater.inflate(R.layout.fragment_article_detail_ , container , false);
        setUpActionBar();
        initialize();
        loadArticleDetails();
        KTAPP.get().getInitClassName(getClass());
        return mRootView;
    }

    /**
     * onActivityCreated runs after onCreateView, so mDefaultTextSize is already read from
     * resources here. With a default of 40 px the pinch range becomes 38 to 58 px.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        minTextSize = mDefaultTextSize - 2f;
        maxTextSize = mDefaultTextSize + 18f;
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Registering in onStart and unregistering in onStop means bus replies reach this fragment
     * only while it is started; a reply posted while it is stopped is not delivered to it.
     */
    @Override
    public void onStart() {
        super.onStart();
        KTAPP.getBus().register(this);
    }

    /**
     * On return from the comment screen the count is refreshed; the spinner replaces the old count
     * until setActionComment shows the new one.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (wasOpened){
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
     * Binds the back, share and comment-count controls to the shared onClick. The comment count
     * view and its spinner are later swapped by setActionComment and onResume.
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
     * Looks up the body views, creates the photo and paragraph lists and the pinch detector,
     * styles the summary rating bars, and sets the page counter and the toolbar scroll behaviour.
     * Every builder that runs on a reply depends on these fields.
     */
    private void initialize() {
        mScrollView = (NestedScrollView) mRootView.findViewById(R.id.scroll);
        mProgressBar = (ProgressBar)mRootView.findViewById(R.id.progress);
        mBG = (RelativeLayout)mRootView.findViewById(R.id.bg);
        mErrorTextView = (TextView) mRootView.findViewById(R.id.error_text);
        mLinearSessionIconContainer = (LinearLayout)mRootView.findViewById(R.id.ic_container) ;
        FloatingActionButton mFab = (FloatingActionButton) mRootView.findViewById(R.id.fab);
        mFab.setOnClickListener(this);
        mPhotoArray = new ArrayList<>() ;
        scaleTextView = new ArrayList<>() ;
        mDefaultTextSize = getResources().getDimension(R.dimen.detailNewsFontSize);
        scaleGesture = new ScaleGestureDetector(getActivity(), new RelatedArticleDetailFragment.ScaleListener());

        /* Ratings*/

        mRatingBarCast = (RatingBar) mRootView.findViewById(R.id.ratingBar_cast);
        mRatingBarDirection = (RatingBar) mRootView.findViewById(R.id.ratingBar_direction);
        mRatingBarMusic = (RatingBar) mRootView.findViewById(R.id.ratingBar_music);
        mRatingBarScript = (RatingBar) mRootView.findViewById(R.id.ratingBar_script);

        // Layer 0 of a RatingBar progress drawable is the empty-star background; the filter tints
        // the unfilled stars light grey on all four summary bars.
        LayerDrawable stars1 = (LayerDrawable) mRatingBarCast.getProgressDrawable();
        stars1.getDrawable(0).setColorFilter(Color.LTGRAY, PorterDuff.Mode.SRC_ATOP);
        LayerDrawable stars2 = (LayerDrawable) mRatingBarDirection.getProgressDrawable();
        stars2.getDrawable(0).setColorFilter(Color.LTGRAY, PorterDuff.Mode.SRC_ATOP);
        LayerDrawable stars3 = (LayerDrawable) mRatingBarMusic.getProgressDrawable();
        stars3.getDrawable(0).setColorFilter(Color.LTGRAY, PorterDuff.Mode.SRC_ATOP);
        LayerDrawable stars4 = (LayerDrawable) mRatingBarScript.getProgressDrawable();
        stars4.getDrawable(0).setColorFilter(Color.LTGRAY, PorterDuff.Mode.SRC_ATOP);
        mOpenCount++;

        mTracker = KTAPP.get().getDefaultTracker();

        // Converts 1.5 dp to pixels for the current screen, so line spacing scales with density.
        mFloatAdd = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 1.5f,
                getResources().getDisplayMetrics());

        mFloatMultiplier = 1.0f;

        TextView tv_count = (TextView) mRootView.findViewById(R.id.view_pager_count);
        // The position is zero-based and shown one-based, so position 2 with a total of 10 reads
        // "3 of 10".
        tv_count.setText(mCurrentPosition+1 + " of " + mTotalSize);

        mScrollView.setOnScrollChangeListener(new NestedScrollView.OnScrollChangeListener() {
            @Override
            public void onScrollChange(NestedScrollView v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                // Scrolling down hides the toolbar and scrolling up shows it again; a scroll with
                // no vertical change leaves it as it is.
                if (scrollY > oldScrollY) {
                    mToolBar.setVisibility(View.GONE);
                }
                if (scrollY < oldScrollY) {
                    mToolBar.setVisibility(View.VISIBLE);
                }

                if (scrollY == ( v.getChildAt( 0 ).getMeasuredHeight() - v.getMeasuredHeight() )) {
                }
            }
        });
    }

    /**
     * Sends the article request. getAPIResponse matches replies on the same tag, position,
     * callback and random-id keys put here, and a new Unique_Id on each call makes a reply to an
     * earlier request fail the id check.
     */
    private void loadArticleDetails() {
        mProgressBar.setVisibility(View.VISIBLE);
        Unique_Id = UUID.randomUUID().toString();
        HashMap<String ,Object >data = new HashMap<>();
        data.put("tag" , TAG);
        data.put("url" , mArticleUrl);
        data.put("callback" , "getArticle");
        data.put("position" , mCurrentPosition);
        data.put("saveToDB" , "true");
        data.put("code" , mArticleUrl);
        data.put("parentCode" , mChannelCode);
        data.put(Constants.RANDOM_ID , Unique_Id);
        data.put("pagenumber" , String.valueOf(0));

        HashMap<String,String> mHeader = KTAPP.get().getTokenHeader(getActivity().getApplicationContext());
        // With an empty token header no request is sent.
        if(!mHeader.isEmpty()) {
            KTAPP.get().callWithAcccesToken(getActivity().getApplicationContext(), data, mHeader, "custom_object");

        }
    }

    /**
     * Loads Comment Count
     */
    private void loadComments(){

        // Requests the comment count keyed by the title hash, building the hash first if needed;
        // the reply goes to the getCommentCount branch of getAPIResponse.
        if (mEncodedTitle == null || mEncodedTitle.equals("")){
            mEncodedTitle = Utils.getHash(mTitleText);
        }
        String url = String.format("https://ireact.publisher.example/ccount?type=%s&news_url=%s", "article", mEncodedTitle);

        HashMap<String ,Object >data = new HashMap<>();
        data.put("tag" , TAG);
        data.put("url" , url);
        data.put("callback" , "getCommentCount");
        data.put("position" , mCurrentPosition);
        HashMap<String,String> mHeader = KTAPP.get().getTokenHeader(getActivity().getApplicationContext());
        if(!mHeader.isEmpty()) {
            KTAPP.get().callWithAcccesToken(getActivity().getApplicationContext(), data, mHeader, "custom_object");
        }
    }

    /**
     * Load All Ratings
     */

    private void loadRating(String callBack){

        // Requests ratings keyed by the title hash. The callBack value picks the reply branch:
        // "getRate" fills the summary bars and "getYourRate" opens the user's rating dialog. The
        // hash is built only from a non-empty title, and any exception is logged.
        try {
            if (mEncodedTitle == null || mEncodedTitle.equals("")) {
                if (mTitleText != null && !mTitleText.equals("")) {
                    mEncodedTitle = Utils.getHash(mTitleText) ;
                }
            }

            HashMap<String ,Object >data = new HashMap<>();
            data.put("tag" , TAG);
            data.put("url" , "https://ireact.publisher.example/ratings?movie_url=" + mEncodedTitle);
            data.put("callback" ,callBack );
            data.put("position" , mCurrentPosition);
            KTAPP.get().getRatings(data);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Checks User Logged in or not
     * */

    private void checkAuthBeforeLoadRate(){
        // A logged-in user goes straight to the rating dialog, prefilled from mUserRateObject when
        // an earlier reply stored one. Otherwise the login dialog is shown, and the rating request
        // follows from onActivityResult.
        mUser = KTAPP.get().getCurrentUser();
        if (mUser != null) {
            loadYourRatings(mUserRateObject);
        } else {
            showLoginAlert();
        }
    }

    /**
     * Post Rate
     * @param params
     */
    private void postRate(HashMap<String, String> params) {
        // Posts the dialog's ratings; isAlreadyRated travels with the request as isRated, and the
        // reply is handled in the postRating branch.
        HashMap<String ,Object >data = new HashMap<>();
        data.put("tag" , TAG);
        data.put("url" , "https://ireact.publisher.example/ratings");
        data.put("callback" , "postRating");
        data.put("position" , mCurrentPosition);
        data.put("params" , params);
        data.put("isRated" , isAlreadyRated);
        KTAPP.get().postRating(data);
    }

    /**
     * Load Video URL
     */
    private void loadVideoUrl() {
        // Requests the path that loadVideoUrl(JSONObject) appends to mVideoUrl. Unlike the article
        // and comment requests it is sent with an empty header map rather than the token header.
        mProgressBar.setVisibility(View.VISIBLE);
        HashMap<String ,Object>data = new HashMap<>();
        data.put("tag" , TAG);
        data.put("url" , "http://mobilenews.publisher.example/v3/videos/getUrl/1?lang=eng");
        data.put("callback" , "getVideoUrl");
        data.put("position" , mCurrentPosition);
        HashMap<String,String> mHeader = new HashMap<>();
        KTAPP.get().callWithAcccesToken(getActivity().getApplicationContext(),data , mHeader , "custom_object");
    }

    /**
     * Method to show Error Alerts
     */
    private void ErrorAlert() {
        // Picks the message by connectivity: with a connection the request itself failed, without
        // one the device is offline. Both cases hide the progress bar and show the error text.
        if (KTAPP.get().isInternetPresent()) {
            mProgressBar.setVisibility(View.GONE);
            mErrorTextView.setText(R.string.network_failed_alert);
            mErrorTextView.setVisibility(View.VISIBLE);
        }
        else {
            mProgressBar.setVisibility(View.GONE);
            mErrorTextView.setText(R.string.no_connection_alert);
            mErrorTextView.setVisibility(View.VISIBLE);
        }

    }

    /*
    *   Otto Subscriber, JSONRequests Response
    */
    @Subscribe
    public void getAPIResponse(final  HashMap<String ,Object > mResultMap) {
        // Otto delivers each posted map to every registered subscriber, so the tag and position
        // check drops replies meant for other screens or other pages. Under "data" a reply holds a
        // JSONObject on success or a VolleyError on failure, and postRating success arrives as a
        // String. Maps without "data" are ignored.
        if (mResultMap.get("tag").equals(TAG) && (int)mResultMap.get("position") == mCurrentPosition) {
            if (mResultMap.containsKey("data")) {
                Object object =  mResultMap.get("data");
                switch ((String) mResultMap.get("callback")) {
                    case "getArticle":
                        if (object instanceof JSONObject) {
                            // Only the reply to the latest article request is built; clearing the
                            // id right away means a second reply carrying the same id builds
                            // nothing.
                            if (Unique_Id !=null && Unique_Id.equals(mResultMap.get(Constants.RANDOM_ID))) {
                                Unique_Id =null;
                                loadArticleDetails((JSONObject) object);
                            }
                        } else if (object instanceof VolleyError) {
                            //Error Alert
                            ErrorAlert();
                        }
                        break;
                    case "getCommentCount":
                        if (object instanceof JSONObject) {
                            loadComments((JSONObject)object);
                        } else if (object instanceof VolleyError) {
                            // A failed count request shows 0 so the spinner does not stay up.
                            setActionComment("0");
                        }
                        break;
                    case "getRate" :
                        if (object instanceof JSONObject){
                            loadRatings((JSONObject)object);
                        }
                        break;
                    case "getYourRate" :
                        if (object instanceof JSONObject){
                            // Kept so a later tap on the rating panel reopens the dialog with the
                            // same values.
                            mUserRateObject = (JSONObject) object;
                            loadYourRatings((JSONObject)object);
                        } else if (object instanceof  VolleyError) {
                            // On failure the guard is cleared and an empty dialog still opens, so
                            // the user can rate without earlier values.
                            isRateViewClicked = false ;
                            loadYourRatings(null);
                        }
                        break;
                    case "postRating" :
                        // A String result means the rating was saved; the summary is fetched again
                        // so the bars show the new averages.
                        if (object instanceof String){
                            toastMessage("Successfully posted your ratings.") ;
                            loadRating("getRate");
                            if (mUserRateDialog != null && mUserRateDialog.isShowing()) mUserRateDialog.cancel();
                        } else if (object instanceof VolleyError) {
                            toastMessage("Unable to post your ratings.");
                            if (mUserRateDialog != null && mUserRateDialog.isShowing()) mUserRateDialog.cancel();
                        }
                        break;
                    case "getVideoUrl" :
                        if (object instanceof JSONObject) {
                            loadVideoUrl((JSONObject) object);
                        } else if (object instanceof VolleyError) {
                            toastMessage("Unable to play the video");
                        }
                        break;
                    default:
                        break;
                } } } }

    /**
     * @param jsonObject
     * Method to load all the Article Details
     */
    private void loadArticleDetails(JSONObject jsonObject) {

        // Builds the page from the article reply in a fixed order: title, comment count, author,
        // date, video button, header image, extra photos, YouTube entries, related list, then
        // paragraphs. splitTextViews must come after the photo, YouTube and related lists are
        // filled because it places them by paragraph number. Any JSONException stops all remaining
        // steps.
        mProgressBar.setVisibility(View.GONE);
        mBG.setVisibility(View.GONE);
        try {
            if (jsonObject.has("article")) {
                JSONObject objectArticle = jsonObject.getJSONObject("article");

                TextView newsTitleTextView = (TextView) mRootView.findViewById(R.id.newstitle);
                TextView dateTextView =   (TextView) mRootView.findViewById(R.id.newsdate) ;
                TextView authorTextView = (TextView) mRootView.findViewById(R.id.author);
                newsTitleTextView.setTypeface(mMalayalamFont);
                authorTextView.setTypeface(mMalayalamFont);

                if (objectArticle.has("title") && !objectArticle.isNull("title")) {
                    mTitleText = objectArticle.getString("title").trim();
                    newsTitleTextView.setText(Html.fromHtml("<b>" + mTitleText + "</b>"));
                }
                // Page 0 fetches its count at once; another page fetches here only if
                // setUserVisibleHint already marked it visible, otherwise setUserVisibleHint
                // fetches later once the title is known.
                if (mCurrentPosition == 0 || isCountApiCalled) {
                    loadComments();
                }

                if (objectArticle.has("authordetails")) {
                    JSONArray authorArray = objectArticle.getJSONArray("authordetails");
                    if (authorArray != null && authorArray.length() > 0) {
                        int length = authorArray.length();
                        // Only the first author entry that has an authorname is shown; the loop
                        // stops there.
                        for (int i = 0; i < length; i++) {
                            JSONObject object = authorArray.getJSONObject(i);
                            if (object.has("authorname")) {
                                authorTextView.setText(Html.fromHtml(object.getString("authorname")));
                                authorTextView.setVisibility(View.VISIBLE);
                                break ;
                            }
                        }
                    }
                }

                if (objectArticle.has("lastModified")) {
                    // The stored date keeps the " IST" suffix and is passed on to the comment
                    // screen as lastmodified.
                    mDateText = objectArticle.getString("lastModified") + " IST";
                    dateTextView.setText(mDateText);
                    dateTextView.setVisibility(View.VISIBLE);
                }

                mLinearDetails = (LinearLayout) mRootView.findViewById(R.id.detail_linear);

                // The reply must contain a video key, because get throws without it and the outer
                // catch ends the setup. The play button appears only when video reads "true" as
                // text (boolean or string) and videoMob is not null and has more than 10
                // characters.
                String video = objectArticle.get("video").toString();
                if (video.equalsIgnoreCase("true") && objectArticle.has("videoMob")
                        && !objectArticle.isNull("videoMob") && objectArticle.get("videoMob") != null
                        && objectArticle.getString("videoMob").length() > 10) {

                    mVideoUrl = objectArticle.get("videoMob").toString();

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

                // Header image fallback order is image, then imgMob, then imgWeb, then thumbnail;
                // null values are skipped.
                if (objectArticle.has("image") && !objectArticle.isNull("image")) {
                    mDisplayImage = objectArticle.get("image").toString();

                } else if (objectArticle.has("imgMob") && !objectArticle.isNull("imgMob")) {
                    mDisplayImage = objectArticle.get("imgMob").toString();
                } else if (objectArticle.has("imgWeb") && !objectArticle.isNull("imgWeb")) {
                    mDisplayImage = objectArticle.get("imgWeb").toString();

                }
                else if (objectArticle.has("thumbnail") && !objectArticle.isNull("thumbnail")) {
                    mDisplayImage = objectArticle.get("thumbnail").toString();

                }

                // The header image becomes the first entry of mPhotoArray, so tapping
                // session_photo opens the viewer at position 0 on this same image.
                if (mDisplayImage != null && !mDisplayImage.equals("")) {

                    Glide.with(mWeakContext.get())
                            .load(mDisplayImage)
                            .asBitmap()
                            .format(DecodeFormat.PREFER_ARGB_8888)
                            .fitCenter()
                            .placeholder(R.drawable.noimage_huge)
                            .error(R.drawable.noimage_huge)
                            .into(image);

                    HashMap<String, String> morePhotos = new HashMap<>();
                    morePhotos.put("url", mDisplayImage);
                    if (objectArticle.has("imageDescription")) {
                        String imgDesc = objectArticle.get("imageDescription").toString();
                        // Descriptions of 3 characters or fewer are ignored; a longer one is shown
                        // in a text view that the info button toggles between visible and gone.
                        if (imgDesc != null && imgDesc.length() > 3) {
                            morePhotos.put("desc", imgDesc);

                            if (mLinearSessionIconContainer.getVisibility() != View.VISIBLE) {
                                mLinearSessionIconContainer.setVisibility(View.VISIBLE);
                            }

                            final ImageButton infoButton = (ImageButton) mRootView.findViewById(R.id.info_button);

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
                    // Without a header image the placeholder is loaded and the image count badge
                    // is hidden.
                    try {

                        Glide.with(mWeakContext.get())
                                .load(R.drawable.noimage_huge)
                                .asBitmap()
                                .format(DecodeFormat.PREFER_ARGB_8888)
                                .fitCenter()
                                .placeholder(R.drawable.noimage_huge)
                                .error(R.drawable.noimage_huge)
                                .into(image);

                        mRootView.findViewById(R.id.image_count_parent).setVisibility(View.GONE);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                if (objectArticle.has("shareUrl")) {
                    mShareUrl = objectArticle.get("shareUrl").toString();
                }

                if (jsonObject.has("morePhotos")) {
                    String photoString = jsonObject.getString("morePhotos");
                    // The morePhotos value must be longer than 10 characters as text and a
                    // non-empty array; getJSONArray throws if it is not an array.
                    if (!photoString.equals("") && photoString.length() > 10
                            && jsonObject.getJSONArray("morePhotos").length() > 0) {
                        addMorePhotoToArray(jsonObject);
                    }
                }

                // The count includes the header entry, so a header image plus two extra photos
                // shows 3.
                if (mPhotoArray.size() > 0) {
                    if (mLinearSessionIconContainer.getVisibility() != View.VISIBLE) {
                        mLinearSessionIconContainer.setVisibility(View.VISIBLE);
                    }
                    TextView tv_count = (TextView) mRootView.findViewById(R.id.imageCount);
                    tv_count.setText(String.valueOf(mPhotoArray.size()));
                    tv_count.setVisibility(View.VISIBLE);
                }
                // Each array element becomes one map; the url is required for desc and para to be
                // read.
                if (objectArticle.has("youtubeVideos") &&
                        objectArticle.get("youtubeVideos").toString().length() > 10) {
                    JSONArray youTubeArray = objectArticle.getJSONArray("youtubeVideos");
                    if (youTubeArray.length() > 0) {
                        mYouTubeArray = new ArrayList<>();
                        int length = youTubeArray.length();
                        for (int i = 0; i < length; i++) {
                            JSONObject object = youTubeArray.getJSONObject(i);
                            HashMap<String, String> list = new HashMap<>();
                            if (object.has("youtubeVideo") && !object.getString("youtubeVideo").equals("")){
                                list.put("url", object.getString("youtubeVideo"));
                                if (object.has("youTubeVideoDescription") && !object.getString("youTubeVideoDescription").equals("")) {
                                    list.put("desc", object.getString("youTubeVideoDescription"));
                                }

                                if (object.has("youTubeVideoParaNo") && !object.getString("youTubeVideoParaNo").equals("")) {
                                    list.put("para", object.getString("youTubeVideoParaNo"));
                                }
                            }
                            // An element without a url is still added, as an empty map; with no
                            // para key it is never placed in the body.
                            mYouTubeArray.add(list);
                        }
                    }
                }

                List<RelatedArticle> relatedArticlesList = null;

                if (jsonObject.has("relatedArticles")){

                    // Each related item is converted to RelatedArticle with Gson; without the key
                    // the list stays null and no related block is added.
                    Gson gson = new Gson();
                    relatedArticlesList  = new ArrayList<>();
                    JSONArray relatedArray = jsonObject.getJSONArray("relatedArticles");

                    int len = relatedArray.length();
                    for(int i = 0; i < len;i ++) {
                        JSONObject object = relatedArray.getJSONObject(i);
                        RelatedArticle relatedArticle = gson.fromJson(object.toString(), RelatedArticle.class);
                        relatedArticlesList.add(relatedArticle);
                    }
                }

                if (objectArticle.has("links") && !objectArticle.isNull("links")) {
                    mLinksObject = objectArticle.getJSONObject("links");
                }

                // Runs last among the builders because it reads mPhotoArray, mYouTubeArray and the
                // related list to place them between paragraphs.
                splitTextViews(objectArticle , relatedArticlesList);

                // Only the reviews channel shows the rating panel and fetches the summary ratings.
                if (mChannelCode!=null && mChannelCode.equalsIgnoreCase("reviews")) {
                    LinearLayout bottom_panel = (LinearLayout) mRootView.findViewById(R.id.bottom_panel);
                    bottom_panel.setVisibility(View.VISIBLE);
                    bottom_panel.setOnClickListener(this);
                    loadRating("getRate");
                }

                if (mTracker != null) {

                    // Sends one analytics event per built article, with the title as label and the
                    // channel code as category.
                    mTracker.send(new HitBuilders.EventBuilder()
                            .setLabel(mTitleText)
                            .setCategory(mChannelCode)
                            .setAction("Article Reading")
                            .build());
                }

            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Set Comment Count
     */
    private void loadComments(JSONObject jsonObject){
        // Shows total_comments as text; if the key is missing the exception is logged and the
        // spinner stays.
        if (jsonObject != null) {
            try {
                setActionComment(jsonObject.getString("total_comments"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Swaps the spinner for the count view.
     */
    private void setActionComment(String commentCount) {
        mCommentTextView.setText(""+commentCount);
        mCommentProgress.setVisibility(View.GONE);
        mCommentTextView.setVisibility(View.VISIBLE);

    }

    /**
     * Aggregate Rating
     * @param jsonObject
     */
    private void loadRatings(JSONObject jsonObject){
        // Fills the summary from average_rating: the overall value as text and the four category
        // bars as floats. The hint text depends on the overall value and on whether user_rating is
        // present; without average_rating the hint view is never looked up and stays unchanged.
        if (jsonObject != null) {
            TextView rating_text = null;
            if (jsonObject.has("average_rating") && !jsonObject.isNull("average_rating")) {
                TextView mOverAllTextView = (TextView) mRootView.findViewById(R.id.overralrating_text);
                rating_text = (TextView) mRootView.findViewById(R.id.rating_text);
                try {
                    JSONObject average_rating = jsonObject.getJSONObject("average_rating");
                    if (average_rating.has("overall_rating") && !average_rating.isNull("overall_rating")) {
                        String overall_rating = average_rating.getString("overall_rating");
                        if (overall_rating != null) {
                            mOverAllTextView.setText(overall_rating);
                            // Any overall value starting with "0", such as "0" or "0.0", shows the
                            // first-rater prompt; every other value shows the invitation to rate.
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
                            String music_rating = average_rating.getString("music_rating");
                            if (music_rating != null) {
                                mRatingBarMusic.setRating(Float.valueOf(music_rating));
                            }
                        }

                        if (average_rating.has("direction_rating") && !average_rating.isNull("direction_rating")) {
                            String direction_rating = average_rating.getString("direction_rating");
                            if (direction_rating != null) {
                                mRatingBarDirection.setRating(Float.valueOf(direction_rating));
                            }
                        }

                        if (average_rating.has("cast_rating") && !average_rating.isNull("cast_rating")) {
                            String cast_rating = average_rating.getString("cast_rating");
                            if (cast_rating != null) {
                                mRatingBarCast.setRating(Float.valueOf(cast_rating));
                            }
                        }

                        if (average_rating.has("script_rating") && !average_rating.isNull("script_rating")) {
                            String script_rating = average_rating.getString("script_rating");
                            if (script_rating != null) {
                                mRatingBarScript.setRating(Float.valueOf(script_rating));
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }

            // A user_rating entry marks that this user has rated; the whole reply is kept so the
            // dialog can be prefilled without another request.
            if (jsonObject.has("user_rating") && !jsonObject.isNull("user_rating")) {
                mUserRateObject = jsonObject;
                if (rating_text != null) {
                    rating_text.setText("Click to view your rating");
                }

            }

        }
    }

    /**
     * Builds a new dialog on each call and shows it before filling it. With a user_rating object
     * the five bars are prefilled and isAlreadyRated is set; with null or no user_rating the bars
     * keep their layout defaults.
     */
    private void loadYourRatings(JSONObject jsonObject){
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
            public void onClick(View arg0) {
                // The identifier is built on first need from the UTF-8 bytes of the article URL,
                // with NO_WRAP so the Base64 text has no line breaks.
                if (mEncodedUrl == null) {
                    try {
                        byte[] byteArray = mArticleUrl.getBytes("UTF-8");
                        mEncodedUrl = Base64.encodeToString(byteArray, Base64.NO_WRAP);
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }

                // Casting truncates half stars, so a 3.5 rating is sent as "3".
                int cast = (int) ratingBar_cast.getRating();
                int direction = (int) ratingBar_direction.getRating();
                int music = (int) ratingBar_music.getRating();
                int overall = (int) ratingBar_overall.getRating();
                int script = (int) ratingBar_script.getRating();

                HashMap<String, String> params = new HashMap<>();
                params.put("movie_url", mEncodedTitle);
                params.put("identifier", mEncodedUrl);
                params.put("overall_rating", String.valueOf(overall));
                params.put("script_rating", String.valueOf(script));
                params.put("cast_rating", String.valueOf(cast));
                params.put("music_rating", String.valueOf(music));
                params.put("direction_rating", String.valueOf(direction));
                postRate(params);

            }
        });

        cancel_rating.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                mUserRateDialog.cancel();

            }
        });

        // The dismiss listener runs on cancel, on back and after posting, so any way of closing
        // the dialog clears the guard and the panel can be tapped again.
        mUserRateDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                isRateViewClicked = false ;
            }
        });

        if (!mUserRateDialog.isShowing()) {
            mUserRateDialog.show();
        }
        // Values are read as strings and parsed with Float.valueOf, so "4" becomes 4.0 stars.
        if (jsonObject != null && jsonObject.has("user_rating") && !jsonObject.isNull("user_rating")) {
            try {
                JSONObject user_rating = jsonObject.getJSONObject("user_rating");
                if (user_rating != null) {
                    isAlreadyRated = true ;
                    if (user_rating.has("music_rating") && !user_rating.isNull("music_rating")) {
                        String music_rating = user_rating.getString("music_rating");
                        if (music_rating != null) {
                            ratingBar_music.setRating(Float.valueOf(music_rating));
                        }
                    }

                    if (user_rating.has("direction_rating") && !user_rating.isNull("direction_rating")) {
                        String direction_rating = user_rating.getString("direction_rating");
                        if (direction_rating != null) {
                            ratingBar_direction.setRating(Float.valueOf(direction_rating));
                        }
                    }

                    if (user_rating.has("cast_rating") && !user_rating.isNull("cast_rating")) {
                        String cast_rating = user_rating.getString("cast_rating");
                        if (cast_rating != null) {
                            ratingBar_cast.setRating(Float.valueOf(cast_rating));
                        }
                    }

                    if (user_rating.has("script_rating") && !user_rating.isNull("script_rating")) {
                        String script_rating = user_rating.getString("script_rating");
                        if (script_rating != null) {
                            ratingBar_script.setRating(Float.valueOf(script_rating));
                        }
                    }

                    if (user_rating.has("overall_rating") && !user_rating.isNull("overall_rating")) {
                        String overall_rating = user_rating.getString("overall_rating");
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
     * Joins the stored video base with the returned path: a base "A" and a ModifiedUrl of " b "
     * give "A/b". A reply without ModifiedUrl throws, which is logged; the progress bar is already
     * hidden by then.
     */
    private void loadVideoUrl(JSONObject jsonObject){
        mProgressBar.setVisibility(View.GONE);
        String videoUrl ;
        try {
            videoUrl = jsonObject.get("ModifiedUrl").toString();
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
     * Adds each extra photo to mPhotoArray with its caption and paragraph number. The path is
     * taken from photoPath, then photoPathMob, then photoPathWeb.
     */
    private void addMorePhotoToArray(JSONObject articleObj) throws JSONException {
        JSONArray photoObj = articleObj.getJSONArray("morePhotos");
        for (int i = 0; i < photoObj.length(); i++) {
            String photoPath = null;
            JSONObject obj = photoObj.getJSONObject(i);
            if (obj.has("photoPath")) {
                photoPath = obj.get("photoPath").toString();
            } else if (obj.has("photoPathMob")) {
                photoPath = obj.get("photoPathMob").toString();
            } else if (obj.has("photoPathWeb")) {
                photoPath = obj.get("photoPathWeb").toString();
            }

            // Both the photo path and the header image must be longer than 10 characters, so a
            // JSON null path (read as "null", 4 characters) is skipped. A path equal to the header
            // image after trimming is skipped so the header is not listed twice.
            if (photoPath != null && photoPath.length() > 10 && mDisplayImage != null
                    && mDisplayImage.length() > 10) {
                if (!mDisplayImage.trim().equals(photoPath.trim())) {
                    HashMap<String, String> morePhotos = new HashMap<String, String>();
                    morePhotos.put("url", photoPath);
                    if (obj.has("photoDesc")) {
                        String photoDesc = obj.get("photoDesc").toString();
                        // Captions of 3 characters or fewer are dropped, the same rule used for
                        // the header image description.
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

    /**
     * Splits the content into paragraphs and, after each, inserts the first photo and the first
     * YouTube entry whose para equals that paragraph's one-based number. The related block goes
     * after the second-to-last paragraph, or after the loop when that never happens.
     */
    private void splitTextViews(JSONObject jsonObject , List<RelatedArticle> relatedList) {

        String content = null;
        try {
            if (jsonObject.has("content") && !jsonObject.isNull("content")) {

                 content = jsonObject.get("content").toString();
            }
            if (content != null) {
                String splitChar = "</p>";
                // String.split drops trailing empty strings, so "<p>A</p><p>B</p><p>C</p>" gives
                // three parts, "<p>A", "<p>B" and "<p>C", and textLength is 3.
                String[] textContents = content.trim().split(splitChar);
                int textLength = textContents.length;
                for (int i = 0; i < textLength; i++) {
                    String article = textContents[i];
                    singleTextView(i, article);
                    // Index 0 of mPhotoArray holds the header image when one was found, so the
                    // inline search starts at 1; j is passed on so tapping the photo opens the
                    // viewer on that same entry.
                    int firstIndex = ((mDisplayImage!=null)?1:0);
                    int photoSize = mPhotoArray.size();
                    // The break means at most one photo per paragraph; a second photo with the
                    // same para is never placed inline.
                    for (int j = firstIndex; j < photoSize; j++) {
                        HashMap<String, String> map = mPhotoArray.get(j);
                        if (map.containsKey("para")) {
                            String paraNum = map.get("para");
                            if (paraNum.equals(String.valueOf(i + 1))) {
                                addImageToLayout(map, j);
                                break;
                            }
                        }
                    }

                    if (mYouTubeArray != null && mYouTubeArray.size()>0) {
                        photoSize = mYouTubeArray.size();
                        for (int j = 0; j < photoSize; j++) {
                            HashMap<String, String> map = mYouTubeArray.get(j);
                            if (map.containsKey("para")) {
                                String paraNum = map.get("para");
                                if (paraNum.equals(String.valueOf(i + 1))) {
                                    addYouTubeToLayout(map);
                                    break;
                                }
                            }
                        }
                    }

                    // With three paragraphs the block goes after i = 1, the second one. With a
                    // single paragraph textLength - 2 is -1, so no index matches and the check
                    // after the loop adds it.
                    if (i == (textLength - 2) && relatedList!=null && !relatedList.isEmpty()){
                        addRelatedToLayout(relatedList);
                        isRelatedAdded = true;
                    }
                }

                if (!isRelatedAdded && relatedList!=null && !relatedList.isEmpty()){
                    addRelatedToLayout(relatedList);
                    isRelatedAdded = true;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds one paragraph view, adds it to the body and to scaleTextView, and points
     * contentTextView at it. The id is the paragraph index.
     */
    private void singleTextView(int id, String articleContents) {

        contentTextView = new TextView(getActivity());

        contentTextView.setTypeface(mMalayalamFont);
        contentTextView.setIncludeFontPadding(false);
        contentTextView.setLinksClickable(true);
        contentTextView.setLineSpacing(mFloatAdd, mFloatMultiplier);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);

        // A stored app-wide zoom value overrides the default size, so a size chosen by pinching in
        // one article applies to the next one built.
        float zoomValue = KTAPP.get().zoomValue;
        if (zoomValue > 0) {
            contentTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, zoomValue);
        } else {
            contentTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, mDefaultTextSize);
        }

        // The split already removed the closing tags; removing the opening tag and adding a line
        // break keeps a blank line between paragraph views.
        String s = articleContents.replace("<p>", "");

        s = s + "<br/>";
        contentTextView.setId(id);
        contentTextView.setPadding(0, 0, 0, 0);
        contentTextView.setTextColor(Color.WHITE);
        contentTextView.setIncludeFontPadding(false);
        contentTextView.setText(Html.fromHtml(s));
        contentTextView.setMovementMethod(new TextViewLinkHandler() {
            @Override
            public void onLinkClick(String url) {

                // Every link in a paragraph opens SpecialPromoActivity with the clicked URL
                // instead of being handled by the system.
                Intent intent = new Intent(mWeakContext.get(), SpecialPromoActivity.class);

                intent.putExtra("url", url);

                // The links object is passed as a string, when the article has "links".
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
     * Adds one inline photo in a box of fixed height with an optional caption pinned to the
     * bottom. Tapping it opens the viewer at position, the photo's index in mPhotoArray.
     */
    private void addImageToLayout(HashMap<String, String> map, final int position) {

        RelativeLayout relativeLayout = new RelativeLayout(mWeakContext.get());

        Resources resources = getResources();
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                resources.getDimensionPixelSize(R.dimen.horizontal_height));
        params.setMargins(0, 0, 0, resources.getDimensionPixelSize(R.dimen.detailImageMargin));
        relativeLayout.setLayoutParams(params);

        ImageView imageView = new ImageView(mWeakContext.get());
        RelativeLayout.LayoutParams imageParam =
                new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        imageParam.setMargins(0, 0, 0, resources.getDimensionPixelSize(R.dimen.detailImageMargin));
        imageView.setLayoutParams(imageParam);
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);

        Glide.with(mWeakContext.get())
                .load(map.get("url"))
                .asBitmap()
                .format(DecodeFormat.PREFER_ARGB_8888)
                .fitCenter()
                .placeholder(R.drawable.noimage_huge)
                .error(R.drawable.noimage_huge)
                .into(imageView);

        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callImageIntent(position);
            }
        });

        relativeLayout.addView(imageView);
        if (map.containsKey("desc")) {
            if (!map.get("desc").equals("")) {
                TextView textView = new TextView(mWeakContext.get());

                RelativeLayout.LayoutParams textParams =
                        new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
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
        }

        mLinearDetails.addView(relativeLayout);

    }
    /**
     * Adds a block with three slots for related titles and left and right arrows that page through
     * the list. Each visible title's tag holds its list index, and mRelatedLimit and mRelatedDiff
     * keep the page position between taps.
     */
    private void addRelatedToLayout(final List<RelatedArticle> relatedList){

        LayoutInflater inflater = getActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.layout_related_ariticles_view,null);
        final RelativeLayout relativeLayout1 = (RelativeLayout) view.findViewById(R.id.rl_related_item1);
        final RelativeLayout relativeLayout2 = (RelativeLayout) view.findViewById(R.id.rl_related_item2);
        final RelativeLayout relativeLayout3 = (RelativeLayout) view.findViewById(R.id.rl_related_item3);

        final TextView textView1 = (TextView) view.findViewById(R.id.tv_related_item1);
        final TextView textView2 = (TextView) view.findViewById(R.id.tv_related_item2);
        final TextView textView3 = (TextView) view.findViewById(R.id.tv_related_item3);

        final ImageView iv_left = (ImageView) view.findViewById(R.id.left_navigation);
        final ImageView iv_right = (ImageView) view.findViewById(R.id.right_navigation);

        textView1.setTypeface(mMalayalamFont);
        textView2.setTypeface(mMalayalamFont);
        textView3.setTypeface(mMalayalamFont);

        try {
            final int count = relatedList.size();
            // With three or more items the first three fill the slots and mRelatedLimit becomes 3;
            // the right arrow appears only when a fourth item exists.
            if (count >= 3) {
                RelatedArticle relatedArticle = relatedList.get(0);
                textView1.setText(relatedArticle.getTitle());
                textView1.setTag(0);
                relativeLayout1.setVisibility(View.VISIBLE);

                RelatedArticle relatedArticle1 = relatedList.get(1);
                textView2.setText(relatedArticle1.getTitle());
                textView2.setTag(1);
                relativeLayout2.setVisibility(View.VISIBLE);


                RelatedArticle relatedArticle2 = relatedList.get(2);
                textView3.setText(relatedArticle2.getTitle());
                textView3.setTag(2);
                relativeLayout3.setVisibility(View.VISIBLE);

                mRelatedLimit = 3;

                if (count > mRelatedLimit) {
                    iv_right.setVisibility(View.VISIBLE);
                }


            } else {
                // With one or two items the matching slots are filled and no arrow is shown;
                // mRelatedLimit equals the count.
                RelatedArticle relatedArticle = relatedList.get(0);
                textView1.setText(relatedArticle.getTitle());
                textView1.setTag(0);
                relativeLayout1.setVisibility(View.VISIBLE);
                if (count == 2) {
                    RelatedArticle relatedArticle1 = relatedList.get(1);
                    textView2.setText(relatedArticle1.getTitle());
                    textView2.setTag(1);
                    relativeLayout2.setVisibility(View.VISIBLE);
                }

                mRelatedLimit = count;
            }

            // With 7 items: from limit 3 the first tap finds 4 remaining, shows items 3 to 5 with
            // diff 3 and limit 6, and keeps the arrow since 7 > 6. The next tap finds 1 remaining,
            // shows item 6 in slot 1, hides the other slots and the arrow, leaving limit 7 and
            // diff 1.
            iv_right.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        if (count > mRelatedLimit) {
                            mRelatedDiff = count - mRelatedLimit;

                            if (mRelatedDiff >= 3) {
                                mRelatedDiff = 3;
                                mRelatedLimit = mRelatedLimit + 1;
                                RelatedArticle relatedArticle = relatedList.get(mRelatedLimit - 1);
                                textView1.setText(relatedArticle.getTitle());
                                textView1.setTag(mRelatedLimit - 1);
                                relativeLayout1.setVisibility(View.VISIBLE);

                                mRelatedLimit = mRelatedLimit + 1;
                                RelatedArticle relatedArticle1 = relatedList.get(mRelatedLimit - 1);
                                textView2.setText(relatedArticle1.getTitle());
                                textView2.setTag(mRelatedLimit - 1);
                                relativeLayout2.setVisibility(View.VISIBLE);

                                mRelatedLimit = mRelatedLimit + 1;
                                RelatedArticle relatedArticle2 = relatedList.get(mRelatedLimit - 1);
                                textView3.setText(relatedArticle2.getTitle());
                                textView3.setTag(mRelatedLimit - 1);
                                relativeLayout3.setVisibility(View.VISIBLE);

                                if (count > mRelatedLimit) {
                                    iv_right.setVisibility(View.VISIBLE);
                                } else {
                                    iv_right.setVisibility(View.INVISIBLE);
                                }
                            }else {
                                mRelatedLimit = mRelatedLimit + 1;
                                RelatedArticle relatedArticle = relatedList.get(mRelatedLimit - 1);
                                textView1.setText(relatedArticle.getTitle());
                                textView1.setTag(mRelatedLimit - 1);
                                relativeLayout1.setVisibility(View.VISIBLE);

                                if (mRelatedDiff == 2){
                                    mRelatedLimit = mRelatedLimit + 1;
                                    RelatedArticle relatedArticle1 = relatedList.get(mRelatedLimit - 1);
                                    textView2.setText(relatedArticle1.getTitle());
                                    textView2.setTag(mRelatedLimit-1);
                                    relativeLayout2.setVisibility(View.VISIBLE);
                                } else {
                                    relativeLayout2.setVisibility(View.GONE);
                                }

                                relativeLayout3.setVisibility(View.GONE);
                                iv_right.setVisibility(View.INVISIBLE);
                            }

                            iv_left.setVisibility(View.VISIBLE);
                        }
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }
            });

            // Steps back by the last advance: from limit 7 with diff 1 it goes to 6 and shows
            // items 3, 4 and 5 from right to left, then resets diff to 3. A further tap gives
            // limit 3, shows items 0 to 2 and hides the left arrow because the limit is no longer
            // above 3.
            iv_left.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        mRelatedLimit = mRelatedLimit - mRelatedDiff;
                        if (mRelatedLimit >= 0) {
                            RelatedArticle relatedArticle = relatedList.get(mRelatedLimit - 1);
                            textView3.setText(relatedArticle.getTitle());
                            textView3.setTag(mRelatedLimit - 1);
                            relativeLayout3.setVisibility(View.VISIBLE);

                            RelatedArticle relatedArticle1 = relatedList.get(mRelatedLimit - 2);
                            textView2.setText(relatedArticle1.getTitle());
                            textView2.setTag(mRelatedLimit - 2);
                            relativeLayout2.setVisibility(View.VISIBLE);

                            RelatedArticle relatedArticle2 = relatedList.get(mRelatedLimit - 3);
                            textView1.setText(relatedArticle2.getTitle());
                            textView1.setTag(mRelatedLimit - 3);
                            relativeLayout1.setVisibility(View.VISIBLE);

                            mRelatedDiff = 3;
                            iv_right.setVisibility(View.VISIBLE);
                            if (mRelatedLimit > 3) {
                                iv_left.setVisibility(View.VISIBLE);
                            } else {
                                iv_left.setVisibility(View.GONE);
                            }
                        }
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }
            });

            // The tag is read at click time, so each slot opens whichever item it currently shows
            // after paging.
            textView1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startRelatedArticlesActivity(relatedList,(int)textView1.getTag());
                }
            });

            textView2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startRelatedArticlesActivity(relatedList,(int)textView2.getTag());
                }
            });

            textView3.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startRelatedArticlesActivity(relatedList,(int)textView3.getTag());
                }
            });

        } catch (Exception e){
            e.printStackTrace();
        }
        mLinearDetails.addView(view);

    }
    /**
     * Adds a YouTube tile: the video's thumbnail, an optional caption pinned to the bottom and a
     * centred play icon. Tapping opens YouTubeActivity only when a video id could be extracted
     * from the URL.
     */
    private void addYouTubeToLayout(HashMap<String,String> map)
    {
        RelativeLayout relativeLayout = new RelativeLayout(mWeakContext.get());

        Resources resources = getResources();
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                resources.getDimensionPixelSize(R.dimen.horizontal_height));
        params.setMargins(0,0,0,resources.getDimensionPixelSize(R.dimen.detailImageMargin));
        relativeLayout.setLayoutParams(params);
        relativeLayout.setBackgroundResource(R.drawable.youtube_layout_bg);
        int relativePadding = resources.getDimensionPixelSize(R.dimen.one_dp);
        relativeLayout.setPadding(relativePadding,relativePadding,relativePadding,relativePadding);

        ImageView imageView = new ImageView(mWeakContext.get());
        RelativeLayout.LayoutParams imageParams =
                new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, resources.getDimensionPixelSize(R.dimen.horizontal_height));
        imageView.setLayoutParams(imageParams);
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // The id is computed once and captured by the click listener, so the thumbnail and the
        // player use the same id.
        final String videoId = getYouTubeVideoId(map.get("url"));
        String youtube =String.format("http://img.youtube.com/vi/%s/0.jpg", videoId);

        Glide.with(mWeakContext.get())
                .load(youtube)
                .asBitmap()
                .format(DecodeFormat.PREFER_RGB_565)
                .fitCenter()
                .placeholder(R.drawable.noimage_huge)
                .error(R.drawable.noimage_huge)
                .into(imageView);
        relativeLayout.addView(imageView);

        if (map.containsKey("desc")) {
            if (!map.get("desc").equals("")) {
                TextView textView = new TextView(mWeakContext.get());

                RelativeLayout.LayoutParams textParams =
                        new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                textParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                textView.setLayoutParams(textParams);
                textView.setBackgroundColor(Color.parseColor("#191919"));
                textView.setTextColor(Color.parseColor("#A0A0A0"));
                textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                textView.setIncludeFontPadding(false);
                textView.setGravity(Gravity.CENTER);
                int padding = resources.getDimensionPixelSize(R.dimen.eight_dp);
                textView.setPadding(padding,padding,padding,padding);
                textView.setText(map.get("desc"));
                relativeLayout.addView(textView);
            }
        }

        ImageView video = new ImageView(getActivity());
        RelativeLayout.LayoutParams videoParams =
                new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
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
     * Takes the id from the v query parameter first, so a watch URL with v=abc gives "abc"; URLs
     * without that parameter go to the pattern parser. Null or empty input returns null.
     */
    public String getYouTubeVideoId(String video_url) {
        String video_id = null;
        if (video_url != null && video_url.length() > 0) {
            video_url = video_url.trim();

            Uri uri = Uri.parse(video_url);
            video_id = uri.getQueryParameter("v");

            // Fall back to parsing the path when there is no "v" query parameter
            if (video_id == null) {
                video_id = parseYoutubeVideoId(video_url);
            }
        }
        return video_id;
    }

    /**
     * Accepts only URLs starting with http. Group 7 is the run of characters after the marker
     * (youtu.be/, v/, /u/w/, embed/ or watch?) up to the first #, & or ?, and only an 11-character
     * run is used as the id. A 10-character run gets a "v" put back because the optional v in the
     * pattern can consume a leading v: in a youtu.be URL with path "vABCDEFGHIJ" the group is
     * "ABCDEFGHIJ", returned as "vABCDEFGHIJ".
     */
    public String parseYoutubeVideoId(String youtubeUrl) {

        String video_id = null;
        if (youtubeUrl != null && youtubeUrl.trim().length() > 0 && youtubeUrl.trim().startsWith("http")) {

            String expression = "^.*((youtu.be" + "\\/)" + "|(v\\/)|(\\/u\\/w\\/)|(embed\\/)|(watch\\?))\\??v?=?([^#\\&\\?]*).*";
            Pattern pattern = Pattern.compile(expression, Pattern.CASE_INSENSITIVE);
            Matcher matcher = pattern.matcher(youtubeUrl);
            if (matcher.matches()) {
                String groupIndex1 = matcher.group(7);
                if(groupIndex1!=null && groupIndex1.length()==11)
                    video_id = groupIndex1;
                if (groupIndex1!=null && groupIndex1.length() == 10) {
                    video_id = "v" + groupIndex1;
                }
            }
        }
        return video_id;
    }

    /**
     * Re-applies the stored app-wide zoom to every paragraph of this page, or the default size
     * when no zoom is stored.
     */
    public void zoomAllTextViews() {

        float zoomValue = KTAPP.get().zoomValue;

        if (scaleTextView != null) {
            if (zoomValue > 0) {
                for (int i = 0; i < scaleTextView.size(); i++) {
                    TextView textView = scaleTextView.get(i);
                    textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, zoomValue);
                }
            } else {
                for (int i = 0; i < scaleTextView.size(); i++) {
                    TextView textView = scaleTextView.get(i);
                    textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, mDefaultTextSize);
                }
            }
        }
    }

    /**
     * Passes the whole photo list and the start index to the viewer; nothing opens when the list
     * is empty.
     */
    private void callImageIntent(int position) {

        if (mPhotoArray != null && mPhotoArray.size() > 0) {
            Intent intent = new Intent(getActivity(), ImageViewerActivity.class);

            intent.putExtra("photos", mPhotoArray);

            intent.putExtra("position", position);

            startActivity(intent);

        }
    }

    /**
     * Runs only once the article supplied a share URL. Html.fromHtml turns the HTML break into a
     * line break, and joining the result with the URL yields plain text for the share chooser.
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
     * Builds the title hash and Base64 identifier if they are still missing, then opens the
     * comment screen. openDialog is true only from the fab.
     */
    private void startCommentActivity(boolean openDialog) {
        if (mEncodedTitle == null) {
            if (mTitleText != null && !mTitleText.equals("")) {
                mEncodedTitle = Utils.getHash(mTitleText) ;
            }
        }

        if (mEncodedUrl == null) {
            try {
                byte[] byteArray = mArticleUrl.getBytes("UTF-8");
                mEncodedUrl = Base64.encodeToString(byteArray, Base64.NO_WRAP);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }

        Intent intent = new Intent(mWeakContext.get() , CommentActivity.class);
        intent.putExtra("newsUrl" , mEncodedTitle);
        intent.putExtra("identifier" , mEncodedUrl);
        intent.putExtra("titleText" , mTitleText);
        intent.putExtra("imageDisplay" , mDisplayImage);
        intent.putExtra("lastmodified" , mDateText);
        intent.putExtra("allowComment", "Y");
        if (openDialog) {
            intent.putExtra("openDialog", "true");
        }

        // Set before starting so onResume fetches the count again when the user comes back.
        wasOpened = true ;
        startActivity(intent);
    }

    /**
     * The list is cast to Serializable for the bundle; the one built in loadArticleDetails is an
     * ArrayList. The current activity finishes after starting the new one, so back does not return
     * to this article.
     */
    private void startRelatedArticlesActivity(List<RelatedArticle> relatedList, int position) {
        Intent intent = new Intent(getActivity(), RelatedArticleActivity.class);
        Bundle args = new Bundle();
        args.putSerializable("data",(Serializable) relatedList);
        args.putString("channelclicked", mChannelCode);
        args.putInt("position", position);
        intent.putExtras(args);
        startActivity(intent);
        getActivity().finish();

    }

    /**
     * Both login and register open WebViewLogin for a result with the funtioname extra;
     * onActivityResult reacts to returned data that carries that extra. Dismissing this dialog
     * clears the rating guard.
     */
    private void showLoginAlert() {
        final Dialog dialog = new Dialog(getActivity(), R.style.MyDialogTheme);
        dialog.setContentView(R.layout.custom_login);
        Button login = (Button) dialog.findViewById(R.id.login);
        login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mWeakContext.get(), WebViewLogin.class);
                intent.putExtra("funtioname", "loadYourRatings");
                intent.putExtra("url",
                        "https://id.publisher.example/authorize?scope=email+openid+profile+offline_access&response_type=code" +
                                "&client_id=YOUR_CLIENT_ID&redirect_uri=http://app.example&nonce=123456&prompt=consent&" +
                                "code_challenge_method=S256&code_challenge=%s");
                startActivityForResult(intent,1);
                dialog.cancel();
            }
        });

        Button register = (Button) dialog.findViewById(R.id.register);

        register.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mWeakContext.get(), WebViewLogin.class);
                intent.putExtra("funtioname", "loadYourRatings");
                intent.putExtra("url", Urls.REGISTER);
                startActivityForResult(intent, 1);
                dialog.cancel();

            }
        });

        ImageView closeButton = (ImageView) dialog.findViewById(R.id.close_login);

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });

        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                isRateViewClicked = false;
            }
        });
        dialog.show();
    }

    /** Provides Toast Messages*/

    private void toastMessage(String message) {
        // Short toast on the hosting activity.
        Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Dismisses any open rating dialog, empties the lists and sets view and data references to
     * null. The bus registration was already removed in onStop.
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
        mOffsetListener = null;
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
        mErrorTextView = null;
        contentTextView = null;
        mCommentTextView = null;
        mCommentProgress = null;

        super.onDestroy();
    }

    /**
     * Dispatch for the views registered with this fragment as listener; views without a case are
     * ignored.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId() ;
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
                break ;
            case R.id.ic_action_share:
                shareArticle();
                break ;
            case R.id.ic_action_comment:
                startCommentActivity(false);
                break;
            case R.id.bottom_panel:
                // The guard stops a second dialog while one is opening or open; without a
                // connection only a toast is shown and the guard stays clear.
                if (!isRateViewClicked) {
                    if (KTAPP.get().isInternetPresent()) {
                        isRateViewClicked = true ;
                        checkAuthBeforeLoadRate();
                    } else {
                        toastMessage("Unable to process the request. Check your internet connection");
                    }
                }
                break;
        }

    }

    /**
     * When a page above position 0 becomes visible the flag is set, and the count is fetched at
     * once if the title is already known; otherwise loadArticleDetails fetches it once the article
     * arrives.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            if (getArguments().getInt("position") > 0) {
                isCountApiCalled = true ;
                if (mTitleText != null && !mTitleText.equals("")) {
                    loadComments();
                }
            }
        }
    }

    /**
     * The current user is read again because login may have happened; returned data carrying the
     * funtioname extra then triggers the user-rating request, which opens the rating dialog.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        mUser = KTAPP.get().getCurrentUser();

        if (data != null && data.hasExtra("funtioname")) {
            String function = data.getStringExtra("funtioname");
            if (function != null) {
                loadRating("getYourRate");
            }
        }
    }

    /**
     * Pinch handler shared by all paragraphs; onScaleBegin returns true so the detector keeps
     * sending scale events for the gesture.
     */
    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            return true;
        }

        @Override
        public boolean onScale(ScaleGestureDetector detector) {

            // All paragraphs share one size, so the last paragraph's size stands for all of them.
            float size = contentTextView.getTextSize();

            float factor = detector.getScaleFactor();

            float product = size * factor;

            // For example 40 px times a factor of 1.1 gives 44 px, which is applied to every
            // paragraph when it lies within the range set in onActivityCreated; a result outside
            // the range leaves sizes unchanged.
            if (product >= minTextSize && product <= maxTextSize) {
                for (int i = 0; i < scaleTextView.size(); i++) {
                    TextView textView = scaleTextView.get(i);
                    textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, product);
                }
                // Stored app-wide so newly built paragraphs and zoomAllTextViews use the same
                // size.
                KTAPP.get().zoomValue = product;
            }
            return true;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
        }
    }
}
