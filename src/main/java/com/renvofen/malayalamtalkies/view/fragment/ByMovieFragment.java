/*
 * Lists movies, first by default, then by a typed search or by refine filters that come back from
 * PlaceRefineActivity. Each load is sent as a request map through KTAPP with a callback name. The
 * reply comes back on the KTAPP bus to getAPIResponse, which sends it by that callback name to the
 * method that builds or extends the list. Paging, the active query and the saved default response
 * are kept in fields. These let scrolling fetch later pages with the same filters, and let back or
 * search collapse restore the default list without a new request.
 */
package com.renvofen.malayalamtalkies.view.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.renvofen.malayalamtalkies.KTAPP;
import com.renvofen.malayalamtalkies.R;
import com.renvofen.malayalamtalkies.view.DetailMoviesActivity;
import com.renvofen.malayalamtalkies.view.PlaceRefineActivity;
import com.renvofen.malayalamtalkies.view.adapter.ByMovieAdapter;
import com.squareup.otto.Subscribe;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class contains function that inflates vertical listview.
 * This class extends the Fragment class and implements the View.
 * onClickListener
 */
public class ByMovieFragment extends Fragment implements View.OnClickListener {

    private ListView mListView;
    private ProgressBar mProgressBar;
    private TextView mEmptyText;
    /**
     * The URL-encoded search text that onActivityResult merges into refine queries. It is cleared
     * when the search ends.
     */
    private String mQueryString = "";
    /**
     * The query of the list shown ("" for the default list, e.g. "?q=abc&did=5"), which each next
     * page keeps.
     */
    private String mListQuery = "";
    private static final String TAG = "ByMovieFragment";
    /**
     * mArticleCount holds the header's totalPage, mPageScrolled the last page requested, and
     * mListCount the row count when the last next-page request was made.
     */
    private int mArticleCount = 0, mPageScrolled = 1, mListCount;
    private ByMovieAdapter mAdapter;
    private SearchView mSearchView;
    /**
     * The rows currently shown. Next pages are appended into this same array, and item clicks send
     * all of it to the detail screen.
     */
    private JSONArray mMoviesJSONArray;
    /**
     * The default, unfiltered response, stored only by the getMovies path, so ending a search can
     * rebuild the list from it.
     */
    private JSONObject mMoviesJSONObject;
    /**
     * True while a search or refine filter is active. It selects how next-page queries are built
     * and what back does.
     */
    private boolean mQueryParamBoolean;

