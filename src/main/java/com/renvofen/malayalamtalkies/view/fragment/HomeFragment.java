/*
 * Builds the home screen through a chain of network requests, where each answer starts the next.
 * The channel feed fills an auto-flipping carousel and a channel list. A token call then supplies
 * headers for the video gallery, whose answer and the review answer put a cover image and title on
 * their channel entries. Only then are the grid and banner shown and districts fetched for a
 * spinner; picking a district loads its movies into a horizontal strip. Each request carries this
 * fragment's TAG and a callback name, and the answers return on the event bus to getAPIResponse,
 * which dispatches on the callback. A failure response shows an error text and no later step runs.
 */
package com.renvofen.malayalamtalkies.view.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.renvofen.malayalamtalkies.KTAPP;
import com.renvofen.malayalamtalkies.R;
import com.renvofen.malayalamtalkies.model.Districts;
import com.renvofen.malayalamtalkies.model.HomeChannel;
import com.renvofen.malayalamtalkies.model.Photo;
import com.renvofen.malayalamtalkies.model.VersionBanner.Advts;
import com.renvofen.malayalamtalkies.model.VersionBanner.ModelVersionBanner;
import com.renvofen.malayalamtalkies.util.FontCache;
import com.renvofen.malayalamtalkies.util.Urls;
import com.renvofen.malayalamtalkies.util.Utils;
import com.renvofen.malayalamtalkies.view.BannerAddWebActvity;
import com.renvofen.malayalamtalkies.view.DetailMoviesActivity;
import com.renvofen.malayalamtalkies.view.PlayingNearYouActivity;
import com.renvofen.malayalamtalkies.view.adapter.HomeAdapter;
import com.renvofen.malayalamtalkies.view.customview.ExpandedGridView;
import com.squareup.otto.Subscribe;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The host activity must implement OnItemClickListener. Channel taps from the carousel, and from
 * the grid adapter through performItemClick, reach it as string maps.
 */
public class HomeFragment extends Fragment implements View.OnClickListener, Observer {

    /**
     * Sent as the "tag" of every request and compared in getAPIResponse to pick this fragment's
     * answers out of everything posted on the shared bus.
     */
    private static String TAG = HomeFragment.class.getSimpleName();
    /**
     * Root view inflated in onCreateView; setSelectedIndicator searches it for indicator bars by
     * id.
     */
    private View view;
    private RelativeLayout parentLayout;
    /**
     * Horizontal strip that holds one tile per movie of the selected district, or a single
     * message.
     */
    private LinearLayout pageLinearLayout;
    private TextView mErrorTextView, district_selected;
    private ProgressBar spinner_progress;
    private RelativeLayout circlePage;
    private Spinner spinner;
    private ExpandedGridView grid;
    /**
     * Banner container, hidden from initialize until setUpChannelGridView decides whether an ad is
     * shown.
     */
    private RelativeLayout mBannerLayout;
    private ImageView mImageviewBanner;
    private ProgressBar mProgressBar,mProgressBarBanner;
    /**
     * Position in mListChannels of the channel named Video Gallery, recorded by
     * addHomeChannelsToList. It stays 0 if the feed has no such channel.
     */
    private int mVideoGalleryIndex;
    /**
     * Position in mListChannels of the User Review channel, recorded the same way as
     * mVideoGalleryIndex.
     */
    private int mYourReviewIndex;
    /**
     * Indicator bar that is currently grey, so the next highlight can turn it back to black.
     */
    private View previousCircle;
    private ViewFlipper viewflipper;
    /**
     * Points at the application rather than the activity; view-building methods return early when
     * it yields null.
     */
    private WeakReference<Context> mWeakContext;
    /**
     * Passed to the grid adapter so that its taps can call performItemClick.
     */
    private WeakReference<HomeFragment> mWeakFragment;
    private Typeface mMalayalamFont;
    /**
     * Flipper caption size in pixels, read in initialize and applied with COMPLEX_UNIT_PX.
     */
    private float mFlipperTextSize;
    private int mFlipperIndicatorWidth;
    private int mFlipperIndicatorHeight;
    private float mFlipperTextPadding;
    /**
     * Today's date as yyyy-MM-dd, set by getDate when the grid is built. When it is set, it is
     * sent as fid with every district movie request.
     */
    private String formattedDate;
    /**
     * Grid channels in feed order, without Home and Playing Near You. The two index fields point
     * into this list.
     */
    private List<HomeChannel> mListChannels;
    private List<Photo> mPhotoList;
    /**
     * Districts parsed from the districts answer; spinner positions index this list directly.
     */
    private List<Districts> mListDistricts;
    private Gson mGson;
    /**
     * Host activity captured in onAttach; it receives every channel tap.
     */
    private OnItemClickListener mListener;
    private KTAPP myApp;
    /**
     * Read from resources in onCreate and used as the pixel width of each movie tile and of its
     * caption box.
     */
    private float spinner_image_height = 0;
    /**
     * Banner model taken from the app in initialize and applied only once the grid is set up.
     */
    private ModelVersionBanner advts;
    /**
     * Codes returned by getDeviceSize and matched in getBannerImage to pick the banner image size.
     */
    int LARGR_DEVICE = 1, SMALL_DEVICE = 2, MEDIUM_DEVICE = 3, XTRA_LARGE = 4;
    /**
     * Filled with the API key and vendor from the token answer and passed to the video gallery
     * request. A repeated token answer overwrites the same keys.
     */
    HashMap<String, String> mHeaders = new HashMap<>();

    public static HomeFragment newInstance() {
        return new HomeFragment();
    }

