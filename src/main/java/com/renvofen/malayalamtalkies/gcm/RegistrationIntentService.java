package com.renvofen.malayalamtalkies.gcm;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;

import com.google.firebase.iid.FirebaseInstanceId;
import com.renvofen.malayalamtalkies.util.Urls;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Registers the FCM token with the app's push server, records the result in the default
 * preferences and reports it with the local broadcast "registrationComplete" (extra "result").
 */
public class RegistrationIntentService extends IntentService {

    private static final String TAG = "RegIntentService";

    public RegistrationIntentService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String token = FirebaseInstanceId.getInstance().getToken();
        boolean sent = token != null && sendRegistrationToServer(token);

        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
        if (sent) {
            editor.putString("registration_id", token);
            // SettingsActivity reads the registered app version under this key.
            editor.putInt("3.0", getAppVersion());
        }
        editor.putBoolean("sentTokenToServer", sent);
        editor.apply();

        Intent registrationComplete = new Intent("registrationComplete");
        registrationComplete.putExtra("result", sent ? "success" : "failed");
        LocalBroadcastManager.getInstance(this).sendBroadcast(registrationComplete);
    }

    /**
     * POSTs token, device and app as a form to Urls.GCM_REGISTER; true on a 2xx answer.
     */
    private boolean sendRegistrationToServer(String token) {
        HttpURLConnection connection = null;
        try {
            String body = "token=" + URLEncoder.encode(token, "UTF-8") + "&device=android&app=kt";
            connection = (HttpURLConnection) new URL(Urls.GCM_REGISTER).openConnection();
            connection.setRequestMethod("POST");
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            OutputStream out = connection.getOutputStream();
            out.write(body.getBytes("UTF-8"));
            out.close();
            int status = connection.getResponseCode();
            return status >= 200 && status < 300;
        } catch (IOException e) {
            return false;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private int getAppVersion() {
        try {
            return getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException("Could not get package name: " + e);
        }
    }
}
