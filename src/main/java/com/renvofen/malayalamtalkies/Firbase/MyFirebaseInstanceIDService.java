/*
 * Reacts to a refreshed Firebase instance token by starting RegistrationIntentService; the intent
 * carries no token or extras, so that service has to fetch whatever it needs itself.
 */
package com.renvofen.malayalamtalkies.Firbase;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.firebase.iid.FirebaseInstanceIdService;
import com.renvofen.malayalamtalkies.gcm.RegistrationIntentService;

public class MyFirebaseInstanceIDService extends FirebaseInstanceIdService
{
    private static final String TAG = "MyFirebaseIIDService";
    Context mCon;
    private SharedPreferences sharedPreferences;
    private String mResult;

    @Override
    public void onTokenRefresh()
    {
        //Hand the refreshed token over to the registration service
        Intent intent = new Intent(this, RegistrationIntentService.class);
        startService(intent);
    }
}
