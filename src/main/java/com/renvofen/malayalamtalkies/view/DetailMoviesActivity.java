package com.renvofen.malayalamtalkies.view;

import android.Manifest;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.util.SparseArray;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.renvofen.malayalamtalkies.R;
import com.renvofen.malayalamtalkies.view.customview.ZoomOutPageTransformer;
import com.renvofen.malayalamtalkies.view.fragment.MovieDetailFragment;
import com.renvofen.malayalamtalkies.view.fragment.TheaterDetailFragment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DetailMoviesActivity extends AppCompatActivity implements

        GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener,
        ActivityCompat.OnRequestPermissionsResultCallback {

    private static final int REQUEST_LOCATION = 0; // Permission request code
    private ViewPager mPager;
    private DetailPagerAdapter mAdapter;
    private JSONArray mArticleArray = new JSONArray();
    private String mChannelClicked;
    private int mPosition = 0;
    private Location mUserLocation;
    private GoogleApiClient mGoogleApiClient;
    private PublisherAdView mAdView;
    private PublisherAdView mAdViewTop;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Window features must be requested before super.onCreate and setContentView add content,
        // or the framework throws.
        getWindow().requestFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.view_pager);
        buildGoogleApiClient();
        // Extras must be read before setUpViewPager, because the adapter is built from
        // mArticleArray and mChannelClicked.
        loadExtraValues();
        setUpViewPager();
        setUpAdMob();
    }


    @Override
    protected void onStart() {
        super.onStart();
        // Only the movie channel needs the user's location, so only then is the location client
        // connected.
        if ("movies".equals(mChannelClicked)) {
            if (!mGoogleApiClient.isConnected()) {
                mGoogleApiClient.connect();
            }
        }
    }

    @Override
    protected void onStop() {
        // Disconnecting in onStop pairs with the connect in onStart, so the client is held only
        // while the activity is visible.
        if (mGoogleApiClient.isConnected()) {
            mGoogleApiClient.disconnect();
        }
        super.onStop();
    }

    /**
     * Builds a GoogleApiClient for the location services API.
     */
    protected synchronized void buildGoogleApiClient() {

        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();
    }

    private void loadExtraValues() {

        // mChannelClicked and mPosition are set only when "data" parses as a JSON array. On a
        // parse failure they stay null and 0, and the article array stays empty, so the pager
        // shows no page. A missing "position" also reads as 0.
        if (getIntent().getExtras() != null) {
            String data = getIntent().getExtras().getString("data");
            if (getIntent().getExtras().containsKey("data")) {
                try {
                    mArticleArray = new JSONArray(data);
                    mChannelClicked = getIntent().getExtras().getString("channelclicked");
                    mPosition = getIntent().getExtras().getInt("position");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

    }

    private void setUpViewPager() {
        mAdapter = new DetailPagerAdapter(getSupportFragmentManager(), mArticleArray, mChannelClicked);
        mPager = (ViewPager) findViewById(R.id.pager);
        mPager.setPageTransformer(true, new ZoomOutPageTransformer());
        try {
            mPager.setAdapter(mAdapter);
            // The current item is set after the adapter, because before that the pager has no
            // pages to move to.
            mPager.setCurrentItem(mPosition);
        } catch (Exception e) {
            e.printStackTrace();
        }
        mPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // getObject returns null for pages that are not currently alive in the adapter.
                // The instanceof check also rejects null.
                Object object = mAdapter.getObject(position);
                if (object instanceof MovieDetailFragment) {

                    // Fragments created after the location was found get it here, when their page
                    // is selected. mUserLocation may still be null before the client has
                    // connected.
                    MovieDetailFragment fragment = (MovieDetailFragment) object;
                    // Update view to correspond with activity's location state.

                    fragment.setLocation(mUserLocation);
                }

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    private void setUpAdMob() {
        mAdView = (PublisherAdView) findViewById(R.id.ad_view);
        mAdViewTop = (PublisherAdView) findViewById(R.id.ad_view_top);
        // Only the bottom ad view gets a listener and an ad request. It is hidden on failure so no
        // empty slot stays on screen.
        mAdView.setAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(int i) {
                mAdView.setVisibility(View.GONE);
                super.onAdFailedToLoad(i);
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
        PublisherAdRequest adRequest = new PublisherAdRequest.Builder()
                .addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB")
                .build();
        mAdView.loadAd(adRequest);
    }


    /**
     * Called when an item in the Options (and Action Bar) menu is selected.
     *
     * @param item The selected Menu item.
     * @return true if the home item was handled by finishing the activity, else the default handling result.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean returnValue;
        switch (item.getItemId()) {

            // The up button closes this screen instead of navigating to a parent activity.
            case android.R.id.home:
                finish();
                returnValue = true;
                break;

            default:
                returnValue = super.onOptionsItemSelected(item);
                break;
        }

        return returnValue;
    }

    @Override
    public void onConnected(@Nullable Bundle bundle) {

        // Exceptions from the location lookup are only printed, so a failure here does not end the
        // activity.
        try {
            renderGoogleMap();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    /*
     * Checks the location permission first. When granted, gets the last known location
     * and passes it to the currently shown movie detail page.
     */
    private void renderGoogleMap() {

        // Check if the "Access Fine location" permission is already available.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // Access fine location has not been granted.
            requestLocationAccessPermission();
        } else {
            // The last known location is fetched once and cached. Later calls reuse it rather than
            // querying the fused provider again.
            if (mUserLocation == null) {
                mUserLocation = LocationServices.FusedLocationApi.getLastLocation(
                        mGoogleApiClient);
            }
            // Only onConnected and a granted permission result reach this point. The client is
            // connected only for the "movies" channel, so mChannelClicked is not null here.
            if (mChannelClicked.equals("movies") && mUserLocation != null && mAdapter != null) {
                Object object = mAdapter.getObject(mPager.getCurrentItem());
                if (object instanceof MovieDetailFragment) {
                    MovieDetailFragment fragment = (MovieDetailFragment) object;
                    fragment.setLocation(mUserLocation);
                }
            }
        }
    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {

    }


    /**
     * Requests the Access Fine Location permission. If a rationale with a context is necessary then a snackbar is shown to provide
     * context to the permission request. Otherwise it is requested directly.
     */
    private void requestLocationAccessPermission() {
        // Permission has not been granted.
        // Provide an additional rationale to the user if the permission was not granted and the use would benefit from additional context for the use of the permission.
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION)) {

            // The indefinite snackbar stays up until the user taps OK, and only that tap sends the
            // permission request.
            Snackbar.make(mPager, R.string.permission_location_rationale, Snackbar.LENGTH_INDEFINITE)
                    .setAction(R.string.ok, new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Request the permission
                            ActivityCompat.requestPermissions(DetailMoviesActivity.this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_LOCATION);
                        }
                    }).show();
        } else {
            // Request Access fine location permission.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_LOCATION);
        }

    }

    /*
     * Callback method from ActivityCompat.requestPermissions. Called when the permission request responded to by th system.
     * This implemetation will receive the refult for the requested permission an act accordingly.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Only one permission is requested with REQUEST_LOCATION, so exactly one grant result is
        // expected. Other request codes go to the superclass.
        if (requestCode == REQUEST_LOCATION) {
            // Received permission result for Access fine location permission.
            if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Access Fine location permission has been granted // Display success.
                Snackbar.make(mPager, R.string.permision_available_location, Snackbar.LENGTH_SHORT).show();
                // Now that the permission is granted, running the lookup again passes the
                // permission check and delivers the location.
                renderGoogleMap();

            } else {
                // Permission is not granted. Informs user the provided functionality is unavailable by displaying a Snackbar.
                Snackbar.make(mPager, R.string.permissions_not_granted, Snackbar.LENGTH_SHORT).show();

            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Creates a MovieDetailFragment or TheaterDetailFragment for each article in the array. It
     * keeps a position-to-fragment map so the activity can reach the live fragment for a page.
     */
    private static class DetailPagerAdapter extends FragmentStatePagerAdapter {
        /**
         * Holds the live fragment of each page, created by getItem or restored with the activity
         * (see instantiateItem). destroyItem removes the entry, so the map tracks live pages.
         */
        SparseArray<Fragment> list = new SparseArray<>();
        JSONArray articleArray;
        String channelClicked;

        public DetailPagerAdapter(FragmentManager fragmentManager, JSONArray articleArray, String channelClicked) {
            super(fragmentManager);
            this.articleArray = articleArray;
            this.channelClicked = channelClicked;
        }

        @Override
        public int getCount() {
            return articleArray.length();
        }

        @Override
        public Fragment getItem(int position) {
            Fragment fragment = null;
            try {
                // The channel match is case-insensitive here. Movie pages read "movieId" from each
                // article. Other channels read "theatre_id" from the article's "fields" object.
                if (this.channelClicked != null && this.channelClicked.equalsIgnoreCase("movies")) {

                    fragment = new MovieDetailFragment();
                    Bundle bundle = new Bundle();
                    bundle.putString("codeurl", articleArray.getJSONObject(position).optString("movieId"));
                    bundle.putString("channelclicked", channelClicked);
                    // Each fragment receives the total count and its own index. For example, the
                    // third of 10 articles gets size 10 and position 2.
                    bundle.putInt("size", articleArray.length());
                    bundle.putInt("position", position);
                    fragment.setArguments(bundle);
                    list.put(position, fragment);
                } else {

                    fragment = new TheaterDetailFragment();
                    Bundle bundle = new Bundle();
                    JSONObject fields = articleArray.getJSONObject(position).optJSONObject("fields");
                    bundle.putString("codeurl", fields == null ? "" : fields.optString("theatre_id"));
                    bundle.putString("channelclicked", channelClicked);
                    bundle.putInt("size", articleArray.length());
                    bundle.putInt("position", position);
                    fragment.setArguments(bundle);
                    list.put(position, fragment);
                }
            } catch (Exception e) {
                e.printStackTrace();
                // A missing id gives an empty codeurl, whose page shows its load error; only an
                // element that is not an object yields a null fragment.
                fragment = null;
            }
            return fragment;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // A recreated activity's pages come back from the saved state without getItem.
            Object fragment = super.instantiateItem(container, position);
            list.put(position, (Fragment) fragment);
            return fragment;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            super.destroyItem(container, position, object);
            list.remove(position);
        }

        public Object getObject(int pos) {
            return list.get(pos);
        }
    }
}
