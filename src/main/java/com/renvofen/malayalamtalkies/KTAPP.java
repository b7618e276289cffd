/*
 * Holds app-wide state: the signed-in user, cached lists and reader settings. It also runs the
 * network and cache calls for the screens, returning results by posting a HashMap on a shared Otto
 * bus. Callers pass a map carrying url, tag and type, and often code, pagenumber, parentCode and
 * saveToDB. That same map is filled with result, data and formWhere and posted back, so
 * subscribers tell calls apart by tag and type. Cached loads start in callWithAcccesToken, which
 * renews the stored API key near expiry, then check the database and fall through to a Volley
 * request when the row is missing or expired. Comment and rating calls send the user's bearer id
 * token, refreshing it first when expired and replaying the call by reflection after the refresh.
 */
package com.renvofen.malayalamtalkies;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.SQLException;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.crashlytics.android.Crashlytics;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.google.gson.Gson;
import com.renvofen.malayalamtalkies.custom.CustomRequest;
import com.scottyab.aescrypt.AESCrypt;
import com.renvofen.malayalamtalkies.model.ApiAuthenticator.ApiAuthenticatorResponce;
import com.renvofen.malayalamtalkies.model.HomeChannel;
import com.renvofen.malayalamtalkies.model.Photo;
import com.renvofen.malayalamtalkies.model.User;
import com.renvofen.malayalamtalkies.model.VersionBanner.ModelVersionBanner;
import com.renvofen.malayalamtalkies.model.photoGallery;
import com.renvofen.malayalamtalkies.util.ConnectionDetector;
import com.renvofen.malayalamtalkies.util.Constants;
import com.renvofen.malayalamtalkies.util.DatabaseHandler;
import com.renvofen.malayalamtalkies.util.MySingleton;
import com.renvofen.malayalamtalkies.util.SharedPreferenceHelper;
import com.renvofen.malayalamtalkies.util.Urls;
import com.renvofen.malayalamtalkies.util.Utils;
import com.squareup.otto.Bus;

import io.fabric.sdk.android.Fabric;

import java.lang.reflect.InvocationTargetException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * sApp is set in onCreate, so get() returns null until the platform has created the application;
 * static helpers and the reflection replay in getIdToken depend on that order.
 */
public class KTAPP extends Application {
    private static KTAPP sApp;

    /**
     * Filled only through setHomeList and null until its first call, so getHomeList can return
     * null.
     */
    private List<HomeChannel> homeList;

    /**
     * Holds whatever list setPhotoList is given; it is kept by reference, not copied.
     */
    private List<Photo> photoList;

    private Tracker mTracker;
    /**
     * Name of the private preferences file holding the user as Gson JSON under the key userDetail;
     * read by setUserDetails and rewritten after each successful token refresh in getIdToken.
     */
    private static final String USER_DETAILS = "userDetails";
    /**
     * Null when no user was stored; the bearer-token calls then send a bare "Bearer " header, and
     * replayOnce returns false.
     */
    private User mUser;

    /* Otto Bus */
    private static Bus sBus;
    /**
     * Pattern for GetUTCdatetimeAsString; z prints the zone name, which is UTC because that method
     * sets the zone before formatting.
     */
    static final String DATEFORMAT = "yyyy-MM-dd HH:mm:ss z";

    /**
     * Reader settings loaded from default preferences by loadValuesFromSharedPref; they are public
     * so screens read them directly.
     */
    public float zoomValue = 0.0f;
    public int fontPosition = 0;
    public  boolean pushNotification=false;
    public String GCMRegister=null;
    /**
     * Overwritten in onCreate from the numColomns integer resource, so 2 only holds before that.
     */
    public int numColumns =2;
    public String[] tileColor ={"#e33243","#9824c4","#ff6600","#228dd6" ,"#6ab522" ,"#313940"};
    public List<String> adShownSections = new ArrayList<>();

    /**
     * The same object is returned by getModelBanner and getBannerObserver; it is created once in
     * onCreate.
     */
    private ModelVersionBanner mAdvts;
    private photoGallery mPhotos;
    public String uid;
    private String accesToken;
    /**
     * Static handle reassigned by each database task just before use, from getInstance in some
     * tasks and a new DatabaseHandler in others.
     */
    private static DatabaseHandler databasehandler;
    /**
     * Only gates the debug log in getInitClassName.
     */
    private boolean live=false;



    @Override
    public void onCreate() {
        super.onCreate();
        // Crash reporting is started first, so failures in the later setup steps can be reported.
        Fabric.with(this, new Crashlytics());
        // Set before setUserDetails, because a token refresh started there reaches KTAPP.get() in
        // its success callback.
        KTAPP.sApp = this;
        // The request singleton gets this context before setUserDetails, which may enqueue a token
        // refresh through it.
        MySingleton.getInstance(this);
        this.setUserDetails();
        mAdvts = new ModelVersionBanner();
        mPhotos = new photoGallery();
        loadValuesFromSharedPref();
    }
    public static KTAPP get() {
        return sApp;
    }

    /**
     * Created on the first call and shared by all callers. A default Otto Bus must be used on the
     * main thread; the posts here come from Volley listeners and AsyncTask.onPostExecute, both
     * delivered on the main thread.
     */
    public static Bus getBus() {
        if (sBus == null)
            sBus = new Bus();
        return sBus;
    }

    /**
     * Restores the user saved by getIdToken. loginTime and expires_in are both in ms, so with
     * expires_in 3600000 a login older than one hour starts a refresh. The null callingMethod
     * means nothing is replayed, and a failed refresh posts nothing.
     */
    private void setUserDetails(){
        SharedPreferences prefs = getSharedPreferences(USER_DETAILS, MODE_PRIVATE);
        Gson gson = new Gson();
        String json = prefs.getString("userDetail", null);
        if(json!=null) {
            User user = gson.fromJson(json, User.class);
            this.setUser(user);


            //Check if id token was expired
            Long currentTime = System.currentTimeMillis();
            Long loginTime = user.getLoginTime();
            if((currentTime-loginTime)>user.getExpires_in()){
                getIdToken(null,null);
            }
        }

    }

    public void setUser(User user){
        mUser = user;
    }

    public User getCurrentUser(){
        return mUser;
    }