    /**
     * Stores the host as the tap listener. A host that does not implement OnItemClickListener
     * fails here with a ClassCastException naming it, not later on the first tap.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Activity activity = null;
        if (context instanceof Activity) {
            activity = (Activity) context;
        }
        try {
            mListener = (OnItemClickListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnItemClickListener");
        }
    }

    /**
     * Runs before onCreateView, so the Malayalam font and the tile size are ready when the first
     * answer builds views.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mWeakContext = new WeakReference<Context>(getActivity().getApplication());
        mWeakFragment = new WeakReference<HomeFragment>(this);
        mMalayalamFont = FontCache.get("fonts/NotoSansMalayalam-Regular.ttf", mWeakContext.get());
        spinner_image_height = getResources().getDimension(R.dimen.spinner_image_height);
    }

    /**
     * Inflates the layout, joins the bus, binds views and starts the load chain; each later step
     * is started by the answer to the one before.
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_home, container, false);
        // Registered while the view lives, so a step of the load chain that answers while the
        // screen is stopped still runs, and the chain goes on.
        KTAPP.getBus().register(this);
        // initialize must come before loadHomePageContents, because it finds the progress bar the
        // request shows and creates the lists the answer handlers fill.
        initialize();
        loadHomePageContents();
        return view;
    }

    /** Leaves the bus and the two observables that onCreateView joined. */
    @Override
    public void onDestroyView() {
        KTAPP.getBus().unregister(this);
        myApp.getModelBanner().deleteObserver(this);
        myApp.getPhotoGalleryObserver().deleteObserver(this);
        super.onDestroyView();
    }

