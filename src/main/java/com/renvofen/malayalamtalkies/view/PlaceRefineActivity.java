/*
 * Lets the user narrow a place step by step (district, then town, then one or more localities),
 * optionally pick one of three days, and hands the choices back to the calling screen as a result.
 * Each list is requested by passing a map to KTAPP.callWithAcccesToken. The reply arrives on the
 * app's Otto bus at getAPIResponse, which keeps only maps tagged with this screen's TAG and picks
 * a parser by the echoed callback name. Each parser stores its JSONArray and installs a new
 * RefineAdapter, whose select and unselect events record ids and start the next level's request.
 * The apply button builds the result Intent in loadIntent and finishes.
 */
package com.renvofen.malayalamtalkies.view;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.method.ScrollingMovementMethod;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.renvofen.malayalamtalkies.KTAPP;
import com.renvofen.malayalamtalkies.R;
import com.renvofen.malayalamtalkies.view.adapter.RefineAdapter;
import com.squareup.otto.Subscribe;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * the location refining screen
 */
public class PlaceRefineActivity extends AppCompatActivity implements View.OnClickListener, RefineAdapter.OnItemSelectedListener {

    /**
     * Sent as the tag of every request and compared in getAPIResponse, so replies posted on the
     * shared bus for other screens are ignored here.
     */
    private static final String TAG = "PlaceRefineActivity";

    // UI references
    private ListView mPlaceListView;
    private Dialog mProgressDialog;
    private TextView mTomorrow, mToday, mNextDay;
    private Button mDistrictButton, mTownButton, mLocalityButton;
    private TextView mStateTextView, mErrorText, mEmptyText;
    private TextView mSelectDistrictView, mSelectTownView, mSelectLocalityView;

    /*
    whether the town/locality lists have been requested
     */
    private boolean mTownLoaded = false;
    private boolean mLocalityLoaded = false;

    /**
     * The lists most recently received. onItemSelected and onItemUnSelected read ids and names
     * from them by the position the adapter reports, so each must be the array behind the adapter
     * currently shown.
     */
    private JSONArray mDistrictArray, mTownArray, mLocalityArray;

    private RefineAdapter mAdapter;
    private String mStateText = "";
    private String mDistrictName = "";
    private String mLocalityName = "";
    private String mDistrict = "";
    private String mTown = "";
    private String mLocality = "";
    private String mDistId, mDistName, mToId, mToName;
    /**
     * Comma-joined form of mListLocIds, built in loadIntent and returned as the locality extra.
     */
    private String mLocIds;

    /**
     * Index of the chosen district in mDistrictArray, or -1 when none is chosen. Together with
     * mDistId it gates the town button and is handed to each new district adapter.
     */
    private int mSelectedDistrictPos = -1;
    /**
     * Index of the chosen town in mTownArray, or -1 when none is chosen. Together with mToId it
     * gates the locality button.
     */
    private int mSelectedTownPos = -1;

    /**
     * Date of the chosen day as yyyy-MM-dd, empty until a day is tapped. loadIntent treats an
     * empty value as no day chosen.
     */
    private String mFormattedDate = "";

