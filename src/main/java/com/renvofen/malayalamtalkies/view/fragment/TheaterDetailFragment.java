/*
 * Shows one theater's details and the movies now playing there, loaded from a remote request.
 * onCreate reads the code and the position from the arguments. onCreateView sets up the toolbar,
 * shows a progress bar and, if the device is online, asks KTAPP to run a request tagged with TAG,
 * the position and the callback "getTheater". The result comes back on the shared KTAPP bus to
 * getAPIResponse, which keeps only results with this tag and position. A VolleyError inflates an
 * error stub; JSON fills the views through loadTheaterDetails(JSONObject) and then reveals the
 * scroll view. onClick routes the back button and the map row.
 */
package com.renvofen.malayalamtalkies.view.fragment;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.CardView;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.renvofen.malayalamtalkies.KTAPP;
import com.renvofen.malayalamtalkies.R;
import com.renvofen.malayalamtalkies.view.DetailMoviesActivity;
import com.renvofen.malayalamtalkies.view.adapter.ByMovieAdapter;
import com.squareup.otto.Subscribe;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class TheaterDetailFragment extends Fragment implements View.OnClickListener {

    private static final String TAG = "TheaterDetailFragment";
    /**
     * Appended as the tid query value of the details URL.
     */
    private String mCodeUrl;
    private String mChannelClicked;
    /**
     * Sent with the request and compared with the "position" of each bus result, so only the
     * result this instance asked for is handled.
     */
    private int mCurrentPosition;
    private int mTotalSize;
    /**
     * Comma-separated parts of geoLocation. onClick reads the first two parts as the map
     * destination.
     */
    private String[] mLocation;
    private View mView;
    private ScrollView mScrollView;
    private TextView mTheaterNameTextView;
    private ProgressBar mProgressBar;
    private ViewStub mViewStub;
    /**
     * Pixel sizes read once in initialize and reused for every phone row built by
     * createCallTextView.
     */
    private int mEightDP;
    private int mCallIconSize;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mCodeUrl = getArguments().getString("codeurl");
            mChannelClicked = getArguments().getString("channelclicked");
            mCurrentPosition = getArguments().getInt("position");
            mTotalSize = getArguments().getInt("size");
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        mView = inflater.inflate(R.layout.fragment_theater_detail, container, false);
        setUpActionBar();
        initialize();
        // When offline, no request is made, so the progress bar stays visible and the content
        // stays hidden.
        if (KTAPP.get().isInternetPresent()) {
            loadTheaterDetails();
        } else {
            Toast.makeText(getActivity().getApplicationContext(), getResources().getString(R.string.no_connection_alert), Toast.LENGTH_SHORT).show();
        }
        return mView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Registered while the view lives, so the details requested in onCreateView still arrive
        // when the screen is paused or stopped meanwhile.
        KTAPP.getBus().register(this);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        KTAPP.getBus().unregister(this);
    }

    private void setUpActionBar() {
        // The host activity must be a DetailMoviesActivity, or these casts fail.
        Toolbar toolbar = (Toolbar) mView.findViewById(R.id.toolbar);
        ((DetailMoviesActivity) getActivity()).setSupportActionBar(toolbar);
        ((DetailMoviesActivity) getActivity()).getSupportActionBar();
        ((DetailMoviesActivity) getActivity()).getSupportActionBar().setDisplayShowTitleEnabled(false);
        ImageButton mBackButton = (ImageButton) mView.findViewById(R.id.ic_action_back);
        mBackButton.setOnClickListener(this);
    }

    private void initialize() {
        mScrollView = (ScrollView) mView.findViewById(R.id.scroll_view);
        // Content stays hidden until loadTheaterDetails(JSONObject) finishes filling it.
        mScrollView.setVisibility(View.GONE);
        mProgressBar = (ProgressBar) mView.findViewById(R.id.progress);
        mProgressBar.setVisibility(View.VISIBLE);
        // The error layout stays a stub until a VolleyError arrives.
        mViewStub = (ViewStub) mView.findViewById(R.id.vsHeader);
        mEightDP = getResources().getDimensionPixelSize(R.dimen.eight_dp);
        mCallIconSize = getResources().getDimensionPixelSize(R.dimen.call_icon_size);
    }

    private void loadTheaterDetails() {
        HashMap<String, Object> data = new HashMap<>();
        // The result map is matched against tag, callback and position by getAPIResponse.
        data.put("tag", TAG);
        data.put("url", "http://api.example/v1/theater/details?tid=" + mCodeUrl);
        data.put("callback", "getTheater");
        data.put("pagenumber", String.valueOf(0));
        data.put("position", mCurrentPosition);
        data.put("saveToDB", "false");
        HashMap<String, String> mHeader = new HashMap<>();
        KTAPP.get().callWithAcccesToken(getActivity().getApplicationContext(), data, mHeader, "custom_object");
    }

    @Subscribe
    public void getAPIResponse(HashMap<String, Object> mResultMap) {
        // Every registered subscriber gets every result map, so results meant for other screens or
        // other instances of this fragment are dropped here.
        if (mResultMap.get("tag").equals(TAG)) {
            // The stored value is unboxed, so "position" must hold an Integer, as
            // loadTheaterDetails puts it.
            if ((int) mResultMap.get("position") == mCurrentPosition) {
                if (mResultMap.containsKey("data")) {
                    Object object = mResultMap.get("data");
                    String callBack = (String) mResultMap.get("callback");
                    if (object instanceof VolleyError) {
                        try {
                            mProgressBar.setVisibility(View.GONE);
                            mScrollView.setVisibility(View.GONE);
                            // A ViewStub loses its parent once inflated, so a second error result
                            // skips inflate instead of inflating again.
                            if (mViewStub != null && mViewStub.getParent() != null) {
                                mViewStub.inflate();
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    } else if (object instanceof JSONObject && callBack.equals("getTheater")) {
                        loadTheaterDetails((JSONObject) object);
                    }
                }
            }
        }
    }

    private void loadTheaterDetails(JSONObject jsonObject) {
        // The progress bar goes away even when "theater" is missing. In that case the scroll view
        // is never shown.
        mProgressBar.setVisibility(View.GONE);
        try {
            if ((jsonObject.has("theater") && !jsonObject.isNull("theater"))) {
                JSONObject theaterObject = jsonObject.getJSONObject("theater");
                mTheaterNameTextView = (TextView) mView.findViewById(R.id.theaterName);
                TextView locality = (TextView) mView.findViewById(R.id.locality);
                TextView screensTextView = (TextView) mView.findViewById(R.id.screens);
                TextView seatsTextView = (TextView) mView.findViewById(R.id.seats);
                TextView addressText = (TextView) mView.findViewById(R.id.address);
                ListView theaters_list = (ListView) mView.findViewById(R.id.theaters_list);
                if ((theaterObject.has("name")) && !theaterObject.isNull("name")) {
                    mTheaterNameTextView.setText(theaterObject.get("name").toString());
                }
                String locality_name = "", town_name = "", district_name = "";
                if (theaterObject.has("geoLocation") && (theaterObject.getString("geoLocation") != null)) {
                    String geo_location = theaterObject.getString("geoLocation");
                    if (geo_location != null) {
                        // For example "10.5,76.3" gives ["10.5", "76.3"]. The map row becomes
                        // clickable whenever geoLocation exists.
                        mLocation = geo_location.split(",");
                        if (mLocation != null && mLocation.length > 0) {
                            RelativeLayout relativeMap = (RelativeLayout) mView.findViewById(R.id.relative_map);
                            relativeMap.setOnClickListener(this);
                        }
                    }
                }
                // A missing, null, blank or "0" seat count shows "N/A". The screen count below is
                // shown as is, including "0".
                String noSeat = "0";
                if (theaterObject.has("noSeat") && !theaterObject.isNull("noSeat")) {
                    noSeat = theaterObject.getString("noSeat");
                }
                // For example "250" is shown as is, while "", "  " or "0" become "N/A".
                if (noSeat.trim().length() > 0 && !noSeat.equalsIgnoreCase("0")) {
                    seatsTextView.setText(noSeat);
                } else {
                    seatsTextView.setText("N/A");
                }
                String noScreen = "0";
                if (theaterObject.has("noScreen") && (theaterObject.getString("noScreen") != null)) {
                    noScreen = theaterObject.getString("noScreen");
                }
                screensTextView.setText(noScreen);
                if (theaterObject.has("townName") && !theaterObject.isNull("townName")) {
                    town_name = theaterObject.getString("townName");
                }
                if (theaterObject.has("districtName") && !theaterObject.isNull("districtName")) {
                    district_name = theaterObject.getString("districtName");
                }
                if (theaterObject.has("localityName") && !theaterObject.isNull("localityName")) {
                    locality_name = theaterObject.getString("localityName");
                }
                // Empty parts still get their separator. With no locality, ", Town, District"
                // loses its leading comma and shows " Town, District".
                String localityName = locality_name + ", " + town_name + ", " + district_name;
                if (localityName.startsWith(",")) {
                    localityName = localityName.substring(1);
                }
                locality.setText(localityName);
                if (theaterObject.has("phoneNumber") && (theaterObject.getString("phoneNumber") != null)) {
                    String phoneNumber = theaterObject.getString("phoneNumber");
                    // Numbers of three characters or fewer are not shown, and the phone layout
                    // stays hidden.
                    if (phoneNumber != null && phoneNumber.length() > 3) {
                        LinearLayout phone_layout = (LinearLayout) mView.findViewById(R.id.phone_layout);
                        phone_layout.setVisibility(View.VISIBLE);
                        // For example "111, 222" gives "111" and " 222". Each part becomes its own
                        // row, in order.
                        String[] phone = phoneNumber.split(",");
                        // Fill all the phone numbers inside layout
                        for (int i = 0; i < phone.length; i++) {
                            createCallTextView(phone_layout, i, phone[i]);
                        }
                    }
                }
                // Without an "address" key the address view keeps its layout text. The "Near"
                // fallback is used only for an empty address, listing district, town and locality
                // in that order.
                if (theaterObject.has("address") && !theaterObject.isNull("address")) {
                    String address = theaterObject.getString("address");
                    if (address != null && address.length() > 0) {
                        addressText.setText(address);
                    } else {
                        String district = district_name + ", " + town_name + ", " + locality_name;
                        if (district.startsWith(",")) {
                            district = district.substring(1);
                        }
                        addressText.setText("Near " + district);
                    }
                }

                if (jsonObject.has("movies") && !jsonObject.isNull("movies")) {
                    final JSONArray moviesArray = jsonObject.getJSONArray("movies");
                    // The now playing card stays hidden when the array is empty or missing.
                    if (moviesArray.length() > 0) {
                        CardView nowPlayingCard = (CardView) mView.findViewById(R.id.card_now_playing);
                        nowPlayingCard.setVisibility(View.VISIBLE);
                        ByMovieAdapter adapter = new ByMovieAdapter(getActivity(), moviesArray);
                        theaters_list.setAdapter(adapter);
                        theaters_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                Intent intent = new Intent(getActivity(), DetailMoviesActivity.class);
                                Bundle args = new Bundle();
                                // The next screen gets the whole array as text plus the tapped
                                // index, and it picks the movie from them.
                                args.putString("data", moviesArray.toString());
                                args.putString("channelclicked", "movies");
                                args.putInt("position", position);
                                intent.putExtras(args);
                                startActivity(intent);
                            }
                        });
                    }
                }

                // Reached only when nothing above threw. Otherwise the catch below leaves the
                // content hidden.
                mScrollView.setVisibility(View.VISIBLE);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Appends one row to parentLayout: a one-dp divider on top, then a call icon with the number
     * to its right. Tapping the row opens the dialer with that number.
     */
    private void createCallTextView(LinearLayout parentLayout, int position, final String phoneNumber) {
        LinearLayout linearLayout = new LinearLayout(getActivity());
        LinearLayout.LayoutParams linearParms = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        linearLayout.setLayoutParams(linearParms);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        View view = new View(getActivity());
        LinearLayout.LayoutParams viewParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, getResources().getDimensionPixelSize(R.dimen.one_dp));
        view.setId(position + 1);
        view.setBackgroundColor(Color.parseColor("#EFEFEF"));
        linearLayout.addView(view, viewParams);
        // Relative layout to add call image view and call number
        RelativeLayout layout = new RelativeLayout(getActivity());
        RelativeLayout.LayoutParams relativeParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // call image view
        ImageView callIcon = new ImageView(getActivity());
        RelativeLayout.LayoutParams callIconParams = new RelativeLayout.LayoutParams(mCallIconSize, mCallIconSize);
        callIcon.setImageResource(R.drawable.ic_communication_call);
        // The id only needs to be unique inside this RelativeLayout, where the RIGHT_OF rule below
        // looks it up.
        callIcon.setId(position + 1);
        callIconParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        callIconParams.addRule(RelativeLayout.CENTER_VERTICAL);
        callIconParams.setMargins(0, mEightDP, mEightDP, mEightDP);
        layout.addView(callIcon, callIconParams);
        layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                Intent callIntent = new Intent(Intent.ACTION_DIAL);
                // The trim removes the space left after a comma by the split. The number is then
                // URI-encoded into a tel: URI.
                callIntent.setData(Uri.parse("tel:" + Uri.encode(phoneNumber.trim())));
                callIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(callIntent);
            }
        });
        // phone number text view
        TextView phoneTextView = new TextView(getActivity());
        RelativeLayout.LayoutParams textViewParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        textViewParams.addRule(RelativeLayout.RIGHT_OF, callIcon.getId());
        textViewParams.addRule(RelativeLayout.CENTER_VERTICAL);
        phoneTextView.setTextColor(Color.BLACK);
        phoneTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15f);
        phoneTextView.setText(phoneNumber);
        layout.addView(phoneTextView, textViewParams);
        linearLayout.addView(layout, relativeParams);
        parentLayout.addView(linearLayout);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ic_action_back:
                getActivity().finish();
                break;
            case R.id.relative_map:
                // Both parts must exist. A geoLocation with no comma gives a single part, so the
                // tap does nothing.
                if (mLocation != null && mLocation.length > 1 && mLocation[0] != null && mLocation[1] != null) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri
                            .parse("http://maps.google.com/maps?f=d&daddr="
                                    + Double.valueOf(mLocation[0]) + ","
                                    + Double.valueOf(mLocation[1])));
                    // The intent is pinned to one maps app component. If that app is absent,
                    // startActivity throws ActivityNotFoundException, which is caught here and
                    // shown as a toast.
                    intent.setComponent(new ComponentName("com.google.android.apps.maps",
                            "com.google.android.maps.MapsActivity"));
                    try {
                        startActivity(intent);
                    } catch (ActivityNotFoundException ex) {
                        Toast.makeText(getActivity(), "No maps application installed", Toast.LENGTH_SHORT).show();
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onDestroy() {
        // Drops the view and data references held since onCreateView. The bus is already
        // unregistered in onDestroyView.
        mChannelClicked = null;
        mCodeUrl = null;
        mLocation = null;
        mView = null;
        mScrollView = null;
        mTheaterNameTextView = null;
        mProgressBar = null;
        mViewStub = null;
        super.onDestroy();
    }
}
