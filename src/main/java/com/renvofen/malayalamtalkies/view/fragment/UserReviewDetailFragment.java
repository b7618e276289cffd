/*
 * Shows one movie's user-review page: a collapsing header with a backdrop image and title, above a
 * RecyclerView whose first row holds the article details, average ratings and hot reviews, and
 * whose later rows are paged user reviews. Every request goes through the KTAPP application object
 * as a map carrying tag, callback and position. Results come back on the Otto bus to
 * getAPIResponse, which dispatches on the callback name and on whether the data is a VolleyError,
 * JSONObject or String. The details response triggers the rating and first-page review requests,
 * and the adapter re-reads the three stored JSON objects on each bind. Login goes through
 * WebViewLogin, and onActivityResult replays the action that needed it.
 */
package com.renvofen.malayalamtalkies.view.fragment;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.text.format.DateUtils;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.renvofen.malayalamtalkies.KTAPP;
import com.renvofen.malayalamtalkies.R;
import com.renvofen.malayalamtalkies.model.User;
import com.renvofen.malayalamtalkies.util.FontCache;
import com.renvofen.malayalamtalkies.util.Urls;
import com.renvofen.malayalamtalkies.view.ImageViewerActivity;
import com.renvofen.malayalamtalkies.view.ReviewPagerActivity;
import com.renvofen.malayalamtalkies.view.WebViewLogin;
import com.renvofen.malayalamtalkies.view.YouTubeActivity;
import com.renvofen.malayalamtalkies.view.customview.ExpandedListView;
import com.renvofen.malayalamtalkies.view.customview.LockableRecyclerView;
import com.squareup.otto.Subscribe;
import com.squareup.picasso.Picasso;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements OnClickListener itself so the back button, the backdrop image and the header's rating
 * panel can all share the switch in onClick.
 */
public class UserReviewDetailFragment extends Fragment implements View.OnClickListener  {
	private static final String TAG = "UserReviewDetailFragment";
	/**
	 * mMovieCode comes from the "movie_code" argument. It is sent as the review key of the details
	 * request and as the movie or article key of every rating and review request.
	 */
	private String mMovieCode,mDisplayImage,mReleaseDateText,mTitleText;
	/**
	 * The three response roots the adapter reads on each bind: details from "getMovie", reviews
	 * from "getReview" (later pages are appended into its "reviews" array), and ratings from
	 * "getRate" or "getYourRate". A null value means the response has not arrived yet or was
	 * cleared.
	 */
	private JSONObject mMovieDetailObject,mMovieReviewObject,mMovieRatingObject;
	/**
	 * Weak reference to the host activity, taken in onCreate and used as the context for inflating
	 * views, loading images and building intents.
	 */
	private WeakReference<Context> mWeakContext;
	/**
	 * Each entry holds "url" plus optional "desc" and "para" keys. When a backdrop image exists,
	 * it is the first entry of mPhotoArray, which is why splitTextViews starts its photo search at
	 * index 1.
	 */
	private ArrayList<HashMap<String, String>> mPhotoArray,mYouTubeArray;
	/**
	 * scaleTextView collects every paragraph TextView built by singleTextView, so a pinch resizes
	 * all of them together.
	 */
	private Typeface mMalayalamFont;private ArrayList<TextView> scaleTextView;
	/**
	 * Both dialogs are kept as fields so the bus callbacks can close them once a post succeeds or
	 * fails.
	 */
	private RelativeLayout mBG;private Dialog mUserRateDialog,mPostDialog;
	private LinearLayoutManager mLayoutManager;private ScaleGestureDetector scaleGesture;
	private AppBarLayout mAppBarLayout;	private CollapsingToolbarLayout mCollapsingToolBar;
    private Toolbar mToolBar;private TextView contentTextView;
	/**
	 * mOpenCount starts at -1 so that only the first initialize call on this instance adds the
	 * app-bar offset listener. The three scroll counters are refreshed on each scroll event.
	 */
	private RecyclerAdapter mAdapter;private int mOpenCount =-1,pastVisibleItems, visibleItemCount, totalItemCount;
	/**
	 * isRateViewClicked blocks repeated taps on the rating panel until a dialog is dismissed or
	 * the rating fetch fails. wasOpened marks that the review pager was launched, so onResume
	 * reloads page 1. isLoadingMore stops a second "more" request while one is in flight.
	 */
	private  boolean isAlreadyRated =false,isRateViewClicked =false,wasOpened =false,isLoadingMore =false;
	/**
	 * mCurrentPosition is compared with the "position" of every bus result, so another instance of
	 * this fragment with a different position ignores responses meant for this one. mTotalReviews
	 * holds the server's total_reviews count, which the scroll listener uses to stop paging.
	 */
	private LockableRecyclerView mRecyclerView;private int mPageNumber =1,mTotalReviews,mCurrentPosition ;
	private ProgressBar mProgressBar; private TextView mTitleTextView,mErrorTextView;private View mStickView, mRootView;
	/**
	 * minTextSize and maxTextSize are pixel bounds for pinch zoom, set in onActivityCreated.
	 * mFloatAdd and mFloatMultiplier are the line spacing applied to each paragraph view.
	 */
	private float maxTextSize, minTextSize, mFloatAdd,mFloatMultiplier,mDefaultTextSize;
	/**
	 * mPostReviewString keeps the last typed review, so checkFunction can post it after a login
	 * round trip.
	 */
	private String mPostReviewString;private User mUser;
	/**
	 * mIsAllowComment stays true until the details response carries an "allowComment" value other
	 * than Y.
	 */
	private boolean mIsAllowComment=true;	private Tracker mTracker;

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without arguments, mMovieCode stays null and mCurrentPosition keeps its default of 0.
		if (getArguments() != null) {
			mMovieCode = getArguments().getString("movie_code");
			mCurrentPosition =  getArguments().getInt("position");
		}

