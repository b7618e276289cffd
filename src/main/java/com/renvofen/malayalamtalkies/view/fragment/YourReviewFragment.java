/*
 * Shows a paged grid of review items fetched over the network, with the first item also shown as a
 * large header image and title above the grid. Requests go out through
 * KTAPP.get().callWithAcccesToken as a map tagged with TAG and a callback name. Results come back
 * on the KTAPP bus to getAPIResponse, which ignores other tags and routes by callback to the
 * first-load, next-page or refresh handler. The first load and a refresh replace mListMovies and
 * rebuild the adapter, while scrolling to the bottom fetches the next page and appends to the same
 * list. mPageScrolled, mArticleCount and mListCount are shared by the scroll listener, the error
 * path and onRefresh to decide when another page may be requested.
 */
package com.renvofen.malayalamtalkies.view.fragment;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.renvofen.malayalamtalkies.KTAPP;
import com.renvofen.malayalamtalkies.R;
import com.renvofen.malayalamtalkies.model.Movie;
import com.renvofen.malayalamtalkies.util.FontCache;
import com.renvofen.malayalamtalkies.view.DetailArticleActivity;
import com.renvofen.malayalamtalkies.view.adapter.MovieAdapter;
import com.renvofen.malayalamtalkies.view.customview.CollectionView;
import com.squareup.otto.Subscribe;
import com.squareup.picasso.Picasso;