    /*
     * (non-Javadoc)
     * @see android.support.v4.app.Fragment#onCreateView(android.view.LayoutInflater, android.view.ViewGroup, android.os.Bundle)
     */
    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Needed so the host calls onCreateOptionsMenu, which wires up the search view.
        setHasOptionsMenu(true);
        View rootView = inflater.inflate(R.layout.fragment_by_theater, container, false);
        initialize(rootView);
        // Page 0 with an empty query fetches the default list.
        loadMoviesList("", 0, "getMovies");
        return rootView;
    }
    
    @Override
    public void onResume() {
        super.onResume();
        // Bus registration is tied to resume and pause, so replies that arrive while the fragment
        // is paused are not delivered to it.
        KTAPP.getBus().register(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        KTAPP.getBus().unregister(this);
    }
    
    private void initialize(View rootView) {
        mListView = (ListView) rootView.findViewById(R.id.map_listview);
        setListViewListener();
        mProgressBar = (ProgressBar) rootView.findViewById(R.id.progress);
        mEmptyText = (TextView) rootView.findViewById(android.R.id.empty);
        // The map and refine buttons live in the host activity's layout, so this runs only when
        // that layout provides them.
        ImageView mapImageViewContent = (ImageView) getActivity().findViewById(R.id.mapButton);
        mapImageViewContent.setImageResource(R.drawable.ic_mapsearch);
        //refine button
        ImageView mRefineButton = (ImageView) getActivity().findViewById(R.id.refine);
        mRefineButton.setOnClickListener(this);
        
        ByTheaterFragment.querysearchparam_refine = false;
        
    }

    private void setListViewListener() {

        mListView.setOnScrollListener(new AbsListView.OnScrollListener()
        {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Callback for scroll changes. Can be ignored in this case.
                switch (scrollState) {

                    case OnScrollListener.SCROLL_STATE_IDLE:

                        break;
                    case OnScrollListener.SCROLL_STATE_FLING:

                        break;
                    case OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:

                        break;
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

                // Paging starts only when the header reported more than one page.
                if((mArticleCount > 1)) {
                    int lastInScreen = firstVisibleItem + visibleItemCount;

                    // Fires when the last row is on screen. mListCount guards against repeat
                    // requests while the row count is unchanged. For example, with 3 pages and 20
                    // rows shown, page 2 is requested and mListCount becomes 20. Further scroll
                    // events at the bottom do nothing until new rows arrive and the count grows,
                    // and nothing happens once page 3 is reached.
                    if(lastInScreen == totalItemCount) {
                        if ((mListCount != totalItemCount) && (mPageScrolled < mArticleCount)) {
                            mPageScrolled++;
                            // An active filter keeps its query, so "?q=abc" becomes
                            // "?q=abc&page=2". The default list sends "?page=2".
                            loadMoviesList((mQueryParamBoolean ? mListQuery + "&" : "?") + "page=" + mPageScrolled, mPageScrolled, "getMoviesMore");
                            mListCount = totalItemCount;

                        }
                    }
                }
            }
        });
        
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent detailIntent = new Intent(getActivity(), DetailMoviesActivity.class);
                Bundle bundle = new Bundle();
                // The full current array, including appended pages, goes to the detail screen, and
                // position indexes into it.
                bundle.putString("data",mMoviesJSONArray.toString());
                bundle.putString("channelclicked","movies");
                bundle.putInt("position", position);
                detailIntent.putExtras(bundle);
                startActivity(detailIntent);
            }
        });
    }
    
    private void loadMoviesList(String query, int page, String callback) {
        mProgressBar.setVisibility(View.VISIBLE);
        // Next-page requests leave mListQuery alone, so later pages reuse the query of the first
        // or filtered load.
        if (!callback.equals("getMoviesMore")) {
            mListQuery = query;
        }
        String finalURL = "";
        if(query.length() > 0) {
            // The elapsed-realtime value makes each request URL different from the ones before it.
            // The query gets "&" when it already starts with "?", or "?" when it is empty.
            query = query +"&getnew="+ SystemClock.elapsedRealtime();
            finalURL = "http://tablet.moviesportal.example/talkies/v1/movies"+query;
        } else {
            query = "?getnew="+SystemClock.elapsedRealtime();
            finalURL = "http://tablet.moviesportal.example/talkies/v1/movies" + query;
        }
        HashMap<String, Object> data = new HashMap<>();
        // The tag lets getAPIResponse pick out this fragment's replies, and the callback name
        // picks which handler receives the JSON.
        data.put("tag", TAG);
        data.put("url", finalURL);
        data.put("callback", callback);
        data.put("pagenumber", String.valueOf(page));
        data.put("saveToDB", "false");
        HashMap<String, String> mHeader = new HashMap<>();
        KTAPP.get().callWithAcccesToken(getActivity().getApplicationContext(), data, mHeader, "custom_object");
    }

    @Subscribe
    public void getAPIResponse(HashMap<String, Object> mResultMap) {
        // Replies with another tag or without a "data" entry are ignored.
        if (mResultMap.get("tag").equals(TAG) && mResultMap.containsKey("data")) {
            Object responseObject = mResultMap.get("data");

            String callBack = (String) mResultMap.get("callback");
            if (responseObject instanceof VolleyError) {
                // A failed first load or search replaces the list with the stub message.
                mProgressBar.setVisibility(View.GONE);
                // A failed next page keeps the rows already shown.
                if (!callBack.equals("getMoviesMore")) {
                    inflateStub();
                }

            } else if (responseObject instanceof org.json.JSONObject) {
                // Unknown callback names fall through and leave the progress bar showing.
                switch (callBack) {
                    case "getMovies":
                        loadMoviesList((org.json.JSONObject) responseObject);
                        break;

                    case "getMoviesMore":
                        loadMoviesListMore((org.json.JSONObject) responseObject);
                        break;

                    case "loadQueryMovieList":
                        loadQueryMovieList((org.json.JSONObject) responseObject);
                        break;

                }

            }
        }
    }

    private void loadMoviesList(JSONObject object) {
        mProgressBar.setVisibility(View.GONE);
        if (object != null && getActivity()!=null) {
            // A server "error" object shows its message in the empty text, and the current list is
            // left as it was.
            if(object.has("error")) {

                try {
                    mEmptyText.setText(object.getJSONObject("error").getString("message"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                // Only the default load is kept for restoring later. Search results handled by
                // loadQueryMovieList are not stored.
                this.mMoviesJSONObject = object;
                setAdapter(object);
            }


        }
    }

    private void loadMoviesListMore(JSONObject moviesListJsonObject) {
        mProgressBar.setVisibility(View.GONE);
        try {
            // Each item of the reply's "data" array is appended to mMoviesJSONArray, the array the
            // adapter was built from. An empty page changes nothing, and any failure is only
            // logged.
            if (moviesListJsonObject != null && moviesListJsonObject.has("data")) {
                JSONArray jsonArray = moviesListJsonObject.getJSONArray("data");

                if (jsonArray != null && jsonArray.length()>0) {
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject jsonObject = jsonArray.getJSONObject(i);
                        mMoviesJSONArray.put(jsonObject);
                    }
                    mAdapter.notifyDataSetChanged();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void loadQueryMovieList(JSONObject object) {
        mProgressBar.setVisibility(View.GONE);
        if (object != null && getActivity()!=null) {
            if(object.has("error")) {

                try {
                    mEmptyText.setText(object.getJSONObject("error").getString("message"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                setAdapter(object);
            }


        }
    }

    private void setAdapter(JSONObject moviesListJsonObject) {
        // Any newly set list restarts paging at page 1 with no recorded row count.
        resetMoviesCount();
        if (moviesListJsonObject != null && getActivity()!=null) {
            try {
                if (moviesListJsonObject.has("data")) {
                    JSONArray jsonArray = moviesListJsonObject.getJSONArray("data");
                    if(jsonArray==null || jsonArray.length()==0) {
                        // An empty "data" array shows the stub message instead of a list.
                        inflateStub();

                    } else {
                        if(moviesListJsonObject.has("header")) {
                            JSONObject object = moviesListJsonObject.getJSONObject("header");
                            if(object !=null && object.has("totalPage")) {
                                // Read through toString, so totalPage may arrive as a number or as
                                // a numeric string. It stays from the last header that carried it.
                                mArticleCount = Integer.valueOf(object.get("totalPage").toString());
                            }
                        }

                        // A copy, so pages appended to the list leave the stored default
                        // response as it came; restoring it starts again from page 1.
                        mMoviesJSONArray = new JSONArray(moviesListJsonObject.getJSONArray("data").toString());
                        if (mMoviesJSONArray!=null) {
                            mAdapter = new ByMovieAdapter(getActivity(), mMoviesJSONArray);
                            mListView.setAdapter(mAdapter);
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    private void resetMoviesCount() {
        this.mPageScrolled = 1;
        this.mListCount = 0;
    }

    /**
     * Shows the empty-result or error message in place of the list
     */
    private void inflateStub() {
        // When online and an adapter exists, its rows are cleared and the list shows the empty
        // view with "No results found". If no adapter was ever set, only the text changes. When
        // offline, the no-connection message is shown.
        if(KTAPP.get().isInternetPresent()) {
            if (mEmptyText != null && mListView!=null && mAdapter!=null) {
                mAdapter.removeData();
                mAdapter.notifyDataSetChanged();
                mEmptyText.setText("No results found");
                mListView.setEmptyView(mEmptyText);
            } else if(mEmptyText!=null){
                mEmptyText.setText("Unable to load data");
            }
        } else {
            mEmptyText.setText(R.string.no_connection_alert);
        }
    }

    /**
     * Method called from host activity
     */
    public void onBackPressed() {
        // With a filter active, back ends the filter and shows the stored default list again, or
        // refetches it if none was stored. Otherwise it closes the host activity.
        if(mQueryParamBoolean) {
            mQueryString = "";
            mQueryParamBoolean = false;
            if(mMoviesJSONObject!=null && mMoviesJSONObject.length() > 0) {
                setAdapter(mMoviesJSONObject);
            } else {
                loadMoviesList("", 0, "getMovies");
            }
        } else {
            getActivity().finish();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        super.onCreateOptionsMenu(menu, menuInflater);

        final MenuItem menuItem = menu.findItem(R.id.search);
        mSearchView = (SearchView) MenuItemCompat.getActionView(menuItem);
        mSearchView.setQueryHint("Search Movies");
        SearchView.OnQueryTextListener queryTextListener = new SearchView.OnQueryTextListener() {

            // Typing does not trigger loads. Only a submit does.
            public boolean onQueryTextChange(String newText) {

                return true;
            }

            public boolean onQueryTextSubmit(String query) {
                if (query !=null) {
                    mQueryParamBoolean = true;
                    mSearchView.setQuery(query, false);
                    try {
                        // URLEncoder turns "ab cd" into "ab+cd". On an encoding failure the raw
                        // text is used.
                        query = URLEncoder.encode(query,"utf-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    mQueryString = query;

                    InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(mSearchView.getWindowToken(), 0);
                    // The keyboard is hidden before the request, and results go to
                    // loadQueryMovieList, which does not overwrite the stored default response.
                    query = "?q="+query;
                    mProgressBar.setVisibility(View.VISIBLE);
                    loadMoviesList(query,0,"loadQueryMovieList");

                }
                return true;
            }
        };
        mSearchView.setOnQueryTextListener(queryTextListener);
        mSearchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Losing focus collapses the search and, if a filter was active, ends it the same
                // way onBackPressed does.
                if(!hasFocus) {
                    menuItem.collapseActionView();

                    if(mQueryParamBoolean) {
                        mQueryString = "";
                        mQueryParamBoolean = false;
                        if(mMoviesJSONObject!=null && mMoviesJSONObject.length() > 0) {
                            setAdapter(mMoviesJSONObject);
                        } else {
                            loadMoviesList("", 0, "getMovies");
                        }
                    }
                }
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any returned Intent with extras turns on filter mode, whatever the request or result
        // code.
        if(data!=null) {
            mQueryParamBoolean = true;
            Bundle mBundle = data.getExtras();
            String distictID = mBundle.getString("district");
            String townID = mBundle.getString("town");
            String dayID = mBundle.getString("date");
            String localityID = mBundle.getString("locality");
            String queryString = mQueryString;
            // Refine filters are combined with the current search text when there is any.
            if(queryString.length() > 0) {
                queryString = "?q="+queryString+"&";
            } else {
                queryString = "?";
            }
            if(distictID!=null && distictID.length() > 0) {
                queryString = queryString + "did="+distictID;
            }
            if(townID!=null && townID.length() > 0) {
                queryString = queryString + "&tid="+townID;
            }
            if(localityID!=null && localityID.length() > 0) {
                // A leading comma on the locality value is dropped before it is added.
                if(localityID.startsWith(",")) {
                    localityID = localityID.substring(1);
                }
                queryString = queryString + "&lid="+localityID;
            }
            if(dayID != null && dayID.length() > 0) {
                // The date is joined with "&" only when the query already has a parameter and does
                // not end in "&". For example, search text "abc", district 5, locality ",7" and
                // date 2 give "?q=abc&did=5&lid=7&fid=2", while a date alone gives "?fid=2".
                if(queryString.length() > 1) {
                    if(queryString.endsWith("&")) {
                        queryString = queryString +"fid="+ dayID;
                    } else {
                        queryString = queryString +"&fid="+ dayID;
                    }
                } else {
                    queryString = queryString +"fid="+ dayID;
                }
            }
            
            loadMoviesList(queryString, 0, "loadQueryMovieList");
        }
    }

    @Override
    public void onClick(View v) {
        switch(v.getId()) {
            case R.id.refine:
                Intent placeSearchIntent = new Intent(getActivity(), PlaceRefineActivity.class);
                placeSearchIntent.putExtra("showdays", true);
                // Request code 1. The chosen filters come back through onActivityResult.
                startActivityForResult(placeSearchIntent, 1);
                break;

        }
    }

    @Override
    public void onDestroy() {
        // The lists, views and adapter references are dropped as the fragment is destroyed.
        this.mMoviesJSONObject = null;
        this.mMoviesJSONArray = null;
        this.mSearchView = null;
        this.mQueryString = null;
        this.mAdapter = null;
        this.mListView = null;
        this.mProgressBar = null;
        this.mEmptyText = null;
        super.onDestroy();
    }
}
