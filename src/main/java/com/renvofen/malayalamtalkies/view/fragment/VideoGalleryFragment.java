/*
 * Shows a paged grid of video articles and plays the one the user picks. On view creation it asks
 * KTAPP for an access token; the token response arrives on the Otto bus at getAPIResponse, which
 * fills mHeaders and requests the first feed page. Feed responses come back through the same
 * handler and are routed by their "callback" value: they fill, extend or replace mListMovies,
 * which the VideoAdapter displays. Scrolling to the end fetches further pages using the same
 * mHeaders. A tap either resolves a hosted video URL for PlayerVideoActivity or extracts a YouTube
 * id for YouTubeActivity.
 */
package com.renvofen.malayalamtalkies.view.fragment;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.renvofen.malayalamtalkies.KTAPP;
import com.renvofen.malayalamtalkies.R;
import com.renvofen.malayalamtalkies.model.Movie;
import com.renvofen.malayalamtalkies.view.PlayerVideoActivity;
import com.renvofen.malayalamtalkies.view.YouTubeActivity;
import com.renvofen.malayalamtalkies.view.adapter.VideoAdapter;
import com.renvofen.malayalamtalkies.view.customview.CollectionView;
import com.squareup.otto.Subscribe;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VideoGalleryFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {
    private static final String TAG = "VideoGalleryFragment";
    private VideoAdapter mAdapter;
    private CollectionView mGridView;
    private TextView mErrorText, mLoadMore;
    private Dialog mProgressDialog;
    private String mVideoUrl, token, vendor;
    /**
     * Holds the application context rather than the activity. The adapter, toasts and animations
     * all read it through get().
     */
    private WeakReference<Context> mWeakContext;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private View mView;
    private Gson mGson;
    /**
     * mArticleCount is the feed's "totalPages" value. mListCount is the item total at the last
     * load-more request, so the same list end does not trigger a second request.
     */
    private int mArticleCount, mListCount;
    /**
     * Number of the last page requested by scrolling. It starts at 1, so the first load-more
     * increments it and fetches page 2.
     */
    private int mPageScrolled = 1;
    /**
     * Auth headers filled from the token response. Every feed request reuses them, and
     * loadVideoGalley sends nothing while this map is empty.
     */
    HashMap<String, String> mHeaders = new HashMap<>();;
    private List<Movie> mListMovies;
    private static final String KEY_WANT_TO_OPEN = "wantToOpen";
    /**
     * When true, the first video plays automatically as soon as the first page arrives.
     */
    private boolean mWantToOpen;
    /**
     * Page number for the first gallery load after a token arrives. Page 0 maps to the feed URL
     * without a page number.
     */
    private int scrolledCount = 0;

    /**
     * Creates the fragment with its auto-play flag stored in the arguments, so the flag is still
     * there when the fragment is rebuilt.
     */
    public static VideoGalleryFragment newInstance(boolean wantToOpen) {
        VideoGalleryFragment fragment = new VideoGalleryFragment();
        Bundle args = new Bundle();
        args.putBoolean(KEY_WANT_TO_OPEN, wantToOpen);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needs an attached activity, which onCreate guarantees. The application context outlives
        // the activity, so keeping it does not hold on to the activity.
        mWeakContext = new WeakReference(getActivity().getApplication());
        Bundle bundle = getArguments();
        if (bundle != null && bundle.containsKey(KEY_WANT_TO_OPEN))
            mWantToOpen = bundle.getBoolean(KEY_WANT_TO_OPEN);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.fragment_main, container, false);
        initialize();
        setUpGridView();
       getAuthenticationToken();
        return mView;
    }
	
	/**
	 * Shows the blocking progress dialog and starts the token request. The reply goes to
	 * getAPIResponse with type "AcessTokenCall", which then loads the gallery. Any exception
	 * thrown while building the request is only printed, which leaves the dialog showing.
	 */
	private void getAuthenticationToken(){
        
    	showProgressDialog(true);
    	
			try {
				
				HashMap<String, String> mHeader = new HashMap<String, String>(); 
		        
				// The Authorization value comes from KTAPP.getEncrypt, based on the application
				// context.
				mHeader.put("Authorization",KTAPP.getEncrypt(getActivity().getApplicationContext()));
				
				HashMap<String, String> mParam = new HashMap<String, String>();
				mParam.put("device","android");
				mParam.put("app", "YOUR_APP_ID");
				mParam.put("callback", "AcessTokenCall");
				
				KTAPP.get().getApiAuthToken(mHeader , mParam , getActivity().getApplicationContext(),TAG , "AcessTokenCall");
			} catch (Exception e) {
				e.printStackTrace();
			}
       
			}
			
	
	/**
	 * Asks for the key that is later appended to mVideoUrl. The reply reaches getAPIResponse with
	 * callback "videoUrl", and loadVideoUrl(JSONObject) finishes the job. mVideoUrl must already
	 * be set, which playClickedVideo does before calling this.
	 */
	private void loadVideoUrl() {
    	/* Show progress Bar */
        showProgressDialog(true);
    	HashMap<String, Object> data = new HashMap<>();
        data.put("url", "http://mobile.videonews.example/v3/videos/getUrl/1?lang=eng");
        data.put("tag", TAG);
        data.put("callback","videoUrl");
        KTAPP.get().callVideoUrl(data);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registering in onResume and unregistering in onPause means bus responses reach this
        // fragment only while it is resumed.
        KTAPP.getBus().register(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        KTAPP.getBus().unregister(this);
    }

    private void initialize() {
        mGridView = (CollectionView) mView.findViewById(R.id.grid);
        setGridListeners();
        mSwipeRefreshLayout = (SwipeRefreshLayout) mView.findViewById(R.id.swipelayout);
        mSwipeRefreshLayout.setColorSchemeResources(R.color.blue, R.color.orange, R.color.blue, R.color.orange);
        mSwipeRefreshLayout.setOnRefreshListener(this);
        mErrorText = (TextView) mView.findViewById(R.id.error_text);
        mListMovies = new ArrayList<>();
        mGson = new Gson();
    }

    private void setGridListeners() {
        mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                playClickedVideo(position);
            }
        });

        mGridView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

                // Paging applies only when the feed reports more than one page. Example:
                // totalPages 3, the first bottom reach with 20 items requests page 2 and sets
                // mListCount to 20. Further scroll callbacks with 20 items do nothing. A later
                // bottom reach with more items requests page 3. After that, mPageScrolled is 3, no
                // longer below 3, so paging stops.
                if (mArticleCount > 1) {
                    if ((firstVisibleItem + visibleItemCount) == totalItemCount && mListCount != totalItemCount) {
                        if (mPageScrolled < mArticleCount) {
                            if (KTAPP.get().isInternetPresent()) {
                                mPageScrolled++;
                                // The next page is added below the list with the headers of the
                                // last token response.
                                loadVideoGalley("videoMore", mPageScrolled, mHeaders);
                                mListCount = totalItemCount;
                            }

                        }
                    }
                }


            }
        });
    }

    /**
     * Builds the feed URL for pageNum and queues the request through KTAPP with the callback name.
     * "video" shows the full-screen dialog, while any other callback shows the load-more banner at
     * the bottom.
     */
    private void loadVideoGalley(String callBack , int pageNum , HashMap<String, String> mHeaders) {
        if (callBack.equals("video"))
            showProgressDialog(true);
        else
            showLoadMoreText(true);
        HashMap<String, Object> data = new HashMap<>();
        String URL = "http://feeds.videonews.example/videos/jcr:content/col_top/feed_listing/par/feed_section/par/feed_sub_section_5.feed.%d.json";
        // Page 0 drops the "%d." segment, giving ".../feed_sub_section_5.feed.json". Page 2 gives
        // ".../feed_sub_section_5.feed.2.json".
        if(pageNum == 0) {
                URL = URL.replace("%d.", "");
        }
        else {
                URL = String.format(URL, pageNum);
        }
        data.put("tag", TAG);
        data.put("url", URL);
        data.put("callback", callBack);
        data.put("code", "videoGallery");
        data.put("parentCode", "videoGallery");
        data.put("pagenumber", String.valueOf(pageNum));
        data.put("saveToDB", "true");
        data.put("retainDelete", "retain");
        // Without auth headers no request is sent, so the dialog or banner shown above stays
        // visible.
        if (!mHeaders.isEmpty())
            KTAPP.get().callJSONArrayRequestFromDb(data,mHeaders);
    }

    /**
     * Chooses the message by connectivity: a network failure message when online, a no-connection
     * message when offline.
     */
    private void ErrorAlert() {
        if (KTAPP.get().isInternetPresent()) {
            mErrorText.setText(R.string.network_failed_alert);
            mErrorText.setVisibility(View.VISIBLE);
        } else {
            mErrorText.setText(R.string.no_connection_alert);
            mErrorText.setVisibility(View.VISIBLE);
        }
    }
    @SuppressWarnings("unused")
    @Subscribe
    public void getAPIResponse(HashMap<String, Object> mResultMap) {
        try {
            if (mResultMap.get("tag").equals(TAG)) {
                // Any response for this fragment ends the pull-to-refresh spinner, whether it
                // succeeded or failed.
                mSwipeRefreshLayout.setRefreshing(false);
                if (mResultMap.containsKey("data")) {

                    Object object = mResultMap.get("data");
                    String callBack = (String) mResultMap.get("callback");

                    if (object instanceof VolleyError) {
                        ErrorAlert();
                        showProgressDialog(false);

                        // ErrorAlert has already run above, so the "video" case only shows the
                        // same text again. A failed "videoUrl" lookup additionally shows a toast.
                        if (callBack.equals("video"))
                            ErrorAlert();
                        else if (callBack.equals("videoUrl"))
                            showToast("There is a problem while playing, please try later");
                    } 
                    else if(mResultMap.containsKey("type") && mResultMap.get("type").equals("AcessTokenCall")){
                    	
                    	 // Assumes the token reply is a JSONObject. Any other type throws
                    	 // ClassCastException, which the outer catch handles.
                    	 JSONObject jsonObject = (JSONObject) object;
                    	 
                    	 try {
							 if (jsonObject.has("token") && jsonObject.getString("token") !=null) {
								 mHeaders.put("X-MMONLINE-API-KEY", jsonObject.getString("token"));
							 }
							 // getString throws JSONException when "vendor" is absent. Execution
							 // then jumps to the catch, so the gallery load below is skipped.
							 mHeaders.put("X-MMONLINE-API-VENDOR",jsonObject.getString("vendor"));
							// scrolledCount is 0 unless something changes it, so the first load
							// uses the URL without a page number.
							loadVideoGalley("video",scrolledCount, mHeaders);
							
						} catch (JSONException e) {
							e.printStackTrace();
						}
                    } 
                    else if (object  instanceof JSONArray) {

                        // Maps the callback name to a case: "video" is 0 (fill the list),
                        // "videoMore" is 1 (append), "refresh" is 2 (replace). An unknown name
                        // stays -1 and the page is dropped.
                        int caseType = -1;

                        switch (callBack) {
                            case "video":
                                caseType = 0;
                                break;
                            case "videoMore":
                                caseType = 1;
                                break;
                            case "refresh":
                                caseType = 2;
                                break;
                        }

                        switch (caseType) {
                            case 0:
                                showProgressDialog(false);
                                loadVideoGalley((JSONArray) object);
                                break;
                            case 1:
                                loadVideosMore((JSONArray) object);
                                break;
                            case 2:
                                loadRefreshVideo((JSONArray) object);
                                break;
                        }
                    } else if (object instanceof JSONObject && callBack.equals("videoUrl")) {
                        loadVideoUrl((JSONObject) object);
                    }

                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads only the first element of the array. "totalPages" is parsed with Integer.valueOf, and
     * a non-numeric value throws NumberFormatException. That exception escapes this catch and is
     * caught in getAPIResponse. An empty "article" array leaves the current list unchanged.
     */
    private void loadVideoGalley(JSONArray jsonArray) {
        showProgressDialog(false);
        try {
            if (jsonArray.length() > 0) {
                JSONObject jsonObject = jsonArray.getJSONObject(0);

                if (jsonObject.has("articles")) {
                    mArticleCount = Integer.valueOf(jsonObject.getJSONObject("articles").get("totalPages").toString());
                }
                if (jsonObject.has("article")) {
                    JSONArray arrayArticles = jsonObject.getJSONArray("article");
                    if (arrayArticles != null && arrayArticles.length() > 0) {
                        mListMovies.clear();
                        for (int i = 0, len = arrayArticles.length(); i < len; i++) {
                            Movie objMovie = mGson.fromJson(arrayArticles.getJSONObject(i).toString(), Movie.class);
                            mListMovies.add(objMovie);
                        }
                        if (mListMovies.size() > 0) {
                            mAdapter.notifyDataSetChanged();
                        }
                    }
                    // Set from the "wantToOpen" argument: the first video plays as soon as the
                    // initial page arrives, once; the argument is cleared too, so a rebuilt
                    // fragment does not play it again.
                    if (mWantToOpen) {
                        mWantToOpen = false;
                        getArguments().putBoolean(KEY_WANT_TO_OPEN, false);
                        playClickedVideo(0);
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Appends the page's articles to mListMovies. An empty array makes getJSONObject(0) throw, and
     * the catch prints it. The adapter is notified in either case, after the load-more banner has
     * been hidden.
     */
    private void loadVideosMore(JSONArray jsonArray) {
        showLoadMoreText(false);
        try {
            if (jsonArray.getJSONObject(0).has("article")) {
                JSONArray jArray = jsonArray.getJSONObject(0).getJSONArray("article");
                for (int i = 0, len = jArray.length(); i < len; i++) {
                    Movie objMovie = mGson.fromJson(jArray.getJSONObject(i).toString(), Movie.class);
                    mListMovies.add(objMovie);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Same parsing as the initial load, replacing the list and updating totalPages, but without
     * the auto-play step.
     */
    private void loadRefreshVideo(JSONArray jsonArray) {
        showProgressDialog(false);
        try {
            if (jsonArray.length() > 0) {
                JSONObject jsonObject = jsonArray.getJSONObject(0);

                if (jsonObject.has("articles")) {
                    mArticleCount = Integer.valueOf(jsonObject.getJSONObject("articles").get("totalPages").toString());
                }
                if (jsonObject.has("article")) {
                    JSONArray arrayArticles = jsonObject.getJSONArray("article");
                    if (arrayArticles != null && arrayArticles.length() > 0) {
                        mListMovies.clear();
                        for (int i = 0, len = arrayArticles.length(); i < len; i++) {
                            Movie objMovie = mGson.fromJson(arrayArticles.getJSONObject(i).toString(), Movie.class);
                            mListMovies.add(objMovie);
                        }
                        if (mListMovies.size() > 0) {
                            mAdapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void loadVideoUrl(JSONObject jsonObject) {
        showProgressDialog(false);
        try {
            String key = jsonObject.getString("ModifiedUrl");
            if (mVideoUrl != null) {
                mVideoUrl = mVideoUrl.trim() + "/" + key.trim();
                Intent intent = new Intent(getActivity(), PlayerVideoActivity.class);
                intent.putExtra("url", mVideoUrl);
                startActivity(intent);
            } else
                showToast("Cannot play this video");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void setUpGridView() {
        mAdapter = new VideoAdapter(mWeakContext.get(), mListMovies);
        mGridView.setAdapter(mAdapter);
    }

    /**
     * Creates the transparent, non-cancellable dialog on first use. Later calls only show it if it
     * is hidden or dismiss it if it is showing, so repeated calls with the same value do nothing.
     */
    private void showProgressDialog(boolean isBoolean) {
        if (mProgressDialog == null) {
            mProgressDialog = new Dialog(getActivity(), R.style.MyDialogTheme);
            mProgressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
            mProgressDialog.setContentView(R.layout.progressdialog);
            mProgressDialog.setCancelable(false);
        }
        if (isBoolean && !mProgressDialog.isShowing()) {
            mProgressDialog.show();
        } else if (!isBoolean && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
    }

    /**
     * Looks up the banner view on first use. It slides in on true, and on false it slides out and
     * is removed from layout with GONE.
     */
    private void showLoadMoreText(boolean isShow) {
        if (mLoadMore == null)
            mLoadMore = (TextView) mView.findViewById(R.id.loadMore);
        if (isShow) {
            Animation moveUp = AnimationUtils.loadAnimation(mWeakContext.get(), R.anim.anim_up);
            mLoadMore.setVisibility(View.VISIBLE);
            mLoadMore.setAnimation(moveUp);
        } else {
            Animation moveDown = AnimationUtils.loadAnimation(mWeakContext.get(), R.anim.anim_down);
            mLoadMore.setAnimation(moveDown);
            mLoadMore.setVisibility(View.GONE);
        }
    }

    private void showToast(String msg) {
        Toast.makeText(mWeakContext.get(), msg, Toast.LENGTH_SHORT).show();
    }

    /**
     * Returns paging to its starting state before a refresh reloads page 0. mListCount becomes 1,
     * not 0, so a list end already reached can trigger loading again.
     */
    private void resetVariables() {
        mPageScrolled = 1;
        mArticleCount = 0;
        mListCount = 1;
        scrolledCount = 0;
    }

    /**
     * The YouTube field may hold several comma-separated URLs, and only the first is used. Both
     * the whole field and the first entry must be longer than 10 characters. If the id cannot be
     * extracted, callYoutubeActivity does nothing and no toast appears.
     */
    private void checkForYouTube(Movie mObjMovie) {
        showProgressDialog(false);
        if (mObjMovie.getVideoYoutube() != null && !mObjMovie.getVideoYoutube().equals("") && mObjMovie.getVideoYoutube().length() > 10) {
            String arrayYouYubes[] = mObjMovie.getVideoYoutube().trim().split(",");
            if (arrayYouYubes[0].length() > 10) {
                String videoID = getYouTubeVideoId(arrayYouYubes[0]);
                callYoutubeActivity(videoID);
            }else
                showToast("No video available");
        }else
            showToast("No video available");
    }

    /**
     * Tries the "v" query parameter first, as in a "watch?v=" URL. Other forms, such as short
     * links or embed paths, fall back to the regex. A null or empty input returns null.
     */
    public String getYouTubeVideoId(String youUrl) {

        String video_id = null;
        if (youUrl != null && youUrl.length() > 0) {

            Uri videoUri = Uri.parse(youUrl);

            video_id = videoUri.getQueryParameter("v");

            if (video_id == null)
                video_id = parseYoutubeVideoId(youUrl);
        }
        return video_id;

    }

    public String parseYoutubeVideoId(String youtubeUrl) {
        // Group 7 captures the text after the matched prefix, up to '#', '&' or '?'. The optional
        // "v?" before it can consume a leading 'v' of the id.
        String pattern = "^.*((youtu.be\\/)|(v\\/)|(\\/u\\/w\\/)|(embed\\/)|(watch\\?))\\??v?=?([^#\\&\\?]*).*";
        String videoId = null;

        if (youtubeUrl != null && youtubeUrl.trim().length() > 0 && youtubeUrl.trim().startsWith("http")) {

            Pattern regExp = Pattern.compile(pattern, Pattern.CASE_INSENSITIVE);
            Matcher matcher = regExp.matcher(youtubeUrl);
            if (matcher.matches()) {
                String groupIndex1 = matcher.group(7);
                if (groupIndex1 != null && groupIndex1.length() == 11)
                    videoId = groupIndex1;
                else if (groupIndex1 != null && groupIndex1.length() == 10)
                    videoId = "v" + groupIndex1;
            }

        }
        return videoId;
    }

    private void callYoutubeActivity(String id) {
        if (id != null) {
            Intent i = new Intent(mWeakContext.get(), YouTubeActivity.class);
            i.putExtra("videoid", id);
            startActivity(i);
        }
    }

    /**
     * position must be a valid index into mListMovies. getVideo() is called without a null check.
     */
    private void playClickedVideo(int position) {
        if (KTAPP.get().isInternetPresent()) {
            Movie mObjMovie = mListMovies.get(position);
            // A hosted video needs the "true" flag and a videoMM value longer than 10 characters.
            // Otherwise the item is tried as YouTube.
            if (mObjMovie.getVideo().equalsIgnoreCase("true") &&
                    (mObjMovie.getVideoMM() != null && !mObjMovie.getVideoMM().equals("") && mObjMovie.getVideoMM().length() > 10)) {
                mVideoUrl = mObjMovie.getVideoMM();
                loadVideoUrl();
            } else
                checkForYouTube(mObjMovie);
        } else {
            showToast("Unable to process the request. Check your internet connection");
        }
    }

    /**
     * When online, resets paging and fetches a new token, and the token reply reloads page 0
     * through the "video" callback. When offline, the spinner is stopped straight away.
     */
    @Override
    public void onRefresh() {
        if (KTAPP.get().isInternetPresent()) {
            showProgressDialog(true);
            // Clearing the flag stops a refresh from auto-playing the first video.
            mWantToOpen = false;
            resetVariables();
            getAuthenticationToken();
        } else {
            showToast("Unable to process the request. Check your internet connection");
            mSwipeRefreshLayout.setRefreshing(false);
            showProgressDialog(false);
        }
    }

    /**
     * Releases the references held by the fragment. Any callback that arrives after this point
     * would find these fields null.
     */
    @Override
    public void onDestroy() {
        mWeakContext = null;
        mProgressDialog = null;
        mGson = null;
        mListMovies.clear();
        mListMovies = null;
        mAdapter = null;
        mVideoUrl = null;
        mView = null;
        mGridView = null;
        mErrorText = null;
        mLoadMore = null;
        super.onDestroy();
    }
}
