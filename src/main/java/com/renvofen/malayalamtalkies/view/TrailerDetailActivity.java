/*
 * Shows a grid of trailer videos for one section, with a spinner to switch sections and a video
 * player opened on tap. The intent supplies the section list and the starting index. Each spinner
 * selection requests page 0 of that section. Scrolling to the grid's end requests further pages
 * until the server's page total is reached. Requests go through KTAPP tagged with TAG and a
 * callback name. Replies return on the event bus to getAPIResponse, which either replaces
 * mArticleList (callback "trailer") or appends to it (callback "trailerMore"). The adapter renders
 * that same list.
 */
package com.renvofen.malayalamtalkies.view;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.google.gson.Gson;
import com.renvofen.malayalamtalkies.KTAPP;
import com.renvofen.malayalamtalkies.R;
import com.renvofen.malayalamtalkies.model.Article;
import com.renvofen.malayalamtalkies.model.TrailerSection;
import com.renvofen.malayalamtalkies.view.adapter.TrailerDetailAdapter;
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

public class TrailerDetailActivity extends AppCompatActivity {
    private static final String TAG = "TrailerDetailActivity";
    private Spinner mNavSpinner;
    private GridView mGridView;
    private TextView mUnableText;
    private TextView mLoadMore;
    private PublisherAdView mAdView;
    private PublisherAdView mAdViewTop;
    /**
     * Index into mTrailerSections of the section being shown; it starts from the intent and
     * follows the spinner.
     */
    private int mPosition;
    private List<TrailerSection> mListTrailerSection;
    private WeakReference<Context> mWeakContext;
    private TrailerDetailAdapter mAdapter;
    /**
     * Section codes, in the same order as the spinner's names, so a spinner position indexes both
     * lists.
     */
    private List<String> mTrailerSections;
    /**
     * Grid item count at the time the last page request was sent; it keeps the scroll listener
     * from asking again before new items arrive.
     */
    private int mListCount;
    /**
     * Last page requested. It starts at 1 because the first load, page 0, counts as the first
     * page.
     */
    private int mPageScrolled = 1;
    /**
     * Server's totalPages for the current section. It stays 0 until the first reply, so paging is
     * off until then.
     */
    private int mArticleCount;
    /**
     * Shared with the adapter. Replies change this list in place and then notify the adapter.
     */
    private List<Article> mArticleList;
    private Gson mGson;
    private Dialog mProgressDialog;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo_detail);
        getIntentValues();
        setUpActionBar();
        initialize();
        setUpGridView();
        setUpSpinner();
        setUpAdMob();
        // Registered until destroyed, so a load that ends while the screen is paused still
        // dismisses its dialog and fills the grid.
        KTAPP.getBus().register(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        KTAPP.getBus().unregister(this);
    }

    /**
     * The "data" extra may be absent, leaving mListTrailerSection null; setUpSpinner then builds
     * no adapter and no section is ever loaded.
     */
    private void getIntentValues() {
        mPosition = getIntent().getIntExtra("position", 0);
        mListTrailerSection =(List<TrailerSection>) getIntent().getSerializableExtra("data");
    }

    private void setUpActionBar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setDisplayShowTitleEnabled(false);
        }
    }

    private void initialize() {
        mGridView = (GridView) findViewById(R.id.grid);
        setGridListeners();
        mUnableText = (TextView) findViewById(R.id.loadingText);
        mLoadMore = (TextView) findViewById(R.id.loadMore);
        mNavSpinner = (Spinner) findViewById(R.id.spinner_nav);
        mWeakContext = new WeakReference<Context>(this);
        mArticleList = new ArrayList<>();
        mGson = new Gson();
    }

    private void setGridListeners() {


        mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // The grid adapter is built over mArticleList, so a grid position indexes this
                // list directly.
                playVideo(mArticleList.get(position).getVideoUrl());
            }
        });

        mGridView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view,
                                             int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Paging starts only when the section has more than one page.
                if (mArticleCount > 1) {
                    int lastInScreen = firstVisibleItem + visibleItemCount;
                    // Fires when the last item is on screen and the grid has grown since the last
                    // request. Example: 20 items, first visible 14, 6 visible gives 20 == 20; with
                    // mListCount 0 a request goes out and mListCount becomes 20. Later scroll
                    // events at 20 items are skipped until the appended page enlarges the grid.
                    if (lastInScreen == totalItemCount && (mListCount != totalItemCount)) {
                        // With totalPages 3, this requests pages 2 and 3, then stops.
                        if (mPageScrolled < mArticleCount) {
                            mPageScrolled += 1;//increment page
                            showLoadMoreText(true);
                            loadTrailers(mTrailerSections.get(mPosition), "trailerMore", mPageScrolled);
                            mListCount = totalItemCount;
                        }
                    }
                }
            }
        });
    }

    private void setUpGridView() {
        // The adapter receives the list itself, not a copy, which is why filling mArticleList and
        // notifying is enough.
        mAdapter = new TrailerDetailAdapter(mWeakContext.get(), mArticleList);
        mGridView.setAdapter(mAdapter);
    }

    private void setUpSpinner() {
        mTrailerSections = new ArrayList<>();
        if (mListTrailerSection != null) {
            List<String> items = new ArrayList<>();
            for (TrailerSection section : mListTrailerSection) {
                items.add(section.getSectionname());
                mTrailerSections.add(section.getSectioncode());
            }
            ArrayAdapter<String> mSpinnerAdapter =
                    new ArrayAdapter<>(
                            mWeakContext.get(),
                            R.layout.spinner_text,
                            items);
            mSpinnerAdapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item_photo);
            mNavSpinner.setAdapter(mSpinnerAdapter);
            // Restores the section the caller chose. Loads only start from the listener below, so
            // the first page depends on this selection being reported.
            mNavSpinner.setSelection(mPosition);
        }

        mNavSpinner
                .setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                    @Override
                    public void onItemSelected(AdapterView<?> parent,
                                               View view, int position, long id) {
                        mPosition = position;
                        // A new section starts paging from scratch. Otherwise the old section's
                        // page count and grid size would suppress or misdirect scroll loads.
                        mPageScrolled = 1; mListCount = 0; mArticleCount = 0;
                        // Page 0 with callback "trailer" makes the reply replace the grid contents
                        // instead of appending.
                        loadTrailers(mTrailerSections.get(position), "trailer", 0);
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                    }
                });
    }

    private void setUpAdMob() {
        mAdView = (PublisherAdView) findViewById(R.id.ad_view);
        mAdViewTop = (PublisherAdView) findViewById(R.id.ad_view_top);
        mAdView.setAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(int errorCode) {
                // The banner is hidden until an ad actually arrives, so a failed load leaves no
                // empty slot.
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

    public void loadAds() {
        // Only the bottom view gets a request. mAdViewTop is looked up but never loaded here.
        PublisherAdRequest adRequest = new PublisherAdRequest.Builder()
                .addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB")
                .build();
        mAdView.loadAd(adRequest);
    }

    private void loadTrailers(String section, String callBack, int pageNumber) {
        if (KTAPP.get().isInternetPresent()) {
            showProgressDialog(true);
            mUnableText.setVisibility(View.GONE);
            String url;
            // Page 0 uses the URL with no page suffix; page n adds "." + n, so page 2 ends in
            // ".2.json".
            if (pageNumber == 0)
                url = String.format("http://feeds.media-portal.example/content/mm/ml/public-feed-configurations/movie-trailers/jcr:content/col_top/feed_listing/par/feed_section%s.feed%s.json", section, "");
            else
                url = String.format("http://feeds.media-portal.example/content/mm/ml/public-feed-configurations/movie-trailers/jcr:content/col_top/feed_listing/par/feed_section%s.feed%s.json", section, "." + pageNumber);

            HashMap<String, Object> data = new HashMap<>();
            // The tag lets getAPIResponse ignore bus replies meant for other screens. The callback
            // picks the replace or append handler.
            data.put("tag", TAG);
            data.put("url", url);
            data.put("callback", callBack);
            data.put("code", "trailers/" + section);
            data.put("parentCode", "trailers/" + section);
            data.put("pagenumber", String.valueOf(pageNumber));
            data.put("saveToDB", "true");
            data.put("retainDelete", "retain");
            HashMap<String, String> mHeader = KTAPP.get().getTokenHeader(getApplicationContext());
            // The request is sent only when a token header exists. Otherwise the dialog just shown
            // is dismissed and nothing is loaded.
            if (!mHeader.isEmpty())
                KTAPP.get().callWithAcccesToken(getApplicationContext(), data, mHeader, "custom_array");
            else
                showProgressDialog(false);
        } else {
            showToast("No internet connection");
            mUnableText.setVisibility(View.GONE);
        }
    }

    @Subscribe
    public void getAPIResponse(HashMap<String, Object> mResultMap) {
        // Only replies carrying this screen's tag and a "data" entry are handled; anything else on
        // the bus is ignored.
        if (mResultMap.get("tag").equals(TAG) && mResultMap.containsKey("data")) {
            if (mResultMap.get("data") instanceof VolleyError) {
                showProgressDialog(false);
                showLoadMoreText(false);
                mAdapter.notifyDataSetChanged();
                // A failed first page shows the "unable" text. A failed later page only hides the
                // load-more indicator and leaves the existing items.
                if (mResultMap.get("callback").equals("trailer")) {
                    mGridView.setVisibility(View.VISIBLE);
                    mUnableText.setVisibility(View.VISIBLE);
                }
            } else if (mResultMap.get("data") instanceof JSONArray) {
                Object object = mResultMap.get("data");
                switch ((String) mResultMap.get("callback")) {
                    case "trailer":
                        loadTrailers((JSONArray) object);
                        break;
                    case "trailerMore":
                        loadTrailersMore((JSONArray) object);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    private void loadTrailers(JSONArray jsonArray) {
        showProgressDialog(false);
        try {
            if (jsonArray.length() > 0) {
                // Only the first element of the reply array is read; it holds both the page total
                // and the article list.
                JSONObject jsonObject = jsonArray.getJSONObject(0);
                if (jsonObject.has("articles")) {
                    // totalPages arrives as any JSON value and is converted through its string
                    // form. A non-numeric value throws NumberFormatException, which is not caught
                    // here.
                    mArticleCount = Integer.valueOf(jsonObject.getJSONObject("articles").get("totalPages").toString());
                }
                if (jsonObject.has("article")) {
                    JSONArray array = jsonObject
                            .getJSONArray("article");
                    // An empty or missing article array leaves the previous section's items in
                    // place, because clearing happens only inside this branch.
                    if (array != null && array.length() > 0) {
                        mArticleList.clear();
                        int len = array.length();
                        for (int i = 0; i < len; i++) {
                            Article article = mGson.fromJson(array.getJSONObject(i).toString(), Article.class);
                            mArticleList.add(article);
                        }
                        if (mArticleList.size() > 0) {
                            if (mGridView.getVisibility() != View.VISIBLE) {
                                mGridView.setVisibility(View.VISIBLE);
                            }
                            mAdapter.notifyDataSetChanged();
                            // A new section returns the grid to the top, so the scroll listener
                            // starts from the first row.
                            mGridView.smoothScrollToPosition(0);
                        }
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void loadTrailersMore(JSONArray jsonArray){
        showProgressDialog(false);
        showLoadMoreText(false);
        try {
            // On an empty reply array getJSONObject(0) throws JSONException. It is caught, and the
            // adapter is still notified with the unchanged list.
            if (jsonArray.getJSONObject(0).has("article")) {
                JSONArray jArray = jsonArray.getJSONObject(0).getJSONArray("article");
                int len = jArray.length();
                for (int i = 0; i < len; i++) {
                    Article article = mGson.fromJson(jArray.getJSONObject(i).toString(), Article.class);
                    mArticleList.add(article);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        mAdapter.notifyDataSetChanged();
    }

    private void showProgressDialog(boolean show) {
        // The dialog is created once and reused. It cannot be cancelled by the user, so only a
        // reply or a skipped request dismisses it.
        if (mProgressDialog == null) {
            mProgressDialog = new Dialog(mWeakContext.get(), R.style.MyDialogTheme);
            mProgressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            mProgressDialog.setContentView(R.layout.progressdialog);
            mProgressDialog.setCancelable(false);
        }
        // Showing or hiding twice in a row does nothing, so overlapping loads don't stack dialogs.
        if (show && !mProgressDialog.isShowing()) {
            mProgressDialog.show();
        } else if (!show && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
    }

    private void showLoadMoreText(boolean show) {
        // Guards against calls before initialize has looked up the view.
        if (mLoadMore == null)
            mLoadMore = (TextView) findViewById(R.id.loadMore);
        if (show) {
            Animation animation = AnimationUtils.loadAnimation(mWeakContext.get(), R.anim.anim_up);
            mLoadMore.setVisibility(View.VISIBLE);
            mLoadMore.setAnimation(animation);
        } else {
            Animation animation = AnimationUtils.loadAnimation(mWeakContext.get(), R.anim.anim_down);
            mLoadMore.setAnimation(animation);
            mLoadMore.setVisibility(View.GONE);
        }
    }

    private void showToast(String message) {
        Toast.makeText(mWeakContext.get(), message, Toast.LENGTH_SHORT).show();
    }

    public void playVideo(String url) {
        // Strings of 10 characters or fewer are treated as no video, and the tap does nothing.
        if (url.length() > 10) {
            String videoId = getYouTubeVideoId(url);
            callYoutubeActivity(videoId);
        }
    }

    public String getYouTubeVideoId(String video_url) {
        String video_id = null;
        if (video_url != null && video_url.length() > 0) {
            Uri uri = Uri.parse(video_url); //Creates the URI from the URL
            // The "v" query parameter covers watch-page links. Other link shapes fall back to the
            // regex parser.
            video_id = uri.getQueryParameter("v"); //The 'v' is what I want
            if (video_id == null) {
                video_id = parseYoutubeVideoId(video_url);
            }
        }
        return video_id;
    }

    public String parseYoutubeVideoId(String youtubeUrl) {
        String video_id = null;
        if (youtubeUrl != null && youtubeUrl.trim().length() > 0 && youtubeUrl.trim().startsWith("http")) {
            // Group 7 is the id after a short-link host, "v/", "/u/w/", "embed/" or "watch?".
            String expression = "^.*((youtu.be\\/)|(v\\/)|(\\/u\\/w\\/)|(embed\\/)|(watch\\?))\\??v?=?([^#\\&\\?]*).*";
            Pattern pattern = Pattern.compile(expression, Pattern.CASE_INSENSITIVE);
            Matcher matcher = pattern.matcher(youtubeUrl);
            if (matcher.matches()) {
                String groupIndex1 = matcher.group(7);
                if (groupIndex1 != null && groupIndex1.length() == 11)
                    video_id = groupIndex1;
                else if (groupIndex1 != null && groupIndex1.length() == 10)
                    video_id = "v" + groupIndex1;
            }
        }
        return video_id;
    }

    private void callYoutubeActivity(String videoId) {
        // A null id, meaning the URL could not be parsed, opens nothing.
        if (videoId != null) {
            Intent intent = new Intent(mWeakContext.get(), YouTubeActivity.class);
            intent.putExtra("videoid", videoId);
            startActivity(intent);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
