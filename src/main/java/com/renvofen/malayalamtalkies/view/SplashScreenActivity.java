/*
 * Runs the launch sequence as a chain of three network requests, then opens the next screen.
 * onCreate stores static references, sends an auth-token request and logs a screen view, while
 * onStart registers the activity on the event bus. Each response comes back through
 * getApiResponses, filtered by tag. A good token triggers the channel request, a good channel
 * result builds the next-screen intent and requests banners, and any banner result schedules that
 * intent one second later. A failed token or channel call shows a dialog whose button finishes the
 * activity.
 */
package com.renvofen.malayalamtalkies.view;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.renvofen.malayalamtalkies.KTAPP;
import com.renvofen.malayalamtalkies.R;
import com.renvofen.malayalamtalkies.model.VersionBanner.Advts;
import com.squareup.otto.Subscribe;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONException;
import org.json.JSONObject;

public class SplashScreenActivity extends AppCompatActivity implements Observer {

    private static final String TAG = "SplashScreen";
    private ProgressBar mProgressBar;
    /**
     * True only when the default preferences lack the "firstInstall" key; callIntent uses it to
     * choose IntroPageActivity over MainActivity.
     */
    private boolean mFirstInstall;
    /**
     * Set in initialize and cleared in onDestroy; callIntent reads it through get() to write the
     * first-install flag.
     */
    private WeakReference<SharedPreferences> mWeakSharedPref;
    /**
     * Built by callIntent from the channel response; while it is null, neither banner branch
     * schedules the next screen.
     */
    private Intent intentMainactvity;
    private KTAPP myBase;
    String alert = "No Network Connection";
    /**
     * Static so that request helpers can reach the application context; set by setStaticActivity
     * and cleared by unsetStaticView in onDestroy.
     */
    private static Context contextReference;
    /**
     * Weak, so the static field does not keep a destroyed activity reachable; used as the context
     * for the no-internet toasts.
     */
    private static WeakReference<SplashScreenActivity> activityReference;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_splash);
        myBase=KTAPP.get();
        // Paired with deleteObserver in onDestroy.
        myBase.getModelBanner().addObserver(this);
        // Must run before getAuthenticationToken, which passes contextReference to the token
        // calls.
        setStaticActivity();
        getAuthenticationToken();
        // Creates mProgressBar and mWeakSharedPref, which onStop and callIntent later dereference.
        initialize();
        setUpGoogleAnalytics();

    }

    @Override
    protected void onStart() {
        super.onStart();
        // Bus registration happens here, after onCreate has already sent the token request, and
        // onStop undoes it.
        KTAPP.getBus().register(this);

    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
        KTAPP.getBus().unregister(this);
        // Hides the spinner so it is gone if the activity comes back after stopping.
        if (mProgressBar.getVisibility() == View.VISIBLE) {
            mProgressBar.setVisibility(View.GONE);
        }
    }

    private void initialize() {
        mProgressBar = (ProgressBar) findViewById(R.id.splash_progress);
        mProgressBar.setVisibility(View.VISIBLE);
        WeakReference<Context> mWeakContext = new WeakReference<Context>(getApplicationContext());
        mWeakSharedPref = new WeakReference<SharedPreferences>( PreferenceManager.getDefaultSharedPreferences(mWeakContext.get()));
        // On a fresh install the key is absent, so mFirstInstall becomes true; callIntent then
        // writes false, and the next launch skips the intro.
        if (!mWeakSharedPref.get().contains("firstInstall")) {
            mFirstInstall = true;
        }
    }

    private void setUpGoogleAnalytics() {

        Tracker mTracker = KTAPP.get().getDefaultTracker();
        mTracker.setScreenName("Splash Screen");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    private void loadChannels() {

        // Describes the request for KTAPP.callChannels; the "tag" and "type" values come back in
        // the response map, and getApiResponses uses them to route it to the ChannelCalls branch.
        HashMap<String, String> data = new HashMap<>();
        data.put("tag", TAG);
        data.put("type", "ChannelCalls");
        data.put("url", "http://feeds.example/content/public-feed-configurations/movies-channels-feeds-configuration/jcr:content/col_top/feed_listing.feed.movie.json");
        data.put("code", "channel");
        data.put("parentCode", "channel");
        data.put("pagenumber", "0");
        data.put("saveToDB", "true");
        data.put("retainDelete", "retain");

        HashMap<String, String> mHeader = KTAPP.get().getTokenHeader(contextReference);
        // An empty token header means nothing is sent and no toast shows, so the splash stays on
        // its spinner.
        if (!mHeader.isEmpty()) {
            // Refreshes the static references before activityReference is used for the toast.
            setStaticActivity();
            if (KTAPP.get().isInternetPresent()) {
                KTAPP.get().callChannels(data, mHeader);
            } else {
                Toast.makeText(activityReference.get(), "No internet connection unable to  continue", Toast.LENGTH_SHORT).show();
            }
        }
    }

    private void loadBannersItesm() {
        HashMap<String, String> data = new HashMap<>();
        data.put("tag", TAG);
        // "banner_data" is the type that getApiResponses matches for both the success and the
        // failure banner branches.
        data.put("type", "banner_data");
        data.put("url", "http://apn.example/getAdvts?type=android&appId=YOUR_APP_ID");
        data.put("code", "versionBanners");
        data.put("parentCode", "versionBanners");
        data.put("pagenumber", "0");
        data.put("saveToDB", "false");
        data.put("retainDelete", "retain");

        KTAPP.get().callVersion(data);
    }


    public void createDialog(final String alert) {
        try {
            // Hides the spinner first; the dialog button then cancels and finishes the activity,
            // so the launch sequence stops there.
            if (mProgressBar != null)
                mProgressBar.setVisibility(View.GONE);
            final Dialog dialog = new Dialog(SplashScreenActivity.this, R.style.MyDialogTheme);
            dialog.setContentView(R.layout.custom_nonetwork);
            Button save = (Button) dialog.findViewById(R.id.save);
            TextView mTextView = (TextView) dialog.findViewById(R.id.TextViewAlert);
            mTextView.setText(alert);
            save.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.cancel();
                    SplashScreenActivity.this.finish();
                }
            });
            dialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public void callIntent(String channelObject) {
        SharedPreferences.Editor editor = mWeakSharedPref.get().edit();

        // Written on every call, but the target below depends on mFirstInstall, which was read in
        // initialize, so the first launch still goes to the intro.
        editor.putBoolean("firstInstall", false);
        editor.apply();
        if (mFirstInstall) {
            intentMainactvity = new Intent(SplashScreenActivity.this, IntroPageActivity.class);

        } else {
            intentMainactvity = new Intent(SplashScreenActivity.this, MainActivity.class);

        }
        // The intent is built even for a null argument; only a non-null one adds the extra and the
        // CLEAR_TOP flag and drops any pending delayed start.
        if (channelObject != null) {
            intentMainactvity.putExtra("channelObject", channelObject);
            intentMainactvity.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            try {
                mFirstInstall = false;
                // Cancels an earlier scheduled start so it cannot fire; the banner response that
                // follows schedules a new one.
                if (mHandler != null)
                    mHandler.removeCallbacks(mStartNextScreen);
                mHandler = null;
                mStartNextScreen = null;
            } catch (Exception e) {
            }

        }


    }

    @Override
    protected void onDestroy() {
        try {
            if (mHandler != null) {
                // Passing null removes every pending callback, so the finish-and-start runnable
                // cannot run after destruction.
                mHandler.removeCallbacksAndMessages(null);
                mHandler = null;
            }
            mWeakSharedPref = null;
            myBase.getModelBanner().deleteObserver(this);
            unsetStaticView();
            mStartNextScreen = null;
            mProgressBar = null;
        } catch (Exception e) {
            e.printStackTrace();
        }

        super.onDestroy();
    }

    /**
     * Walks each key of the "advts" object and builds one Advts per entry, copying only the fields
     * present. Each advert goes to the banner observer in turn. For example,
     * {"advts":{"top":{"url":"u"}}} yields one Advts with just its url set. A null argument does
     * nothing.
     */
    private void FilterBannerResponce(JSONObject jsonObject) {
        Advts advert;
        if (jsonObject != null) {
            try {

                // A missing "advts" key, or an entry that is not an object, throws JSONException;
                // the catch then sends null to the banner observer, after any adverts already
                // sent.
                JSONObject advtsJsonObject = jsonObject.getJSONObject("advts");
                Iterator<String> iter = advtsJsonObject.keys();
                while (iter.hasNext()) {

                    String key = iter.next();
                    JSONObject adPos = advtsJsonObject.getJSONObject(key);

                    advert = new Advts();
                    if (adPos.has("description")) {
                        String description = adPos.getString("description");
                        advert.setDescription(description);
                    }
                    if (adPos.has("url")) {
                        String url = adPos.getString("url");
                        advert.setUrl(url);
                    }

                    if (adPos.has("engUrl")) {
                        String Engurl = adPos.getString("engUrl");
                        advert.setEngUrl(Engurl);
                    }

                    if (adPos.has("eventType")) {
                        String EventType = adPos.getString("eventType");
                        advert.setEventType(EventType);
                    }

                    if (adPos.has("imgLarge")) {
                        String ImgLarge = adPos.getString("imgLarge");
                        advert.setImgLarge(ImgLarge);
                    }

                    if (adPos.has("imgSmall")) {
                        String Imgsmall = adPos.getString("imgSmall");
                        advert.setImgSmall(Imgsmall);
                    }

                    if (adPos.has("imgMedium")) {
                        String ImgMedium = adPos.getString("imgMedium");
                        advert.setImgMedium(ImgMedium);
                    }

                    if (adPos.has("imgTablet")) {
                        String ImgTablet = adPos.getString("imgTablet");
                        advert.setImgTablet(ImgTablet);
                    }

                    myBase.getBannerObserver().setAdvts(advert);

                }
            } catch (JSONException e) {
                e.printStackTrace();

                myBase.getBannerObserver().setAdvts(null);
            }
        }
    }



    /**
     * Empty, so notifications from the banner model cause no action here.
     */
    @Override
    public void update(Observable observable, Object o) {

    }

    /**
     * Sends an Authorization header from getEncrypt together with device and app parameters; the
     * reply comes back as type "AcessTokenCall".
     */
    private void getAuthenticationToken() {
        HashMap<String,String> mHeader=new HashMap<>();
        mHeader.put("Authorization",KTAPP.get().getEncrypt(contextReference));
        HashMap<String,String> mParam=new HashMap<>();
        mParam.put("device","android");
        mParam.put("app","kt");
        KTAPP.get().getApiAuthToken(mHeader, mParam,contextReference, TAG, "AcessTokenCall");
    }

    private Runnable mStartNextScreen;
    private Handler mHandler;

    void setStaticActivity() {
        activityReference = new WeakReference<>(this);
        contextReference = getApplicationContext();

    }

    void unsetStaticView() {
        activityReference = null;
        contextReference = null;
    }

    @Subscribe
    public void getApiResponses(HashMap<String,Object> mMap) {
        if (mMap.containsKey("tag") && mMap.get("tag").equals(TAG)) {
            if (mMap.containsKey("result") && mMap.get("result").equals("success")) {
                Object customObject = mMap.get("data");

                if (mMap.containsKey("type") && mMap.get("type").equals("AcessTokenCall")) {
                    JSONObject jsonObject = (JSONObject)customObject;
                    try {
                        // Stores token, vendor and exp; if vendor or exp is missing, getString
                        // throws, and the exception is only printed.
                        if (jsonObject.has("token") && jsonObject.getString("token") != null) {
                            KTAPP.get().setAccesTokenVendor(jsonObject.getString("token"), jsonObject.getString("vendor"), jsonObject.getString("exp"), contextReference);
                        } else {
                            createDialog(getString(R.string.network_failed_alert));

                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // Runs after either branch, even once the dialog is shown; loadChannels itself
                    // sends nothing when the token header is empty.
                    loadChannels();
                }
                if (mMap.containsKey("type") && mMap.get("type").equals("ChannelCalls")) {
                    // Called before the banner request so that intentMainactvity is set by the
                    // time the banner response arrives.
                    callIntent(customObject.toString());
                    if (KTAPP.get().isInternetPresent()) {
                        loadBannersItesm();
                    } else {
                        Toast.makeText(activityReference.get(), "No internet connection unable to  continue", Toast.LENGTH_SHORT).show();
                    }
                }

                if (mMap.containsKey("type") && mMap.get("type").equals("banner_data")) {

                    JSONObject jsonObject = null;
                    try {
                        // If the cast fails, jsonObject stays null, and FilterBannerResponce then
                        // skips parsing.
                        jsonObject = (JSONObject) customObject;

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    FilterBannerResponce(jsonObject);

                    if (intentMainactvity != null) {
                        mHandler = new Handler();
                        mStartNextScreen = new Runnable() {
                            public void run() {
                                SplashScreenActivity.this.finish();
                                SplashScreenActivity.this.startActivity(intentMainactvity);

                            }
                        };
                        // The runnable finishes the splash and starts the chosen screen 1000 ms
                        // after the banner response.
                        mHandler.postDelayed(mStartNextScreen, 1000);

                    }
                }

            } else if (mMap.containsKey("result") && mMap.get("result").equals("failed")) {
                Object customObject = mMap.get("data");

                // A failed token or channel call stops the sequence with a dialog, while a failed
                // banner call still goes on to the next screen.
                if (mMap.containsKey("type") && mMap.get("type").equals("AcessTokenCall")) {
                   ErrroAlert();
                }
                if (mMap.containsKey("type") && mMap.get("type").equals("ChannelCalls")) {
                    ErrroAlert();
                }
                if (mMap.containsKey("type") && mMap.get("type").equals("banner_data")) {

                    // On banner failure the next screen still opens after one second, and the
                    // splash finishes as on success.
                    if (intentMainactvity != null) {
                        mHandler = new Handler();
                        mStartNextScreen = new Runnable() {
                            public void run() {
                                SplashScreenActivity.this.finish();
                                SplashScreenActivity.this.startActivity(intentMainactvity);
                            }
                        };
                        mHandler.postDelayed(mStartNextScreen, 1000);

                    }
                }
            }
        }
    }
    /**
     * Picks the dialog text by connectivity: the no-connection message when offline, otherwise the
     * generic network-failure message.
     */
    private void ErrroAlert() {
        if (!KTAPP.get().isInternetPresent()) {
            createDialog(getString(R.string.no_connection_alert));
        }else{
            createDialog(getString(R.string.network_failed_alert));
        }
    }


}
