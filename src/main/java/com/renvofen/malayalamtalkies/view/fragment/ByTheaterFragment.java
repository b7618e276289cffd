/*
 * Lists cinema theaters for a place, loads more pages as the list is scrolled, and lets the user
 * search, refine by district, town and locality, or open the theaters on a map. The place comes
 * from the device's last location, turned into a locality by a geocoder, or from a district the
 * user picks when location is unavailable or refused. Requests go out through the application
 * object with a tag and a callback name, and getAPIResponse receives the replies from the event
 * bus and routes them by callback. The place name, coordinates and refine flag are static, so they
 * outlast a single fragment instance. The bus is registered from onStart or the permission result
 * until onStop, and only then does getAPIResponse receive anything.
 */
package com.renvofen.malayalamtalkies.view.fragment;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.renvofen.malayalamtalkies.KTAPP;
import com.renvofen.malayalamtalkies.R;
import com.renvofen.malayalamtalkies.util.Constants;
import com.renvofen.malayalamtalkies.view.MapActivity;
import com.renvofen.malayalamtalkies.view.PlaceRefineActivity;
import com.renvofen.malayalamtalkies.view.adapter.ByTheaterAdapter;
import com.squareup.otto.Subscribe;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ByTheaterFragment extends Fragment implements View.OnClickListener, GoogleApiClient.ConnectionCallbacks,
						GoogleApiClient.OnConnectionFailedListener, ActivityCompat.OnRequestPermissionsResultCallback {
	/**
	 * Id to identify a Location permission request.
	 */
	public static final int REQUEST_LOCATION = 1;
	/**
	 * Set once refine results are requested; while it is true the location client callbacks leave
	 * the current list alone.
	 */
	public static boolean querysearchparam_refine = false;
	private static final String TAG = "ByTheaterFragment";
	/**
	 * Sent with every theater request as loc=lat,long; both stay "0" until the location task reads
	 * a position.
	 */
	private static String sLatitude = "0";
	private static String sLongitude = "0";
	/**
	 * Current q value for requests and paging, which may be a city, a search text or a refine
	 * string; sCityNameFirst keeps the default place to return to when a search or refine ends.
	 */
	private static String sCityName = "";
	private static String sCityNameFirst = "";
	private WeakReference<Context> mWeakContext;
	private  GoogleApiClient mGoogleApiClient;
	private AlertDialog mDistrictAlert;
	/**
	 * Last default, non-search response, kept so closing a search can redraw it without a new
	 * request; while it is non-null, onStart and onConnected skip loading.
	 */
	private JSONObject mTheaterObject;
	/**
	 * Rows shown by the adapter; later pages are appended here.
	 */
	private JSONArray mTheaterArray;
	/**
	 * One map per theater with name, locality and geo_location, built alongside the rows and
	 * handed to the map screen.
	 */
	private ArrayList<HashMap<String, String>> mMapArrayList;
	private SearchView mSearchView;
	private String mQueryString;
	private InputMethodManager imm;
	private ByTheaterAdapter mTheaterAdapter;
	private ListView mListView;
	/**
	 * Total pages from the response header; paging only runs when it is above 1.
	 */
	private int mArticleCount = 0;
	/**
	 * Last page requested, starting at 1.
	 */
	private int mPageScrolled = 1;
	/**
	 * List size when the last page was requested, so the same bottom position does not ask again.
	 */
	private int mListCount;
	private ProgressBar mProgressBar;
	private TextView mEmptyText;
	/**
	 * True while search or refine results replace the default list; back press and losing search
	 * focus use it to restore that list.
	 */
	private boolean mQueryParamBoolean;
	private RelativeLayout mLayout;
	/**
	 * Id of the pending district request; responses with any other id are ignored.
	 */
	private String Unique_Id;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		// Later calls read the activity through this reference rather than holding it strongly.
		mWeakContext = new WeakReference<Context>(getActivity());
		imm = (InputMethodManager) mWeakContext.get().getSystemService(Context.INPUT_METHOD_SERVICE);
		// The client is built here but connected only in onStart or after permission is granted.
		buildGoogleApiClient();
	}
	
	//Builds and instantiates a GoogleApiClient, which will be used to make APIrequests.
	protected synchronized void buildGoogleApiClient() {
		// Registers this fragment for both connection outcomes, so onConnected or
		// onConnectionFailed decides which place to load.
		mGoogleApiClient = new GoogleApiClient.Builder(mWeakContext.get())
						.addConnectionCallbacks(this)
						.addOnConnectionFailedListener(this)
						.addApi(LocationServices.API)
						.build();
	}
	
	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_by_theater, container, false);
		initialize(view);
		return view;
	}
	
	@Override
	public void onStart() {
		super.onStart();
		/**
		 * If a city name is already known, load its theaters unless a list is already loaded
		 * (on return from another screen, which may bring refine results).
		 * Otherwise ask for location permission or connect the location client
		 * so that the city can be found from the current location.
		**/
		if ((sCityName != null) && (!sCityName.equals(""))) {
			if (mTheaterObject == null) {
				loadTheaterData(sCityName, 1, "loadTheaterList");
			}
		} else {
			if ((ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
							&& (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)) {
				// Returns before registering on the bus; onRequestPermissionsResult registers it
				// once the user answers.
				requestLocationAccessPermission();
				return;
			} else {
				if (!mGoogleApiClient.isConnected()) {
					// onConnected or onConnectionFailed then picks the place.
					mGoogleApiClient.connect();
				}
			}
		}
		// getAPIResponse receives nothing until this registration.
		KTAPP.getBus().register(this);
	}
	
	@Override
	public void onStop() {
		super.onStop();
		if(mProgressBar!=null) {
			mProgressBar.setVisibility(View.GONE);
		}
		if (mGoogleApiClient.isConnected()) {
			mGoogleApiClient.disconnect();
		}
		try {
			// Otto throws IllegalArgumentException when unregistering an object that is not
			// registered, which happens when onStart returned early to ask for permission.
			KTAPP.getBus().unregister(this);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		}catch (Exception e){
			e.printStackTrace();
		}
	}
	
	@Override
	public void onDestroy() {
		// Static, so it is cleared here to let the next instance load from location again.
		querysearchparam_refine = false;
		mWeakContext = null;
		mGoogleApiClient = null;
		mDistrictAlert = null;
		mTheaterObject = null;
		mTheaterArray = null;
		mMapArrayList = null;
		mSearchView = null;
		mQueryString = null;
		imm = null;
		mTheaterAdapter = null;
		mListView = null;
		mProgressBar = null;
		mEmptyText = null;
		super.onDestroy();
	}
	
	private void initialize(View view) {
		
		mListView = (ListView) view.findViewById(R.id.map_listview);
		mLayout = (RelativeLayout) view.findViewById(R.id.mLayout);
		setOnScrollListener();
		mProgressBar = (ProgressBar) view.findViewById(R.id.progress);
		// The spinner shows from creation until the first response or error arrives.
		mProgressBar.setVisibility(View.VISIBLE);
		mEmptyText = (TextView) view.findViewById(android.R.id.empty);
		
		// The map and refine buttons are looked up in the host activity's layout, not in this
		// fragment's view, so the activity must contain both ids.
		ImageView mMapButton = (ImageView) getActivity().findViewById(R.id.mapButton);
		mMapButton.setOnClickListener(this);
		mMapButton.setImageResource(R.drawable.ic_mapsearch_white);
		ImageView mRefineButton = (ImageView) getActivity().findViewById(R.id.refine);
		mRefineButton.setOnClickListener(this);
		// Created before any response, since resetTheaterCount and insertIntoArray call methods on
		// it.
		mMapArrayList = new ArrayList<>();
	}
	
	/**
	 * The  AbsListView.OnScrollListener. OnScrollListener->onScrollStateChanged() method takes care of changes in scroll state and provides information on the type of state
	 * the AbsListView.OnScrollListener.onScroll() method is called just after a scroll change. The onScroll() method tells which elements are currently visible, which gives us an easy
	 * way to detect when the user comes to the bottom of the list so that we can load in more data.
	 */
	private void setOnScrollListener() {
		mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				switch (scrollState) {
					case SCROLL_STATE_IDLE:
						break;
				}
			}
			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				if (mArticleCount > 1) {
					// Fires when the last row is visible and the list has grown since the last
					// request. Example: totalPage 3 and page 1 gives 10 rows; first 5 plus 5
					// visible equals 10, and mListCount 0 differs, so page 2 is requested and
					// mListCount becomes 10; further scrolling at 10 rows asks nothing until page
					// 2 arrives.
					if (((firstVisibleItem + visibleItemCount) == totalItemCount) && (mListCount != totalItemCount)) {
						if (mPageScrolled < mArticleCount) {
							mPageScrolled = mPageScrolled + 1;
							String callBack = "loadTheaterListMore";
							// Needs a place of at least two characters; mListCount is still
							// updated when no request is sent.
							if (sCityName.length() > 1) {
								
								mProgressBar.setVisibility(View.VISIBLE);
								loadTheaterData(sCityName, mPageScrolled, callBack);
							}
							mListCount = totalItemCount;
						}
					}
					
				}
			}
		});
	}
	
	/***
	 * Loading district list
	 */
	private void loadDistricts() {
		
		// A fresh id per request; getAPIResponse opens the dialog only for a response that echoes
		// this id.
		Unique_Id = UUID.randomUUID().toString();
		HashMap<String, Object> data = new HashMap<String, Object>();
		data.put("tag", TAG);
		data.put(Constants.RANDOM_ID, Unique_Id);
		data.put("url", "http://movies-api.example/keralatalkies/v1/districts");
		data.put("callback", "getDistricts");
		data.put("code", "getDistricts");
		data.put("parentCode", "getDistricts");
		data.put("pagenumber", String.valueOf(0));
		data.put("saveToDB", "true");
		data.put("retainDelete", "retain");
		
		HashMap<String, String> mHeader = new HashMap();
		KTAPP.get().callJSONObjectRequestFromDb(data, mHeader);
	}
	
	/**
	 * Requesting theater data for the given place and page
	 */
	private void loadTheaterData(String cityName, int pageNum, String callBack) {
		//Making the string to url encode -is to remove illegal characters in the URL
		try {
			// Only the place or search text is encoded. The refine parameters after it keep their
			// & separators, so "fort kochi&did=4&tid=431" becomes "fort+kochi&did=4&tid=431".
			String[] parts = cityName.split("(?=&[dtl]id=)", 2);
			cityName = URLEncoder.encode(parts[0], "utf-8") + (parts.length > 1 ? parts[1] : "");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
		// Example: "kottayam" on page 2 with no location gives
		// ?q=kottayam&loc=0,0&offset=2&getnew= followed by milliseconds since boot, which differs
		// on each call, so no two request URLs match.
		String url = "http://movies-api.example/keralatalkies/v1/theaters" + "?q=" + cityName + "&loc=" + sLatitude + "," + sLongitude + "&offset=" + pageNum + "&getnew=" + SystemClock.elapsedRealtime();
		
		HashMap<String, Object> data = new HashMap<String, Object>();
		data.put("tag", TAG);
		data.put("url", url);
		data.put("callback", callBack);
		data.put("pagenumber", String.valueOf(pageNum));
		data.put("saveToDB", "false");
		
		HashMap<String, String> mHeader = new HashMap();
		KTAPP.get().callJSONObjectRequestFromDb(data, mHeader);
	}
	
	@Subscribe
	public void getAPIResponse(HashMap<String, Object> mResultMap) {
		
		// The bus can carry responses for other screens; only maps tagged with this fragment's TAG
		// and carrying data are handled.
		if (mResultMap.get("tag").equals(TAG) && mResultMap.containsKey("data")) {
			Object object = mResultMap.get("data");
			String callBack = (String) mResultMap.get("callback");
			
			if (object instanceof VolleyError) {
				
				mProgressBar.setVisibility(View.GONE);
				// For loadTheaterList loadQueryTheaterList getDistricts|No need for loading fragment to inflate stub while loadTheaterListMore
				if (callBack.equals("loadTheaterList") || callBack.equals("loadQueryTheaterList") || callBack.equals("getDistricts")) {
					inflateStub();
				}
			} else if (object instanceof JSONObject) {
				
				switch (callBack) {
					case "getDistricts":
						// The id is cleared after a match, so a second delivery of the same
						// response does not open another dialog.
						if ((Unique_Id != null) && (Unique_Id.equals(mResultMap.get(Constants.RANDOM_ID)))) {
							Unique_Id=null;
							loadDistricts((JSONObject) object);
						}
						break;
					case "loadTheaterList":
						// Only default-list responses are stored in mTheaterObject; query and
						// refine results go through loadQueryTheaterData and leave it untouched.
						loadTheaterData((JSONObject) object);
						break;
					case "loadTheaterListMore":
						loadTheaterDataMore((JSONObject) object);
						break;
					case "loadQueryTheaterList":
						loadQueryTheaterData((JSONObject) object);
						break;
					
				}
			}
		}
	}
	
	private void loadDistricts(final JSONObject jsonObject) {
		mProgressBar.setVisibility(View.GONE);
		
		if (jsonObject != null) {
			try {
				if (jsonObject.has("district")) {
					final JSONArray data = jsonObject.getJSONArray("district");
					
					if (data != null && data.length() > 0) {
						//display district
						final CharSequence[] defaultCity = new String[data.length()];
						for (int i = 0; i < data.length(); i++) {
							String name = data.getJSONObject(i).getString("name");
							defaultCity[i] = name;
						}
						//Building the dialog for selcting district
						AlertDialog.Builder builder = new AlertDialog.Builder(mWeakContext.get());
						builder.setTitle("Choose District");
						// No item listener; the buttons read the checked row from mDistrictAlert,
						// which is assigned before the dialog is shown.
						builder.setSingleChoiceItems(defaultCity, 0, null);
						builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int position) {
								int which = mDistrictAlert.getListView().getCheckedItemPosition();
								// With nothing checked, the first district is used.
								if (which == ListView.INVALID_POSITION) {
									which = 0;
								}
								JSONObject obj = null;
								try {
									obj = data.getJSONObject(which);
									if (obj.getString("name") != null) {
										mProgressBar.setVisibility(View.VISIBLE);
										sCityName = obj.getString("name");
										// Both names are set, so ending a later search returns to
										// this district.
										sCityNameFirst = sCityName;
										loadTheaterData(sCityName, 1, "loadTheaterList");
										dialog.dismiss();
									}
								} catch (JSONException e) {
									e.printStackTrace();
								}
								dialog.dismiss();
							}
						});
						builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id) {
								// Cancel loads the checked district the same way OK does.
								int which = mDistrictAlert.getListView().getCheckedItemPosition();
								JSONObject obj = null;
								try {
									obj = data.getJSONObject(which);
									if (obj.getString("name") != null) {
										sCityName = obj.getString("name");
										mProgressBar.setVisibility(View.VISIBLE);
										sCityNameFirst = sCityName;
										loadTheaterData(sCityName, 1, "loadTheaterList");
										dialog.dismiss();
									}
								} catch (JSONException e) {
									e.printStackTrace();
								}
								dialog.dismiss();
							}
						});
						mDistrictAlert = builder.create();
						mDistrictAlert.show();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Shows the theater list, or the error message given in the response
	 */
	private void loadTheaterData(JSONObject jsonObject) {
		mProgressBar.setVisibility(View.GONE);
		// An error object puts its message in the empty-view text and leaves the current rows as
		// they are.
		if (jsonObject.has("error")) {
			try {
				mEmptyText.setText(jsonObject.getJSONObject("error").getString("message"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else {
			mTheaterObject = jsonObject;
			setAdapter(jsonObject);
		}
	}
	
	/*******
	 * Appending Theater list
	 *******/
	public void loadTheaterDataMore(JSONObject jsonObject) {
		mProgressBar.setVisibility(View.GONE);
		JSONObject theater = null;
		if (jsonObject != null) {
			try {
				if (jsonObject.has("data")) {
					JSONArray data = jsonObject.getJSONArray("data");
					if (data != null && data.length() > 0) {
						for (int i = 0; i < data.length(); i++) {
							theater = data.getJSONObject(i);
							// Each new theater goes into both the marker list and the row array
							// the adapter was given in setAdapter, then one notify redraws the
							// list.
							insertIntoArray(theater);
							mTheaterArray.put(theater);
						}
						mTheaterAdapter.notifyDataSetChanged();
					}
				}
			}catch (Exception e){
				e.printStackTrace();
			}
		}
	}
	
	public void loadQueryTheaterData(JSONObject object) {
		mProgressBar.setVisibility(View.GONE);
		// Skipped when the weakly held context has already been collected.
		if (object != null && mWeakContext.get()!=null) {
			if (object.has("error")) {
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
	
	private void setAdapter(JSONObject object) {
		// Paging restarts at page 1 and the marker list is emptied before new rows are added.
		resetTheaterCount();
		try {
			if (object.has("data")) {
				JSONArray data = object.getJSONArray("data");
				if (data != null && data.length() != 0) {
					if (object.has("header")) {
						JSONObject header = object.getJSONObject("header");
						if (header != null && header.has("totalPage")) {
							// If the header has no totalPage, the earlier page count stays.
							mArticleCount = Integer.valueOf(header.getString("totalPage"));
						}
					}
					// A copy, so pages appended to the list leave the stored default response as
					// it came; restoring it starts again from page 1.
					mTheaterArray = new JSONArray(data.toString());
					loopArrayForMap(mTheaterArray);
					mTheaterAdapter = new ByTheaterAdapter(mWeakContext.get(), mTheaterArray);
					mListView.setAdapter(mTheaterAdapter);
				} else {
					// An empty data array shows the empty message; a response with no data key
					// changes nothing.
					inflateStub();
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/*******
	 * looping array for building marker on map
	 *******/
	private void loopArrayForMap(JSONArray data) {
		try {
			for (int i = 0; i < data.length(); i++) {
				JSONObject object = data.getJSONObject(i);
				insertIntoArray(object);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	private void insertIntoArray(JSONObject object) {
		HashMap<String, String> hash = new HashMap<>();
		if (object != null && object.has("fields")) {
			try {
				JSONObject obj = object.getJSONObject("fields");
				
				if (obj.has("geo_location") && obj.getString("geo_location") != null) {
					String geo_location = obj.getString("geo_location");
					if (geo_location != null) {
						hash.put("geo_location", geo_location);
					}
				}
				String locality_name = "", town_name = "", district_name = "";
				if (obj.has("locality_name") && obj.getString("locality_name") != null) {
					locality_name = obj.getString("locality_name");
				}
				if (obj.has("town_name") && obj.getString("town_name") != null) {
					town_name = obj.getString("town_name");
				}
				if (obj.has("district_name") && obj.getString("district_name") != null) {
					district_name = obj.getString("district_name");
				}
				if (obj.getString("name") != null) {
					hash.put("name", obj.getString("name"));
				}
				// Example: locality "", town "Aluva", district "Ernakulam" gives
				// ",Aluva,Ernakulam", trimmed to "Aluva,Ernakulam"; only one leading comma is
				// removed, so two empty parts leave ",Ernakulam".
				String locality = locality_name + "," + town_name + "," + district_name;
				if (locality.startsWith(",")) {
					locality = locality.substring(1);
				}
				hash.put("locality", locality);
				// Added only when the theater has a fields object; entries without one add no
				// marker.
				mMapArrayList.add(hash);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	private void inflateStub() {
		// Three outcomes: online with an adapter clears the rows and shows "No results found";
		// online before any adapter exists sets "Unable to load data"; offline shows the
		// no-connection text.
		if (KTAPP.get().isInternetPresent()) {
			if (mEmptyText != null && mListView != null && mTheaterAdapter != null) {
				mTheaterAdapter.removeData();
				mTheaterAdapter.notifyDataSetChanged();
				mEmptyText.setText("No results found");
				mListView.setEmptyView(mEmptyText);
			} else {
				if (mEmptyText != null) {
					mEmptyText.setText("Unable to load data");
				}
			}
		} else {
			mEmptyText.setText(R.string.no_connection_alert);
		}
	}
	
	/**
	 * Called for each fresh list, so the paging counters and markers match the new rows.
	 */
	private void resetTheaterCount() {
		mPageScrolled = 1;
		mListCount = 0;
		mMapArrayList.clear();
	}
	
	@Override
	public void onClick(View v) {
		Intent intent;
		switch (v.getId()) {
			case R.id.mapButton:
				// Opens the map only when markers exist; the theater JSON and marker maps travel
				// as extras.
				if (mMapArrayList.size() > 0) {
					intent = new Intent(mWeakContext.get(), MapActivity.class);
					intent.putExtra("data", mTheaterArray.toString());
					intent.putExtra("plottype", "map");
					intent.putExtra("mapArrayList", mMapArrayList);
					startActivity(intent);
				}
				break;
			case R.id.refine:
				Intent intentNew = new Intent(mWeakContext.get(), PlaceRefineActivity.class);
				intentNew.putExtra("showdays", false);
				// Request code 1; onActivityResult does not check it.
				startActivityForResult(intentNew, 1);
				break;
		}
	}
	/**
	 * Creating menu item for activity
	 * @param menu
	 * @param inflater
	 */
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		final MenuItem menuItem = menu.findItem(R.id.search);
		mSearchView = (SearchView) MenuItemCompat.getActionView(menuItem);
		mSearchView.setQueryHint("Search Theater/Location/Movie");
		SearchView.OnQueryTextListener textChangeListener = new SearchView.OnQueryTextListener() {
			
			@Override
			public boolean onQueryTextSubmit(String query) {
				if (query != null) {
					mQueryString = query;
					// sCityName takes the query, so scroll paging continues the search results.
					sCityName = query;
					imm.hideSoftInputFromWindow(mSearchView.getWindowToken(), 0);
					mQueryParamBoolean = true;
					// Puts the text back without submitting it again.
					mSearchView.setQuery(query, false);
					mProgressBar.setVisibility(View.VISIBLE);
					loadTheaterData(query, 1, "loadQueryTheaterList");
				}
				return true;
			}
			
			@Override
			public boolean onQueryTextChange(String newText) {
				Log.e("dev:onQueryTextChange", newText + "");
				return true;
			}
		};
		
		mSearchView.setOnQueryTextListener(textChangeListener);
		mSearchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View view, boolean queryTextFocused) {
				Log.e("dev:queryTextFocused:", queryTextFocused + "");
				Log.e("dev:mQueryParamBoolean:", mQueryParamBoolean + "");
				// Losing focus closes the search; if results had replaced the list, the default
				// place comes back, drawn from the stored response or requested again when none
				// was stored.
				if (!queryTextFocused) {
					menuItem.collapseActionView();
					if (mQueryParamBoolean) {
						mQueryString = "";
						sCityName = sCityNameFirst;
						mQueryParamBoolean = false;
						if (mTheaterObject != null && mTheaterObject.length() > 0) {
							setAdapter(mTheaterObject);
						} else {
							loadTheaterData(sCityName, 1, "loadTheaterList");
						}
					}
				}
			}
		});
	}
	
	public void onBackPressed() {
		
		// Same restore as losing search focus; with no search or refine showing, the host activity
		// is finished.
		if (mQueryParamBoolean) {
			mQueryString = "";
			sCityName = sCityNameFirst;
			mQueryParamBoolean = false;
			if (mTheaterObject != null && mTheaterObject.length() > 0) {
				setAdapter(mTheaterObject);
			} else {
				loadTheaterData(sCityName, 1, "loadTheaterList");
			}
		} else {
			getActivity().finish();
		}
	}
	
	//Finding the city name from the last known location
	private static class DisplayCurrentLocation extends AsyncTask<GoogleApiClient, Void, String> {
		/**
		 * Weak, so a running task does not keep the fragment alive; the activity is held strongly
		 * for the permission checks.
		 */
		private WeakReference<ByTheaterFragment> mWeakFragment;
		private Activity mActivity;
		
		public DisplayCurrentLocation(ByTheaterFragment fragment, Activity mActivity) {
			mWeakFragment = new WeakReference<>(fragment);
			this.mActivity = mActivity;
		}
		
		@Override
		protected String doInBackground(GoogleApiClient... params) {
			// Returns null without permission or without a last location, the first address's
			// locality when one is found, and "" when the geocoder finds nothing or throws.
			String cityName="";
			try {
				GoogleApiClient locationClient = params[0];
				try {
					if ((ActivityCompat.checkSelfPermission(mActivity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
						&& (ActivityCompat.checkSelfPermission(mActivity, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)) {
						return null;
					} else {
						Location currentLocation = LocationServices.FusedLocationApi.getLastLocation(locationClient);
						if(currentLocation==null){
							return null;
						}
						Geocoder gcd = new Geocoder(mWeakFragment.get().getActivity(), Locale.getDefault());
						try {
							// Coordinates are stored before geocoding, so later requests carry
							// them even when no locality is found.
							sLatitude = String.valueOf(currentLocation.getLatitude());
							sLongitude = String.valueOf(currentLocation.getLongitude());
							// Runs on the background thread because the geocoder call blocks until
							// it answers.
							List<Address> addresses = gcd.getFromLocation(currentLocation.getLatitude(), currentLocation.getLongitude(), 1);
							if (addresses.size() > 0) {
								cityName = addresses.get(0).getLocality();
								return cityName;
							}
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}catch (Exception e){
					e.printStackTrace();
				}
			}catch (Exception e){
				e.printStackTrace();
			}
			return cityName;
		}
		
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// A result shorter than two characters, including null, falls back to the district
			// picker.
			if ((result != null) && (result.length() > 1)) {
				sCityName = result;
				// Becomes the default place that searches return to.
				sCityNameFirst = sCityName;
				if (mWeakFragment.get() != null) {
					mWeakFragment.get().loadTheaterData(result, 1, "loadTheaterList");
				}
			} else {
				if (mWeakFragment.get() != null) {
					mWeakFragment.get().loadDistricts();
				}
			}
		}
	}
	
	@Override
	public void onConnected(Bundle bundle) {
		// Skipped while refine results are shown or a default list is loaded; a known place is
		// loaded directly, otherwise the location task finds one.
		if (!querysearchparam_refine) {
			if (mTheaterObject == null) {
				if (sCityName.length() > 0) {
					loadTheaterData(sCityName, 1, "loadTheaterList");
				} else {
					if (mGoogleApiClient != null) {
						
						new DisplayCurrentLocation(ByTheaterFragment.this, getActivity()).execute(mGoogleApiClient);
					}
				}
			}
		}
	}
	
	@Override
	public void onConnectionSuspended(int i) {
	
	}
	
	@Override
	public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
		// Without a place the user picks a district; with a known place its list is loaded.
		if (!querysearchparam_refine) {
			if ((sCityName == null) || (sCityName.equals(""))) {
				loadDistricts();
			}
			
			if (sCityName.length() > 0) {
				loadTheaterData(sCityName, 1, "loadTheaterList");
			}
		}
	}
	
	private void requestLocationAccessPermission() {
		// When the user refused before, an indefinite snackbar explains why and asks again only
		// when OK is tapped.
		if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION)) {
			Snackbar.make(mLayout, R.string.permission_location_rationale, Snackbar.LENGTH_INDEFINITE)
							.setAction(R.string.ok, new View.OnClickListener() {
								@Override
								public void onClick(View view) {
									// The fragment's own requestPermissions sends the answer to
									// this fragment's onRequestPermissionsResult.
									requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_LOCATION);
								}
							})
							.show();
			
		} else {
			requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_LOCATION);
		}
	}
	
	
	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		try {
			if (requestCode == REQUEST_LOCATION) {
				// Only fine location is requested, so a single granted result is expected.
				if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					try {
						Snackbar.make(mLayout, R.string.permision_available_location, Snackbar.LENGTH_SHORT).show();
						if (!mGoogleApiClient.isConnected()) {
							mGoogleApiClient.connect();
						}
						// Completes the bus registration that onStart skipped when it returned
						// early.
						KTAPP.getBus().register(this);
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else {
					Snackbar.make(mLayout, R.string.permissions_not_granted, Snackbar.LENGTH_SHORT).show();
					// Without location the user picks a district instead, as when the location
					// client fails.
					KTAPP.getBus().register(this);
					loadDistricts();
				}
			} else {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any returned Intent counts as refine output; resultCode is not checked.
		if (data != null) {
			mQueryParamBoolean = true;
			if(mProgressBar!=null) {
				mProgressBar.setVisibility(View.VISIBLE);
			}
			// Keeps the location callbacks from replacing the refine results.
			querysearchparam_refine = true;
			Bundle extras = data.getExtras();
			String district = extras.getString("district");
			String districtName = extras.getString("districtname");
			String town = extras.getString("town");
			String locality = extras.getString("locality");
			String queryParam = "";
			//Building query param for json web service ex: kottayam&did=4&tid=431
			if (mQueryString != null && mQueryString.length() > 0) {
				if (district != null && district.length() > 0) {
					queryParam = mQueryString + "&did=" + district;
				}
			} else {
				queryParam = districtName;
			}
			// Example: search "kottayam", district "4", town "431", locality ",12" gives
			// "kottayam&did=4&tid=431&lid=12"; without a search the district name starts the
			// string and no did is added.
			if (town != null && town.length() > 0) {
				queryParam = queryParam + "&tid=" + town;
			}
			if (locality != null && locality.length() > 0) {
				if (locality.startsWith(",")) {
					locality = locality.substring(1);
				}
				queryParam = queryParam + "&lid=" + locality;
			}
			// Stored as the place, so scroll paging continues the refine results.
			sCityName = queryParam;
			Log.e("dev:queryParam", queryParam);
			//Load theater by location refine search results
			loadTheaterData(queryParam, 1, "loadQueryTheaterList");
		}
	}
}
