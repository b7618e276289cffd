/*
 * Shows movie-trailer sections in a pull-to-refresh list, loaded from a JSON feed through the
 * app's token-header request helper, with the result arriving later as an Otto bus event.
 * onCreateView builds the views and starts a load. getAPIResponse receives responses only while
 * the fragment is registered between onResume and onPause, and it filters them by tag and callback
 * name. A JSONArray result is parsed with Gson into mListTrailerSections, the list given to the
 * adapter, and the adapter is then notified. When created with wantToOpen true, the first
 * successful load plays the first article's video by extracting a YouTube id and starting
 * YouTubeActivity.
 */
package com.renvofen.malayalamtalkies.view.fragment;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.renvofen.malayalamtalkies.KTAPP;
import com.renvofen.malayalamtalkies.R;
import com.renvofen.malayalamtalkies.model.Article;
import com.renvofen.malayalamtalkies.model.TrailerSection;
import com.renvofen.malayalamtalkies.view.YouTubeActivity;
import com.renvofen.malayalamtalkies.view.adapter.TrailerAdapter;
import com.renvofen.malayalamtalkies.view.customview.CustomSwipeRefreshLayout;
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

public class TrailersFragment extends Fragment implements TrailerAdapter.OnPlayVideo {

    private static final String TAG = "TrailersFragment";
    /**
     * Taken from getActivity() in onCreate and used for the layout manager, adapter, toasts and
     * intents; set to null in onDestroy.
     */
    private WeakReference<Context> mWeakContext;
    private WeakReference<TrailersFragment> mWeakFragment;
    private View mRootView;
    private RecyclerView mRecyclerView;
    private LinearLayoutManager mLayoutManager;
    /**
     * Created once per view in initialize and handed to the adapter, then cleared and refilled in
     * place by loadTrailers(JSONArray) rather than replaced.
     */
    private List<TrailerSection> mListTrailerSections;
    private TrailerAdapter mAdapter;
    private SwipeRefreshLayout mSwipeLayout;
    private ProgressBar mProgressBar;
    private TextView mResultText;
    private static final String KEY_WANT_TO_OPEN = "wantToOpen";
    /**
     * True only when the fragment was created to play the first trailer at once; a pull-to-refresh
     * or the first playback sets it to false.
     */
    private boolean mWantToOpen;

