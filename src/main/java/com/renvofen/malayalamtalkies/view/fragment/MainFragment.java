/*
 * Shows a paged movie grid for one channel. `newInstance` stores the channel code, name and an
 * auto-open flag, and `onCreateView` reads them, wires up the grid and swipe-to-refresh, and
 * requests page 0. Requests go out through `KTAPP`, carrying a tag and a callback name. Results
 * come back over the Otto bus into `getAPIResponse`, which filters by tag and routes on "movie",
 * "movieMore" or "refresh". The first page fills `mListMovies`, adds a header for the first movie
 * and sets a new adapter. Later pages append to that list, and a refresh replaces it.
 * `mPageScrolled`, `mArticleCount` and `mListCount` carry paging state between the scroll listener
 * and the handlers.
 */
package com.renvofen.malayalamtalkies.view.fragment;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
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

public class MainFragment extends Fragment implements
		SwipeRefreshLayout.OnRefreshListener {
	/**
	 * Sent as "tag" with every request; `getAPIResponse` ignores results carrying any other tag.
	 */
	private static final String TAG = "MainFragment";
	private static final String KEY_CHANNEL_CODE = "code";
	private static final String KEY_CHANNEL_NAME = "name";
	private static final String KEY_OPEN = "open";
	private View mView;
	private String mChannelCode, mChannelTitle = "", mChannelName;
	private List<Movie> mListMovies;
	private Gson mGson;
	private MovieAdapter mAdapter;
	private CollectionView mGridView;
	private TextView mErrorText, mLoadMore, mHeaderText;
	private ImageView mHeaderImage;
	private View mHeaderView;
	private SwipeRefreshLayout mSwipeRefreshLayout;
	private WeakReference<Context> mWeakContext;
	private Dialog mProgressDialog;
	/**
	 * When true, the first "movie" result opens the details screen at position 0; `onRefresh`
	 * clears it so a refresh never does.
	 */
	private boolean mWantToOpen = false;
	/**
	 * `mPageScrolled` is the last page requested (starts at 1). `mArticleCount` is the feed's
	 * `totalPages`. `mListCount` is the grid item count when the last extra page was requested.
	 */
	private int mPageScrolled = 1, mArticleCount, mListCount;
	private Typeface mMalayalamFont;

	public static MainFragment newInstance(String code, String name,
			boolean wantToOpen) {
		MainFragment mFragment = new MainFragment();
		Bundle args = new Bundle();
		args.putString(KEY_CHANNEL_CODE, code);
		args.putString(KEY_CHANNEL_NAME, name);
		args.putBoolean(KEY_OPEN, wantToOpen);
		mFragment.setArguments(args);
		return mFragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The application context, held weakly, is what Picasso, the font cache, animations,
		// toasts and the adapter receive.
		mWeakContext = new WeakReference<Context>(getActivity()
				.getApplication());
		mMalayalamFont = FontCache.get("fonts/NotoSansMalayalam-Regular.ttf",
				mWeakContext.get());
		// Registered until onDestroy, so a response that arrives while the screen is paused or
		// stopped still fills the grid and ends the dialog.
		KTAPP.getBus().register(this);
	}

	@Override
	@Nullable
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mView = inflater.inflate(R.layout.fragment_main, container, false);
		getArgumentValues();
		initialize();
		// The "movie" callback with page 0 shows the modal progress dialog, and its result builds
		// the header and adapter.
		loadMovies("movie", 0);
		return mView;
	}

	private void getArgumentValues() {
		Bundle bundle = this.getArguments();
		// Fields are set only when the code key is present; otherwise `mChannelCode` stays null
		// and `loadMovies` sends nothing.
		if (bundle.containsKey(KEY_CHANNEL_CODE)) {
			mChannelCode = bundle.getString(KEY_CHANNEL_CODE);
			mChannelName = bundle.getString(KEY_CHANNEL_NAME);
			mWantToOpen = bundle.getBoolean(KEY_OPEN);
		}
	}

	private void initialize() {
		mGridView = (CollectionView) mView.findViewById(R.id.grid);
		setGridListeners();
		mSwipeRefreshLayout = (SwipeRefreshLayout) mView
				.findViewById(R.id.swipelayout);
		mSwipeRefreshLayout.setColorSchemeResources(R.color.blue, R.color.orange,
				R.color.blue, R.color.orange);
		mSwipeRefreshLayout
				.setOnRefreshListener(this);
		mErrorText = (TextView) mView.findViewById(R.id.error_text);
		mListMovies = new ArrayList<Movie>();
		mGson = new Gson();
	}

	/**
	 * Setting item click and paging scroll listeners for the grid
	 * */
	private void setGridListeners() {
		mGridView
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long l) {
						// Shifts the grid position by `numColumns - 1` before indexing the list.
						// For example, with 3 columns position 5 becomes 3, while position 0 stays
						// 0.
						int correctPosition;
						if (position == 0) {
							correctPosition = position;
						} else {
							correctPosition = position
									- (KTAPP.get().numColumns - 1);
						}
						startDetailsActivity(correctPosition);
					}
				});
		mGridView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// Paging starts only when the feed reported more than one page.
				if (mArticleCount > 1) {
					int loadedItems = firstVisibleItem + visibleItemCount;
					// The end is reached when the last visible index plus one equals the total.
					// The `mListCount` check stops the same total from requesting again while the
					// next page loads, since `onScroll` fires repeatedly.
					if (loadedItems == totalItemCount
							&& mListCount != totalItemCount) {
						// `mPageScrolled` starts at 1, so the first scroll request is page 2. With
						// `totalPages` 3, pages 2 and 3 are fetched, then requests stop.
						if (mPageScrolled < mArticleCount
								&& KTAPP.get().isInternetPresent()) {
							mPageScrolled++;
							loadMovies("movieMore", mPageScrolled);
							mListCount = totalItemCount;
						}
					}
				}
			}
		});
	}

	/**
	 * To load movies from the server
	 */
	private void loadMovies(String callBack, int pageNum) {
		// With no channel code, no progress indicator appears and no request is sent.
		if (mChannelCode != null) {
			// Only the initial load blocks the screen with the dialog; page requests use the
			// slide-up load-more bar.
			if (callBack.equals("movie")) {
				showProgressDialog(true);
			} else {
				showLoadMoreText(true);
			}

			String url;
			// The channel code fills `%s`. Page 0 uses the plain feed name, and any other page
			// inserts its number before the suffix, e.g. page 2 adds a ".2" segment after ".feed".
			if (pageNum == 0) {
				url = "https://feeds.example/content/mm/ml/public-feed-configurations/movies-channels-feeds-configuration/jcr:content/col_top/feed_listing/par/"
						+ "movie_feed_section%s.feed.movieandroid.json";
				url = String.format(url, mChannelCode);
			} else {
				url = "https://feeds.example/content/mm/ml/public-feed-configurations/movies-channels-feeds-configuration/jcr:content/col_top/feed_listing/par/"
						+ "movie_feed_section%s.feed."
						+ pageNum + ".movieandroid.json";
				url = String.format(url, mChannelCode);
			}

			// `KTAPP` receives these keys. `getAPIResponse` later routes the result map by its
			// "tag" and "callback" entries, so those two must match what the handlers expect.
			HashMap<String, Object> data = new HashMap<String, Object>();
			data.put("tag", TAG);
			data.put("url", url);
			data.put("callback", callBack);
			data.put("code", mChannelCode);
			data.put("parentCode", mChannelCode);
			data.put("pagenumber", String.valueOf(pageNum));
			data.put("saveToDB", "true");
			data.put("retainDelete", "retain");
			HashMap<String, String> mHeader = KTAPP.get().getTokenHeader(
					getActivity().getApplicationContext());
			// No request is sent when the token header is empty, so the wait ends here as on a
			// failure.
			if (!mHeader.isEmpty()) {
				KTAPP.get().callWithAcccesToken(getActivity().getApplicationContext(),
						data, mHeader,"custom_array");
			} else if (callBack.equals("movie")) {
				showProgressDialog(false);
				ErrorAlert();
			} else {
				showLoadMoreText(false);
			}
		}
	}

	/**
	 * Chooses between a network-failure message and a no-connection message, depending on current
	 * connectivity.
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

	/**
	 * Main method to receive response from server
	 */
	@Subscribe
	public void getAPIResponse(HashMap<String, Object> mResultMap) {
		// The bus delivers every posted `HashMap` to this subscriber, so both the tag and a "data"
		// entry are required before anything is handled.
		if (mResultMap.get("tag").equals(TAG)
				&& mResultMap.containsKey("data")) {
			Object object = mResultMap.get("data");
			String callBack = (String) mResultMap.get("callback");
			// A `VolleyError` ends the dialog and the refresh spinner for any callback, but the
			// error text is shown only for the initial load.
			if (object instanceof VolleyError) {
				showProgressDialog(false);
				mSwipeRefreshLayout.setRefreshing(false);
				if (callBack.equals("movie")) {
					ErrorAlert();
				}
			} else {
				// Payloads that are not a `JSONArray`, and unknown callback names, are ignored.
				if (object instanceof JSONArray) {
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
	 * To load Movie data to show in grid
	 */
	private void loadMovies(JSONArray jsonArray) {
		try {
			// Element 0 carries both the "articles" metadata (`totalPages`, `name`) and the
			// "article" list.
			if (jsonArray.length() > 0) {
				JSONObject jsonObject = jsonArray.getJSONObject(0);
				if (jsonObject.has("articles")) {
					// `toString()` before `Integer.valueOf` accepts `totalPages` whether the JSON
					// holds it as a number or a string.
					mArticleCount = Integer.valueOf(jsonObject
							.getJSONObject("articles").get("totalPages")
							.toString());
					mChannelTitle = jsonObject.getJSONObject("articles")
							.getString("name");
				}
				if (jsonObject.has("article")) {
					JSONArray array = jsonObject.getJSONArray("article");
					if (array != null && array.length() > 0) {
						// The list is cleared only when the new array is non-empty, so an empty
						// response keeps the previous contents.
						mListMovies.clear();
						Movie movie;
						int len = array.length();
						for (int i = 0; i < len; i++) {
							movie = mGson.fromJson(array.getJSONObject(i)
									.toString(), Movie.class);
							mListMovies.add(movie);
						}
						if (mWantToOpen) {
							// Auto-open passes the freshly parsed list, before the header and
							// adapter are built.
							startDetailsActivity(0);
						}
						if (mListMovies.size() > 0) {
							// Set Header View
							mHeaderView = getActivity().getLayoutInflater()
									.inflate(R.layout.listheader, null);
							Movie m = mListMovies.get(0);
							String image = "";
							// Takes the first of web image, mobile image and thumbnail that is
							// longer than 5 characters. For example, an empty `imgWeb` and a valid
							// `imgMob` gives `imgMob`; if none qualifies, the placeholder drawable
							// is loaded.
							if (m.getImgWeb() != null
									&& m.getImgWeb().length() > 5) {
								image = m.getImgWeb();
							} else if (m.getImgMob() != null
									&& m.getImgMob().length() > 5) {
								image = m.getImgMob();
							} else if (m.getThumbnail() != null
									&& m.getThumbnail().length() > 5) {
								image = m.getThumbnail();
							}
							mHeaderImage = (ImageView) mHeaderView
									.findViewById(R.id.header_image);
							if (!image.equals("")) {
								Picasso.with(mWeakContext.get())
										.load(image)
										.config(Bitmap.Config.RGB_565)
										.placeholder(R.drawable.noimage_huge)
										.error(R.drawable.noimage_huge).fit()
										.centerCrop().into(mHeaderImage);
							} else {
								Picasso.with(mWeakContext.get())
										.load(R.drawable.noimage_huge)
										.config(Bitmap.Config.RGB_565).fit()
										.centerCrop().into(mHeaderImage);
							}

							mHeaderText = (TextView) mHeaderView
									.findViewById(R.id.text_header);
							mHeaderText.setText(m.getTitle());
							mHeaderText.setTypeface(mMalayalamFont);
							mHeaderText.setIncludeFontPadding(false);
							// The header is added to the grid before `setUpGridView` attaches the
							// adapter.
							mGridView.addHeaderView(mHeaderView);
							setUpGridView();
						}
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// The dialog is dismissed whatever the outcome: parsed, empty or a `JSONException`.
		showProgressDialog(false);
	}

	/**
	 * To load More Movie data to show in grid
	 */
	private void loadMoviesMore(JSONArray jsonArray) {
		// The load-more bar is hidden before parsing, so it goes away even if parsing fails.
		showLoadMoreText(false);
		try {
			if (jsonArray.getJSONObject(0).has("article")) {
				JSONArray jArray = jsonArray.getJSONObject(0).getJSONArray(
						"article");
				Movie movie;
				int len = jArray.length();
				// Appends to the same list the adapter was built with, so notifying the adapter is
				// enough. If no adapter exists yet, the list grows without a redraw.
				for (int i = 0; i < len; i++) {
					movie = mGson.fromJson(jArray.getJSONObject(i).toString(),
							Movie.class);
					mListMovies.add(movie);
				}

			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		if (mAdapter != null) {
			mAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * To load Refresh Movie data to show in grid
	 */
	private void loadRefreshMovies(JSONArray jsonArray) {
		showProgressDialog(false);
		mSwipeRefreshLayout.setRefreshing(false);
		// The initial load failed, so there is no header yet: the refresh builds it as that load
		// does, in place of the error text.
		if (mHeaderView == null) {
			mErrorText.setVisibility(View.GONE);
			loadMovies(jsonArray);
			return;
		}
		// With a header already in place, only its image, title and font are updated; the channel
		// name is not re-read.
		try {
			if (jsonArray.length() > 0) {
				JSONObject jsonObject = jsonArray.getJSONObject(0);
				if (jsonObject.has("articles")) {
					mArticleCount = Integer.valueOf(jsonObject
							.getJSONObject("articles").get("totalPages")
							.toString());
				}
				if (jsonObject.has("article")) {
					JSONArray array = jsonObject.getJSONArray("article");
					if (array != null && array.length() > 0) {
						mListMovies.clear();
						Movie movie;
						int len = array.length();
						for (int i = 0; i < len; i++) {
							movie = mGson.fromJson(array.getJSONObject(i)
									.toString(), Movie.class);
							mListMovies.add(movie);
						}
						if (mListMovies.size() > 0) {
							Movie m = mListMovies.get(0);
							String image = "";
							if (m.getImgWeb() != null
									&& m.getImgWeb().length() > 5) {
								image = m.getImgWeb();
							} else if (m.getImgMob() != null
									&& m.getImgMob().length() > 5) {
								image = m.getImgMob();
							} else if (m.getThumbnail() != null
									&& m.getThumbnail().length() > 5) {
								image = m.getThumbnail();
							}
							if (!image.equals("")) {
								Picasso.with(mWeakContext.get())
										.load(image)
										.config(Bitmap.Config.RGB_565)
										.placeholder(R.drawable.noimage_huge)
										.error(R.drawable.noimage_huge).fit()
										.centerCrop().into(mHeaderImage);
							} else {
								Picasso.with(mWeakContext.get())
										.load(R.drawable.noimage_huge)
										.config(Bitmap.Config.RGB_565).fit()
										.centerCrop().into(mHeaderImage);
							}
							mHeaderText.setText(m.getTitle());
							mHeaderText.setTypeface(mMalayalamFont);
							// A new adapter replaces the old one, over the rebuilt list.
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
	 * Passes the movie list to a new adapter and sets it on the grid
	 */
	private void setUpGridView() {
		mAdapter = new MovieAdapter(mWeakContext.get(), mListMovies, "movie");
		mGridView.setAdapter(mAdapter);
	}

	private void showProgressDialog(boolean type) {
		// Built once on first use and made non-cancelable, so the user cannot dismiss it while a
		// load runs.
		if (mProgressDialog == null) {
			mProgressDialog = new Dialog(getActivity(),
					R.style.MyDialogTheme);
			mProgressDialog.getWindow().setBackgroundDrawable(
					new ColorDrawable(Color.TRANSPARENT));
			mProgressDialog.setContentView(R.layout.progressdialog);
			mProgressDialog.setCancelable(false);
		}
		// A true argument shows the dialog when it is hidden; a false argument dismisses it when
		// it is showing.
		if (type && !mProgressDialog.isShowing()) {
			mProgressDialog.show();
		} else if (mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
		}
	}

	private void showLoadMoreText(boolean type) {
		// Looked up lazily on the first call and cached.
		if (mLoadMore == null) {
			mLoadMore = (TextView) mView.findViewById(R.id.loadMore);
		}
		if (type) {
			Animation slideUp = AnimationUtils.loadAnimation(mWeakContext.get(),
					R.anim.anim_up);
			mLoadMore.setVisibility(View.VISIBLE);
			mLoadMore.setAnimation(slideUp);
		} else {
			Animation slideDown = AnimationUtils.loadAnimation(mWeakContext.get(),
					R.anim.anim_down);
			mLoadMore.setAnimation(slideDown);
			mLoadMore.setVisibility(View.GONE);
		}
	}

	private void showToast(String msg) {
		Toast.makeText(mWeakContext.get(), msg, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Restores the starting paging state, so after a refresh the next scroll request is page 2
	 * again.
	 */
	private void resetVariables() {
		mPageScrolled = 1;
		mArticleCount = 0;
		mListCount = 1;
	}

	/**
	 * To navigate to Details Activity when a Movie is clicked.
	 * 
	 * @param position
	 *            index of the movie in the list
	 */
	private void startDetailsActivity(int position) {
		Intent intent = new Intent(getActivity(), DetailArticleActivity.class);
		Bundle bundle = new Bundle();
		// The whole list is cast to `Serializable` and passed with the position, so the details
		// screen receives every movie, not only the clicked one.
		bundle.putSerializable("data", (Serializable) mListMovies);
		bundle.putInt("position", position);
		bundle.putString("channelclicked", mChannelName);
		intent.putExtras(bundle);
		startActivity(intent);
	}

	@Override
	public void onRefresh() {
		// When offline, no request is made: a toast is shown and both spinners are stopped.
		if (KTAPP.get().isInternetPresent()) {
			showProgressDialog(true);
			mWantToOpen = false;
			resetVariables();
			String url = "https://feeds.example/content/mm/ml/public-feed-configurations/movies-channels-feeds-configuration/jcr:content/col_top/feed_listing/par/"
					+ "movie_feed_section%s.feed.movieandroid.json";
			url = String.format(url, mChannelCode, -1);

			HashMap<String, Object> data = new HashMap<String, Object>();
			data.put("tag", TAG);
			data.put("url", url);
			data.put("callback", "refresh");
			data.put("code", mChannelCode);
			data.put("parentCode", mChannelCode);
			// Refresh asks for page 0 with "delete" rather than "retain", through
			// `callJSONArrayRequestFromDb`, and the "refresh" callback routes its result to
			// `loadRefreshMovies`.
			data.put("pagenumber", "0");
			data.put("saveToDB", "true");
			data.put("retainDelete", "delete");
			HashMap<String, String> mHeader = KTAPP.get().getTokenHeader(
					getActivity().getApplicationContext());
			if (!mHeader.isEmpty()) {
				KTAPP.get().callJSONArrayRequestFromDb(data, mHeader);
			} else {
				mSwipeRefreshLayout.setRefreshing(false);
				showProgressDialog(false);
			}
		} else {
			showToast("Unable to process the request. Check your internet connection");
			mSwipeRefreshLayout.setRefreshing(false);
			showProgressDialog(false);
		}
	}

	@Override
	public void onDestroy() {
		// Unregistering first stops bus events from reaching the handlers while the fields below
		// are being nulled.
		KTAPP.getBus().unregister(this);
		mWeakContext = null;
		mChannelTitle = null;
		mChannelName = null;
		mChannelCode = null;
		mMalayalamFont = null;
		mProgressDialog = null;
		if (mListMovies != null) {
			mListMovies.clear();
			mListMovies = null;
		}
		mAdapter = null;
		mGson = null;
		mView = null;
		mGridView = null;
		mSwipeRefreshLayout = null;
		mErrorText = null;
		mLoadMore = null;
		mHeaderView = null;
		mHeaderImage = null;
		mHeaderText = null;
		super.onDestroy();
	}
}