    /**
     * Binds the views, joins the banner and photo gallery observables that onDestroyView leaves,
     * reads the flipper dimensions and creates empty channel and district lists.
     */
    private void initialize() {
        myApp = KTAPP.get();
        myApp.getModelBanner().addObserver(this);
        myApp.getPhotoGalleryObserver().addObserver(this);
        advts = myApp.getBannerObserver();
        pageLinearLayout = (LinearLayout) view.findViewById(R.id.horizontalscroll_linear);
        parentLayout = (RelativeLayout) view.findViewById(R.id.rl_parent);
        LinearLayout playing_near = (LinearLayout) view.findViewById(R.id.playing_near);
        playing_near.setOnClickListener(this);
        district_selected = (TextView) view.findViewById(R.id.district_selected);
        spinner_progress = (ProgressBar) view.findViewById(R.id.spinner_progress);
        circlePage = (RelativeLayout) view.findViewById(R.id.circlepage);
        viewflipper = (ViewFlipper) view.findViewById(R.id.viewflipper);
        mImageviewBanner = (ImageView) view.findViewById(R.id.BannerImage);
        mBannerLayout = (RelativeLayout) view.findViewById(R.id.bannerLayout);
        mBannerLayout.setVisibility(View.GONE);
        LinearLayout complete_list = (LinearLayout) view.findViewById(R.id.complete_list);
        complete_list.setOnClickListener(this);
        spinner = (Spinner) view.findViewById(R.id.spinner);
        grid = (ExpandedGridView) view.findViewById(R.id.grid_homepage);
        mErrorTextView = (TextView) view.findViewById(R.id.home_error_text);
        mProgressBar = (ProgressBar) view.findViewById(R.id.progress);
        mProgressBarBanner = (ProgressBar) view.findViewById(R.id.progressBanner);
        mFlipperTextSize = getResources().getDimension(R.dimen.flipper_text);
        mFlipperTextPadding = getResources().getDimension(R.dimen.flipper_text_padding);
        mFlipperIndicatorWidth = getResources().getDimensionPixelSize(R.dimen.flipper_indicator_width);
        mFlipperIndicatorHeight = getResources().getDimensionPixelSize(R.dimen.flipper_indicator_height);
        mListChannels = new ArrayList<HomeChannel>();
        mListDistricts = new ArrayList<Districts>();
        mGson = new Gson();
    }
    /**
     * Shows the banner only when the model has an Advts entry with a description. The image is
     * picked for the screen size. A tap opens the banner web screen only when the ad has a
     * non-empty URL, read at tap time. Any missing piece hides the banner.
     */
    private void loadBannerAd(ModelVersionBanner advts){
        if(advts != null){
            if(advts.getAdvts() != null && advts.getAdvts().getDescription() != null){
                loadBannerImage(getBannerImage(getDeviceSize(), advts.getAdvts()));
                mBannerLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if(!Utils.isSringEmpty(advts.getAdvts().getUrl())) {
                            Intent i = new Intent(getActivity().getApplicationContext(), BannerAddWebActvity.class);
                            startActivity(i);
                        }
                    }
                });
            }else{
            HideBannerLayout();
        }
        }else{
            HideBannerLayout();
        }
    }
    private void HideBannerLayout(){
        mBannerLayout.setVisibility(View.GONE);
    }

    /**
     * Makes the banner and its progress bar visible before loading. The Picasso callback hides the
     * progress bar on success, or the whole banner on error. A null or empty URL, as
     * getBannerImage returns for a size with no image, hides the banner at once.
     */
    private void loadBannerImage(String url) {
        mBannerLayout.setVisibility(View.VISIBLE);
        mProgressBarBanner.setVisibility(View.VISIBLE);
        if(url != null && !url.equals("")) {
            Picasso.with(mWeakContext.get()).load(url).fit().centerCrop().config(Bitmap.Config.RGB_565).into(mImageviewBanner, new Callback() {
                @Override
                public void onSuccess() {
                    mProgressBarBanner.setVisibility(View.GONE);
                }

                @Override
                public void onError() {
                    mBannerLayout.setVisibility(View.GONE);
                    mProgressBarBanner.setVisibility(View.GONE);
                }
            });
        }else{
            mBannerLayout.setVisibility(View.GONE);
        }
    }

    /**
     * First step of the chain: requests the channel feed with callback "channels", which
     * getAPIResponse routes to loadHomePageContents(JSONObject). Nothing is sent when no token
     * header is stored, and any exception is printed and swallowed.
     */
    private void loadHomePageContents() {
        try{
        mProgressBar.setVisibility(View.VISIBLE);
            HashMap<String,Object> data = new HashMap<>();
            data.put("tag", TAG);
            data.put("url", "http://feeds.movieportal.example/content/mm/ml/public-feed-configurations/movies-channels-feeds-configuration/jcr:content/col_top/feed_listing/par/movie_feed_section.feed.movieandroid.json");
            data.put("callback", "channels");
            data.put("code", "home");
            data.put("parentCode", "home");
            data.put("pagenumber", "0");
            data.put("saveToDB", "true");
            data.put("retainDelete", "retain");

            // The stored token header decides whether the request goes out; this step does not
            // fetch a token itself.
            HashMap<String,String> mHeader = KTAPP.get().getTokenHeader(getActivity().getApplicationContext());
        if(!mHeader.isEmpty())
            KTAPP.get().callWithAcccesToken(getActivity().getApplicationContext(), data, mHeader, "custom_object");
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Requests the video gallery once the token answer has filled the headers. An empty map sends
     * nothing. The JSONArray answer returns under callback "videoGallery".
     */
    private void loadVideoGallery(HashMap<String,String> mHeaders){
        mProgressBar.setVisibility(View.VISIBLE);
        String url = Urls.VIDEO_GALLERY;
        // Removes every literal "%d." from the URL template instead of formatting a number into
        // it.
        url = url.replace("%d.","");
        HashMap<String,Object> data = new HashMap<>();
        data.put("tag", TAG);
        data.put("url", url);
        data.put("callback", "videoGallery");
        data.put("code", "videoGallery");
        data.put("parentCode", "videoGallery");
        data.put("pagenumber", "0");
        data.put("saveToDB", "true");
        data.put("retainDelete", "retain");
        if(!mHeaders.isEmpty())
            KTAPP.get().callJSONArrayRequestFromDb(data, mHeaders);
    }

    /**
     * Requests an access token with an Authorization header built by KTAPP.getEncrypt. The answer
     * returns with callback and type "AcessTokenCall", and getAPIResponse then starts the video
     * gallery request. It is only called after the channel feed is parsed, and only when the
     * device is online.
     */
    private void getAuthenticationToken() {
        try {
            HashMap<String, String> mHeader = new HashMap<>();
            mHeader.put("Authorization", KTAPP.get().getEncrypt(getActivity().getApplicationContext()));

            HashMap<String, String> mParam = new HashMap<>();
            mParam.put("device", "android");
            mParam.put("app", "ktMMNews");
            mParam.put("callback", "AcessTokenCall");
            KTAPP.get().getApiAuthToken(mHeader, mParam, getActivity().getApplicationContext(), TAG, "AcessTokenCall");

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Third request of the chain, sent after the gallery answer is handled. It goes through
     * callWithAcccesToken with an empty header map and expects a JSONArray back under
     * "yourReview".
     */
    private void loadYourReview(){
        mProgressBar.setVisibility(View.VISIBLE);
        HashMap<String,Object> data = new HashMap<>();
        data.put("tag", TAG);
        data.put("url", "http://tablet.movieportal.example/keralatalkies/v1/yourReview");
        data.put("callback", "yourReview");
        data.put("code", "yourReview");
        data.put("parentCode", "yourReview");
        data.put("pagenumber", "1");
        data.put("saveToDB", "true");
        data.put("retainDelete", "retain");
        HashMap<String,String> mHeader = new HashMap<>();
        KTAPP.get().callWithAcccesToken(getActivity().getApplicationContext(), data, mHeader, "custom_array");
    }

    /**
     * Requests the district list after the grid is built; the JSONObject answer goes to
     * loadDistricts(JSONObject). As with the channel feed, nothing is sent when no token header is
     * stored.
     */
    private void loadDistricts() {
        mProgressBar.setVisibility(View.VISIBLE);
        HashMap<String,Object> data = new HashMap<>();
        data.put("tag", TAG);
        data.put("url", "http://tablet.movieportal.example/keralatalkies/v1/districts");
        data.put("callback", "districts");
        data.put("code", "districts");
        data.put("parentCode", "districts");
        data.put("pagenumber", "0");
        data.put("saveToDB", "true");
        data.put("retainDelete", "retain");

        HashMap<String,String> mHeader = KTAPP.get().getTokenHeader(getActivity().getApplicationContext());
        if(!mHeader.isEmpty())
            KTAPP.get().callWithAcccesToken(getActivity().getApplicationContext(), data, mHeader, "custom_object");
    }

    /**
     * Called by the spinner each time a district is picked. Offline it sends nothing and leaves
     * the strip progress bar hidden. The answer returns under "movies" and is not saved to the
     * database.
     */
    private void loadMoviesFromDistrict(String disID) {
        String fid = "";
        if (formattedDate != null) fid = "&fid=" + formattedDate;
        if (KTAPP.get().isInternetPresent()) {
            if (spinner_progress != null) spinner_progress.setVisibility(View.VISIBLE);
            // getnew carries SystemClock.elapsedRealtime(), so two requests for the same district
            // get different URLs. Example: district 5 before getDate has run gives fid empty and
            // the query did=5&getnew=<elapsed ms>.
            String url = "http://tablet.movieportal.example/keralatalkies/v1/movies?did=" + disID + fid + "&getnew=" + SystemClock.elapsedRealtime();
            HashMap<String, Object> data = new HashMap<>();
            data.put("tag", TAG);
            data.put("url", url);
            data.put("callback", "movies");
            data.put("saveToDB", "false");
            HashMap<String, String> mHeader = new HashMap<>();
            KTAPP.get().callJSONObjectRequestFromDb(data, mHeader);
        }
    }

    /**
     * Otto delivers every posted response to every registered subscriber. The "tag" check keeps
     * only responses requested with this fragment's TAG, and "callback" picks the handler.
     * Registration lasts from onCreateView to onDestroyView, so responses posted while the view is
     * gone are not received.
     */
    @Subscribe
    public void getAPIResponse(HashMap<String,Object> mResultMap) {
        // Every posted map must have a non-null "tag", because equals is called on it. Maps
        // without "data" are ignored.
        if (mResultMap.get("tag").equals(TAG) && mResultMap.containsKey("data")) {
            Object object = mResultMap.get("data");
            String callBack = (String) mResultMap.get("callback");
            // A VolleyError for any callback ends on the error screen, and no later request of the
            // chain is sent.
            if (object instanceof VolleyError) {
                ErrorAlert();
            } else if (object instanceof JSONObject) {
                switch (callBack) {
                    case "channels":
                        loadHomePageContents((JSONObject) object);
                        break;
                    case "districts":
                        loadDistricts((JSONObject) object);
                        break;
                    case "movies":
                        loadMoviesFromDistrict((JSONObject) object);
                        break;
                    // The token answer is also checked on "type". If the object has no "token",
                    // only the vendor header is set. A missing "vendor" throws JSONException,
                    // which is printed, and the gallery is then not requested.
                    case "AcessTokenCall":
                        if(mResultMap.containsKey("type"))
                        if(mResultMap.get("type").equals("AcessTokenCall")) {
                            JSONObject jsonObject = (JSONObject) object;
                            try {
                                if (jsonObject.has("token") && jsonObject.getString("token") != null)
                                    mHeaders.put("X-MMONLINE-API-KEY", jsonObject.getString("token"));
                                mHeaders.put("X-MMONLINE-API-VENDOR", jsonObject.getString("vendor"));
                                loadVideoGallery(mHeaders);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        break;
                }
            } else if (object instanceof JSONArray) {
                // Array answers go to the gallery or review handler by callback name; any other
                // callback is dropped.
                if (callBack.equals("videoGallery"))
                    loadVideoGallery((JSONArray) object);
                else if (callBack.equals("yourReview"))
                loadYourReview((JSONArray) object);
            }
        }
    }

    /**
     * Hides the progress bar and the whole content layout. It shows a network-failure text while a
     * connection is present, and a no-connection text otherwise.
     */
    private void ErrorAlert() {
        if (KTAPP.get().isInternetPresent()) {
            mProgressBar.setVisibility(View.GONE);
            parentLayout.setVisibility(View.GONE);
            mErrorTextView.setText(R.string.network_failed_alert);
            mErrorTextView.setVisibility(View.VISIBLE);
        } else {
            mProgressBar.setVisibility(View.GONE);
            parentLayout.setVisibility(View.GONE);
            mErrorTextView.setText(R.string.no_connection_alert);
            mErrorTextView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Reads the "home" array and judges each entry twice. A named entry that is none of Video
     * Gallery, Trailers, Playing Near You, User Review or Home becomes a carousel page. An entry
     * not named Home or Playing Near You, or with no channelname at all, becomes a grid channel.
     * Example: [Home, News, Video Gallery, unnamed] gives one carousel page, News, and grid list
     * [News, Video Gallery, unnamed], with mVideoGalleryIndex 1.
     */
    private void loadHomePageContents(JSONObject jsonObject) {
        mProgressBar.setVisibility(View.GONE);
        try {
            JSONArray mMainJSONArray = jsonObject.getJSONArray("home");
            int len = mMainJSONArray.length();
            JSONArray mFilteredJSONArray = new JSONArray();
            for (int i = 0; i < len; i++) {
                JSONObject object = mMainJSONArray.getJSONObject(i);
                if (object.has("channelname"))
                    if (!object.getString("channelname").equalsIgnoreCase("Video Gallery") && !object.getString("channelname").equalsIgnoreCase("Trailers") && !object.getString("channelname").equalsIgnoreCase("Playing Near You") && !object.getString("channelname").equalsIgnoreCase("User Review") && !object.getString("channelname").equalsIgnoreCase("Home")) {
                        mFilteredJSONArray.put(object);
                        addToViewFlipper(object);
                    }

                if (object.has("channelname")) {
                    if (!object.getString("channelname").equalsIgnoreCase("Home") && !object.getString("channelname").equalsIgnoreCase("Playing Near You"))
                        addHomeChannelsToList(object);
                } else {
                    addHomeChannelsToList(object);
                }
            }
            // One indicator bar per carousel page. The bars must exist before setUpViewFlipper
            // highlights the first one.
            createFlipperIndicator(mFilteredJSONArray.length());
            setUpViewFlipper();

            // Offline, the chain stops here: the carousel is shown, but no token, gallery, review,
            // grid or districts follow.
            if (KTAPP.get().isInternetPresent()) getAuthenticationToken();
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Looks only at the first element's "article" list. Articles are checked in order; within each
     * one, mmPosterImg, youTubePosterImg, imgMob and imgWeb are tried in turn, and a value counts
     * only if it is longer than 5 characters. Example: mmPosterImg "" and imgMob "a/b/c.jpg" (9
     * characters) picks imgMob. The image and title found replace those of the Video Gallery
     * entry.
     */
    private void loadVideoGallery(JSONArray jArray) {
        mProgressBar.setVisibility(View.GONE);
        try {
            // An empty array makes getJSONObject(0) throw JSONException, which the catch below
            // prints before the chain goes on.
            if (jArray.getJSONObject(0).has("article")) {
                JSONArray articleArray = jArray.getJSONObject(0).getJSONArray("article");
                if (articleArray != null && articleArray.length() > 0) {
                    int len = articleArray.length();
                    String image = null, title = null;
                    for (int i = 0; i < len; i++) {
                        JSONObject object = articleArray.getJSONObject(i);
                        if (object.has("mmPosterImg") && !object.getString("mmPosterImg").equals("") && object.getString("mmPosterImg").length() > 5) {
                            image = object.getString("mmPosterImg");
                            title = object.getString("title");
                            break;
                        } else if (object.has("youTubePosterImg") && !object.getString("youTubePosterImg").equals("") && object.getString("youTubePosterImg").length() > 5) {
                            image = object.getString("youTubePosterImg");
                            title = object.getString("title");
                            break;

                        } else if (object.has("imgMob") && !object.getString("imgMob").equals("") && object.getString("imgMob").length() > 5) {
                            image = object.getString("imgMob");
                            title = object.getString("title");
                            break;

                        } else if (object.has("imgWeb") && !object.getString("imgWeb").equals("") && object.getString("imgWeb").length() > 5) {
                            image = object.getString("imgWeb");
                            title = object.getString("title");
                            break;
                        }
                    }
                    // Requires at least one channel; the entry updated is the one at
                    // mVideoGalleryIndex.
                    if (image != null && !image.equals("") && image.length() > 5 && mListChannels.size() > 0) {
                        mListChannels.get(mVideoGalleryIndex).setImage(image);
                        mListChannels.get(mVideoGalleryIndex).setTitle(title);
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Called outside the try, so a malformed gallery answer still leads on to the review
        // request.
        loadYourReview();
    }

    /**
     * Same image search as the gallery handler, applied to the User Review entry at
     * mYourReviewIndex. It checks for an empty array first and catches every Exception, so the
     * grid and the districts request follow even when parsing fails.
     */
    private void loadYourReview(JSONArray jArray) {
        mProgressBar.setVisibility(View.GONE);
        try {
            if (jArray.length() > 0 && jArray.getJSONObject(0).has("article")) {
                JSONArray articleArray = jArray.getJSONObject(0).getJSONArray("article");
                if (articleArray != null && articleArray.length() > 0) {
                    int len = articleArray.length();
                    String image = null, title = null;
                    for (int i = 0; i < len; i++) {
                        JSONObject object = articleArray.getJSONObject(i);
                        if (object.has("mmPosterImg") && !object.getString("mmPosterImg").equals("") && object.getString("mmPosterImg").length() > 5) {
                            image = object.getString("mmPosterImg");
                            title = object.getString("title");
                            break;
                        } else if (object.has("youTubePosterImg") && !object.getString("youTubePosterImg").equals("") && object.getString("youTubePosterImg").length() > 5) {
                            image = object.getString("youTubePosterImg");
                            title = object.getString("title");
                            break;

                        } else if (object.has("imgMob") && !object.getString("imgMob").equals("") && object.getString("imgMob").length() > 5) {
                            image = object.getString("imgMob");
                            title = object.getString("title");
                            break;

                        } else if (object.has("imgWeb") && !object.getString("imgWeb").equals("") && object.getString("imgWeb").length() > 5) {
                            image = object.getString("imgWeb");
                            title = object.getString("title");
                            break;
                        }
                    }
                    if (image != null && !image.equals("") && image.length() > 5) {
                        mListChannels.get(mYourReviewIndex).setImage(image);
                        mListChannels.get(mYourReviewIndex).setTitle(title);
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (IndexOutOfBoundsException o) {
            o.printStackTrace();
        }catch (Exception e){

        }
        // The grid is built only now, after both cover images are in place, and the districts
        // request follows it.
        setUpChannelGridView();
        loadDistricts();
    }

    /**
     * Shows the content layout and maps each "district" entry with Gson into a Districts object
     * appended to mListDistricts. The spinner is set up only when at least one district exists. A
     * second districts answer would append rather than replace.
     */
    private void loadDistricts(JSONObject jsonObject) {
        mProgressBar.setVisibility(View.GONE);
        parentLayout.setVisibility(View.VISIBLE);
        try {
            if (jsonObject.has("district")) {
                JSONArray jsonArray = jsonObject.getJSONArray("district");
                int len = jsonArray.length();
                Districts districts;
                for (int i = 0; i < len; i++) {
                    districts = mGson.fromJson(jsonArray.getJSONObject(i).toString(), Districts.class);
                    mListDistricts.add(districts);
                }
                if (mListDistricts.size() > 0) setUpDistrictSpinner();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Hides the strip progress bar first, so it clears on every outcome. A non-empty "data" array
     * becomes tiles, an empty one a fixed message, and an "error" object shows its message. An
     * answer with neither key leaves the strip empty.
     */
    private void loadMoviesFromDistrict(JSONObject jsonObject) {
        if (spinner_progress != null) spinner_progress.setVisibility(View.GONE);
        if (jsonObject == null || mWeakContext.get() == null) return;
        try {
            if (jsonObject.has("data")) {
                JSONArray arrayData = jsonObject.getJSONArray("data");
                if (arrayData != null && arrayData.length() > 0) {
                    createHorizontalScroll(arrayData);
                } else {
                    emptyHorizontalScroll("No movies available today");
                }
            } else if (jsonObject.has("error")) {
                emptyHorizontalScroll(jsonObject.getJSONObject("error").getString("message"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds one carousel page: a full-size image with a two-line caption along its bottom. The
     * feed's code and channelname are kept as view tags and sent to the listener on tap with
     * wantToOpen "true". A missing or empty image URL loads the placeholder drawable.
     */
    private void addToViewFlipper(JSONObject object) {
        try {
            if (mWeakContext.get() != null) {
                RelativeLayout relative = new RelativeLayout(mWeakContext.get());
                ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                relative.setLayoutParams(params);
                ImageView image = new ImageView(mWeakContext.get());

                RelativeLayout.LayoutParams imageParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                image.setLayoutParams(imageParams);

                if (object.has("code")) relative.setTag(R.id.channel_code, object.get("code"));
                if (object.has("channelname")) relative.setTag(R.id.channel_name, object.get("channelname"));

                image.setScaleType(ImageView.ScaleType.CENTER_CROP);

                if (object.has("image"))
                    if (object.getString("image") != null && !object.getString("image").equals("")) {
                        Picasso.with(mWeakContext.get())
                                .load(object.getString("image"))
                                .config(Bitmap.Config.RGB_565).placeholder(R.drawable.noimage_huge)
                                .error(R.drawable.noimage_huge).fit().centerCrop()
                                .into(image);
                    } else {
                        Picasso.with(mWeakContext.get())
                                .load(R.drawable.noimage_huge)
                                .config(Bitmap.Config.RGB_565).noPlaceholder()
                                .fit().centerCrop()
                                .into(image);
                    }
                else {
                    Picasso.with(mWeakContext.get())
                            .load(R.drawable.noimage_huge)
                            .config(Bitmap.Config.RGB_565).noPlaceholder()
                            .fit().centerCrop()
                            .into(image);
                }
                relative.addView(image);

                TextView text = new TextView(mWeakContext.get());
                RelativeLayout.LayoutParams textParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                textParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                text.setBackgroundColor(Color.parseColor("#80000000"));
                text.setGravity(Gravity.CENTER);
                text.setTextSize(TypedValue.COMPLEX_UNIT_PX, mFlipperTextSize);
                text.setLines(2);
                text.setTextColor(Color.WHITE);
                text.setPadding((int) mFlipperTextPadding, (int) mFlipperTextPadding, (int) mFlipperTextPadding, (int) mFlipperTextPadding);
                text.setTypeface(mMalayalamFont);
                text.setIncludeFontPadding(false);
                text.setLayoutParams(textParams);
                // Titles are run through Html.fromHtml, so markup or entities in them are rendered
                // rather than shown as text.
                if (object.has("title")) text.setText(Html.fromHtml(object.get("title").toString()));
                relative.addView(text);
                relative.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        HashMap<String, String> map = new HashMap<String, String>();
                        map.put("channel_code", (String) relative.getTag(R.id.channel_code));
                        map.put("channel_name", (String) relative.getTag(R.id.channel_name));
                        map.put("wantToOpen", "true");
                        mListener.onItemClick(map);
                    }
                });
                viewflipper.addView(relative);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Adds num black bars in a row to circlePage. Bar i gets id i+1 and sits right of the bar with
     * id i, so ids 1..num match flipper children 0..num-1 as setSelectedIndicator expects.
     * Example: num 3 gives ids 1, 2 and 3, each right of the one before.
     */
    private void createFlipperIndicator(int num) {
        if (mWeakContext.get() == null || circlePage == null) return;
        for (int i = 0; i < num; i++) {
            View newButton = new View(mWeakContext.get());
            newButton.setId(i + 1);
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(mFlipperIndicatorWidth, mFlipperIndicatorHeight);
            lp.addRule(RelativeLayout.CENTER_VERTICAL);
            // The 15 right margin is in raw pixels and is not scaled for screen density.
            lp.setMargins(0, 0, 15, 0);
            newButton.setBackgroundColor(Color.BLACK);
            // The first bar has no RIGHT_OF rule and anchors the row at the left.
            if (i > 0) lp.addRule(RelativeLayout.RIGHT_OF, i);
            circlePage.addView(newButton, lp);
        }
    }

    /**
     * Finds the bar for the shown page by id displayedChild + 1 and greys it, after turning the
     * previous bar back to black. When no view has that id, as with no pages, nothing is
     * highlighted and previousCircle becomes null.
     */
    private void setSelectedIndicator() {
        if (previousCircle != null) previousCircle.setBackgroundColor(Color.BLACK);
        View button = view.findViewById(viewflipper.getDisplayedChild() + 1);
        if (button != null) button.setBackgroundColor(Color.parseColor("#AAA8A9"));
        previousCircle = button;
    }

    /**
     * Shows page 0, highlights its bar and starts flipping every 3000 ms with slide animations.
     * The highlight moves in onAnimationStart of the in-animation, so the bar changes as the next
     * page starts sliding in.
     */
    private void setUpViewFlipper() {
        if (mWeakContext.get() == null) return;
        viewflipper.setDisplayedChild(0);
        setSelectedIndicator();
        viewflipper.startFlipping();
        viewflipper.setFlipInterval(3000);
        viewflipper.setInAnimation(mWeakContext.get(), R.anim.in_from_right);
        viewflipper.setOutAnimation(mWeakContext.get(), R.anim.out_to_left);
        viewflipper.getInAnimation().setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                setSelectedIndicator();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
            }
        });
    }

    /**
     * Maps the entry with Gson to a HomeChannel and appends it. For Video Gallery or User Review
     * it records the new entry's index, so that the later gallery and review answers update that
     * entry. If a name appears twice, the last occurrence wins.
     */
    private void addHomeChannelsToList(JSONObject object) {
        try {
            HomeChannel homeChannel = mGson.fromJson(object.toString(), HomeChannel.class);
            mListChannels.add(homeChannel);
            if (object.has("channelname") && object.getString("channelname").equalsIgnoreCase("Video Gallery")) {
                mVideoGalleryIndex = mListChannels.size() - 1;
            }else if(object.has("channelname") && object.getString("channelname").equalsIgnoreCase("User Review")) {
                mYourReviewIndex = mListChannels.size() - 1;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Publishes the channel list to the app and the photo model, then binds the grid adapter with
     * this fragment so adapter taps reach performItemClick. getDate runs here and sets the fid
     * used by later movie requests; the banner decision comes last.
     */
    private void setUpChannelGridView() {
        KTAPP.get().setHomeList(mListChannels);
        setPhotoList(mListChannels);
        HomeAdapter mAdapter = new HomeAdapter(mWeakContext.get(), mListChannels, mWeakFragment.get());
        grid.setAdapter(mAdapter);
        getDate();
        if(advts != null) {
            loadBannerAd(advts);
        }else{
        HideBannerLayout();
        }
    }

    /**
     * Takes the photos of the first untitled channel that has a photo list; untitled channels
     * without photos are skipped. When none match, the empty list is published. The result goes to
     * the photo gallery observable.
     */
    private void setPhotoList(List<HomeChannel> mListChannels) {
        mPhotoList = new ArrayList<Photo>();
        if (mListChannels != null) {
            for (HomeChannel channel : mListChannels) {
                if (channel.getTitle() == null) {
                    if (channel.getPhotos() != null) {
                        mPhotoList = channel.getPhotos();
                        break;
                    }
                }
            }
            myApp.getPhotoGalleryObserver().setPhotos(mPhotoList);
        }
    }

    /**
     * Formats today twice in the default locale: yyyy-MM-dd into formattedDate for requests, and
     * dd-MMM-yyyy into the district_selected text view.
     */
    private void getDate() {//get current Date
        Calendar c = Calendar.getInstance();
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        formattedDate = df.format(c.getTime());
        SimpleDateFormat date = new SimpleDateFormat("dd-MMM-yyyy", Locale.getDefault());
        String currentDate = date.format(c.getTime());
        if (district_selected != null) district_selected.setText(currentDate);
    }

    /**
     * Spinner rows are the district names in list order, so a selected position indexes
     * mListDistricts directly. Spinner reports its first selection on layout, which loads the
     * first district's movies without a tap.
     */
    private void setUpDistrictSpinner() {
        List<String> list = new ArrayList<String>();
        int size = mListDistricts.size();
        if (size > 0) for (int i = 0; i < size; i++) list.add(mListDistricts.get(i).getName());
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(mWeakContext.get(), R.layout.spinner_text, list);
        dataAdapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(dataAdapter);
        spinnerClickListener();
    }

    private void spinnerClickListener() {
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View selectedView, int position, long id) {
                if (mWeakContext.get() != null) {
                    // The strip is cleared before each request, so tiles of the previous district
                    // never mix with the new ones.
                    if (pageLinearLayout != null) pageLinearLayout.removeAllViewsInLayout();
                    String selectedID = String.valueOf(mListDistricts.get(position).getId());
                    loadMoviesFromDistrict(selectedID);
                }
            }

            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    /**
     * Adds one tile per movie to the strip: a poster with a dark caption box at the bottom holding
     * the title and language. Missing or null fields become empty strings, and an empty image
     * loads the placeholder. A JSONException in one entry skips only that tile.
     */
    private void createHorizontalScroll(final JSONArray data) {
        if (mWeakContext.get() == null) return;
        for (int i = 0; i < data.length(); i++) {
            try {
                JSONObject obj = data.getJSONObject(i);
                String image = "";
                if (obj.has("image") && !obj.isNull("image")) {
                    image = obj.getString("image");
                }
                String movieTitle = "";
                if (obj.has("movieTitle") && !obj.isNull("movieTitle")) {
                    movieTitle = obj.getString("movieTitle");
                }
                String language = "";
                if (obj.has("language") && !obj.isNull("language")) {
                    language = obj.getString("language");
                }

                RelativeLayout linear = new RelativeLayout(mWeakContext.get());
                LinearLayout.LayoutParams layoutParamsParent = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);

                ImageView imageview = new ImageView(mWeakContext.get());
                imageview.setBackgroundColor(Color.parseColor("#200a23"));
                RelativeLayout.LayoutParams layoutParamsImage = new RelativeLayout.LayoutParams((int) spinner_image_height, ViewGroup.LayoutParams.MATCH_PARENT);
                imageview.setScaleType(ImageView.ScaleType.FIT_CENTER);
                imageview.setAdjustViewBounds(true);
                if (image == null || image.equals("")) {
                    Picasso.with(mWeakContext.get())
                            .load(R.drawable.noimage_huge)
                            .config(Bitmap.Config.RGB_565).noPlaceholder()
                            .fit().centerCrop()
                            .into(imageview);
                } else {
                    Picasso.with(mWeakContext.get())
                            .load(image)
                            .config(Bitmap.Config.RGB_565).placeholder(R.drawable.noimage_huge)
                            .error(R.drawable.noimage_huge)
                            .fit().centerCrop()
                            .into(imageview);
                }
                linear.addView(imageview, layoutParamsImage);
                linear.setBackgroundResource(android.R.drawable.dialog_holo_light_frame);
                LinearLayout linearChild = new LinearLayout(mWeakContext.get());//root layout-->linear
                // Padding values are raw pixels and are not scaled for screen density.
                linearChild.setPadding(5, 8, 5, 8);
                linearChild.setOrientation(LinearLayout.VERTICAL);
                RelativeLayout.LayoutParams layoutParamschild = new RelativeLayout.LayoutParams((int) spinner_image_height, ViewGroup.LayoutParams.WRAP_CONTENT);
                layoutParamschild.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                linearChild.setBackgroundColor(Color.parseColor("#90000000"));

                TextView textviewTop = new TextView(mWeakContext.get());
                LinearLayout.LayoutParams layoutParamstext_top;
                layoutParamstext_top = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                textviewTop.setText(movieTitle);
                textviewTop.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                textviewTop.setGravity(Gravity.CENTER);
                textviewTop.setTextColor(Color.WHITE);
                layoutParamstext_top.gravity = Gravity.CENTER;
                linearChild.addView(textviewTop, layoutParamstext_top);

                TextView textViewBottom = new TextView(mWeakContext.get());
                LinearLayout.LayoutParams layoutParamstext_bottom;
                textViewBottom.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
                layoutParamstext_bottom = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

                textViewBottom.setText(language);
                layoutParamstext_bottom.gravity = Gravity.CENTER;
                textViewBottom.setTextColor(Color.parseColor("#EFEFEF"));
                textViewBottom.setGravity(Gravity.CENTER_HORIZONTAL);
                linearChild.addView(textViewBottom, layoutParamstext_bottom);
                linear.addView(linearChild, layoutParamschild);//root
                // Tapping tile i opens DetailMoviesActivity with the whole movie array as a JSON
                // string and position i, so the detail screen gets the full list and the entry
                // that was tapped.
                final int finalI = i;
                linear.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(mWeakContext.get(),
                                DetailMoviesActivity.class);
                        Bundle args = new Bundle();
                        args.putString("data", data.toString());
                        args.putString("channelclicked", "movies");
                        args.putInt("position", finalI);
                        intent.putExtras(args);
                        startActivity(intent);
                    }
                });
                pageLinearLayout.addView(linear, layoutParamsParent);

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Fills the strip with a single centred message, such as the server's error text or the
     * no-movies notice.
     */
    private void emptyHorizontalScroll(String message) {
        if (mWeakContext.get() == null) return;
        try {
            TextView textViewTop = new TextView(mWeakContext.get());
            LinearLayout.LayoutParams layoutParamstext_top;
            layoutParamstext_top = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            textViewTop.setText(message);
            textViewTop.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            textViewTop.setGravity(Gravity.CENTER);
            textViewTop.setTextColor(Color.WHITE);
            layoutParamstext_top.gravity = Gravity.CENTER;
            pageLinearLayout.addView(textViewTop, layoutParamstext_top);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Called by the grid adapter. A "photos" tap sends channel_name "photos" and the photo
     * position; any other type sends the channel's code and name. wantToOpen goes as "true" or
     * "false", and type must not be null.
     */
    public void performItemClick(HomeChannel homeChannel, boolean wantToOpen, String type, int position) {
        HashMap<String, String> map = new HashMap<String, String>();
        if (type.equals("photos")) {
            map.put("channel_name", "photos");
            map.put("position", String.valueOf(position));
        } else {
            map.put("channel_code", homeChannel.getCode());
            map.put("channel_name", homeChannel.getChannelname());
        }
        map.put("wantToOpen", String.valueOf(wantToOpen));
        mListener.onItemClick(map);
    }

    /**
     * Both links open PlayingNearYouActivity; complete_list differs only by adding the secondTab
     * extra.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.playing_near:
                Intent intent = new Intent(getActivity(), PlayingNearYouActivity.class);
                startActivity(intent);
                break;
            case R.id.complete_list:
                Intent intent1 = new Intent(getActivity(), PlayingNearYouActivity.class);
                intent1.putExtra("secondTab", "secondTab");
                startActivity(intent1);
                break;
        }
    }

    /**
     * Map keys sent are channel_code, channel_name and wantToOpen, or for photos channel_name,
     * position and wantToOpen.
     */
    public interface OnItemClickListener {
        void onItemClick(HashMap<String, String> map);
    }

    /**
     * The fragment observes from initialize() until onDestroyView, but ignores every notification.
     */
    @Override
    public void update(Observable observable, Object o){
    }

    /**
     * Drops the views, lists and listener after onDestroyView has already left the bus and
     * observables. The carousel pages are removed while viewflipper is still set, and both lists
     * are cleared before their fields are nulled.
     */
    @Override
    public void onDestroy() {
        this.mWeakContext = null;
        this.mWeakFragment = null;
        this.view = null;
        this.parentLayout = null;
        this.pageLinearLayout = null;
        this.mErrorTextView = null;
        this.district_selected = null;
        this.spinner_progress = null;
        this.circlePage = null;
        this.spinner = null;
        this.grid = null;
        this.mProgressBar = null;
        this.previousCircle = null;
        viewflipper.removeAllViews();
        this.viewflipper = null;
        this.mMalayalamFont = null;
        this.formattedDate = null;
        mListChannels.clear();
        this.mListChannels = null;
        mListDistricts.clear();
        this.mListDistricts = null;
        this.mGson = null;
        this.mListener = null;
        super.onDestroy();
    }
    /**
     * Masks screenLayout to its size bits: large gives LARGR_DEVICE, normal MEDIUM_DEVICE and
     * small SMALL_DEVICE. Anything else, including xlarge and undefined, gives XTRA_LARGE.
     */
    private int getDeviceSize() {
        return ((getResources().getConfiguration().screenLayout &
                Configuration.SCREENLAYOUT_SIZE_MASK) ==
                Configuration.SCREENLAYOUT_SIZE_LARGE) ? LARGR_DEVICE : (getResources().getConfiguration().screenLayout &
                Configuration.SCREENLAYOUT_SIZE_MASK) ==
                Configuration.SCREENLAYOUT_SIZE_NORMAL ? MEDIUM_DEVICE : (getResources().getConfiguration().screenLayout &
                Configuration.SCREENLAYOUT_SIZE_MASK) ==
                Configuration.SCREENLAYOUT_SIZE_SMALL ? SMALL_DEVICE : XTRA_LARGE;

    }

    /**
     * Returns the ad image for the size code: large, medium or small, and the tablet image for
     * every other code. It returns null when that size has no image, and loadBannerImage then
     * hides the banner.
     */
    private String getBannerImage(int devcie, Advts advts) {
        if (devcie == LARGR_DEVICE) {
            if (advts.getImgLarge() != null) {
                return advts.getImgLarge();
            }
        } else if (devcie == MEDIUM_DEVICE) {
            if (advts.getImgMedium() != null) {
                return advts.getImgMedium();
            }
        } else if (devcie == SMALL_DEVICE) {
            if (advts.getImgSmall() != null) {
                return advts.getImgSmall();
            }
        } else {
            if (advts.getImgTablet() != null) {
                return advts.getImgTablet();
            }
        }
        return null;
    }
}