    /**
     * Ids of the localities currently ticked, in tap order. Duplicates are not filtered.
     */
    private ArrayList<String> mListLocIds;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_place_refine);

        setUpActionBar();
        // initialize must run before loadDistricts, because loadDistricts writes to the views and
        // the locality id list that initialize sets up.
        initialize();
        // Load the districts if device is online
        if (KTAPP.get().isInternetPresent()) {
            loadDistricts();
        } else
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_connection_alert), Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Bus registration lasts only between onResume and onPause, so a reply posted while the
        // screen is paused does not reach getAPIResponse.
        KTAPP.getBus().register(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        KTAPP.getBus().unregister(this);
    }

    /**
     * Makes the toolbar the action bar, with a white title and an up arrow that
     * onOptionsItemSelected treats as back.
     */
    private void setUpActionBar() {
        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitleTextColor(Color.WHITE);
        setSupportActionBar(toolbar);
        final ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setDisplayShowTitleEnabled(true);
            ab.setTitle("Location");
        }
    }

    private void initialize() {

        // Read whether the day selection should be shown
        Bundle extras = getIntent().getExtras();
        // If the extras or the showdays key are absent, the day row stays hidden.
        boolean showDays = false;
        if (extras != null && extras.containsKey("showdays"))
            showDays = extras.getBoolean("showdays");

        LinearLayout days = (LinearLayout) findViewById(R.id.days);
        if (showDays)
            days.setVisibility(View.VISIBLE);
        else
            days.setVisibility(View.GONE);

        mDistrictButton = (Button) findViewById(R.id.district);
        mDistrictButton.setOnClickListener(this);
        mTownButton = (Button) findViewById(R.id.town);
        mTownButton.setOnClickListener(this);
        mLocalityButton = (Button) findViewById(R.id.locality);
        mLocalityButton.setOnClickListener(this);

        mSelectDistrictView = (TextView) findViewById(R.id.districtSelection);
        mSelectTownView = (TextView) findViewById(R.id.townSelection);
        mSelectLocalityView = (TextView) findViewById(R.id.localitySelection);

        mErrorText = (TextView) findViewById(R.id.errorText);
        mEmptyText = (TextView) findViewById(android.R.id.empty);

        Button b_apply = (Button) findViewById(R.id.showmap);
        b_apply.setOnClickListener(this);

        Button cancel = (Button) findViewById(R.id.cancel);
        cancel.setOnClickListener(this);


        mPlaceListView = (ListView) findViewById(R.id.placeListView);

        mToday = (TextView) findViewById(R.id.today);
        mToday.setOnClickListener(this);
        mTomorrow = (TextView) findViewById(R.id.tomorrow);
        mTomorrow.setOnClickListener(this);

        mNextDay = (TextView) findViewById(R.id.nextday);
        mNextDay.setOnClickListener(this);
        mStateTextView = (TextView) findViewById(R.id.stateTextView);
        // The header can scroll, so a long "District / Town" text stays readable.
        mStateTextView.setMovementMethod(new ScrollingMovementMethod());

        setNextDay();
        // The ids and names start as empty strings rather than null, because the gating checks in
        // onClick and loadIntent call equals on them.
        mLocIds = "";
        mToId = "";
        mToName = "";
        mDistId = "";
        mDistName = "";
        mListLocIds = new ArrayList<>();
    }


    private void setNextDay() {
        // EEEE gives the full weekday name in the device locale. The third day button is labelled
        // with the day two days ahead, matching getDate(2) in onClick.
        SimpleDateFormat sdf = new SimpleDateFormat("EEEE", Locale.getDefault());
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, 2);
        String dayOfTheWeek = sdf.format(c.getTime());
        mNextDay.setText(dayOfTheWeek);
    }

    private void getDate(int i) {
        Calendar c = Calendar.getInstance();
        // Only positive offsets are added, so 0 or a negative value yields today's date.
        if (i > 0) {
            c.add(Calendar.DAY_OF_MONTH, i);
        }
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        mFormattedDate = df.format(c.getTime());
    }

    /**
     * load district list
     */
    private void loadDistricts() {
        showProgressDialog(true);

        // When the user returns to districts with one already chosen, the header keeps showing
        // that district's name.
        if (mSelectedDistrictPos > -1 && !mDistName.equals("")) {
            mStateText = mDistName;
            mStateTextView.setText(mStateText);
        } else
            mStateTextView.setText("");

        mDistrictButton.setSelected(true);
        mSelectDistrictView.setSelected(true);

        mTownButton.setSelected(false);
        mSelectTownView.setSelected(false);
        mLocalityButton.setSelected(false);
        mSelectLocalityView.setSelected(false);


        // Both arrays stay null until the reply arrives. A new district list also voids any town
        // choice, so the town position, id, name and ticked localities are reset here.
        mDistrictArray = null;
        mTownArray = null;

        mSelectedTownPos = -1;
        mToId = "";
        mToName = "";
        mListLocIds.clear();

        // tag and callback are what getAPIResponse matches when the reply comes back. The other
        // keys are not read in this file.
        HashMap<String, Object> data = new HashMap<>();
        data.put("tag", TAG);
        data.put("url", "https://api.example/keralatalkies/v1/districts");
        data.put("callback", "getDistricts");
        data.put("code", "districts");
        data.put("parentCode", "districts");
        data.put("pagenumber", String.valueOf(0));
        data.put("saveToDB", "true");
        data.put("retainDelete", "retain");

        HashMap<String, String> mHeader = new HashMap<>();
        KTAPP.get().callWithAcccesToken(getApplicationContext(), data, mHeader, "custom_object");
    }


    /**
     * Load towns from specified district id
     *
     * @param idString district id
     */
    private void loadTowns(final String idString) {
        showProgressDialog(true);
        mTownLoaded = true;
        mDistrictButton.setSelected(false);
        mSelectDistrictView.setSelected(false);
        mTownButton.setSelected(true);
        mSelectTownView.setSelected(true);

        mLocalityButton.setSelected(false);
        mSelectLocalityView.setSelected(false);

        // The old town list is dropped before the new one arrives. mSelectedTownPos is kept and
        // handed to the adapter built in loadTowns(JSONObject).
        mTownArray = null;
        mListLocIds.clear();

        // The district id is sent as the did query value; for example, id 7 gives towns?did=7.
        String url = "https://api.example/keralatalkies/v1/towns?did=" + idString;

        HashMap<String, Object> data = new HashMap<>();
        data.put("tag", TAG);
        data.put("url", url);
        data.put("callback", "getTowns");
        data.put("saveToDB", "false");

        HashMap<String, String> mHeader = new HashMap<>();
        KTAPP.get().callWithAcccesToken(getApplicationContext(), data, mHeader, "custom_object");
    }

    /**
     * Load localities from the specified town id
     *
     * @param idString town id
     */

    private void loadLocality(final String idString) {
        showProgressDialog(true);
        mLocalityLoaded = true;

        mDistrictButton.setSelected(false);
        mSelectDistrictView.setSelected(false);

        mTownButton.setSelected(false);
        mSelectTownView.setSelected(false);

        mLocalityButton.setSelected(true);
        mSelectLocalityView.setSelected(true);

        // The new list shows no locality as chosen, so ids chosen in an earlier list are dropped.
        mListLocIds.clear();

        // The town id is sent as the tid query value, in the same way as for towns.
        String url = "https://api.example/keralatalkies/v1/localities?tid=" + idString;

        HashMap<String, Object> data = new HashMap<>();
        data.put("tag", TAG);
        data.put("url", url);
        data.put("callback", "getLocality");
        data.put("saveToDB", "false");

        HashMap<String, String> mHeader = new HashMap<>();
        KTAPP.get().callWithAcccesToken(getApplicationContext(), data, mHeader, "custom_object");
    }

    /* *
     *  get the response from KTAPP
     * */
    @Subscribe
    public void getAPIResponse(HashMap<String, Object> mResultMap) {
        // Only replies carrying this screen's tag are handled. A map without data is ignored.
        if (mResultMap.get("tag").equals(TAG)) {
            if (mResultMap.containsKey("data")) {
                Object object = mResultMap.get("data");
                final String callBack = (String) mResultMap.get("callback");
                // On a network failure, the progress dialog is hidden and the list is replaced by
                // the error text.
                if (object instanceof VolleyError) {
                    showProgressDialog(false);
                    inflateStub();
                } else if (object instanceof JSONObject) {
                    // The callback name set in the request picks the parser. An unknown name is
                    // ignored.
                    switch (callBack) {
                        case "getDistricts":
                            loadDistricts((JSONObject) object);
                            break;
                        case "getTowns":
                            loadTowns((JSONObject) object);
                            break;
                        case "getLocality":
                            loadLocality((JSONObject) object);
                            break;
                    }
                }
            }
        }
    }

    private void loadDistricts(JSONObject jsonObject) {
        // The dialog is hidden before parsing, so it closes even when the reply has no usable
        // district array.
        showProgressDialog(false);
        if (jsonObject != null) {
            JSONArray data;
            try {
                if (jsonObject.has("district")) {
                    data = jsonObject.getJSONArray("district");
                    if (data != null && data.length() > 0) {
                        mDistrictArray = data;
                        // The remembered district position goes to the adapter, and this activity
                        // receives its select and unselect events.
                        mAdapter = new RefineAdapter(PlaceRefineActivity.this, "district", mSelectedDistrictPos, data, this);
                        mPlaceListView.setAdapter(mAdapter);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

    }

    private void loadTowns(JSONObject jsonObject) {
        // Same steps as loadDistricts(JSONObject), but reads the towns key and keeps mTownArray.
        showProgressDialog(false);
        if (jsonObject != null) {
            JSONArray data;
            try {
                if (jsonObject.has("towns")) {
                    data = jsonObject.getJSONArray("towns");
                    if (data != null && data.length() > 0) {
                        mTownArray = data;
                        mAdapter = new RefineAdapter(PlaceRefineActivity.this, "town", mSelectedTownPos, data, this);
                        mPlaceListView.setAdapter(mAdapter);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    private void loadLocality(JSONObject jsonObject) {
        // Same steps again, reading the localities key into mLocalityArray.
        showProgressDialog(false);
        if (jsonObject != null) {
            JSONArray data;
            try {
                if (jsonObject.has("localities")) {
                    data = jsonObject.getJSONArray("localities");
                    if (data != null && data.length() > 0) {
                        mLocalityArray = data;
                        // Locality adapters always start with position -1, matching the id list
                        // that loadLocality just cleared.
                        mAdapter = new RefineAdapter(PlaceRefineActivity.this, "locality", -1, data, this);
                        mPlaceListView.setAdapter(mAdapter);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    private void showProgressDialog(boolean show) {

        // Built once on first use and then reused. It cannot be cancelled by the user, so it stays
        // up until a reply or an error hides it.
        if (mProgressDialog == null) {
            mProgressDialog = new Dialog(this, R.style.MyDialogTheme);
            mProgressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            mProgressDialog.setContentView(R.layout.progressdialog);
            mProgressDialog.setCancelable(false);
        }

        // A call with false dismisses the dialog only when it is visible.
        if (show && !mProgressDialog.isShowing()) {
            mProgressDialog.show();
        } else if (mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
    }

    private void inflateStub() {
        // The list shows this text whenever it has no rows. The rows of the list shown before are
        // dropped, since the array behind them was cleared when the failed load began.
        mPlaceListView.setAdapter(null);
        mPlaceListView.setEmptyView(mEmptyText);
        mEmptyText.setText("Unable to load data.");
    }


    private void showAnimation(String errorMessage) {
        // Shows the message as a sliding banner over the list. A null message or a missing error
        // view does nothing.
        Animation anim = AnimationUtils.loadAnimation(this, R.anim.slide_down_text);
        if (mErrorText != null && errorMessage != null) {
            mErrorText.bringToFront();
            mErrorText.setText(errorMessage);
            mErrorText.clearAnimation();
            mErrorText.startAnimation(anim);
            mErrorText.setVisibility(View.VISIBLE);
            Animation animation = AnimationUtils.loadAnimation(this, R.anim.slide_up_text);
            mErrorText.startAnimation(animation);
        }
    }

    private void loadIntent() {
        // Joins the ticked ids with commas and no trailing comma, appending to mLocIds; for
        // example, ["12", "40"] becomes "12,40". With nothing ticked, mLocIds is left as it was.
        if (mListLocIds.size() > 0) {
            for (int i = 0; i < mListLocIds.size(); i++) {
                mLocIds = mLocIds + mListLocIds.get(i);
                if (i != mListLocIds.size() - 1)
                    mLocIds = mLocIds + ",";
            }
        }

        // A result is returned only if a district is chosen or a day has been tapped. Otherwise
        // tapping apply leaves the screen open with nothing returned.
        if (!mDistName.equals("") || mFormattedDate.length() > 0) {
            Intent returnIntent = new Intent();
            // Levels that were not chosen are sent as empty strings, and date is empty when no day
            // was tapped.
            returnIntent.putExtra("district", mDistId);
            returnIntent.putExtra("districtname", mDistName);
            returnIntent.putExtra("date", mFormattedDate);
            returnIntent.putExtra("town", mToId);
            returnIntent.putExtra("locality", mLocIds);
            setResult(RESULT_OK, returnIntent);
            finish();
        }
    }

    @Override
    public void onClick(final View v) {
        switch (v.getId()) {

            case R.id.cancel:
                // Finishing without setResult leaves the caller with RESULT_CANCELED.
                finish();
                break;

            case R.id.showmap:
                loadIntent();
                break;


            // The tapped day gets the grey background and the other two white. getDate then stores
            // today plus 0 days.
            case R.id.today:
                if (mToday != null)
                    mToday.setBackgroundColor(Color.parseColor("#EFEFEF"));
                if (mTomorrow != null)
                    mTomorrow.setBackgroundColor(Color.WHITE);
                if (mNextDay != null)
                    mNextDay.setBackgroundColor(Color.WHITE);
                getDate(0);
                break;

            case R.id.tomorrow:
                if (mToday != null)
                    mToday.setBackgroundColor(Color.WHITE);
                if (mTomorrow != null)
                    mTomorrow.setBackgroundColor(Color.parseColor("#EFEFEF"));
                if (mNextDay != null)
                    mNextDay.setBackgroundColor(Color.WHITE);

                // Tomorrow is today plus 1 day.
                getDate(1);
                break;

            case R.id.nextday:
                if (mToday != null)
                    mToday.setBackgroundColor(Color.WHITE);
                if (mTomorrow != null)
                    mTomorrow.setBackgroundColor(Color.WHITE);
                if (mNextDay != null)
                    mNextDay.setBackgroundColor(Color.parseColor("#EFEFEF"));
                // The third button matches the weekday label set by setNextDay: today plus 2 days.
                getDate(2);
                break;
            case R.id.district:
                // Reopens the district list. loadDistricts itself drops the town and locality
                // choices.
                loadDistricts();
                mTownLoaded = false;
                mLocalityLoaded = false;
                break;
            case R.id.town:
                // Towns need a chosen district, so both the position and the id are checked.
                // Otherwise a sliding hint is shown instead of a request.
                if (mSelectedDistrictPos > -1 && !mDistId.equals("")) {
                    loadTowns(mDistId);
                } else
                    showAnimation("Choose District to get town list for your search");

                break;
            case R.id.locality:
                // Localities likewise need a chosen town.
                if (mSelectedTownPos > -1 && !mToId.equals("")) {
                    loadLocality(mToId);
                } else
                    showAnimation("Choose Town to get locality list for your search");

                break;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean val;
        int id = item.getItemId();
        switch (id) {
            // The toolbar's up arrow behaves like back, so no result is set.
            case android.R.id.home:
                onBackPressed();
                val = true;
                break;
            default:
                val = super.onOptionsItemSelected(item);
                break;
        }

        return val;
    }


    @Override
    public void onItemSelected(final String type, final int position) {
        switch (type) {
            case "district":
                // Choosing a district shows its name in the header and fetches its towns straight
                // away.
                mSelectedDistrictPos = position;
                try {
                    JSONObject district = mDistrictArray.getJSONObject(position);
                    mDistId = district.getString("id");
                    mDistName = district.getString("name");
                    mStateText = mDistName;
                    mStateTextView.setText(mStateText);
                    loadTowns(mDistId);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            case "town":
                mSelectedTownPos = position;
                try {
                    JSONObject town = mTownArray.getJSONObject(position);
                    mToName = town.getString("name");
                    mToId = town.getString("id");
                    // The header joins both names; for example, district A and town B give "A /
                    // B".
                    mStateText = mDistName + " / " + mToName;
                    mStateTextView.setText(mStateText);
                    // Choosing a town fetches its localities straight away, which clears any
                    // ticked ids.
                    loadLocality(mToId);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            case "locality":
                try {
                    JSONObject locality = mLocalityArray.getJSONObject(position);
                    // Each selected locality id is appended; reopening the list clears them.
                    mListLocIds.add(locality.getString("id"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
        }

    }

    /**
     * Undoes what onItemSelected recorded for that level. A district clears the header and
     * district fields, a town returns the header to the district name, and a locality removes its
     * id.
     */
    @Override
    public void onItemUnSelected(final String type, final int position) {
        switch (type) {
            case "district":
                mStateText = "";
                mStateTextView.setText(mStateText);
                mSelectedDistrictPos = -1;
                mDistName = "";
                mDistId = "";
                break;
            case "town":
                mStateText = mDistName;
                mStateTextView.setText(mStateText);
                mSelectedTownPos = -1;
                mToName = "";
                mToId = "";
                break;
            case "locality":
                try {
                    String locId = mLocalityArray.getJSONObject(position).getString("id");
                    // remove is given a String, so it removes the first equal id rather than an
                    // index.
                    mListLocIds.remove(locId);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
        }
    }
}