		mWeakContext = new WeakReference<Context>(getActivity());
		// The Malayalam typeface is resolved once here and applied to every paragraph view built
		// later.
		mMalayalamFont = FontCache.get("fonts/NotoSansMalayalam-Regular.ttf", mWeakContext.get());
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		// The order matters: setUpActionBar assigns mAppBarLayout, which initialize needs to
		// attach the offset listener. initialize creates the progress bar that loadMovieDetails
		// shows. The adapter must exist before any response calls notifyDataSetChanged.
		mRootView = inflater.inflate(R.layout.fragment_user_review_detail, container, false);
        setUpActionBar();
		initialize();
		setUpRecyclerView();
		loadMovieDetails();KTAPP.get().getInitClassName(getClass());
		return  mRootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// The zoom range runs from 2px below to 18px above the default size. For example, a 30px
		// default gives 28..48px. mDefaultTextSize is already set because onCreateView ran
		// initialize first.
		minTextSize=mDefaultTextSize- 2;maxTextSize=mDefaultTextSize + 18;
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onStart() {
		super.onStart();
		// Registering on start and unregistering in onStop means getAPIResponse only receives
		// results posted while the fragment is started.
		KTAPP.getBus().register(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Coming back from ReviewPagerActivity reloads the first page and resets paging, so
		// changes made in the pager show up in the list.
		if(wasOpened) {
			wasOpened =false;
			loadReviews("getReview",1);
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		KTAPP.getBus().unregister(this);
	}

    /**
     * Looks up the toolbar views the offset listener fades, and routes the back button to onClick.
     */
    private void setUpActionBar(){
        mToolBar = (Toolbar) mRootView.findViewById(R.id.toolbar);
		mAppBarLayout = (AppBarLayout) mRootView.findViewById(R.id.appbar);
		mCollapsingToolBar = (CollapsingToolbarLayout)mRootView.findViewById(R.id.collapsing_toolbar);
        mStickView = mRootView.findViewById(R.id.stickView);mTitleTextView =  (TextView) mRootView.findViewById(R.id.toolbar_title);
        ImageButton mBackButton = (ImageButton) mRootView.findViewById(R.id.ic_action_back);mBackButton.setOnClickListener(this);
    }

	/**
	 * Binds the content views and sets up pinch zoom, the collapse fade, infinite scroll and the
	 * line-spacing values.
	 */
	private void initialize(){
		mRecyclerView = (LockableRecyclerView) mRootView.findViewById(R.id.recycler);
		mProgressBar = (ProgressBar) mRootView.findViewById(R.id.progress);
		mBG= (RelativeLayout) mRootView.findViewById(R.id.bg);
		mErrorTextView = (TextView) mRootView.findViewById(R.id.error_text);
		mPhotoArray = new ArrayList<>();
		scaleTextView = new ArrayList<>();
		mDefaultTextSize = getResources().getDimension(R.dimen.detailNewsFontSize);
		scaleGesture = new ScaleGestureDetector(getActivity(), new ScaleListener());

		// For example, with a collapsing toolbar 600px tall, a 150px toolbar and an offset of
		// -225, this gives 225*100/450 = 50, so alpha is 0.5.
		AppBarLayout.OnOffsetChangedListener mOffsetListener = new AppBarLayout.OnOffsetChangedListener() {
			@Override
			public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
				// integer percentage of the collapse, scaled to 0..1
				float alpha = Math.abs(verticalOffset) * 100 / (mCollapsingToolBar.getHeight() - mToolBar.getHeight()) / 100.0F;
				// The stick view is only updated above 0.2, so when the header expands again it
				// keeps the last alpha it had. The title fades down to 0.
				if(alpha>0.2)
					mStickView.setAlpha(alpha);
				mTitleTextView.setAlpha(alpha);
			}
		};

		if (mOpenCount == -1) {
			mAppBarLayout.addOnOffsetChangedListener(mOffsetListener);
		}
		mOpenCount++;

		// This snapshot of the signed-in user decides which reviews show a delete button. It is
		// refreshed in checkAuthBeforeLoadRate and onActivityResult.
		mUser = KTAPP.get().getCurrentUser();

		mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
			@Override
			public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
				visibleItemCount = mLayoutManager.getChildCount();
				totalItemCount = mLayoutManager.getItemCount();
				pastVisibleItems = mLayoutManager.findFirstVisibleItemPosition();

				// Fires once the last visible row reaches the end of the list. totalItemCount - 1
				// leaves out the header row. For example, a header plus 5 reviews is 6 items; with
				// total_reviews = 12, 5 < 12, so page 2 is requested and appended by
				// loadReviewsMore. While that page is on its way, further scrolls ask for no other.
				if ( (visibleItemCount + pastVisibleItems) >= totalItemCount) {
					if((totalItemCount -1) < mTotalReviews && !isLoadingMore){
						isLoadingMore =true;
						// The page number is advanced before the request. A failed "getReviewMore"
						// winds it back in getAPIResponse.
						mPageNumber = mPageNumber+1;
						loadReviews("getReviewMore",mPageNumber);
					}
				}
			}
		});

		mTracker = KTAPP.get().getDefaultTracker();

		// Adds 1.5dp, converted to pixels for this screen, as extra line spacing, with the
		// multiplier left at 1.
		mFloatAdd = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1.5f, getResources().getDisplayMetrics());
		mFloatMultiplier = 1.0f;
	}

    /**
     * The adapter reads the fragment's JSON fields directly, so it needs no data passed in.
     */
    private void setUpRecyclerView(){
        mLayoutManager = new LinearLayoutManager(mWeakContext.get());
        mRecyclerView.setLayoutManager(mLayoutManager);
        mAdapter = new RecyclerAdapter();
        mRecyclerView.setAdapter(mAdapter);
    }

    /**
     * Guards against a response arriving after onDestroy has cleared mAdapter.
     */
    private void notifyAdapter(){
        if(mAdapter!=null)
            mAdapter.notifyDataSetChanged();
        else
            Log.e("Review", "Adapter getting null");
    }

	/**
	 * The details are only requested when the app reports a connection. Offline, the error text is
	 * shown and nothing in this method retries. The response arrives as callback "getMovie".
	 */
	private void loadMovieDetails() {

		if (KTAPP.get().isInternetPresent()) {

            mProgressBar.setVisibility(View.VISIBLE);
			String url = String.format("https://tablet.movieportal.example/keralatalkies/v1/yourReview/details?review=%s", mMovieCode);

            HashMap<String, Object> data = new HashMap<>();
            data.put("tag", TAG);
            data.put("url", url);
            data.put("callback", "getMovie");
            data.put("position",mCurrentPosition);
            HashMap<String, String> mHeader = new HashMap<>();

            KTAPP.get().callWithAcccesToken(getActivity().getApplicationContext(), data, mHeader,"custom_object");

		} else {
			mErrorTextView.setText("No internet connection");
			mErrorTextView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * The callBack decides what the result is used for: "getRate" stores the averages and redraws
	 * the header, while "getYourRate" also opens the personal rating dialog.
	 */
	private void loadRating(String callBack) {

		HashMap<String,Object> data = new HashMap<>();
		data.put("tag",TAG);
		data.put("url","https://ireact.movieportal.example/ratings?movie_url="+mMovieCode);
		data.put("callback", callBack);
		data.put("position",mCurrentPosition);
		data.put("saveToDB","false");
		KTAPP.get().getRatings(data);

	}

	/**
	 * The current user is re-read first, because a login may have happened since initialize. If
	 * the stored rating object already has a non-null user_rating, the dialog opens from it
	 * without a request. With no user, the login alert records "loadYourRatings" so checkFunction
	 * can resume after sign-in.
	 */
	private void checkAuthBeforeLoadRate(){
		mUser = KTAPP.get().getCurrentUser();
		if(mUser!= null) {
			if(mMovieRatingObject!=null && mMovieRatingObject.has("user_rating") && !mMovieRatingObject.isNull("user_rating")){
				loadYourRatings(mMovieRatingObject);
			}else {
				loadRating("getYourRate");
			}
		}else{
			showLoginAlert("loadYourRatings");
		}
	}

	/**
	 * isAlreadyRated is set once loadYourRatings has prefilled the bars from an existing
	 * user_rating.
	 */
	private void postRate(HashMap<String,String> params){
		HashMap<String,Object> data = new HashMap<>();
		data.put("tag",TAG);
		data.put("url","https://ireact.movieportal.example/ratings");
		data.put("callback", "postRating");
		data.put("position",mCurrentPosition);
		data.put("params",params);
		data.put("isRated", isAlreadyRated);
		KTAPP.get().postRating(data);
	}

	/**
	 * Reviews are fetched five per page. Page 1 resets the paging state and, through the
	 * "getReview" callback, replaces the whole review object. Other pages use "getReviewMore" and
	 * are appended.
	 */
	private void loadReviews(String callBack,int pageNumber) {
		if(pageNumber==1){
			mPageNumber=1;
			isLoadingMore =false;
		}
		String url = String.format("https://ireact.movieportal.example/reviews?app_id=YOUR_APP_ID&article_url=%s&count=%d&page_num=%d&require_hotreview=yes", mMovieCode, 5, pageNumber);
		HashMap<String,Object> data = new HashMap<>();
		data.put("tag",TAG);
		data.put("url",url);
		data.put("callback", callBack);
		data.put("position", mCurrentPosition);
		KTAPP.get().callComments(data);

	}

	/**
	 * The outcome comes back as callback "postReview": a String means success, and a VolleyError
	 * means failure.
	 */
	private void postReviews(String reviewEntered){
		Map<String, String> params = new HashMap<>();
		params.put("article_url",mMovieCode);
		params.put("content", reviewEntered);
		params.put("app_id", "YOUR_APP_ID");
		params.put("device_type","android");

		HashMap<String,Object> data = new HashMap<>();
		data.put("tag",TAG);
		data.put("url","https://ireact.movieportal.example/reviews");
		data.put("callback", "postReview");
		data.put("position", mCurrentPosition);
		data.put("params",params);
		KTAPP.get().postComments(data);
	}

	/**
	 * The progress bar shown here is hidden again in both the success and failure branches of
	 * getAPIResponse.
	 */
	private void deleteReview(String review_id,String is_moderated){
        mProgressBar.setVisibility(View.VISIBLE);
		String DeleteUrl = "https://ireact.movieportal.example/reviews?review_id="+review_id+"&is_moderated="+is_moderated;
		HashMap<String,Object> data = new HashMap<>();
		data.put("tag",TAG);
		data.put("url",DeleteUrl);
		data.put("callback", "deleteReview");
		data.put("position", mCurrentPosition);
		KTAPP.get().deleteComment(data);

	}

	/**
	 * The message is chosen by whether the app reports a connection when the failure is handled.
	 */
	private void ErrorAlert() {
		if (KTAPP.get().isInternetPresent()) {
			mErrorTextView.setText(R.string.network_failed_alert);
			mErrorTextView.setVisibility(View.VISIBLE);
		} else {
			mErrorTextView.setText(R.string.no_connection_alert);
			mErrorTextView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * A result is handled only when both tag and position match this instance. A map without
	 * "data" is ignored. Any exception during handling, such as a failed cast, is printed and the
	 * result is dropped.
	 */
	@Subscribe
	public void getAPIResponse(HashMap<String, Object> mResultMap) {
		try {
			if (mResultMap.get("tag").equals(TAG) && (int) mResultMap.get("position") == mCurrentPosition) {
				if (mResultMap.containsKey("data")) {
					final Object object = mResultMap.get("data");
					String callBack =  (String) mResultMap.get("callback");

					// A VolleyError is a failed request. Each case undoes only the state its
					// request changed.
					if(object instanceof  VolleyError){
						switch (callBack){
							case "getMovie":
								mProgressBar.setVisibility(View.GONE);
								ErrorAlert();
								break;

							case "postRating":
								toastMessage("Unable to post your ratings.");
								if(mUserRateDialog!=null && mUserRateDialog.isShowing())
									mUserRateDialog.cancel();
								break;

							// A failed fetch of the user's own rating still opens the rating
							// dialog, with all bars empty.
							case "getYourRate":
								isRateViewClicked=false;
								loadYourRatings(null);
								break;

							case "getReview":
								// Clearing the review object hides the header's reviews section
								// and shrinks the item count to the header row alone.
								mMovieReviewObject = null;
								mAdapter.notifyDataSetChanged();

								break;
							case "getReviewMore":
								// The failed page is asked for again on the next scroll.
								mPageNumber = mPageNumber-1;
								isLoadingMore =false;
								break;
							case "postReview":
								// HTTP 409 from the review endpoint means this user already has a
								// review for the movie. A timeout or lost connection has no response.
								if(((VolleyError) object).networkResponse!=null && ((VolleyError) object).networkResponse.statusCode==409){
									toastMessage("You cannot post more than one review for a movie.");
								}else
									toastMessage("Unable to post reviews.");
								break;
							case "deleteReview":
                                mProgressBar.setVisibility(View.GONE);
								toastMessage("Unable to delete your review.");
								break;
							default:
								break;
						}

					}else if(object instanceof JSONObject) {
						switch (callBack){
							case "getMovie":
								loadMovieDetails((JSONObject)object);
								break;
							case "getRate":
								mMovieRatingObject = (JSONObject)object;
                                mAdapter.notifyDataSetChanged();
								break;
							case "getYourRate":
								// Storing the rating object lets the next tap on the rating panel
								// reuse its user_rating without a request.
								mMovieRatingObject = (JSONObject) object;
								loadYourRatings((JSONObject)object);
								break;
							case "getReviewMore":
								// The flag is cleared before appending, so the next scroll to the
								// end can ask for the following page.
								isLoadingMore =false;
								loadReviewsMore((JSONObject)object);
								break;
							case "getReview":
								loadReviews((JSONObject)object);
								break;
							default:
								break;
						}
					}else if(object instanceof  String){
						switch (callBack){
							case "postRating":
								toastMessage("Successfully posted your ratings.");
								// After a rating is posted, the averages are fetched again so the
								// header shows the new values.
								loadRating("getRate");
								if(mUserRateDialog!=null && mUserRateDialog.isShowing())
									mUserRateDialog.cancel();
								break;
							case "postReview":
								toastMessage("Successfully posted your review.");
								// Reloading page 1 after a post or delete resets paging and lets
								// the added or removed review appear in the list.
								loadReviews("getReview",1);
								if(mPostDialog!=null && mPostDialog.isShowing())
									mPostDialog.cancel();
								break;
							case "deleteReview":
                                mProgressBar.setVisibility(View.GONE);
								toastMessage("Successfully deleted your review.");
								loadReviews("getReview",1);
								break;
							default:
								break;
						}
					}
				}
			}
		}catch (Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Fills the collapsing header from the details response, then builds the photo and video lists
	 * that splitTextViews later places between paragraphs. The backdrop image must be resolved
	 * before "morePhotos", because addMorePhotoToArray skips any photo equal to it. Whatever the
	 * parse outcome, the adapter is refreshed and the ratings and first review page are requested
	 * at the end.
	 */
	private void loadMovieDetails(JSONObject jsonObject) {
		mProgressBar.setVisibility(View.GONE);mBG.setVisibility(View.GONE);
		mMovieDetailObject = jsonObject;
		try {
			if (jsonObject.has("article")) {
				JSONObject objectArticle = jsonObject.getJSONObject("article");
                TextView newsTitleTextView = (TextView) mRootView.findViewById(R.id.newsTitle);
                TextView dateTextView = (TextView) mRootView.findViewById(R.id.release_date);
				if(objectArticle.has("title")&& !objectArticle.isNull("title")){
					mTitleText = objectArticle.getString("title").trim();
					// The title is also copied to the toolbar title that fades in as the header
					// collapses.
					newsTitleTextView.setText(Html.fromHtml("<b>" + mTitleText + "</b>"));mTitleTextView.setText(mTitleText);
				}
				if(objectArticle.has("releaseDate")){
					mReleaseDateText = objectArticle.getString("releaseDate");
					// The release date is appended to whatever text the view already holds.
					dateTextView.setText(dateTextView.getText()+mReleaseDateText);dateTextView.setVisibility(View.VISIBLE);
				}
				// Only "Y" in any letter case allows comments. Any other string disables them, and
				// a missing or null field leaves the current value.
				if(objectArticle.has("allowComment") && ! objectArticle.isNull("allowComment")) {
					String allowComment = objectArticle.getString("allowComment");
					if(allowComment.equalsIgnoreCase("Y"))
						mIsAllowComment = true;
					else
						mIsAllowComment = false;

					notifyAdapter();
				}
                ImageView image = (ImageView) mRootView.findViewById(R.id.backdrop);image.setOnClickListener(this);
				// The first of image, imgMob, imgWeb and thumbnail that is present and non-null
				// becomes the backdrop.
				if (objectArticle.has("image") && !objectArticle.isNull("image")) {
					mDisplayImage = objectArticle.get("image").toString();
				} else if (objectArticle.has("imgMob") && !objectArticle.isNull("imgMob")) {
					mDisplayImage = objectArticle.get("imgMob").toString();
				} else if (objectArticle.has("imgWeb") && !objectArticle.isNull("imgWeb")) {
					mDisplayImage = objectArticle.get("imgWeb").toString();
				} else if (objectArticle.has("thumbnail") && !objectArticle.isNull("thumbnail")) {
					mDisplayImage = objectArticle.get("thumbnail").toString();
				}

				// A backdrop image becomes the first entry of mPhotoArray, so tapping the backdrop
				// opens the viewer at index 0. Without one, the photo count badge is hidden.
				if (mDisplayImage != null && !mDisplayImage.equals("")) {
					Picasso.with(mWeakContext.get())
							.load(mDisplayImage)
							.placeholder(R.drawable.noimage_huge)
							.error(R.drawable.noimage_huge)
							.config(Bitmap.Config.RGB_565)
							.fit()
							.into(image);
					HashMap<String, String> morePhotos = new HashMap<>();
					morePhotos.put("url", mDisplayImage);
					if (objectArticle.has("imageDescription")) {
						String imgDesc = objectArticle.get("imageDescription").toString();
						// Descriptions of three characters or fewer are dropped.
						if (imgDesc != null && imgDesc.length() > 3)
							morePhotos.put("desc", imgDesc);
					}
					mPhotoArray.add(morePhotos);
				} else {
					Picasso.with(mWeakContext.get())
							.load(R.drawable.noimage_huge)
							.config(Bitmap.Config.RGB_565)
							.placeholder(R.drawable.noimage_huge)
							.error(R.drawable.noimage_huge)
							.fit()
							.into(image);
					mRootView.findViewById(R.id.image_count_parent).setVisibility(View.GONE);
				}

				// "morePhotos" is a JSON object encoded inside a string. Values of ten characters
				// or fewer, such as "{}", are skipped. Each keyed entry is handed to
				// addMorePhotoToArray in the object's key order.
				if (objectArticle.has("morePhotos")) {
					String photoString = objectArticle.getString("morePhotos");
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

				// The count includes the backdrop entry.
				if (mPhotoArray.size() > 0) {
					TextView tv_count = (TextView) mRootView.findViewById(R.id.images_count);
					tv_count.setText(String.valueOf(mPhotoArray.size()));tv_count.setVisibility(View.VISIBLE);
				}


				if (objectArticle.has("youtubeVideos")) {
					// A value whose text is ten characters or fewer, such as "[]", is treated as
					// having no videos.
					if (!(objectArticle.get("youtubeVideos").toString().length() <= 10)) {
						JSONArray youTubeArray = objectArticle.getJSONArray("youtubeVideos");
						if (youTubeArray.length() > 0) {
							mYouTubeArray = new ArrayList<>();
							int length = youTubeArray.length();
							JSONObject object;
							HashMap<String, String> list;
							for (int i = 0; i < length; i++) {
								object = youTubeArray.getJSONObject(i);
								list = new HashMap<>();
								// An entry without a video URL still adds an empty map. It has no
								// "para" key, so splitTextViews never places it.
								if (object.has("youtubeVideo") && !object.getString("youtubeVideo").equals("")) {
									list.put("url", object.getString("youtubeVideo"));
									if (object.has("youTubeVideoDescription") && !object.getString("youTubeVideoDescription").equals(""))
										list.put("desc", object.getString("youTubeVideoDescription"));
									if (object.has("youTubeVideoParaNo") && !object.getString("youTubeVideoParaNo").equals(""))
										list.put("para", object.getString("youTubeVideoParaNo"));
								}
								mYouTubeArray.add(list);
							}
						}
					}
				}
				// Each successful details load sends one analytics event labelled with the title.
				if (mTracker != null) {
					mTracker.send(new HitBuilders.EventBuilder()
							.setLabel(mTitleText)
							.setCategory("Your Review")
							.setAction("Your Review Article Reading")
							.build());
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
        mAdapter.notifyDataSetChanged();
		//default rating
		loadRating("getRate");
		loadReviews("getReview",1);
	}

	/**
	 * Builds a fresh rating dialog with five bars on each call. Save posts all five values through
	 * postRate, cancel closes the dialog, and any dismissal clears isRateViewClicked so the panel
	 * can be tapped again. When jsonObject carries a user_rating, the bars are prefilled and the
	 * rating counts as an update.
	 */
	private void loadYourRatings(JSONObject jsonObject) {
		mUserRateDialog = new Dialog(getActivity(), R.style.MyDialogTheme);

		mUserRateDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		mUserRateDialog.setContentView(R.layout.layout_ratings_popup);

		TextView save_rating = (TextView) mUserRateDialog.findViewById(R.id.save_rating);
		TextView cancel_rating = (TextView) mUserRateDialog.findViewById(R.id.cancel_rating);

		final RatingBar ratingBar_cast = (RatingBar) mUserRateDialog.findViewById(R.id.ratingBar_cast);
		final RatingBar ratingBar_direction = (RatingBar)mUserRateDialog.findViewById(R.id.ratingBar_direction);
		final RatingBar ratingBar_music = (RatingBar)mUserRateDialog.findViewById(R.id.ratingBar_music);
		final RatingBar ratingBar_overall = (RatingBar)mUserRateDialog.findViewById(R.id.ratingBar_overall);
		final RatingBar ratingBar_script = (RatingBar) mUserRateDialog.findViewById(R.id.ratingBar_script);

		save_rating.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Casting to int drops half stars; for example, a bar set to 3.5 sends "3".
				int cast = (int) ratingBar_cast.getRating();
				int direction = (int) ratingBar_direction.getRating();
				int music = (int) ratingBar_music.getRating();
				int overall = (int) ratingBar_overall.getRating();
				int script = (int) ratingBar_script.getRating();

				HashMap<String, String> params = new HashMap<>();
				params.put("movie_url", mMovieCode);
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
			public void onClick(View view) {
				mUserRateDialog.cancel();
			}
		});

		mUserRateDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialogInterface) {
				isRateViewClicked=false;
			}
		});

		// The dialog is shown before the bars are prefilled, so the stored values appear on a
		// dialog that is already visible.
		if (!mUserRateDialog.isShowing())
			mUserRateDialog.show();

		// A null object, which is what the failure path passes, leaves every bar at its initial
		// value.
		if(jsonObject != null && jsonObject.has("user_rating") && !jsonObject.isNull("user_rating")) {
			try {
				final JSONObject user_rating = jsonObject.getJSONObject("user_rating");
				if (user_rating != null) {
					// Nothing in this fragment sets isAlreadyRated back to false, so once set it
					// holds for the rest of this instance.
					isAlreadyRated =true;
					if (user_rating.has("music_rating") && !user_rating.isNull("music_rating")) {
						String music_rating = user_rating.getString("music_rating");
						if (music_rating != null)
							ratingBar_music.setRating(Float.valueOf(music_rating));
					}

					if (user_rating.has("direction_rating") && !user_rating.isNull("direction_rating")) {
						String direction_rating = user_rating.getString("direction_rating");
						if (direction_rating != null)
							ratingBar_direction.setRating(Float.valueOf(direction_rating));
					}

					if (user_rating.has("cast_rating") && !user_rating.isNull("cast_rating")) {
						String cast_rating = user_rating.getString("cast_rating");
						if (cast_rating != null)
							ratingBar_cast.setRating(Float.valueOf(cast_rating));
					}

					if (user_rating.has("script_rating") && !user_rating.isNull("script_rating")) {
						String script_rating = user_rating.getString("script_rating");
						if (script_rating != null)
							ratingBar_script.setRating(Float.valueOf(script_rating));

					}

					if (user_rating.has("overall_rating") && !user_rating.isNull("overall_rating")) {
						String overall_rating = user_rating.getString("overall_rating");
						if (overall_rating != null)
							ratingBar_overall.setRating(Float.valueOf(overall_rating));
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Replaces the whole review object with a fresh first page. If "total_reviews" is missing, the
	 * previous total is kept.
	 */
	private void loadReviews(JSONObject jsonObject) {
		mMovieReviewObject = jsonObject;
		try {
			if(mMovieReviewObject.has("total_reviews"))
				mTotalReviews = mMovieReviewObject.getInt("total_reviews");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		mAdapter.notifyDataSetChanged();
	}

	/**
	 * Appends each review of a later page to the "reviews" array of the first page held in
	 * mMovieReviewObject. Hot reviews from later pages are not merged.
	 */
	private void loadReviewsMore(JSONObject jsonObject){
		try {
			int len = jsonObject.getJSONArray("reviews").length();
			for (int i = 0; i < len; i++) {
				JSONArray jArray = jsonObject.getJSONArray("reviews");
				mMovieReviewObject.getJSONArray("reviews").put(jArray.get(i));
			}
			mAdapter.notifyDataSetChanged();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Takes the first of photoPath, photoPathMob and photoPathWeb. The photo is added only when
	 * both its path and the backdrop URL are longer than ten characters and they differ after
	 * trimming. If there is no backdrop, no extra photos are collected.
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

		if (photoPath != null && photoPath.length() > 10
				&& mDisplayImage != null && mDisplayImage.length() > 10) {
			if (!mDisplayImage.trim().equals(photoPath.trim())) {
				HashMap<String, String> morePhotos = new HashMap<>();
				morePhotos.put("url", photoPath);
				if (articleObj.has("photoDesc")) {
					String photoDesc = articleObj.get("photoDesc").toString();
					if (photoDesc != null) {
						if (photoDesc.length() > 3)
							morePhotos.put("desc", photoDesc);
					}
				}
				if (articleObj.has("photoParaNumber")) {
					String paraNum = articleObj.get("photoParaNumber").toString();
					if (paraNum != null && !paraNum.equalsIgnoreCase("")) {
						morePhotos.put("para", paraNum);
					}
				}
				mPhotoArray.add(morePhotos);
			}
		}
	}

	/**
	 * Login and register both open WebViewLogin with request code 1 and the pending action under
	 * "funtioname". onActivityResult reads that extra back and hands it to checkFunction. Closing
	 * the dialog in any way re-enables the rating panel.
	 */
	private void showLoginAlert(final String function) {
		final Dialog dialogue = new Dialog(getActivity(), R.style.MyDialogTheme);
		dialogue.setContentView(R.layout.custom_login);
		Button login = (Button) dialogue.findViewById(R.id.login);login.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mWeakContext.get(), WebViewLogin.class);
				intent.putExtra("funtioname", function);
				intent.putExtra("url", "https://id.movieportal.example/authorize?scope=email+openid+profile+offline_access&response_type=code&client_id=YOUR_CLIENT_ID&redirect_uri=http://com.keralatalkies&nonce=123456&prompt=consent&code_challenge_method=S256&code_challenge=%s");
				startActivityForResult(intent, 1);
				dialogue.cancel();
			}
		});
		Button register = (Button) dialogue.findViewById(R.id.register);register.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mWeakContext.get(), WebViewLogin.class);
				intent.putExtra("funtioname", function);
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

	/**
	 * Splits the article HTML on "</p><p>" and adds one TextView per paragraph, followed by at
	 * most one photo and one video whose "para" matches that paragraph's 1-based number. For
	 * example, "<p>A</p><p>B</p>" splits into "<p>A" and "B</p>", and a photo with para "2" lands
	 * after B. The layout is cleared first because this runs on every header bind.
	 */
	private void splitTextViews(JSONObject jsonObject, LinearLayout parentLayout) {
		try {
			parentLayout.removeAllViews();
			String content = null;
			String splitChar = "</p><p>";
			if (jsonObject.has("content") && !jsonObject.isNull("content")) {
				content = jsonObject.get("content").toString();
			}
			if (content != null) {
				String[] textContents = content.trim().split(splitChar);
				int textLength = textContents.length;
				String article;
				for (int i = 0; i < textLength; i++) {
					article = textContents[i];
					singleTextView(i, article, parentLayout);

					// Index 0 holds the backdrop whenever mDisplayImage is set, so the search
					// starts after it.
					int id=1;
					if (mDisplayImage == null)
						id=0;

					HashMap<String, String> map;
					int photoSize = mPhotoArray.size();
					for (int j = id; j < photoSize; j++) {
						map = mPhotoArray.get(j);
						if (map.containsKey("para")) {
							// The break places only the first matching photo after each paragraph;
							// later photos with the same number are skipped.
							if (map.get("para").equals(String.valueOf(i + 1))) {
								addImageToLayout(map, j, parentLayout);
								break;
							}
						}
					}

					if (mYouTubeArray != null && mYouTubeArray.size() > 0) {
						photoSize = mYouTubeArray.size();
						for (int j = 0; j < photoSize; j++) {
							map = mYouTubeArray.get(j);
							if (map.containsKey("para")) {
								if (map.get("para").equals(String.valueOf(i + 1))) {
									addYouTubeToLayout(map, parentLayout);
									break;
								}
							}
						}
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Uses the zoom stored on KTAPP when one has been set by a pinch, and the default size
	 * otherwise. The leading "<p>" is stripped and a "<br/>" appended to space the paragraphs.
	 * While two or more fingers touch the text, the list's scrolling is locked, so a pinch resizes
	 * the text instead of scrolling.
	 */
	private void singleTextView(int id, String articleContents, LinearLayout parentLayout) {
		contentTextView = new TextView(getActivity());
		contentTextView.setTypeface(mMalayalamFont);
		contentTextView.setIncludeFontPadding(false);contentTextView.setLinksClickable(true);
		contentTextView.setMovementMethod(LinkMovementMethod.getInstance());
		contentTextView.setLineSpacing(mFloatAdd, mFloatMultiplier);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		float zoomValue = KTAPP.get().zoomValue;
		if (zoomValue > 0) {
			contentTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, zoomValue);
		} else {
			contentTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, mDefaultTextSize);
		}
		String s1 = articleContents.replace("<p>", "");
		s1 = s1 + "<br/>";
		contentTextView.setId(id);
		contentTextView.setPadding(0, 0, 0, 0);contentTextView.setTextColor(Color.BLACK);
		contentTextView.setText(Html.fromHtml(s1));
		parentLayout.addView(contentTextView, params);

		scaleTextView.add(contentTextView);
		contentTextView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() != -1) {
					if (event.getPointerCount() >= 2) {
						if (mRecyclerView != null) {
							mRecyclerView.setScrollingEnabled(false);
						}
					} else {
						if (mRecyclerView != null) {
							mRecyclerView.setScrollingEnabled(true);
						}
					}
					scaleGesture.onTouchEvent(event);
					// Returning false leaves the event to the TextView, so links and normal touch
					// handling still work.
					return false;
				} else {
					return true;
				}
			}
		});
	}

	/**
	 * The index j from splitTextViews is passed through, so tapping the picture opens the viewer
	 * on that same entry of mPhotoArray.
	 */
	private void addImageToLayout(HashMap<String, String> map,final int position,LinearLayout parentLayout){
		RelativeLayout relativeLayout = new RelativeLayout(mWeakContext.get());
		final Resources resources = getResources();
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, resources.getDimensionPixelSize(R.dimen.horizontal_height));
		params.setMargins(0,0,0,resources.getDimensionPixelSize(R.dimen.detailImageMargin));
		relativeLayout.setLayoutParams(params);
		ImageView imageView = new ImageView(mWeakContext.get());
		RelativeLayout.LayoutParams imageParam = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		imageParam.setMargins(0, 0, 0, resources.getDimensionPixelSize(R.dimen.detailImageMargin));
		imageView.setLayoutParams(imageParam);
		imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
		Picasso.with(mWeakContext.get())
				.load(map.get("url"))
				.config(Bitmap.Config.RGB_565)
				.placeholder(R.drawable.noimage_huge)
				.fit()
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
				RelativeLayout.LayoutParams textParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
				textParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
				textView.setLayoutParams(textParams);
				textView.setBackgroundColor(Color.parseColor("#191919"));
				textView.setTextColor(Color.parseColor("#A0A0A0"));
				textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);textView.setIncludeFontPadding(false);
				textView.setGravity(Gravity.CENTER);
				int padding = resources.getDimensionPixelSize(R.dimen.eight_dp);
				textView.setPadding(padding, padding, padding, padding);
				textView.setText(map.get("desc"));
				relativeLayout.addView(textView);
			}
		}
		parentLayout.addView(relativeLayout);
	}

	/**
	 * Builds a thumbnail for the parsed video ID with an optional caption strip and a centred play
	 * icon. Tapping opens YouTubeActivity only when an ID was found.
	 */
	private void addYouTubeToLayout(HashMap<String,String> map,LinearLayout parentLayout){
		RelativeLayout relativeLayout = new RelativeLayout(mWeakContext.get());
		final Resources resources = getResources();
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, resources.getDimensionPixelSize(R.dimen.horizontal_height));
		params.setMargins(0,0,0,resources.getDimensionPixelSize(R.dimen.detailImageMargin));
		relativeLayout.setLayoutParams(params);relativeLayout.setBackgroundResource(R.drawable.youtube_layout_bg);
		int relativePadding = resources.getDimensionPixelSize(R.dimen.one_dp);
		relativeLayout.setPadding(relativePadding, relativePadding, relativePadding, relativePadding);
		ImageView imageView = new ImageView(mWeakContext.get());
		RelativeLayout.LayoutParams imageParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, resources.getDimensionPixelSize(R.dimen.horizontal_height));
		imageView.setLayoutParams(imageParams);imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

		final String videoId = getYouTubeVideoId(map.get("url"));
		String youtube = String.format("http://img.youtube.com/vi/%s/0.jpg",videoId);
		Picasso.with(mWeakContext.get())
				.load(youtube)
				.config(Bitmap.Config.RGB_565)
				.placeholder(R.drawable.noimage_huge)
				.error(R.drawable.noimage_huge)
				.fit().centerInside()
				.into(imageView);
		relativeLayout.addView(imageView);

		if (map.containsKey("desc")) {
			if (!map.get("desc").equals("")) {
				TextView textView = new TextView(mWeakContext.get());
				RelativeLayout.LayoutParams textParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
				textParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
				textView.setLayoutParams(textParams);
				textView.setBackgroundColor(Color.parseColor("#191919"));
				textView.setTextColor(Color.parseColor("#A0A0A0"));
				textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);textView.setIncludeFontPadding(false);
				textView.setGravity(Gravity.CENTER);
				int padding = resources.getDimensionPixelSize(R.dimen.eight_dp);
				textView.setPadding(padding, padding, padding, padding);
				textView.setText(map.get("desc"));
				relativeLayout.addView(textView);
			}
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
		parentLayout.addView(relativeLayout);
	}

	/**
	 * Uses the "v" query parameter first; for example, a watch URL with v=abc gives "abc". Only
	 * when that is absent does it fall back to the pattern in parseYoutubeVideoId. Null or empty
	 * input returns null.
	 */
	public String getYouTubeVideoId(String video_url) {
		String video_id = null;
		if (video_url != null && video_url.length() > 0) {
			String input = video_url.trim();
			video_id = Uri.parse(input).getQueryParameter("v");
			if (video_id == null) {
				video_id = parseYoutubeVideoId(input);
			}
		}
		return video_id;
	}

	/**
	 * Only strings starting with "http" are tried. Group 7 is the text after a marker such as
	 * "youtu.be/" or "embed/", up to #, & or ?. An 11-character group is taken as is. An
	 * 11-character ID that starts with "v" loses that letter to the optional v? in the pattern,
	 * leaving 10, so the prefix puts it back. Any other length returns null.
	 */
	public String parseYoutubeVideoId(String youtubeUrl) {
		String video_id = null;
		if (youtubeUrl != null && youtubeUrl.trim().length() > 0 && youtubeUrl.trim().startsWith("http")) {
			String expression = "^.*((youtu.be\\/)|(v\\/)|(\\/u\\/w\\/)|(embed\\/)|(watch\\?))\\??v?=?([^#\\&\\?]*).*";
			Pattern pattern = Pattern.compile(expression, Pattern.CASE_INSENSITIVE);
			Matcher matcher = pattern.matcher(youtubeUrl);
			if (matcher.matches()) {
				String groupIndex1 = matcher.group(7);
				if (groupIndex1 != null && groupIndex1.length() == 11) {
					video_id = groupIndex1;
				}

				if (groupIndex1 != null && groupIndex1.length() == 10) {
					video_id = "v" + groupIndex1;
				}
			}
		}
		return video_id;
	}

	/**
	 * Passes the whole photo list and the start index to the viewer. With no photos collected,
	 * tapping does nothing.
	 */
	private void callImageIntent(int position){
		if(mPhotoArray!=null && mPhotoArray.size()>0) {
			Intent intent = new Intent(getActivity(), ImageViewerActivity.class);
			intent.putExtra("photos", mPhotoArray);
			intent.putExtra("position",position);
			startActivity(intent);
		}
	}

	private void toastMessage(String message) {
		Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Maps a raw review score to 0..100 through its square root, five points per whole unit plus
	 * 0-4 for the fraction. Up to a square root of 28: 100 gives 10/2 = 5, so 25, and 50 gives
	 * 3.54, so 15+2 = 17. Above that, the units restart at 14: 1600 gives (40-28)/6 = 2, so 16*5 =
	 * 80. Scores reaching 100 are capped, which first happens at 4096.
	 */
	public int calculateScoreWithPoints(int user_score) {
		double sqrt = Math.sqrt(user_score);
		int val, extra;

		if ((int) Math.floor(sqrt) > 28) {
			double temp = (sqrt - 28) / 6.0;
			val = (int) Math.floor(temp);
			extra = (int) Math.floor((temp - val) * 5);

			val = 14 + val;

		} else {
			double temp = (sqrt / 2);
			val = (int) Math.floor(temp);
			extra = (int) Math.floor((temp - val) * 5);

		}

		int score = (val * 5) + (extra);

		if (100 <= score) {
			score = 100;
		}

		return score;
	}

	/**
	 * Formats an epoch time in milliseconds as a span relative to now, such as "5 minutes ago".
	 */
	private String getDate(Long time) {

		return (String) DateUtils.getRelativeTimeSpanString(time, System.currentTimeMillis(), 0);
	}

	/**
	 * Applies the stored zoom, or the default size when none is stored, to every paragraph view
	 * this fragment has built.
	 */
	public void zoomAllTextViews(){

		float zoomValue = KTAPP.get().zoomValue;

		if(scaleTextView!=null)
		{
			if(zoomValue>0)
			{
				for (int i=0;i<scaleTextView.size();i++){
					scaleTextView.get(i).setTextSize(TypedValue.COMPLEX_UNIT_PX, zoomValue);
				}
			}else{
				for (int i=0;i<scaleTextView.size();i++){
					scaleTextView.get(i).setTextSize(TypedValue.COMPLEX_UNIT_PX, mDefaultTextSize);
				}
			}
		}

	}

	private void showReviewDialog(){

		// A new dialog is built only when none is showing, so repeated taps do not stack dialogs.
		if(mPostDialog==null || !mPostDialog.isShowing()) {
			mPostDialog = new Dialog(getActivity(), android.R.style.Theme_Light_NoTitleBar);
			mPostDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);mPostDialog.setContentView(R.layout.layout_post_review);
			final EditText edittext = (EditText) mPostDialog.findViewById(R.id.edittext);final TextView character_left = (TextView) mPostDialog.findViewById(R.id.character_left);
			ImageView postReview = (ImageView) mPostDialog.findViewById(R.id.post);
			TextWatcher mTextEditorWatcher = new TextWatcher() {
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					// For example, 120 typed characters shows 380 left.
					character_left.setText("Character Left : " + (500 - s.length()));
				}
				public void afterTextChanged(Editable s) {
				}
			};edittext.addTextChangedListener(mTextEditorWatcher);
			postReview.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					if (KTAPP.get().isInternetPresent()) {
						String comments_entered = edittext.getText().toString();
						// Empty input is ignored without a message, and 1 to 49 characters gets a
						// warning. With a user signed in, the review is posted. Otherwise the text
						// is kept in mPostReviewString and the login alert records "postReview",
						// so checkFunction can post it after sign-in. In both cases the dialog
						// closes.
						if (comments_entered.length() > 0) {
							if (comments_entered.length() < 50) {
								toastMessage("Please enter minimum 50 characters in your review. Now you have entered only " + comments_entered.length() + " characters.");
							} else {
								mPostReviewString = comments_entered;
								if(mUser !=null) {
									if(mPostDialog!=null)
										mPostDialog.dismiss();
									postReviews(comments_entered);
								}else {
									showLoginAlert("postReview");
								}
								if(mPostDialog!=null && mPostDialog.isShowing())
									mPostDialog.cancel();
							}
						}
					}else{
						toastMessage("Unable to process the request. Check your internet connection");
					}
				}
			});mPostDialog.getWindow().getAttributes().windowAnimations = R.style.CommentDialogAnimation;
			mPostDialog.show();
		}
	}

	/**
	 * Row 0 is the header built from the details, ratings and hot reviews. Each later row n shows
	 * entry n-1 of the "reviews" array.
	 */
	private class RecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

		private static final int TYPE_HEADER = 1;
		private static final int TYPE_ITEM = 2;

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			RecyclerView.ViewHolder holder = null;
			View v;

			// getItemViewType only returns the two types handled here.
			switch (viewType) {
				case TYPE_HEADER:
					v = LayoutInflater.from(mWeakContext.get()).inflate(R.layout.layout_user_review_header, parent, false);
					holder = new VHHeader(v);
					break;
				case TYPE_ITEM:
					v = LayoutInflater.from(mWeakContext.get()).inflate(R.layout.layout_user_reviews_row, parent, false);
					holder = new VHItem(v);
					break;
			}

			return holder;
		}
		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
			// The header is fully redrawn on every bind, including re-splitting the article text,
			// so any notifyDataSetChanged refreshes it from the current JSON fields.
			int type = getItemViewType(position);
			JSONArray jsonArray = null;
			VHHeader vhHolder;

			switch (type) {
				case TYPE_HEADER:

					if (mMovieDetailObject != null) {
						vhHolder = (VHHeader) holder;
						try {
							if (mMovieDetailObject.has("article")) {
								JSONObject articleObject = mMovieDetailObject.getJSONObject("article");
								// Each credit is rendered as HTML, and a missing or empty value
								// shows "N/A". The "direction" value goes into the view named art.
								if (articleObject.has("script") && !articleObject.getString("script").equals(""))
									vhHolder.script.setText(Html.fromHtml(articleObject.getString("script")));
								else
									vhHolder.script.setText("N/A");
								if (articleObject.has("cast") && !articleObject.getString("cast").equals(""))
									vhHolder.cast.setText(Html.fromHtml(articleObject.getString("cast")));
								else
									vhHolder.cast.setText("N/A");
								if (articleObject.has("music") && !articleObject.getString("music").equals(""))
									vhHolder.music.setText(Html.fromHtml(articleObject.getString("music")));
								else
									vhHolder.music.setText("N/A");
								if (articleObject.has("direction") && !articleObject.getString("direction").equals(""))
									vhHolder.art.setText(Html.fromHtml(articleObject.getString("direction")));
								else
									vhHolder.art.setText("N/A");
								if (articleObject.has("production") && !articleObject.getString("production").equals(""))
									vhHolder.production.setText(Html.fromHtml(articleObject.getString("production")));
								else
									vhHolder.production.setText("N/A");
								splitTextViews(articleObject,vhHolder.detail_linear);
							}

							// The four category bars are only set when overall_rating is present,
							// because they sit inside that check.
							if (mMovieRatingObject != null && mMovieRatingObject.has("average_rating") && !mMovieRatingObject.isNull("average_rating")) {
								try {
									JSONObject average_rating = mMovieRatingObject.getJSONObject("average_rating");

									if (average_rating.has("overall_rating") && !average_rating.isNull("overall_rating")) {
										String overall_rating = average_rating.getString("overall_rating");
										if (overall_rating != null) {
											vhHolder.overrall_ratingtext.setText(overall_rating);
											// An average starting with "0", such as "0" or "0.0",
											// is treated as having no ratings yet.
											if (overall_rating.startsWith("0")) {
												if (vhHolder.rating_text != null)
													vhHolder.rating_text.setText("Be the first to rate!");

											} else {
												if (vhHolder.rating_text != null)
													vhHolder.rating_text.setText("Click here to rate");

											}
										}

										if (average_rating.has("music_rating") && !average_rating.isNull("music_rating")) {
											String music_rating = average_rating.getString("music_rating");
											if (music_rating != null)
												vhHolder.ratingBar_music_main.setRating(Float.valueOf(music_rating));
										}

										if (average_rating.has("direction_rating") && !average_rating.isNull("direction_rating")) {
											String direction_rating = average_rating.getString("direction_rating");
											if (direction_rating != null)
												vhHolder.ratingBar_direction_main.setRating(Float.valueOf(direction_rating));
										}

										if (average_rating.has("cast_rating") && !average_rating.isNull("cast_rating")) {
											String cast_rating = average_rating.getString("cast_rating");
											if (cast_rating != null)
												vhHolder.ratingBar_cast_main.setRating(Float.valueOf(cast_rating));
										}

										if (average_rating.has("script_rating") && !average_rating.isNull("script_rating")) {
											String script_rating = average_rating.getString("script_rating");
											if (script_rating != null)
												vhHolder.ratingBar_script_main.setRating(Float.valueOf(script_rating));
										}
									}
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}

							// The reviews section appears once any review response has been
							// stored. The hot reviews list gets a new adapter on each bind and is
							// expanded to its full height inside the scrolling list.
							if (mMovieReviewObject != null) {
								vhHolder.reviews_section.setVisibility(View.VISIBLE);

								if (mMovieReviewObject.has("hot_reviews") && !mMovieReviewObject.isNull("hot_reviews")) {
									vhHolder.hotreviews_layout.setVisibility(View.VISIBLE);
									JSONArray hotReviewArray = mMovieReviewObject.getJSONArray("hot_reviews");
									HotReviewsAdapter hotReviewAdapter = new HotReviewsAdapter(hotReviewArray);
									vhHolder.hot_reviews_list.setAdapter(hotReviewAdapter);
									vhHolder.hot_reviews_list.setExpanded(true);
								}
							}else{
								vhHolder.reviews_section.setVisibility(View.GONE);
							}

						} catch (JSONException e) {
							e.printStackTrace();
						}

					}
					break;
				case TYPE_ITEM:
					break;
			}

			try {
				if (mMovieReviewObject != null) {
					// The instanceof check keeps the header row out of this block. position - 1
					// turns the adapter row into an index in the reviews array.
					if(holder instanceof  VHItem) {
						VHItem vhItem = (VHItem) holder;
						String user_name = "";int user_score;
						if (mMovieReviewObject.has("reviews")) {
							jsonArray = mMovieReviewObject.getJSONArray("reviews");
							JSONObject commentObj = jsonArray.getJSONObject(position - 1);
							if (commentObj.has("user_name") && !commentObj.isNull("user_name")) {
								user_name = commentObj.getString("user_name");
								if (user_name != null)
									vhItem.username.setText(user_name);
							}

							user_score =0;
							if (commentObj.has("score") && !commentObj.isNull("score"))
								user_score = Integer.valueOf(commentObj.getString("score"));

							// A missing or zero score stays 0, which shows "0" on the orange
							// circle.
							if (user_score > 0)
								user_score = calculateScoreWithPoints(user_score);

							// Colour bands: 30 up to below 60 is yellow, 60 and above is green,
							// and below 30 is orange.
							if (user_score >= 30 && user_score < 60) {
								vhItem.user_score_review.setBackgroundResource(R.drawable.circle_review_yellow);
							} else if (user_score >= 60) {
								vhItem.user_score_review.setBackgroundResource(R.drawable.circle_review_green);
							} else {
								vhItem.user_score_review.setBackgroundResource(R.drawable.circle_review_orange);
							}

							if (user_score > 0)
								vhItem.user_score_review.setText(String.valueOf(user_score));
							else
								vhItem.user_score_review.setText("0");

							String review = "";
							if (commentObj.has("review_id") && !commentObj.isNull("review_id"))
								review = commentObj.getString("review_id");
							// review_id defaults to "" and is captured for the delete dialog.
							final String review_id = review;

							if (commentObj.has("time") && !commentObj.isNull("time")) {
								String time = commentObj.getString("time");
								if (time != null) {
									String time_date = getDate(Long.valueOf(time));
									if (time_date != null)
										vhItem.date.setText(time_date);
								}
							}

							if (commentObj.has("content") && !commentObj.isNull("content")) {
								String content = commentObj.getString("content");
								if (content != null)
									vhItem.reviews.setText(content);
							}

							String comment_count = "0";
							if (commentObj.has("comment_count") && !commentObj.isNull("comment_count"))
								comment_count = commentObj.getString("comment_count");

							vhItem.comment_count_reviews.setText(comment_count);

							// The flag defaults to "true", so a review without it shows no "not
							// approved" badge. Any value other than "true" shows the badge.
							String is_moderated = "true";
							if (commentObj.has("is_moderated") && !commentObj.isNull("is_moderated"))
								is_moderated = commentObj.getString("is_moderated");

							final String moderated = is_moderated;
							if (is_moderated.equals("true")) {
								vhItem.not_approved.setVisibility(View.GONE);
							} else {
								vhItem.not_approved.setVisibility(View.VISIBLE);
							}

							if (commentObj.has("user_id") && !commentObj.isNull("user_id")) {
								String user_id = commentObj.getString("user_id");
								if (user_id != null) {
									// The delete button appears only when the review's user_id
									// equals the signed-in user's sub.
									if (mUser != null && user_id.equals(mUser.getSub())) {
										vhItem.delete_review.setVisibility(View.VISIBLE);
										vhItem.delete_review.setOnClickListener(new View.OnClickListener() {
											@Override
											public void onClick(View v) {
												if (review_id != null) {
													deleteAlert(review_id, moderated);
												}
											}
										});
									} else {
										vhItem.delete_review.setVisibility(View.GONE);
									}
								}
							}
						}

						final JSONArray finalJsonArray = jsonArray;
						final String finalUser_name = user_name;
						// Opens the pager on the full review array at this review's index, passing
						// the article details with it. wasOpened makes onResume reload the list
						// when the user comes back.
						vhItem.frameLayout.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								if (finalJsonArray != null) {
									wasOpened =true;
									Intent intent = new Intent(getActivity(), ReviewPagerActivity.class);
									intent.putExtra("data", finalJsonArray.toString());
									intent.putExtra("position", position - 1);
									intent.putExtra("user", finalUser_name);
									intent.putExtra("titletext",mTitleText);
									intent.putExtra("imageDisplay",mDisplayImage);
									intent.putExtra("releaseDate",mReleaseDateText);
									intent.putExtra("allowComment",mIsAllowComment);
									startActivity(intent);
								}
							}
						});
					}

				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		/**
		 * One row for the header once details have loaded, plus one per loaded review; for
		 * example, details and 5 reviews give 6. A JSON error reports 0 rows.
		 */
		@Override
		public int getItemCount() {
			int count=0;
			try {
				if (mMovieDetailObject != null)
					count++;
				if (mMovieReviewObject != null && mMovieReviewObject.has("reviews"))
					count = count + mMovieReviewObject.getJSONArray("reviews").length();
			} catch (JSONException e) {
				count =0;
			}
			return count;
		}

		@Override
		public int getItemViewType(int position) {
			return position == 0 ? TYPE_HEADER : TYPE_ITEM;
		}

		/**
		 * The fab's visibility is read from mIsAllowComment only when this holder is constructed;
		 * binding does not revisit it. Tapping the bottom panel runs the fragment's onClick.
		 */
		class VHHeader extends RecyclerView.ViewHolder {
			private Button fab;private TextView overrall_ratingtext,rating_text;
			private RatingBar ratingBar_script_main,ratingBar_cast_main,ratingBar_music_main,ratingBar_direction_main;
			private ExpandedListView hot_reviews_list;
			private LinearLayout detail_linear, reviews_section,linear_table,hotreviews_layout,bottom_panel; private TextView script,cast,music,art,production;

			public VHHeader(View itemView) {
				super(itemView);
				reviews_section = (LinearLayout) itemView.findViewById(R.id.reviews_section);detail_linear = (LinearLayout) itemView.findViewById(R.id.detail_linear);
				hotreviews_layout = (LinearLayout) itemView.findViewById(R.id.hotreviews_layout);
				hot_reviews_list = (ExpandedListView) itemView.findViewById(R.id.hot_reviews_list);linear_table = (LinearLayout) itemView.findViewById(R.id.linear_table);
				bottom_panel = (LinearLayout) itemView.findViewById(R.id.bottom_panel);overrall_ratingtext = (TextView) itemView.findViewById(R.id.overralrating_text);
				rating_text = (TextView) itemView.findViewById(R.id.rating_text);bottom_panel.setOnClickListener(UserReviewDetailFragment.this);
				ratingBar_cast_main = (RatingBar) itemView.findViewById(R.id.ratingBar_cast);ratingBar_direction_main = (RatingBar)itemView.findViewById(R.id.ratingBar_direction);
				ratingBar_music_main = (RatingBar)itemView.findViewById(R.id.ratingBar_music);
				ratingBar_script_main = (RatingBar) itemView.findViewById(R.id.ratingBar_script);fab = (Button) itemView.findViewById(R.id.fab);

				if (mIsAllowComment) {
					fab.setVisibility(View.VISIBLE);
					fab.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							showReviewDialog();
						}
					});
				} else {
					fab.setVisibility(View.GONE);
				}

				linear_table.setVisibility(View.VISIBLE);
				script = (TextView) itemView.findViewById(R.id.script);cast = (TextView) itemView.findViewById(R.id.cast);music = (TextView) itemView.findViewById(R.id.music);
				art = (TextView) itemView.findViewById(R.id.art);production = (TextView) itemView.findViewById(R.id.production);
			}
		}

		/**
		 * Caches the views of one review row so binding avoids repeated lookups.
		 */
		class VHItem extends RecyclerView.ViewHolder {
			private TextView username, user_score_review,comment_count_reviews,reviews,date;
			private FrameLayout frameLayout;
			private ImageView delete_review,not_approved;

			public VHItem(View itemView) {
				super(itemView);
				username = (TextView) itemView.findViewById(R.id.username_reviews);date = (TextView) itemView.findViewById(R.id.review_date);user_score_review = (TextView) itemView.findViewById(R.id.user_score_review);
				reviews = (TextView) itemView.findViewById(R.id.reviews_textview);comment_count_reviews = (TextView) itemView.findViewById(R.id.comment_count_reviews);
				not_approved = (ImageView) itemView.findViewById(R.id.not_approved_review);delete_review = (ImageView) itemView.findViewById(R.id.delete_review);
				frameLayout = (FrameLayout) itemView.findViewById(R.id.frame_parent);
			}
		}
	}

	/**
	 * Reuses the confirmation layout with delete texts. Confirming sends the review's id and
	 * moderation flag to deleteReview.
	 */
	private void deleteAlert(final String review_id,final String is_moderated) {
		final Dialog dialog = new Dialog(getActivity(), R.style.MyDialogTheme);
		dialog.setContentView(R.layout.custom_logout);
		TextView textView = (TextView) dialog.findViewById(R.id.textView);textView.setText("Delete Review");
		TextView message = (TextView) dialog.findViewById(R.id.message);message.setText("Do you want to delete the review?");
		Button cancel = (Button) dialog.findViewById(R.id.cancel);cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.cancel();
			}
		});
		Button save = (Button) dialog.findViewById(R.id.save);save.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				deleteReview(review_id,is_moderated);
				dialog.cancel();
			}
		});
		dialog.show();
	}

	/**
	 * Resumes the action recorded by showLoginAlert once WebViewLogin returns. Names other than
	 * the two handled here are ignored.
	 */
	private void checkFunction(String function) {
		if (function.equals("loadYourRatings")) {
			loadRating("getYourRate");
		} else if (function.equals("postReview")) {
			postReviews(mPostReviewString);
		}
	}

	/**
	 * Lists the hot reviews inside the header with the same row layout and binding as the main
	 * list. Here positions index the hot reviews array directly, and a tap opens the pager on that
	 * array.
	 */
	private class HotReviewsAdapter extends BaseAdapter {
		private JSONArray mJsonArray;

		public HotReviewsAdapter(JSONArray arrayData) {
			// A null array leaves mJsonArray null, and getCount then reports 0.
			if (arrayData != null)
				mJsonArray = arrayData;
		}

		public void remove_data() {
			mJsonArray = new JSONArray();
		}

		@Override
		public int getCount() {
			return mJsonArray != null ? mJsonArray.length() : 0;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			// A recycled row reuses the holder stored in its tag. Any exception while binding is
			// printed, and the partly bound row is returned.
			View view = convertView;ViewHolder holder;
			try {
				if (convertView == null) {
					view = getActivity().getLayoutInflater().inflate(R.layout.layout_user_reviews_row, parent, false);
					holder = new ViewHolder(view);view.setTag(holder);
				} else {
					holder = (ViewHolder) view.getTag();
				}

				JSONObject commentObj = mJsonArray.getJSONObject(position);
				String user_name = "";int user_score;
				if (commentObj.has("user_name") && !commentObj.isNull("user_name")) {
					user_name = commentObj.getString("user_name");
					if (user_name != null)
						holder.username.setText(user_name);
				}

				user_score =0;
				if (commentObj.has("score") && !commentObj.isNull("score"))
					user_score = Integer.valueOf(commentObj.getString("score"));

				if (user_score > 0)
					user_score = calculateScoreWithPoints(user_score);

				if (user_score >= 30 && user_score < 60) {
					holder.user_score_review.setBackgroundResource(R.drawable.circle_review_yellow);
				} else if (user_score >= 60) {
					holder.user_score_review.setBackgroundResource(R.drawable.circle_review_green);
				} else {
					holder.user_score_review.setBackgroundResource(R.drawable.circle_review_orange);
				}

				if (user_score > 0)
					holder.user_score_review.setText(String.valueOf(user_score));
				else
					holder.user_score_review.setText("0");

				String review = "";
				if (commentObj.has("review_id") && !commentObj.isNull("review_id"))
					review = commentObj.getString("review_id");
				final String review_id = review;

				if (commentObj.has("time") && !commentObj.isNull("time")) {
					String time = commentObj.getString("time");
					if (time != null) {
						String time_date = getDate(Long.valueOf(time));
						if (time_date != null)
							holder.date.setText(time_date);
					}
				}

				if (commentObj.has("content") && !commentObj.isNull("content")) {
					String content = commentObj.getString("content");
					if (content != null)
						holder.reviews.setText(content);
				}

				String comment_count = "0";
				if (commentObj.has("comment_count") && !commentObj.isNull("comment_count"))
					comment_count = commentObj.getString("comment_count");

				holder.comment_count_reviews.setText(comment_count);

				String is_moderated = "true";
				if (commentObj.has("is_moderated") && !commentObj.isNull("is_moderated"))
					is_moderated = commentObj.getString("is_moderated");

				final String moderated = is_moderated;
				if (is_moderated.equals("true")) {
					holder.not_approved.setVisibility(View.GONE);
				} else {
					holder.not_approved.setVisibility(View.VISIBLE);
				}

				if (commentObj.has("user_id") && !commentObj.isNull("user_id")) {
					String user_id = commentObj.getString("user_id");
					if (user_id != null) {
						if (mUser != null && user_id.equals(mUser.getSub())) {
							holder.delete_review.setVisibility(View.VISIBLE);holder.delete_review.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									if (review_id != null) {
										deleteAlert(review_id, moderated);
									}
								}
							});
						} else {
							holder.delete_review.setVisibility(View.GONE);
						}
					}
				}

				final String finalUser_name = user_name;

				holder.frameLayout.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						if (mJsonArray != null) {
							wasOpened =true;
							Intent intent = new Intent(getActivity(), ReviewPagerActivity.class);
							intent.putExtra("data", mJsonArray.toString());
							intent.putExtra("position", position);
							intent.putExtra("user", finalUser_name);
							intent.putExtra("titletext",mTitleText);
							intent.putExtra("imageDisplay",mDisplayImage);
							intent.putExtra("releaseDate",mReleaseDateText);
							intent.putExtra("allowComment",mIsAllowComment);
							startActivity(intent);
						}
					}
				});

			}catch (Exception e){
				e.printStackTrace();
			}
			return view;
		}

		private class ViewHolder {
			private TextView username, user_score_review,comment_count_reviews,reviews,date;
			private FrameLayout frameLayout;
			private ImageView delete_review,not_approved;

			public ViewHolder(View itemView) {
				username = (TextView) itemView.findViewById(R.id.username_reviews);date = (TextView) itemView.findViewById(R.id.review_date);user_score_review = (TextView) itemView.findViewById(R.id.user_score_review);
				reviews = (TextView) itemView.findViewById(R.id.reviews_textview);comment_count_reviews = (TextView) itemView.findViewById(R.id.comment_count_reviews);not_approved = (ImageView) itemView.findViewById(R.id.not_approved_review);delete_review = (ImageView) itemView.findViewById(R.id.delete_review);
				frameLayout = (FrameLayout) itemView.findViewById(R.id.frame_parent);}
		}
	}

	@Override
	public void onClick(View view) {
		// The rating panel is refused when comments are disabled. isRateViewClicked is set before
		// the auth check and stops a second dialog while one is pending.
		int id = view.getId();
		switch (id) {
			case R.id.fab:
				showReviewDialog();
				break;

			case R.id.ic_action_back:
				// Back closes the host activity rather than popping this fragment.
				getActivity().finish();
				break;

			case R.id.bottom_panel:
				if (mIsAllowComment){
					if(!isRateViewClicked) {
						if (KTAPP.get().isInternetPresent()) {
							isRateViewClicked =true;
							checkAuthBeforeLoadRate();
						} else {
							toastMessage("Unable to process the request. Check your internet connection");
						}
					}
				}else{
					toastMessage("User interaction is not allowed");
				}
				break;

			case R.id.backdrop:
				// Index 0 is the backdrop entry whenever a backdrop image was found.
				callImageIntent(0);
				break;

			default:
				break;
		}
	}

	/**
	 * The user is re-read whatever the request or result code. The action name, if present in the
	 * returned intent, is replayed through checkFunction.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		mUser = KTAPP.get().getCurrentUser();
		if (data != null && data.hasExtra("funtioname") && data.getStringExtra("funtioname") != null) {
			String function = data.getStringExtra("funtioname");
			if (function != null)
				checkFunction(function);
		}
	}

	/**
	 * Multiplies the text size of the most recently built paragraph view by the pinch factor, and
	 * applies the result to all paragraph views only inside the min/max range. For example, 30px ×
	 * 1.1 = 33px lies within 28..48 and is applied. The new size is stored in KTAPP.zoomValue so
	 * paragraph views built later start at it.
	 */
	private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
		public ScaleListener() {
		}

		@Override
		public boolean onScale(ScaleGestureDetector detector) {
			float size = contentTextView.getTextSize();
			float factor = detector.getScaleFactor();
			float product = size * factor;
			if (product >= minTextSize && product <= maxTextSize) {
				for (int i=0;i<scaleTextView.size();i++){
					scaleTextView.get(i).setTextSize(TypedValue.COMPLEX_UNIT_PX, product);
				}
				KTAPP.get().zoomValue=product;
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

	@Override
	public void onDestroy() {
		// Drops the references this fragment holds to views, JSON, dialogs and the adapter. The
		// bus registration was already removed in onStop.
		mWeakContext = null;mMalayalamFont = null;mMovieCode=null;
		if(mPhotoArray!=null) {
			mPhotoArray.clear();
			mPhotoArray = null;
		}
		if(mYouTubeArray!=null) {
			mYouTubeArray.clear();
			mYouTubeArray = null;
		}
		if(scaleTextView!=null) {
			scaleTextView.clear();
			scaleTextView = null;
		}
		scaleGesture=null;mMovieDetailObject=null;mMovieReviewObject=null;mMovieRatingObject=null;
		mDisplayImage=null;mReleaseDateText=null;mTitleText=null;mUser=null;
		mUserRateDialog=null;mPostDialog=null;
		mLayoutManager=null;
		mAppBarLayout=null; mCollapsingToolBar=null;
		mToolBar=null;mAdapter=null;
		mPostReviewString=null;mTracker=null;

		mStickView=null;mRootView=null; mRecyclerView=null;
		mProgressBar=null;mErrorTextView=null;mBG=null; mTitleTextView=null;
		contentTextView=null;
		super.onDestroy();
	}
}