import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class YourReviewFragment extends Fragment implements
        SwipeRefreshLayout.OnRefreshListener {

    /**
     * Argument key for the flag that makes the first load open the details screen at once.
     */
    private static final String KEY_WANT_TO_OPEN = "wantToOpen";
    /**
     * Holds the application context weakly; fonts, Picasso, animations and toasts all take their
     * context from here.
     */
    private WeakReference<Context> mWeakContext;
    private Typeface mMalayalamFont;
    private View mView;
    private CollectionView mGridView;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private TextView mErrorText, mLoadMore;
    private Dialog mProgressDialog;
    private ImageView mHeaderImage;
    private TextView mHeaderText;
    private List<Movie> mListMovies;
    private Gson mGson;
    private MovieAdapter mAdapter;
    /**
     * Set only from the arguments in onCreate and cleared when a refresh stands in for a failed
     * first load.
     */
    private boolean mWantToOpen;
    /**
     * mPageScrolled is the last page requested and starts at 1. mArticleCount is the total page
     * count reported by the server, and stays 0 until a first load or refresh reports it.
     * mListCount is the grid's item count when the last page was requested, so the same bottom
     * position does not trigger a second request.
     */
    private int mPageScrolled = 1, mArticleCount, mListCount;
    private static final String TAG = "YourReviewFragment";

    /**
     * The flag travels in the arguments bundle rather than a field, so it survives the system
     * re-creating the fragment.
     */
    public static YourReviewFragment newInstance(boolean wantToOpen) {
        YourReviewFragment fragment = new YourReviewFragment();
        Bundle bundle = new Bundle();
        bundle.putBoolean(KEY_WANT_TO_OPEN, wantToOpen);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mWeakContext = new WeakReference<>(getActivity().getApplication());
        mMalayalamFont = FontCache.get("fonts/NotoSansMalayalam-Regular.ttf",
                mWeakContext.get());
        Bundle bundle = getArguments();
        // Without arguments, mWantToOpen keeps its default of false.
        if (bundle != null && bundle.containsKey(KEY_WANT_TO_OPEN)) {
            mWantToOpen = getArguments().getBoolean(KEY_WANT_TO_OPEN);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater,
                             @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.fragment_main, container, false);
        // initialize widgets
        initialize();
        // Registration is tied to the view's life, so a response that arrives while the screen is
        // left still reaches getAPIResponse and ends its progress dialog.
        KTAPP.getBus().register(this);
        // The first page goes out with the "movie" callback, so the full progress dialog shows
        // until getAPIResponse handles the reply.
        loadMovies("movie", 1);
        return mView;
    }

    @Override
    public void onDestroyView() {
        // Unregistering before super keeps the bus from delivering to a fragment whose views are
        // being torn down.
        KTAPP.getBus().unregister(this);
        super.onDestroyView();
    }

    private void initialize() {
        // initialize widgets
        mGridView = (CollectionView) mView.findViewById(R.id.grid);
        // Listeners are attached before any adapter exists; items only appear once setUpGridView
        // runs from a response handler.
        setGridListeners();
        mSwipeRefreshLayout = (SwipeRefreshLayout) mView
                .findViewById(R.id.swipelayout);
        mSwipeRefreshLayout.setColorSchemeResources(R.color.blue,
                R.color.orange, R.color.blue, R.color.orange);
        mSwipeRefreshLayout.setOnRefreshListener(this);
        mErrorText = (TextView) mView.findViewById(R.id.error_text);
        mListMovies = new ArrayList<>();
        mGson = new Gson();
    }

    private void setGridListeners() {
        mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                openClickedItem(position);
            }
        });
        mGridView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Paging is considered only after a response has reported more than one page;
                // while mArticleCount is 0 or 1 nothing more is fetched.
                if (mArticleCount > 1) {
                    int lastInScreen = firstVisibleItem + visibleItemCount;
                    // Example: firstVisibleItem 10 and visibleItemCount 6 with totalItemCount 16
                    // reach the end. If mListCount is not 16, mPageScrolled 1 is below
                    // mArticleCount 3, and the device is online, page 2 is requested. Then
                    // mListCount becomes 16, so further scroll events at the same end do nothing
                    // until the list grows.
                    if ((lastInScreen == totalItemCount)
                            && mListCount != totalItemCount
                            && mPageScrolled < mArticleCount
                            && KTAPP.get().isInternetPresent()) {
                        mPageScrolled = mPageScrolled + 1;
                        loadMovies("movieMore", mPageScrolled);
                        mListCount = totalItemCount;
                    }
                }
            }
        });
    }

    /**
     * triggers to load movies
     */
    private void loadMovies(String callBack, int pageNum) {
        // "movie" blocks the screen with the progress dialog, while any other callback name, as
        // used for "movieMore", only shows the small load-more label. Refresh builds its own
        // request in onRefresh and does not come through here.
        if (callBack.equals("movie")) {
            showProgressDialog(true);
        } else {
            showLoadMoreText(true);
        }
        String url = "http://tablet.media.example/keralatalkies/v1/yourReview";
        // Page 1 uses the bare endpoint. Later pages add an offset parameter equal to the page
        // number, so page 3 adds "?offset=3".
        if (pageNum > 1) {
            url = url + "?offset=" + pageNum;
        }
        // The tag and callback entries are what getAPIResponse checks, first to accept the reply
        // and then to choose its handler.
        HashMap<String, Object> data = new HashMap<>();
        data.put("tag", TAG);
        data.put("url", url);
        data.put("callback", callBack);
        data.put("code", "yourReview");
        data.put("parentCode", "yourReview");
        data.put("pagenumber", String.valueOf(pageNum));
        data.put("saveToDB", "true");
        data.put("retainDelete", "retain");
        HashMap<String, String> mHeader = new HashMap<>();
        // The header map is sent empty, and "custom_array" is passed as the result kind; the
        // handler expects either a JSONArray or a VolleyError under "data".
        KTAPP.get().callWithAcccesToken(getActivity().getApplicationContext(),
                data, mHeader, "custom_array");
    }

    /**
     * handles error alert
     */
    private void ErrorAlert() {
        // The message depends on connectivity at the moment of failure, so a failed request while
        // online reads as a network failure, not a missing connection.
        if (KTAPP.get().isInternetPresent()) {
            mErrorText.setText(R.string.network_failed_alert);
            mErrorText.setVisibility(View.VISIBLE);
        } else {
            mErrorText.setText(R.string.no_connection_alert);
            mErrorText.setVisibility(View.VISIBLE);
        }

    }

    /**
     * get latest API call responses
     */
    @Subscribe
    public void getAPIResponse(HashMap<String, Object> mResultMap) {
        // The bus carries maps for other screens too; only those tagged with this class's TAG are
        // handled, and a map without "data" is ignored.
        if (mResultMap.get("tag").equals(TAG)) {
            if (mResultMap.containsKey("data")) {
                Object object = mResultMap.get("data");
                String callBack = (String) mResultMap.get("callback");
                // On any error both the dialog and the pull-to-refresh spinner stop, whichever
                // request failed.
                if (object instanceof VolleyError) {
                    showProgressDialog(false);
                    mSwipeRefreshLayout.setRefreshing(false);
                    // A failed "refresh" goes no further than stopping the dialog and spinner, so
                    // it shows no error text.
                    if (callBack.equals("movie")) {
                        ErrorAlert();
                    } else if (callBack.equals("movieMore")) {
                        // The failed page is asked for again on the next scroll to the end.
                        showLoadMoreText(false);
                        // Example: after requesting page 3 fails, mPageScrolled returns to 2 and
                        // mListCount to 0, so the end-of-list check passes again and page 3 is
                        // requested anew.
                        mPageScrolled = mPageScrolled - 1;
                        mListCount = 0;
                    }
                } else if (object instanceof JSONArray) {
                    // Results of any other type are ignored, as are unknown callback names.
                    switch (callBack) {
                        case "movie":
                            loadMovies((JSONArray) object);
                            break;
                        case "movieMore":
                            loadMoviesMore((JSONArray) object);
                            break;
                        case "refresh":
                            loadRefreshMovies((JSONArray) object);
                            break;
                    }
                }
            }
        }
    }

    /**
     * load data to movies
     */
    private void loadMovies(JSONArray jsonArray) {
        // The dialog is dismissed before parsing, so a malformed reply still unblocks the screen.
        showProgressDialog(false);
        try {
            // The expected reply is an array whose first object holds "articles" with "totalPages"
            // and an "article" array of items; any other shape leaves the list as it was.
            if (jsonArray.length() > 0) {
                JSONObject mJsonOBJ = jsonArray.getJSONObject(0);
                if (mJsonOBJ.has("articles")) {
                    // totalPages goes through toString before Integer.valueOf, so it is accepted
                    // either as a JSON number or as a numeric string.
                    mArticleCount = Integer.valueOf(mJsonOBJ
                            .getJSONObject("articles").get("totalPages")
                            .toString());
                }
                if (mJsonOBJ.has("article")) {
                    JSONArray jArray = mJsonOBJ.getJSONArray("article");
                    if (jArray != null && jArray.length() > 0) {
                        // The list is cleared only once a non-empty item array has arrived, so an
                        // empty reply keeps the previous items. Each item is mapped to a Movie by
                        // Gson.
                        mListMovies.clear();
                        int len = jArray.length();
                        for (int i = 0; i < len; i++) {
                            Movie mMovie = mGson.fromJson(jArray
                                    .getJSONObject(i).toString(), Movie.class);
                            mListMovies.add(mMovie);
                        }
                        if (mListMovies.size() > 0) {
                            if (mWantToOpen) {
                                // When created with wantToOpen, the details screen opens on the
                                // first item straight away, before the header and grid are built.
                                openClickedItem(0);
                            }
                            // set header data
                            LayoutInflater mHeaderInf = getActivity().getLayoutInflater();
                            // The header layout is inflated with no parent because the grid takes
                            // it as its header view.
                            View mHeaderView = mHeaderInf.inflate(
                                    R.layout.listheader, null);
                            Movie mMovie = mListMovies.get(0);
                            String mImageURL = "";
                            // The header image is the first of web image, mobile image, then
                            // thumbnail whose text is longer than 5 characters. For example, an
                            // empty web image and a 40-character mobile image URL pick the mobile
                            // one.
                            if (mMovie.getImgWeb() != null && mMovie.getImgWeb().length() > 5) {
                                mImageURL = mMovie.getImgWeb();
                            } else if (mMovie.getImgMob() != null && mMovie.getImgMob().length() > 5) {
                                mImageURL = mMovie.getImgMob();
                            } else if (mMovie.getThumbnail() != null && mMovie.getThumbnail().length() > 5) {
                                mImageURL = mMovie.getThumbnail();
                            }
                            mHeaderImage = (ImageView) mHeaderView.findViewById(R.id.header_image);
                            // With no usable URL, the placeholder drawable itself is loaded, so
                            // the header is never left blank.
                            if (!mImageURL.equals("")) {
                                Picasso.with(mWeakContext.get())
                                        .load(mImageURL)
                                        .config(Bitmap.Config.RGB_565)
                                        .placeholder(R.drawable.noimage_huge)
                                        .error(R.drawable.noimage_huge).fit().centerCrop()
                                        .into(mHeaderImage);
                            } else {
                                Picasso.with(mWeakContext.get())
                                        .load(R.drawable.noimage_huge)
                                        .config(Bitmap.Config.RGB_565).fit().centerCrop()
                                        .into(mHeaderImage);
                            }
                            mHeaderText = (TextView) mHeaderView.findViewById(R.id.text_header);
                            mHeaderText.setText(mMovie.getTitle());
                            mHeaderText.setIncludeFontPadding(false);
                            mHeaderText.setTypeface(mMalayalamFont);
                            // The header is added before setUpGridView attaches the adapter.
                            // mHeaderText being set from here on is what tells loadRefreshMovies
                            // that a header exists.
                            mGridView.addHeaderView(mHeaderView);
                            setUpGridView();
                        }
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * load data on load more
     */
    private void loadMoviesMore(JSONArray jsonArray) {
        // The load-more label is hidden first, so it goes away even when parsing fails.
        showLoadMoreText(false);
        try {
            // An empty reply array makes getJSONObject(0) throw JSONException, which is caught,
            // and nothing is added.
            if (jsonArray.getJSONObject(0).has("article")) {
                JSONArray jArray = jsonArray.getJSONObject(0).getJSONArray(
                        "article");
                int len = jArray.length();
                for (int i = 0; i < len; i++) {
                    Movie mMovie = mGson.fromJson(
                            jArray.getJSONObject(i).toString(), Movie.class);
                    mListMovies.add(mMovie);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The adapter was built over mListMovies in setUpGridView, so notifying it shows the
        // appended items in place without rebuilding the grid.
        mAdapter.notifyDataSetChanged();
    }

    /**
     * load data on refresh
     */
    private void loadRefreshMovies(JSONArray jsonArray) {
        showProgressDialog(false);
        mSwipeRefreshLayout.setRefreshing(false);
        // After a failed first load there is no header yet, so the refresh is loaded as the first
        // load, in place of its error text. A refresh opens no details screen.
        if (mHeaderText == null) {
            mErrorText.setVisibility(View.GONE);
            mWantToOpen = false;
            loadMovies(jsonArray);
            return;
        }
        try {
            // The reply shape and the totalPages handling are the same as in the first-load
            // handler, so a refresh also renews the page count used by the scroll listener.
            if (jsonArray.length() > 0) {
                JSONObject mJsonOBJ = jsonArray.getJSONObject(0);
                if (mJsonOBJ.has("articles")) {
                    mArticleCount = Integer.valueOf(mJsonOBJ
                            .getJSONObject("articles").get("totalPages")
                            .toString());
                }
                if (mJsonOBJ.has("article")) {
                    JSONArray jArray = mJsonOBJ.getJSONArray("article");
                    if (jArray != null && jArray.length() > 0) {
                        // Refresh reuses mHeaderImage and mHeaderText, which are created only in
                        // the first-load handler.
                        mListMovies.clear();
                        int len = jArray.length();
                        for (int i = 0; i < len; i++) {
                            Movie mMovie = mGson.fromJson(jArray
                                    .getJSONObject(i).toString(), Movie.class);
                            mListMovies.add(mMovie);
                        }
                        if (mListMovies.size() > 0) {
                            // set header data
                            Movie mMovie = mListMovies.get(0);
                            String mImageURL = "";
                            if (mMovie.getImgWeb() != null && mMovie.getImgWeb().length() > 5) {
                                mImageURL = mMovie.getImgWeb();
                            } else if (mMovie.getImgMob() != null && mMovie.getImgMob().length() > 5) {
                                mImageURL = mMovie.getImgMob();
                            } else if (mMovie.getThumbnail() != null && mMovie.getThumbnail().length() > 5) {
                                mImageURL = mMovie.getThumbnail();
                            }
                            // With no usable URL the header keeps its previous image, unlike the
                            // first load, which falls back to the placeholder.
                            if (!TextUtils.isEmpty(mImageURL)) {
                                Picasso.with(mWeakContext.get())
                                        .load(mImageURL)
                                        .config(Bitmap.Config.RGB_565)
                                        .fit()
                                        .centerCrop()
                                        .placeholder(R.drawable.noimage_huge)
                                        .error(R.drawable.noimage_huge)
                                        .into(mHeaderImage);
                            }
                            mHeaderText.setText(mMovie.getTitle());
                            // A refresh builds a new adapter rather than notifying the old one,
                            // which returns the grid to the top of the new list.
                            setUpGridView();
                        }
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * set up grid
     */
    private void setUpGridView() {
        // Every adapter is built over the same mListMovies instance, which the first-load, paging
        // and refresh handlers all change in place.
        mAdapter = new MovieAdapter(mWeakContext.get(), mListMovies, "yourReview");
        mGridView.setAdapter(mAdapter);
    }

    /**
     * show progress dialog
     */
    private void showProgressDialog(boolean flag) {
        // The dialog is created once and reused. It cannot be cancelled, so it stays up until a
        // response handler dismisses it.
        if (mProgressDialog == null) {
            mProgressDialog = new Dialog(getActivity(), R.style.MyDialogTheme);
            mProgressDialog.getWindow().setBackgroundDrawable(
                    new ColorDrawable(android.graphics.Color.TRANSPARENT));
            mProgressDialog.setContentView(R.layout.progressdialog);
            mProgressDialog.setCancelable(false);
        }
        // Passing false dismisses the dialog only if it is showing, so error and success paths can
        // both call it without checking first.
        if (flag && !mProgressDialog.isShowing()) {
            mProgressDialog.show();
        } else if (mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
    }

    /**
     * show load more text
     */
    private void showLoadMoreText(boolean flag) {
        // The label is looked up once on first use and then reused.
        if (mLoadMore == null) {
            mLoadMore = (TextView) mView.findViewById(R.id.loadMore);
        }
        if (flag) {
            Animation anim = AnimationUtils.loadAnimation(mWeakContext.get(), R.anim.anim_up);
            mLoadMore.setVisibility(View.VISIBLE);
            mLoadMore.setAnimation(anim);
        } else {
            // The downward animation is attached before the view is hidden.
            Animation anim = AnimationUtils.loadAnimation(mWeakContext.get(), R.anim.anim_down);
            mLoadMore.setAnimation(anim);
            mLoadMore.setVisibility(View.GONE);
        }

    }

    /**
     * show toast
     */
    private void showToast(String message) {
        Toast.makeText(mWeakContext.get(), message, Toast.LENGTH_SHORT).show();
    }

    /**
     * resetting variables
     */
    private void resetVariables() {
        // This restores the state of a fresh first load. mArticleCount 0 disables paging until the
        // refresh reply reports totalPages, and mListCount 1 differs from any real end-of-list
        // count that follows.
        mPageScrolled = 1;
        mArticleCount = 0;
        mListCount = 1;
    }

    /**
     * go to detail article screen
     */
    private void openClickedItem(int position) {
        // Position 0 is passed unchanged. Any other grid position is reduced by numColumns - 1, so
        // with 2 columns a click at position 5 opens item 4.
        int mSelection = position;
        if (position != 0) {
            mSelection = position - (KTAPP.get().numColumns - 1);
        }
        Intent intent = new Intent(getActivity(), DetailArticleActivity.class);
        Bundle mBundle = new Bundle();
        // The whole list goes to the details screen with the chosen index, under the "yourReview"
        // channel name. The cast works because mListMovies is an ArrayList.
        mBundle.putSerializable("data", (Serializable) mListMovies);
        mBundle.putInt("position", mSelection);
        mBundle.putString("channelclicked", "yourReview");
        intent.putExtras(mBundle);
        startActivity(intent);
    }

    @Override
    public void onRefresh() {
        // Offline, a pull-to-refresh sends no request and its spinner stops.
        if (KTAPP.get().isInternetPresent()) {
            // A refresh shows the dialog, resets paging and asks for page 1 with the "refresh"
            // callback. It sends "delete" for retainDelete where paged loads send "retain".
            showProgressDialog(true);
            resetVariables();
            HashMap<String, Object> data = new HashMap<>();
            data.put("tag", TAG);
            data.put("url", "http://tablet.media.example/keralatalkies/v1/yourReview");
            data.put("callback", "refresh");
            data.put("code", "yourReview");
            data.put("parentCode", "yourReview");
            data.put("pagenumber", "1");
            data.put("saveToDB", "true");
            data.put("retainDelete", "delete");
            HashMap<String, String> mHeader = new HashMap<>();
            KTAPP.get().callWithAcccesToken(getActivity().getApplicationContext(),
                    data, mHeader, "custom_array");
        } else {
            mSwipeRefreshLayout.setRefreshing(false);
        }
    }

    @Override
    public void onDestroy() {
        // All views, the list, the adapter and the helpers are dropped so they are not kept alive
        // past the fragment.
        mWeakContext = null;
        mListMovies.clear();
        mListMovies = null;
        mGson = null;
        mProgressDialog = null;
        mAdapter = null;
        mMalayalamFont = null;
        mView = null;
        mGridView = null;
        mSwipeRefreshLayout = null;
        mErrorText = null;
        mLoadMore = null;
        mHeaderImage = null;
        mHeaderText = null;
        super.onDestroy();
    }
}