    /**
     * The flag goes into the arguments Bundle rather than a field, so onCreate can read it again
     * when the system re-creates the fragment.
     */
    public static TrailersFragment newInstance(boolean wantToOpen) {
        TrailersFragment fragment = new TrailersFragment();
        Bundle bundle = new Bundle();
        bundle.putBoolean(KEY_WANT_TO_OPEN, wantToOpen);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mWeakContext = new WeakReference<Context> (getActivity());
        mWeakFragment = new WeakReference<TrailersFragment> (this);
        Bundle bundle = getArguments();
        // Without arguments or without the key, mWantToOpen stays false and nothing plays
        // automatically.
        if (bundle != null && bundle.containsKey(KEY_WANT_TO_OPEN)) {
            mWantToOpen = bundle.getBoolean(KEY_WANT_TO_OPEN);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.fragment_trailers, container, false);
        initialize();
        setUpRecyclerView();
        // Runs on every view creation, so returning from the back stack fetches the feed again;
        // the true flag makes a missing token hide the progress bar instead of the swipe spinner.
        loadTrailers(true);
        return mRootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Otto delivers events only to registered subscribers, so a response posted while the
        // fragment is paused is not handled here.
        KTAPP.getBus().register(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with the register in onResume; both loading indicators are also cleared, because a
        // response that arrives while paused will never stop them.
        KTAPP.getBus().unregister(this);
        if (mSwipeLayout != null) {
            mSwipeLayout.setRefreshing(false);
        }
        if (mProgressBar != null && mProgressBar.getVisibility()==View.VISIBLE) {
            mProgressBar.setVisibility(View.GONE);
        }
    }

    private void initialize() {
        mRecyclerView = (RecyclerView) mRootView.findViewById(R.id.recyclerView);
        mRecyclerView.setHasFixedSize(true);
        mLayoutManager = new LinearLayoutManager(mWeakContext.get());
        mRecyclerView.setLayoutManager(mLayoutManager);
        mRecyclerView.setItemAnimator(new DefaultItemAnimator());
        mSwipeLayout = (CustomSwipeRefreshLayout) mRootView.findViewById(R.id.swipelayout);
        mSwipeLayout.setColorSchemeResources(R.color.blue, R.color.orange,
                R.color.blue, R.color.orange);
        mSwipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Without a connection no request is made and the spinner started by the swipe
                // gesture is stopped right away.
                if (KTAPP.get().isInternetPresent()) {
                    mSwipeLayout.setRefreshing(true);
                    mWantToOpen = false;
                    loadTrailers(false);
                } else {
                    Toast.makeText(mWeakContext.get(), "Unable to process the request. Check your internet connection", Toast.LENGTH_SHORT).show();
                    mSwipeLayout.setRefreshing(false);
                }
            }
        });
        mProgressBar = (ProgressBar) mRootView.findViewById(R.id.progressBar);
        mResultText = (TextView) mRootView.findViewById(R.id.noResults);
        mListTrailerSections = new ArrayList<TrailerSection>();
    }

    private void setUpRecyclerView() {
        mAdapter = new TrailerAdapter(mWeakContext.get(), mListTrailerSections, mWeakFragment.get());
        mRecyclerView.setAdapter(mAdapter);
    }

    /**
     * Sent as "callback" and read back from the response map, where the switch statements in
     * getAPIResponse match on it.
     */
    private static final String GET_TRAILERS = "getTrailers";

    /**
     * The fromDb flag only decides which indicator to stop when no token header is available; the
     * request map is the same in both cases.
     */
    private void loadTrailers(boolean fromDb) {
        HashMap<String, Object> data = new HashMap<>();
        data.put("tag", TAG);
        data.put("url", "http://feeds.example/content/mm/ml/public-feed-configurations/movie-trailers/jcr:content/col_top/feed_listing/par/feed_section.feed.json");
        data.put("callback", GET_TRAILERS);
        data.put("code","trailers");
        data.put("parentCode","trailers");
        data.put("pagenumber",String.valueOf(0));
        data.put("saveToDB","true");
        data.put("retainDelete","retain");
        if (fromDb) {
            HashMap<String, String> mHeader = KTAPP.get().getTokenHeader(getActivity().getApplicationContext());
            // No request is sent when the token header is empty. In that case no response event
            // follows, so the spinner is stopped here.
            if (!mHeader.isEmpty()) {
                KTAPP.get().callWithAcccesToken(getActivity().getApplicationContext(), data, mHeader, "custom_array");
            } else {
                mProgressBar.setVisibility(View.GONE);
            }
        } else {
            HashMap<String, String> mHeader = KTAPP.get().getTokenHeader(getActivity().getApplicationContext());
            if (!mHeader.isEmpty()) {
                KTAPP.get().callWithAcccesToken(getActivity().getApplicationContext(), data, mHeader, "custom_array");
            } else {
                mSwipeLayout.setRefreshing(false);
            }
        }
    }

    @Subscribe
    public void getAPIResponse(HashMap<String, Object> mResultMap) {
        // Every subscriber on the shared bus receives this map, so only responses tagged with this
        // fragment's TAG are handled.
        if (mResultMap.get("tag").equals(TAG)) {
            if (mResultMap.containsKey("data")) {
                Object object = mResultMap.get("data");
                String callBack = (String) mResultMap.get("callback");
                // On a network error both indicators are hidden and the list keeps whatever it
                // already shows, with a message under it.
                if (object instanceof VolleyError) {
                    if (mProgressBar.getVisibility() == View.VISIBLE) {
                        mProgressBar.setVisibility(View.GONE);
                    }
                    mSwipeLayout.setRefreshing(false);
                    switch (callBack) {
                        case GET_TRAILERS:
                            mResultText.setText("No Internet connection");
                            break;
                    }
                } else if (object instanceof JSONArray) {
                    switch (callBack) {
                        case GET_TRAILERS:
                            loadTrailers((JSONArray) object);
                            break;
                    }
                }
            }
        }
    }

    /**
     * Only the first element of the response array is read; its "sections" array becomes the list
     * content.
     */
    private void loadTrailers(JSONArray jArray) {
        mProgressBar.setVisibility(View.GONE);
        if (mSwipeLayout.isRefreshing()) {
            mSwipeLayout.setRefreshing(false);
        }
        // A message from an earlier failed or empty load goes once a load succeeds.
        mResultText.setText("");
        if(jArray!=null)
        {
            JSONObject jsonObject = null;
            try {
                // An empty array makes this throw before the clear below, so the earlier list
                // stays on screen and the exception is only printed.
                jsonObject = jArray.getJSONObject(0);
                mListTrailerSections.clear();
                // A first element without "sections" leaves the list empty and shows no message.
                if (jsonObject.has("sections")) {
                    JSONArray jsonArray = jsonObject.getJSONArray("sections");
                    int len = jsonArray.length();
                    if (len == 0) {
                        mResultText.setText("No Trailers Found");
                    } else {
                        Gson gson = new Gson();
                        for (int i = 0; i < len; i++) {
                            TrailerSection tSection = gson.fromJson(jsonArray.getJSONObject(i).toString()
                                    , TrailerSection.class);
                            mListTrailerSections.add(tSection);
                        }
                        // Auto-play uses the first article of the first section, so those lists
                        // must be non-empty. The first load clears mWantToOpen and its argument
                        // (as does a pull-to-refresh), so a rebuilt view does not open the
                        // player again.
                        if (mWantToOpen) {
                            mWantToOpen = false;
                            getArguments().putBoolean(KEY_WANT_TO_OPEN, false);
                            onPlay(((Article) mListTrailerSections.get(0).getArticle().get(0)).getVideoUrl());
                        }
                    }
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Runs whether parsing succeeded, failed or jArray was null, so the view always matches
        // the current list contents.
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onPlay(String url) {
        // URLs of ten characters or fewer are ignored and nothing opens.
        if(url.length()>10) {
            String videoId = getYouTubeVideoId(url);
            callYoutubeActivity(videoId);
        }
    }

    public String getYouTubeVideoId(String video_url) {
        String video_id = null;
        if (video_url != null && video_url.length() > 0) {
            Uri youtu = Uri.parse(video_url);
            video_id = youtu.getQueryParameter("v");
            if (video_id == null) {
                video_id = parseYoutubeVideoId(video_url);
            }
        }
        return video_id;
    }

    // Extracts the video id from the path forms of a YouTube link (youtu.be, embed, v/ and so on)
    public String parseYoutubeVideoId(String youtubeUrl) {
        String video_id = null;
        // The http check uses the trimmed text, but the regex below is matched against the
        // untrimmed string.
        if (youtubeUrl != null && youtubeUrl.trim().length() > 0 && youtubeUrl.trim().startsWith("http")) {
            String expression = "^.*((youtu.be\\/)|(v\\/)|(\\/u\\/w\\/)|(embed\\/)|(watch\\?))\\??v?=?([^#\\&\\?]*).*";
            Pattern pattern = Pattern.compile(expression, Pattern.CASE_INSENSITIVE);
            Matcher matcher = pattern.matcher(youtubeUrl);
            if (matcher.matches()) {
                String groupIndex1 = matcher.group(7);
                if (groupIndex1 != null && groupIndex1.length() == 11) {
                    video_id = groupIndex1;
                } else if (groupIndex1 != null && groupIndex1.length() == 10) {
                    video_id = "v" + groupIndex1;
                }
            }
        }
        return video_id;
    }

    private void callYoutubeActivity(String videoId) {
        // When no id could be extracted, the tap or auto-play does nothing and shows no message.
        if (videoId != null) {
            Intent mIntent = new Intent(mWeakContext.get(), YouTubeActivity.class);
            // YouTubeActivity reads the id under the "videoid" extra key.
            mIntent.putExtra("videoid",videoId);
            startActivity(mIntent);
        }
    }

    @Override
    public void onDestroy() {
        // onDestroy follows onPause, so the bus handler is already unregistered before these
        // references are set to null; the list is cleared before its reference is dropped.
        mWeakContext = null;
        mWeakFragment = null;
        mLayoutManager = null;
        mListTrailerSections.clear();
        mListTrailerSections = null;
        mAdapter = null;
        mRootView = null;
        mRecyclerView = null;
        mSwipeLayout = null;
        mProgressBar = null;
        mResultText = null;
        super.onDestroy();
    }
}