    /**
     * Copies the entries into a list owned here, so later changes to the caller's list do not
     * show. The same instance is reused across calls, and list must be non-null for addAll.
     */
    public void setHomeList(List<HomeChannel> list){

        if(homeList==null){
            homeList = new ArrayList<HomeChannel>();
        }
        homeList.clear();
        homeList.addAll(list);
    }
    public List<HomeChannel> getHomeList(){
        return homeList;
    }


    /**
     * Each contains check gives the same value as the getter's default. GCMRegister alone is left
     * unchanged, staying null, when its key is absent.
     */
    private void loadValuesFromSharedPref() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

        if( prefs.contains("fontsize") ) {
            zoomValue = prefs.getFloat("fontsize",0.0f);
        }
        else {
            zoomValue = 0.0f;
        }

        if( prefs.contains("fontPosition") ) {
            fontPosition= prefs.getInt("fontPosition",0);
        }
        else {
            fontPosition= 0;
        }

        if( prefs.contains("pushnotification") ) {
            pushNotification =prefs.getBoolean("pushnotification",false);
        }
        else {
            pushNotification =false;
        }

        if( prefs.contains("GCMregister") ) {
            GCMRegister =prefs.getString("GCMregister",null);
        }

        // Read from a resource integer, so the value can differ by resource qualifier such as
        // screen size.
        numColumns = getResources().getInteger(R.integer.numColomns);

    }
    /**
     * synchronized so that two threads asking at once get one shared Tracker instead of each
     * creating one.
     */
    public synchronized Tracker getDefaultTracker() {
        if (mTracker == null) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
            mTracker = analytics.newTracker(R.xml.app_tracker);
        }
        return mTracker;
    }



    /**
     * The database is cleared on an AsyncTask thread; the toast is shown from onPostExecute, which
     * runs on the main thread as Toast requires.
     */
    public void clearCache(){
        new clearCacheFromDb().execute();

    }
    private  class clearCacheFromDb extends AsyncTask<String,Integer,String>{

        @Override
        protected String doInBackground(String... urls) {
            try {
                databasehandler = DatabaseHandler.getInstance(getApplicationContext());
                if (databasehandler != null) {
                    databasehandler.clearCache();
                }
            } catch (Exception e) {

            }

            return "Cache cleared successfully";
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPostExecute(String result) {

            Toast.makeText(getApplicationContext(), result, Toast.LENGTH_SHORT).show();
        }
    }
    public ModelVersionBanner getModelBanner(){
        return  mAdvts;
    }

    public void setPhotoList(List<Photo> photoList) {
        this.photoList = photoList;
    }
    public List<Photo> getPhotoList(){
        return  photoList;
    }
    /**
     * expTime is the key's lifetime in seconds, turned into an absolute wall-clock deadline in ms.
     * With "3600" at time T it stores T + 3600000 as token_saved_time, which callWithAcccesToken
     * compares with the clock. A non-numeric expTime throws NumberFormatException before anything
     * is saved.
     */
    public void setAccesTokenVendor(String token,String vendor,String expTime,Context mContext ){

        long acTime= Long.parseLong(expTime);
        long savedTime =System.currentTimeMillis()+TimeUnit.SECONDS.toMillis(acTime);
        SharedPreferenceHelper.setSharedPreferenceString(mContext,"auth_token",token);
        SharedPreferenceHelper.setSharedPreferenceString(mContext,"vendor",vendor);
        SharedPreferenceHelper.setSharedPreferenceString(mContext, "token_saved_time", String.valueOf(savedTime));
    }
    /**
     * Uses keys separate from setAccesTokenVendor, so this pair is stored independently, and no
     * expiry is kept for it.
     */
    public void setAccesTokenVendorMMTV(String token,String vendor,Context mContext ){
        SharedPreferenceHelper.setSharedPreferenceString(mContext, "auth_token_mmtv", token);
        SharedPreferenceHelper.setSharedPreferenceString(mContext,"vendor_mmtv",vendor);
    }

    /**
     * Reads the pair stored by setAccesTokenVendor, defaulting to "" for a key never saved;
     * getTokenHeader tests for those empty strings.
     */
    public ApiAuthenticatorResponce getAccesToken(Context mContext){
        ApiAuthenticatorResponce mResponce =new ApiAuthenticatorResponce();
        String auth_token_ = SharedPreferenceHelper.getSharedPreferenceString(mContext, "auth_token", "");
        mResponce.setToken(auth_token_);
       String vendor= SharedPreferenceHelper.getSharedPreferenceString(mContext, "vendor", "");
        mResponce.setVendor(vendor);
        return  mResponce;
    }


    public boolean isInternetPresent() {
        ConnectionDetector mConnection = new ConnectionDetector(this);
        return mConnection.isConnectingToInternet();
    }

    /**
     * Loads channels with the given headers, handing data to CustomRequest as well. The posted map
     * is a new one built here, not the caller's map. On a NetworkError it goes through
     * GetChannelsOnError before posting; any other error is posted directly.
     */
    public void callChannels(HashMap<String,String> data, final HashMap<String,String> mHeader){
        final HashMap<String, Object> mMap = new HashMap<String, Object>();
        mMap.put("tag", data.get("tag"));
        mMap.put("type",data.get("type"));
        String url = data.get("url");
        CustomRequest customRequest = new CustomRequest(Request.Method.GET,url,mHeader,data,new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {
                mMap.put("result", "success");
                mMap.put("data", response);
                getBus().post(mMap);
                if (mMap.containsKey("saveToDB") && mMap.get("saveToDB").equals("true")) {

                    long sysTime = SystemClock.elapsedRealtime() / 1000;
                    long timeToAdd = (24 * 60 * 60);
                    String expiry = String.valueOf(sysTime + timeToAdd);
                    mMap.put("expiry", expiry);
                    mMap.put("logTime", String.valueOf(sysTime));
                    mMap.put("newsdata", response.toString());
                    new deleteFromDatabase().execute((String) mMap.get("parentCode"));
                    new InsertDataToDatabase().execute(mMap);
                }

            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                NetworkResponse erorRespomce = error.networkResponse;
                if (erorRespomce != null) {
                    Log.d("", "erorRespomce" + erorRespomce.statusCode + "::" + mMap.toString());
                }

                mMap.put("result", "failed");
                mMap.put("data", error);
                if (error instanceof NetworkError) {
                    new GetChannelsOnError().execute(mMap);
                } else {
                    getBus().post(mMap);
                }
            }
        });

        // One attempt with a 10 s socket timeout; with zero retries the backoff multiplier has no
        // effect.
        customRequest.setRetryPolicy(new DefaultRetryPolicy(
                10000,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        MySingleton.addToRequestQueue(customRequest);
    }

    /**
     * Same request set-up as callChannels, but both listeners are empty, so nothing is posted on
     * the bus whatever the outcome.
     */
    public void test(HashMap<String,String> data, final HashMap<String,String> mHeader){
        final HashMap<String, Object> mMap = new HashMap<String, Object>();
        mMap.put("tag", data.get("tag"));
        mMap.put("type",data.get("type"));
        String url = data.get("url");
        CustomRequest customRequest = new CustomRequest(Request.Method.GET,url,mHeader,data,new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {


            }
        });

        customRequest.setRetryPolicy(new DefaultRetryPolicy(
                10000,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        MySingleton.addToRequestQueue(customRequest);
    }

    /**
     * Posts success or failure under the caller's tag and type on the general queue, and sets no
     * retry policy here. An exception while building the request is printed, and then nothing is
     * posted for this tag.
     */
    public void callVersion(HashMap<String,String> data){
        try {
            String url = data.get("url");
            final HashMap<String, Object> mMap = new HashMap<String, Object>();
            mMap.put("tag", data.get("tag"));
            mMap.put("type", data.get("type"));
            CustomRequest customRequest = new CustomRequest(Request.Method.GET, url, data, new Response.Listener<JSONObject>() {

                @Override
                public void onResponse(JSONObject response) {
                    try {
                        mMap.put("result", "success");
                        mMap.put("data", response);
                        getBus().post(mMap);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }, new Response.ErrorListener() {

                @Override
                public void onErrorResponse(VolleyError error) {


                    mMap.put("result", "failed");
                    mMap.put("data", error);
                    getBus().post(mMap);
                }
            });

            MySingleton.addToGenearlRequestQueue(customRequest);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Entry for cached object loads: GetDataFromDatabase reads the cache off the main thread, then
     * either posts a fresh cached copy or falls through to callJSONObjectRequest with the same map
     * and headers.
     */
    public void callJSONObjectRequestFromDb(HashMap<String, Object> data,final HashMap<String, String> mHeader) {
        new GetDataFromDatabase(mHeader).execute(data);
    }

    /**
     * Runs on an AsyncTask thread and sets formWhere to db for a fresh row, noData otherwise.
     * Times are seconds since boot: with logTime 1000 and expiry 1600, cTime 1200 returns the row,
     * while cTime 1700 marks it expired and sets retainDelete. The network path then deletes old
     * rows by parentCode before inserting. pagenumber must be a numeric string when code is set.
     */
    private HashMap<String, Object> getDataFromDatabase(HashMap<String, Object> data) {
        HashMap<String, String> dbData = null;
        databasehandler = new DatabaseHandler(getApplicationContext());
        try {
            if (data.get("code") != null) {
                dbData = databasehandler.getNewsDataItem((String) data.get("code"), Integer.parseInt((String) data.get("pagenumber")));

            }

            if (dbData != null) {
                if (dbData.size() > 0) {

                    // Rows without logTime or expiry keep 0 for them, so cTime exceeds both and
                    // the row counts as expired.
                    long cTime = SystemClock.elapsedRealtime() / 1000;
                    long logTime = 0;
                    long expTime = 0;

                    if (dbData.containsKey("logTime")) {
                        logTime = Long.valueOf(dbData.get("logTime"));
                    }
                    if (dbData.containsKey("expiry")) {
                        expTime = Long.valueOf(dbData.get("expiry"));
                    }

                    // elapsedRealtime restarts at boot, so a row logged before a reboot usually
                    // has logTime at or above cTime and falls to the expired branch below.
                    if (cTime > logTime) {
                        if (cTime > expTime) {

                            data.put("retainDelete", "delete");
                            data.put("formWhere", "noData");
                            data.put("expired", "true");
                        } else {
                            //return the data from database
                            String newsData = dbData.get("newsdata");
                            // The stored text may be an object or an array, so nextValue yields a
                            // JSONObject or a JSONArray; this lookup serves both the object and
                            // array paths.
                            JSONTokener tokener = new JSONTokener(newsData);
                            try {
                                Object json = tokener.nextValue();
                                data.put("data", json);
                                data.put("formWhere", "db");
                                data.put("expiry", data.get("expiry"));
                                data.put("logTime", data.get("logTime"));
                            } catch (JSONException e) {
                                e.printStackTrace();
                                data.put("formWhere", "noData");
                            }
                        }
                    } else {
                        data.put("retainDelete", "delete");
                        data.put("formWhere", "noData");
                        data.put("expired", "true");
                    }

                } else {
                    data.put("formWhere", "noData");
                }
            } else {
                data.put("formWhere", "noData");
            }


        } catch (SQLException e) {
            e.printStackTrace();
            data.put("formWhere", "noData");
        }

        return data;
    }

    /**
     * Keeps the headers until onPostExecute, which runs on the main thread and either posts the
     * cached result or starts the network request.
     */
    private class GetDataFromDatabase extends AsyncTask<HashMap<String, Object>, Void, HashMap<String, Object>> {

        HashMap<String, String> mHeader;

        public GetDataFromDatabase(HashMap<String, String> mHeader) {
            this.mHeader = mHeader;
        }

        @Override
        protected HashMap<String, Object> doInBackground(HashMap<String, Object>... params) {
            return getDataFromDatabase(params[0]);
        }

        @Override
        protected void onPostExecute(HashMap<String, Object> result) {
            super.onPostExecute(result);

            // getDataFromDatabase sets formWhere on each path that returns normally; a map without
            // it still goes to the network.
            if (result != null) {
                if (result.containsKey("formWhere")) {
                    String from = ((String) result.get("formWhere"));
                    if (from.equalsIgnoreCase("noData")) {

                        callJSONObjectRequest(result, mHeader);
                    } else {
                        getBus().post(result);
                    }
                } else {
                    callJSONObjectRequest(result, mHeader);
                }
            }

        }
    }

    /**
     * formWhere is set to net before sending, so subscribers can tell a network result from a
     * cached one. Otto delivers synchronously, so subscribers run before expiry, logTime and
     * newsdata are added to the map below.
     */
    public void callJSONObjectRequest(final HashMap<String, Object> mMap, final HashMap<String, String> mHeader) {
        try {

            String url = (String) mMap.get("url");
            mMap.put("formWhere", "net");


            CustomRequest customRequest = new CustomRequest(Request.Method.GET, url, mHeader, new Response.Listener<JSONObject>() {

                @Override
                public void onResponse(JSONObject response) {
                    mMap.put("result", "success");
                    mMap.put("data", response);
                    getBus().post(mMap);

                    if (mMap.containsKey("saveToDB") && mMap.get("saveToDB").equals("true")) {
                        long timeToAdd = 0;
                        long sysTime = SystemClock.elapsedRealtime() / 1000;
                        String expiry = null;

                        // Cache lifetime by code: channel, reportSpam and districts keep 86400 s,
                        // anything else 600 s. With sysTime 5000, a channel row gets expiry 91400
                        // and any other row 5600. code must be present when saveToDB is true,
                        // since equals is called on it.
                        if (mMap.get("code").equals("channel")) {

                            timeToAdd = (24 * 60 * 60);
                            expiry = String.valueOf(sysTime + timeToAdd);
                        } else if (mMap.get("code").equals("reportSpam")) {
                            timeToAdd = (24 * 60 * 60);
                            expiry = String.valueOf(sysTime + timeToAdd);
                        } else if (mMap.get("code").equals("districts")) {
                            timeToAdd = (24 * 60 * 60);
                            expiry = String.valueOf(sysTime + timeToAdd);
                        } else {
                            timeToAdd = (10 * 60);
                            expiry = String.valueOf(sysTime + timeToAdd);
                        }

                        mMap.put("expiry", expiry);
                        mMap.put("logTime", String.valueOf(sysTime));

                        mMap.put("newsdata", response.toString());

                        // Only a map that getDataFromDatabase marked expired deletes its old rows
                        // first. execute runs AsyncTasks one at a time on the default serial
                        // executor, so the delete finishes before the insert starts.
                        if (mMap.containsKey("retainDelete")) {
                            if (((String) mMap.get("retainDelete")).equalsIgnoreCase("delete")) {
                                new deleteFromDatabase().execute((String) mMap.get("parentCode"));
                            }
                        }
                        new InsertDataToDatabase().execute(mMap);
                    }
                }
            }, new Response.ErrorListener() {

                @Override
                public void onErrorResponse(VolleyError error) {
                    mMap.put("result", "failed");
                    mMap.put("data", error);

                    // NetworkError covers failures without a usable response, such as
                    // NoConnectionError; timeouts and HTTP errors arrive as other VolleyError
                    // types and are posted as failed straight away.
                    if (error instanceof NetworkError) {
                        NetworkResponse erorRespomce = error.networkResponse;
                        if (erorRespomce != null) {
                            if (erorRespomce.statusCode == 401) {
                                Log.d("", "erorRespomce" + erorRespomce.statusCode + "::" + mMap.toString());
                            }

                        }
                        // Only a saveToDB map already marked expired falls back to GetDataOnError,
                        // which returns the stored row whatever its age. A map that found no row
                        // has no expired key, so it is posted as failed.
                        if (mMap.containsKey("saveToDB") && mMap.containsKey("expired")) {
                            if (mMap.get("saveToDB").equals("true") && mMap.get("expired").equals("true")) {
                                new GetDataOnError().execute(mMap);

                            } else {
                                getBus().post(mMap);
                            }
                        } else {
                            getBus().post(mMap);
                        }
                    } else {

                        getBus().post(mMap);

                    }

                }
            });
            // 120 s first timeout and up to 2 retries. With the default multiplier of 1, each
            // retry doubles the timeout: 120 s, 240 s, then 480 s, about 14 minutes in all before
            // failing.
            customRequest.setRetryPolicy(new DefaultRetryPolicy(120000,
                    2,
                    DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            MySingleton.addToRequestQueue(customRequest);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Array counterpart of callJSONObjectRequestFromDb, using the same cache lookup and expiry
     * rules.
     */
    public void callJSONArrayRequestFromDb(HashMap<String, Object> data, HashMap<String, String> mHeader) {
        new GetVideoGalleryFromDatabase(mHeader).execute(data);
    }

    /**
     * Same steps as GetDataFromDatabase, but a miss falls through to callJSONArrayRequest.
     */
    private class GetVideoGalleryFromDatabase extends AsyncTask<HashMap<String, Object>, Void, HashMap<String, Object>> {

        HashMap<String, String> mHeader;

        public GetVideoGalleryFromDatabase(HashMap<String, String> mHeader) {
            this.mHeader = mHeader;
        }

        @Override
        protected HashMap<String, Object> doInBackground(HashMap<String, Object>... params) {

            HashMap<String, Object> data = params[0];
            return getDataFromDatabase(data);
        }

        @Override
        protected void onPostExecute(HashMap<String, Object> result) {
            super.onPostExecute(result);
            if (result != null) {
                if (result.containsKey("formWhere")) {
                    String from = ((String) result.get("formWhere"));
                    if (from.equalsIgnoreCase("noData")) {

                        callJSONArrayRequest(result, mHeader);
                    } else {
                        getBus().post(result);
                    }
                } else {
                    callJSONArrayRequest(result, mHeader);
                }
            }

        }
    }

    /**
     * The caller's map is filled and posted as in callJSONObjectRequest, but each saved array gets
     * the 600 s lifetime whatever its code.
     */
    public void callJSONArrayRequest(HashMap<String, Object> data, final HashMap<String, String> mHeader) {
        try {

            data.put("formWhere", "net");
            String url = (String) data.get("url");
            final HashMap<String, Object> mMap = data;




            JsonArrayRequest request = new JsonArrayRequest(url,
                    new Response.Listener<JSONArray>() {
                        @Override
                        public void onResponse(JSONArray response) {
                            mMap.put("result", "success");
                            mMap.put("data", response);

                            getBus().post(mMap);
                            if (mMap.containsKey("saveToDB") && mMap.get("saveToDB").equals("true")) {

                                long sysTime = SystemClock.elapsedRealtime() / 1000;
                                long timeToAdd = (10 * 60);
                                String expiry = String.valueOf(sysTime + timeToAdd);

                                mMap.put("expiry", expiry);
                                mMap.put("logTime", String.valueOf(sysTime));
                                mMap.put("newsdata", response.toString());

                                if (mMap.containsKey("retainDelete")) {
                                    if (((String) mMap.get("retainDelete")).equalsIgnoreCase("delete")) {
                                        new deleteFromDatabase().execute((String) mMap.get("parentCode"));
                                    }
                                }
                                new InsertDataToDatabase().execute(mMap);

                            }
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    mMap.put("result", "failed");
                    mMap.put("data", error);
                    if (error instanceof NetworkError) {
                        if (mMap.containsKey("saveToDB") && mMap.containsKey("expired")) {
                            if (mMap.get("saveToDB").equals("true") && mMap.get("expired").equals("true")) {
                                new GetDataOnError().execute(mMap);
                            } else {
                                getBus().post(mMap);
                            }
                        } else {

                            getBus().post(mMap);
                        }
                    } else {

                        getBus().post(mMap);
                    }
                }
            }) {
                // mHeader is returned as given, replacing the request's default headers.
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {

                    return mHeader;

                }

                @Override
                public String getBodyContentType() {

                    return super.getBodyContentType();
                }
            };
            request.setRetryPolicy(new DefaultRetryPolicy(120000,
                    2,
                    DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            // videoGallery requests go to a separate queue in MySingleton; all others share the
            // main queue.
            if (mMap.containsKey("code")) {
                if (mMap.get("code").equals("videoGallery")) {
                    MySingleton.addToGenearlRequestQueueVideo(request);
                } else {
                    MySingleton.addToRequestQueue(request);
                }
            } else {
                MySingleton.addToRequestQueue(request);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Plain JSON-object fetch with no headers and no cache; it posts the caller's map with result
     * and data, using the same 10 s single-attempt policy as callChannels.
     */
    public void callVideoUrl(HashMap<String,Object> data){

        String url = (String) data.get("url");
        final HashMap<String,Object> mMap = data;
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, url, new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {
                mMap.put("result","success");
                mMap.put("data",response);
                getBus().post(mMap);
            }

        },
                new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        mMap.put("result","failed");
                        mMap.put("data", error);
                        getBus().post(mMap);
                    }
                }
        );
        request.setRetryPolicy(new DefaultRetryPolicy(
                10000,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        MySingleton.addToRequestQueue(request);
    }
    /**
     * Sends the logout request and ignores the outcome; nothing is posted on the bus, and mUser is
     * left as it is.
     */
    public void logUserOut(String url){
        StringRequest logoutRequest = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String stringResp) {

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {

            }
        });


        logoutRequest.setRetryPolicy(new DefaultRetryPolicy(
                10000,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        MySingleton.addToRequestQueue(logoutRequest);
    }

    /**
     * Writes the map, including newsdata, expiry and logTime, through insertNews on an AsyncTask
     * thread; an SQLException is printed and dropped.
     */
    private  class InsertDataToDatabase extends AsyncTask<HashMap<String, Object>,Void,Void> {

        @Override
        protected final Void doInBackground(HashMap<String, Object>... params) {
            databasehandler = DatabaseHandler.getInstance(getApplicationContext());
            try {
                if (databasehandler != null) {
                    databasehandler.insertNews(params[0]);
                }
            }catch (SQLException e) {
                e.printStackTrace();
            }
            return null;
        }
    }

    /**
     * Removes cached rows for the parentCode passed as params[0]; callers run it just before
     * InsertDataToDatabase, so the new response replaces the expired one.
     */
    private class deleteFromDatabase extends AsyncTask<String, Void, Void> {
        @Override
        protected Void doInBackground(String... params) {
            databasehandler = DatabaseHandler.getInstance(getApplicationContext());
            databasehandler.deleteParentCode(params[0]);
            return null;
        }
    }

    /**
     * Offline fallback that takes a cached row only while it is inside its window, logTime < now ≤
     * expiry. Otherwise the map is posted unchanged, with result failed and the VolleyError as
     * data.
     */
    private class GetChannelsOnError extends AsyncTask<HashMap<String, Object>, Void, HashMap<String, Object>> {
        @Override
        protected HashMap<String, Object> doInBackground(HashMap<String, Object>... params) {
            HashMap<String, Object> data = params[0];
            HashMap<String, String> dbData = null;
            databasehandler = new DatabaseHandler(getApplicationContext());
            try {
                if (data.get("code") != null) {
                    dbData = databasehandler.getNewsDataItem((String) data.get("code"), Integer.parseInt((String) data.get("pagenumber")));

                }

                if (dbData != null) {
                    if (dbData.size() > 0) {

                        long cTime = SystemClock.elapsedRealtime() / 1000;
                        long logTime = 0;
                        long expTime = 0;

                        if (dbData.containsKey("logTime")) {
                            logTime = Long.valueOf(dbData.get("logTime"));
                        }
                        if (dbData.containsKey("expiry")) {
                            expTime = Long.valueOf(dbData.get("expiry"));
                        }

                        if (cTime > logTime) {
                            // This test is the inverse of getDataFromDatabase's: only a fresh row
                            // is used, and an expired one leaves the failure in place.
                            if (cTime <= expTime) {
                                String newsData = dbData.get("newsdata");
                                JSONTokener tokener = new JSONTokener(newsData);
                                try {
                                    Object json = tokener.nextValue();
                                    data.put("data", json);
                                    data.put("formWhere", "db");
                                    data.put("expiry", data.get("expiry"));
                                    data.put("logTime", data.get("logTime"));
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                }
            } catch (SQLException e) {
                e.printStackTrace();
            }

            return data;
        }

        /**
         * On a hit, result stays failed while formWhere is db and data holds the cached JSON, so
         * subscribers must check formWhere rather than result.
         */
        @Override
        protected void onPostExecute(HashMap<String, Object> result) {
            super.onPostExecute(result);
            getBus().post(result);
        }
    }

    /**
     * Offline fallback for expired rows: it skips the logTime and expiry checks, so any stored row
     * for code and pagenumber is returned.
     */
    private class GetDataOnError extends AsyncTask<HashMap<String, Object>, Void, HashMap<String, Object>> {
        @Override
        protected HashMap<String, Object> doInBackground(HashMap<String, Object>... params) {
            HashMap<String, Object> data = params[0];
            HashMap<String, String> dbData = null;
            databasehandler = new DatabaseHandler(getApplicationContext());
            try {
                if (data.get("code") != null) {
                    dbData = databasehandler.getNewsDataItem((String) data.get("code"), Integer.parseInt((String) data.get("pagenumber")));

                }

                if (dbData != null) {
                    if (dbData.size() > 0) {

                        String newsData = dbData.get("newsdata");
                        JSONTokener tokener = new JSONTokener(newsData);

                        try {
                            Object json = tokener.nextValue();
                            data.put("data", json);
                            data.put("formWhere", "db");
                            data.put("expiry", data.get("expiry"));
                            data.put("logTime", data.get("logTime"));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            } catch (SQLException e) {
                e.printStackTrace();
            }

            return data;
        }

        /**
         * As in GetChannelsOnError, a cached hit keeps result failed, with formWhere db.
         */
        @Override
        protected void onPostExecute(HashMap<String, Object> result) {
            super.onPostExecute(result);
            getBus().post(result);
        }
    }

    /**
     * Fetches comments with the user's id token as a bearer header, or a bare "Bearer " prefix
     * when no user is stored. An expired token hands data to getIdToken, and the method returns
     * without sending.
     */
    public void callComments(HashMap<String, Object> data) {

        final HashMap<String, Object> mMap = data;


        final HashMap<String, String> headers = new HashMap<>();

        if (mUser != null) {
            Long currentTime = System.currentTimeMillis();
            Long loginTime = mUser.getLoginTime();

            // Uses >= where setUserDetails uses >, so a token exactly at its lifetime counts as
            // expired here.
            if ((currentTime - loginTime) >= mUser.getExpires_in()) {
                getIdToken("getRatings", data);
                return;
            }


            String idToken = mUser.getId_token();
            headers.put("Authorization", "Bearer " + idToken);
        } else {
            headers.put("Authorization", "Bearer ");
        }




        String url = (String) mMap.get("url");


        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, url, new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {
                mMap.put("result", "success");
                mMap.put("data", response);

                getBus().post(mMap);

            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                mMap.put("result", "failed");
                mMap.put("data", error);
                getBus().post(mMap);

            }
        }) {

            /**
             * Passing some request headers
             */
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {

                return headers != null ? headers : super.getHeaders();
            }
        };
        request.setRetryPolicy(new DefaultRetryPolicy(
                10000,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        MySingleton.addToRequestQueue(request);
    }
    /**
     * Posts a comment, sending the map held under params as the form body. An expired token
     * refreshes and replays postComments with the same map before any request is sent.
     */
    public void postComments(HashMap<String, Object> data) {



        final HashMap<String, String> headers = new HashMap<>();

        // data must hold a HashMap of form fields under params; the cast happens here, before any
        // request is built.
        final HashMap<String, String> params = (HashMap<String, String>) data.get("params");
        final HashMap<String, Object> mMap = data;
        if (mUser != null) {
            Long currentTime = System.currentTimeMillis();
            Long loginTime = mUser.getLoginTime();

            if ((currentTime - loginTime) >= mUser.getExpires_in()) {
                getIdToken("postComments", data);
                return;
            }


            String idToken = mUser.getId_token();
            headers.put("Authorization", "Bearer " + idToken);
        } else {
            headers.put("Authorization", "Bearer ");
        }





        String url = (String) mMap.get("url");


        StringRequest request = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                mMap.put("result", "success");
                mMap.put("data", response);

                getBus().post(mMap);



            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // A refusal that replayOnce lets through refreshes the token and replays
                // postComments with the same map; any other error is posted as failed.
                if (replayOnce(error, mMap)) {
                    getIdToken("postComments", mMap);
                } else {
                    mMap.put("result", "failed");
                    mMap.put("data", error);
                    getBus().post(mMap);
                }
            }
        }) {



            @Override
            protected Map<String, String> getParams() throws AuthFailureError {

                return params;
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {

                return headers;


            }
        };
        request.setRetryPolicy(new DefaultRetryPolicy(
                10000,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        MySingleton.addToRequestQueue(request);
    }
    /**
     * Same token handling as postComments, but it sends a DELETE and sets no retry policy, so
     * Volley's default policy applies. An exception while building is printed, and nothing is
     * posted.
     */
    public void deleteComment(HashMap<String, Object> data) {

        try {
            final HashMap<String, String> headers = new HashMap<>();

            if (mUser != null) {
                Long currentTime = System.currentTimeMillis();
                Long loginTime = mUser.getLoginTime();

                if ((currentTime - loginTime) >= mUser.getExpires_in()) {
                    getIdToken("deleteComment", data);
                    return;
                }


                String idToken = mUser.getId_token();
                headers.put("Authorization", "Bearer " + idToken);
            } else {
                headers.put("Authorization", "Bearer ");
            }




            final HashMap<String, Object> mMap = data;


            String url = (String) mMap.get("url");


            StringRequest request = new StringRequest(Request.Method.DELETE, url, new Response.Listener<String>() {

                @Override
                public void onResponse(String response) {
                    mMap.put("result", "success");
                    mMap.put("data", response);

                    getBus().post(mMap);
                }
            }, new Response.ErrorListener() {

                @Override
                public void onErrorResponse(VolleyError error) {
                    // As in postComments: a refusal that replayOnce lets through is replayed
                    // after a token refresh; any other error fails.
                    if (replayOnce(error, mMap)) {
                        getIdToken("deleteComment", mMap);
                    } else {
                        mMap.put("result", "failed");
                        mMap.put("data", error);
                        getBus().post(mMap);
                    }
                }
            }) {



                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {

                    return headers;
                }
            };

            MySingleton.addToRequestQueue(request);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * GET with the bearer id token; an expired token refreshes and replays getRatings. No
     * replayOnce check is made here, so a server refusal is posted as failed directly.
     */
    public void getRatings(HashMap<String, Object> data) {

        final HashMap<String, String> headers = new HashMap<>();

        if (mUser != null) {
            Long currentTime = System.currentTimeMillis();
            Long loginTime = mUser.getLoginTime();

            if ((currentTime - loginTime) >= mUser.getExpires_in()) {
                getIdToken("getRatings", data);
                return;
            }


            String idToken = mUser.getId_token();
            headers.put("Authorization", "Bearer " + idToken);
        } else {
            headers.put("Authorization", "Bearer ");
        }



        final HashMap<String, Object> mMap = data;


        String url = (String) mMap.get("url");


        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, url, new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {
                mMap.put("result", "success");
                mMap.put("data", response);

                getBus().post(mMap);

            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                mMap.put("result", "failed");
                mMap.put("data", error);
                getBus().post(mMap);
            }
        }) {

            /**
             * Passing some request headers
             */

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                return headers;
            }
        };

        request.setRetryPolicy(new DefaultRetryPolicy(
                10000,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        MySingleton.addToRequestQueue(request);
    }

    /**
     * PUT when isRated is true, POST otherwise. isRated must be a Boolean in data, since unboxing
     * a missing value throws before any request.
     */
    public void postRating(HashMap<String, Object> data) {


        final HashMap<String, Object> mMap = data;

        final HashMap<String, String> headers = new HashMap<>();
        final HashMap<String, String> params = (HashMap<String, String>) data.get("params");
        boolean isAlreadyRated = (Boolean) data.get("isRated");


        if (mUser != null) {
            Long currentTime = System.currentTimeMillis();
            Long loginTime = mUser.getLoginTime();

            if ((currentTime - loginTime) >= mUser.getExpires_in()) {
                getIdToken("postRating", data);
                return;
            }


            String idToken = mUser.getId_token();
            headers.put("Authorization", "Bearer " + idToken);
        } else {
            headers.put("Authorization", "Bearer ");
        }



        String ratingurl = (String) mMap.get("url");


        StringRequest request = new StringRequest(isAlreadyRated?Request.Method.PUT: Request.Method.POST, ratingurl, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                mMap.put("result", "success");
                mMap.put("data", response);

                getBus().post(mMap);



            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // As in postComments: one refresh and replay, through replayOnce.
                if (replayOnce(error, mMap)) {
                    getIdToken("postRating", mMap);
                } else {
                    mMap.put("result", "failed");
                    mMap.put("data", error);
                    getBus().post(mMap);
                }
            }
        }) {



            @Override
            protected Map<String, String> getParams() throws AuthFailureError {

                return params;
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {

                return headers;


            }
        };
        request.setRetryPolicy(new DefaultRetryPolicy(
                10000,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        MySingleton.addToRequestQueue(request);

    }

    /**
     * Posts the form params to the url in data, with the app's certificate fingerprint and package
     * name as headers, then posts the JSON reply or the error under the map's tag; nothing is
     * stored here.
     */
    public void getToken(HashMap<String,Object> data, Map<String,String> params){



        final HashMap<String, Object> mMap = data;


        String url = (String) mMap.get("url");

        HashMap<String,String> header =new HashMap<>();
        header.put("X-Certificate-Fingerprint", Utils.getCertificateSHA1Fingerprint(this));
        header.put("X-Package-Name",getPackageName());
        header.put("Content-Type", "application/x-www-form-urlencoded");
        CustomRequest customRequest = new CustomRequest(Request.Method.POST,url,
                header,
                params,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {

                        mMap.put("result", "success");
                        mMap.put("data", response);

                        getBus().post(mMap);

                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                mMap.put("result", "failed");
                mMap.put("data", error);
                getBus().post(mMap);

            }
        });
        customRequest.setRetryPolicy(new DefaultRetryPolicy(
                10000,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        MySingleton.addToRequestQueue(customRequest);


    }

    /**
     * Volley reports 401 and 403 responses as AuthFailureError. Such a refusal gets one token
     * refresh and replay of its call, and only with a user signed in: true the first time for the
     * map, which is marked "replayed"; a second refusal, or any other error, gives false.
     */
    private boolean replayOnce(VolleyError error, HashMap<String, Object> map) {
        if (!(error instanceof AuthFailureError) || mUser == null || map.containsKey("replayed")) {
            return false;
        }
        map.put("replayed", true);
        return true;
    }

    /**
     * Refresh-token grant. On success it stores the new tokens, converts expires_in to ms, resets
     * loginTime to now and persists the user as JSON, then replays callingMethod with data. If the
     * refresh fails, data is posted as failed instead. A null callingMethod only refreshes. mUser
     * must be non-null here.
     */
    private void getIdToken(final String callingMethod, final HashMap<String, Object> data) {
        final HashMap<String,String> header = new HashMap<>();
        header.put("X-Certificate-Fingerprint", Utils.getCertificateSHA1Fingerprint(this));
        header.put("X-Package-Name",getPackageName());
        header.put("Content-Type", "application/x-www-form-urlencoded");


        final HashMap<String,String> params = new HashMap();
        params.put("client_id",Urls.CLIENT_ID);
        params.put("refresh_token", mUser.getRefresh_token());
        params.put("grant_type","refresh_token");
        params.put("scope",Urls.SCOPE);



        CustomRequest customRequest = new CustomRequest(Request.Method.POST, "https://id.example/token",
                header,
                params,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            String id_token = response.getString("id_token");
                            mUser.setId_token(id_token);
                            mUser.setAccess_token(response.getString("access_token"));
                            mUser.setRefresh_token(response.getString("refresh_token"));
                            // 3600 from the server becomes 3600000, matching the currentTimeMillis
                            // arithmetic in the callers.
                            mUser.setExpires_in(response.getLong("expires_in")*1000);
                            mUser.setLoginTime(System.currentTimeMillis());

                            Gson gson = new Gson();
                            String json = gson.toJson(mUser);
                            SharedPreferences prefs = getSharedPreferences(USER_DETAILS, MODE_PRIVATE);
                            // apply writes in the background, but mUser is already updated in
                            // memory, so the replay below uses the new token.
                            prefs.edit().putString("userDetail", json).apply();


                            //Callback to invoke
                            if(callingMethod!=null){
                                java.lang.reflect.Method method;
                                try {
                                    // getMethod finds only public methods whose single parameter
                                    // is declared exactly HashMap, so the replayed methods must
                                    // keep that public signature; a renamed target only shows up
                                    // as a logged NoSuchMethodException.
                                    method = KTAPP.get().getClass().getMethod(callingMethod, HashMap.class);
                                    if (method != null) {
                                        try {
                                            method.invoke(KTAPP.get(), data);
                                        } catch (IllegalAccessException e) {
                                            e.printStackTrace();
                                        } catch (IllegalArgumentException e) {
                                            e.printStackTrace();
                                        } catch (InvocationTargetException e) {
                                            e.getTargetException().printStackTrace();
                                        }
                                    }

                                } catch (NoSuchMethodException e) {
                                    e.printStackTrace();
                                }
                            }


                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A plain refresh from setUserDetails has no map to post to, so its failure is
                // silent.
                if (callingMethod != null) {
                    data.put("result", "failed");
                    data.put("data", error);
                    getBus().post(data);
                }
            }
        });
        customRequest.setRetryPolicy(new DefaultRetryPolicy(
                10000,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        MySingleton.addToRequestQueue(customRequest);

    }


    /**
     * Same object as getModelBanner.
     */
    public ModelVersionBanner getBannerObserver() {

        return  mAdvts;

    }
    public photoGallery getPhotoGalleryObserver() {

        return  mPhotos;

    }

    /**
     * Posts to the access-token URL with caller-supplied headers and params, and tags the success
     * map with callback AcessTokenCall for subscribers. Unlike callWithAcccesToken, it stores
     * nothing.
     */
    public void getApiAuthToken(HashMap<String, String> mHeader, HashMap<String, String> mParam, final Context context, final String mainActivity, String type) {
        final HashMap<String, Object> mMap = new HashMap<>();
        mMap.put("tag", mainActivity);
        mMap.put("type", type);

        CustomRequest customRequest = new CustomRequest(Request.Method.POST, Urls.accesTokenUrl, mHeader, mParam,

                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {


                        try {
                            mMap.put("result", "success");
                            mMap.put("data", response);
                            mMap.put("callback", "AcessTokenCall");
                            getBus().post(mMap);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {


                mMap.put("result", "failed");
                mMap.put("data", error);
                getBus().post(mMap);

            }
        });
        // The same 120 s, two-retry policy as the cached loads, but on the general queue.
        customRequest.setRetryPolicy(new DefaultRetryPolicy(
                120000,
                2,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        MySingleton.addToGenearlRequestQueue(customRequest);
    }

    /**
     * Builds the Authorization value for the access-token call: AESCrypt encrypts the application
     * id, vendor name and current UTC time, joined by ||, with the certificate SHA-1 fingerprint
     * as the password. Any exception leaves the empty string as the result.
     */
    public static String getEncrypt(Context mContext) {

        String SH1 = "";
        String Enc = "";

        SH1 = Utils.getCertificateSHA1Fingerprint(mContext);

        String AppID = BuildConfig.APPLICATION_ID;
        try {

            String strEncryptionKey = SH1;
            String strSource = AppID + "||" + Constants.VendorName + "||" + GetUTCdatetimeAsString();

            Enc = AESCrypt.encrypt(strEncryptionKey, strSource);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return Enc;
    }

    /**
     * A new formatter per call, since a shared SimpleDateFormat is not thread-safe.
     */
    public static String GetUTCdatetimeAsString() {
        final SimpleDateFormat sdf = new SimpleDateFormat(DATEFORMAT);
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        return sdf.format(new Date());
    }

    /**
     * Returns an empty map unless both the stored key and vendor are non-empty.
     */
    public  HashMap<String, String> getTokenHeader(Context context) {

        ApiAuthenticatorResponce responce = KTAPP.get().getAccesToken(context);

        HashMap<String, String> mHeader = new HashMap<>();
        if (!(responce.getToken().equals("") )&& !(responce.getVendor().equals(""))) {
            mHeader.put("X-MMONLINE-API-KEY", responce.getToken());
            mHeader.put("X-MMONLINE-API-VENDOR", responce.getVendor());
        }

        return mHeader;
    }
    /**
     * Logs the simple class name only while live is false.
     */
    public void getInitClassName(Class mClassName) {
        if (!live) {
            Log.d("", "getInitClassName: " + mClassName.getSimpleName());
        }
    }

    /**
     * Entry for cached loads. CallMethod custom_object goes to callJSONObjectRequestFromDb and
     * custom_array to callJSONArrayRequestFromDb; any other value does nothing. A still-valid key
     * keeps the caller's Header; otherwise a new key is fetched and stored, and headers built from
     * it are used.
     */
    public void callWithAcccesToken(final Context context, final HashMap<String, Object> data,final HashMap<String, String> Header,final String CallMethod) {

        HashMap<String, String> mParam;
        HashMap<String, String> mHeader;
        // A key never stored counts as expired, so one is fetched first.
        long mtimesaved = Long.parseLong(SharedPreferenceHelper.getSharedPreferenceString(context, "token_saved_time", "0"));
        // With token_saved_time T+3600000, a call at T+3570000 has 30000 ms left, below 40000, so
        // a new key is fetched; at T+3500000, with 100000 ms left, the stored key is kept.
        long currentTime = System.currentTimeMillis();
        // refresh the token when it is about to expire
        if ((mtimesaved - currentTime) < 40000 ) {

            try {
                mHeader = new HashMap<>();
                // The header is the encrypted value from getEncrypt, which includes the current
                // UTC time, so the device clock affects what is sent.
                mHeader.put("Authorization", get().getEncrypt(context));
                mParam = new HashMap<>();
                mParam.put("device", "android");
                mParam.put("app", "kt");


                CustomRequest customRequest = new CustomRequest(Request.Method.POST, Urls.accesTokenUrl, mHeader, mParam,
                        new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject response) {


                                try {
                                    try {

                                        // The key is stored only when the reply has token, yet the
                                        // headers below read token and vendor again. A reply
                                        // lacking either throws JSONException, which is printed;
                                        // then no load starts and nothing is posted.
                                        if( response.has("token") ){
                                            if(response.getString("token") !=null) {
                                                get().setAccesTokenVendor(response.getString("token"),
                                                        response.getString("vendor"),
                                                        response.getString("exp"), context);
                                            }
                                        }

                                        HashMap<String,String> mHeaders =new HashMap<>();
                                        mHeaders.put("X-MMONLINE-API-KEY", response.getString("token"));
                                        mHeaders.put("X-MMONLINE-API-VENDOR",response.getString("vendor"));
                                        if (CallMethod.equals("custom_object")){
                                            callJSONObjectRequestFromDb(data, mHeaders );
                                        } else if(CallMethod.equals("custom_array")){
                                            callJSONArrayRequestFromDb(data, mHeaders );
                                        }


                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();

                                }

                            }
                        }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // No new key: the caller gets the failure, as from the load itself.
                        data.put("result", "failed");
                        data.put("data", error);
                        getBus().post(data);
                    }
                });
                customRequest.setRetryPolicy(new DefaultRetryPolicy(
                        10000,
                        0,
                        DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
                MySingleton.addToGenearlRequestQueue(customRequest);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        else {
            if (CallMethod.equals("custom_object")){
                callJSONObjectRequestFromDb(data, Header );
            } else if(CallMethod.equals("custom_array")){
                callJSONArrayRequestFromDb(data, Header );
            }
        }
    }
}
