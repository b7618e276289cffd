/*
 * Shows the settings screen and routes each tap on its rows to an action: a font-size picker,
 * push-alert subscription, cache reset, a feedback mail, sharing, help and outside web pages.
 * onCreate builds the toolbar, wires the click listeners, loads the saved font position and push
 * flag from KTAPP.get(), and creates a broadcast receiver. onResume registers that receiver and
 * onPause unregisters it. Font and push choices are written both to fields on KTAPP.get() and to
 * the default SharedPreferences. Push alerts work by subscribing to, or unsubscribing from, each
 * Firebase topic in Constants.TOPICS.
 */
package com.renvofen.malayalamtalkies.view;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.firebase.messaging.FirebaseMessaging;
import com.renvofen.malayalamtalkies.KTAPP;
import com.renvofen.malayalamtalkies.R;
import com.renvofen.malayalamtalkies.gcm.RegistrationIntentService;
import com.renvofen.malayalamtalkies.util.Constants;
import com.renvofen.malayalamtalkies.util.Urls;
import com.renvofen.malayalamtalkies.view.fragment.ContactUsFragment;

import java.io.IOException;
import java.lang.ref.WeakReference;

public class SettingsActivity extends AppCompatActivity implements View.OnClickListener{

    /**
     * Held weakly and used as the Context for toasts, dialogs and preferences. onDestroy sets this
     * field itself to null, so any code that reaches it afterwards throws before get() is called.
     */
    private WeakReference<Context> mWeakContext;
    /**
     * Built in onCreate by setRegisterBroadcastReceiver, which has to run before the first
     * onResume registers it.
     */
    private BroadcastReceiver mRegistrationBroadcastReceiver;

    /**
     * Kept so the font dialog's OK handler can read which row of the list is checked. It is
     * assigned after create() and before show(), so it is set by the time OK can be pressed.
     */
    private AlertDialog mAlertFontSize;
    private String mCustomFont;
    /**
     * Index into the five font labels in customizeFont, where 0 is Normal. applyValues seeds it
     * from KTAPP and clearApplicationData resets it to 0.
     */
    private int mFontPosition = 0;

    private CheckBox mPushNotificationCheckBox;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        setUpActionBar();
        initialize();
        applyValues();
        setRegisterBroadcastReceiver();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Receives only local broadcasts whose action is "registrationComplete". It is paired with
        // the unregister call in onPause.
        LocalBroadcastManager.getInstance(mWeakContext.get()).registerReceiver(mRegistrationBroadcastReceiver, new IntentFilter("registrationComplete"));
    }

    @Override
    protected void onPause() {
        LocalBroadcastManager.getInstance(mWeakContext.get()).unregisterReceiver(mRegistrationBroadcastReceiver);
        super.onPause();
    }

    private void setUpActionBar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitleTextColor(Color.WHITE);
        setSupportActionBar(toolbar);
        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setDisplayShowTitleEnabled(true);
            ab.setTitle("Settings");
        }
    }

    /**
     * Makes this activity the click listener of every settings row, and onClick tells the rows
     * apart by view id. The push checkbox also gets this listener, but onClick has no case for its
     * id, so its change is handled by the checked-change listener from applyValues.
     */
    private void initialize() {

        RelativeLayout customizeFontRadioButton = (RelativeLayout) findViewById(R.id.customizefont_radiobutton);
        customizeFontRadioButton.setOnClickListener(this);

        RelativeLayout update_account = (RelativeLayout) findViewById(R.id.update_account);
        update_account.setOnClickListener(this);

        mPushNotificationCheckBox = (CheckBox) findViewById(R.id.pushnotification_checkbox);
        mPushNotificationCheckBox.setOnClickListener(this);

        RelativeLayout clearCache = (RelativeLayout) findViewById(R.id.clearcache);
        clearCache.setOnClickListener(this);

        LinearLayout rateTheApp = (LinearLayout) findViewById(R.id.rate);
        rateTheApp.setOnClickListener(this);

        LinearLayout shareApp = (LinearLayout) findViewById(R.id.shareapp);
        shareApp.setOnClickListener(this);

        LinearLayout help = (LinearLayout) findViewById(R.id.help);
        help.setOnClickListener(this);

        TextView text = (TextView) findViewById(R.id.contact);
        text.setOnClickListener(this);

        TextView privacyPolicy = (TextView) findViewById(R.id.privacypolicy);
        privacyPolicy.setOnClickListener(this);

        TextView terms = (TextView) findViewById(R.id.terms);
        terms.setOnClickListener(this);

        TextView about_text = (TextView) findViewById(R.id.About_Malayala_Manorama);
        about_text.setOnClickListener(this);

        LinearLayout feedback_layout = (LinearLayout) findViewById(R.id.feedback_layout);
        feedback_layout.setOnClickListener(this);

        mWeakContext = new WeakReference<Context>(this);
    }

    private void applyValues() {
        mFontPosition = KTAPP.get().fontPosition;
        boolean enablePush = KTAPP.get().pushNotification;
        if (enablePush) mPushNotificationCheckBox.setChecked(true);
        else mPushNotificationCheckBox.setChecked(false);

        // Attached only after the saved state is applied above, so opening the screen does not
        // subscribe or unsubscribe any topics.
        mPushNotificationCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {
                // With a connection, checking the box subscribes and unchecking it unsubscribes.
                // Without one, a toast is shown and the box is flipped back so it matches the
                // unchanged subscription.
                if (KTAPP.get().isInternetPresent()) {
                    try {
                        setNewsAlert(isChecked);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                } else {
                    Toast.makeText(mWeakContext.get(), "You have lost internet connection", Toast.LENGTH_SHORT).show();
                    mPushNotificationCheckBox.setChecked(!isChecked);
                }
            }
        });

    }

    private void setNewsAlert(boolean isChecked) throws IOException {
        if (isChecked) {
            Register();
        } else {
            unRegister();
        }
    }

    /**
     * Subscribes to "/topics/" plus each name in Constants.TOPICS. The preference writes, the
     * KTAPP flag and the success toast sit inside the loop, so they repeat once per topic. If
     * TOPICS is empty, nothing is written or shown. Any exception is printed and swallowed.
     */
    public void Register() throws IOException {
        try {
            for (String topic : Constants.TOPICS) {
                FirebaseMessaging.getInstance().subscribeToTopic("/topics/" + topic);
                SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(mWeakContext.get());
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putString("GCMregister", "true");
                editor.putBoolean("pushnotification", true);
                editor.putBoolean("sentTokenToServer", true);
                KTAPP.get().pushNotification = true;
                editor.apply();
                toastMessage("News alert enabled successfully");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows a single-choice dialog with mFontPosition preselected. The choice is read only when OK
     * is pressed, so Cancel leaves every value unchanged.
     */
    public void customizeFont() {
        final CharSequence[] fontSize = {"Normal", "Small", "Medium", "Large", "Extra Large"};
        AlertDialog.Builder builder = new AlertDialog.Builder(mWeakContext.get());
        builder.setTitle("Customize Font Size");
        builder.setSingleChoiceItems(fontSize, mFontPosition, null);

        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                mFontPosition = mAlertFontSize.getListView().getCheckedItemPosition();
                KTAPP.get().fontPosition = mFontPosition;
                mCustomFont = mAlertFontSize.getListView().getItemAtPosition(mFontPosition).toString();
                // The size starts from the detailNewsFontSize dimension in pixels, and the chosen
                // label adds an offset: Medium +6, Large +12, Extra Large +18, Small -2, Normal
                // none. For example, a 30 px base with Large gives 42.
                float fontSize = getResources().getDimensionPixelSize(R.dimen.detailNewsFontSize);
                if (mCustomFont.equalsIgnoreCase("Medium")) {
                    fontSize += 6;
                } else if (mCustomFont.equalsIgnoreCase("Large")) {
                    fontSize += 12;
                } else if (mCustomFont.equalsIgnoreCase("Extra Large")) {
                    fontSize += 18;
                } else if (mCustomFont.equalsIgnoreCase("Small")) {
                    fontSize -= 2;
                }
                Toast.makeText(SettingsActivity.this, "Text size set successfully.", Toast.LENGTH_SHORT).show();
                // The size goes both to KTAPP.zoomValue and to the "fontsize" preference. The row
                // goes both to KTAPP.fontPosition, set above, and to the "fontPosition"
                // preference, so the next applyValues reopens the dialog on the same row.
                KTAPP.get().zoomValue = fontSize;
                PreferenceManager.getDefaultSharedPreferences(SettingsActivity.this).edit().putFloat("fontsize", fontSize).putInt("fontPosition", mFontPosition).apply();
                dialog.dismiss();
            }
        });

        builder.setNeutralButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });
        mAlertFontSize = builder.create();
        mAlertFontSize.show();
    }

    /**
     * Removes any fragment already tagged "dialog" in the same transaction before showing a new
     * ContactUsFragment under that tag, so repeated taps do not stack dialogs.
     */
    public void showContactUsDialog() {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        Fragment prev = getSupportFragmentManager().findFragmentByTag("dialog");
        if (prev != null) {
            ft.remove(prev);
        }
        ContactUsFragment newFragment = ContactUsFragment.newInstance();
        newFragment.show(ft, "dialog");
    }

    /**
     * After KTAPP.clearCache, sets the font state back to position 0 and size 0, both in the KTAPP
     * fields and in the same two preferences that customizeFont writes.
     */
    public void clearApplicationData() {
        KTAPP.get().clearCache();
        mFontPosition = 0;
        KTAPP.get().fontPosition = 0;
        KTAPP.get().zoomValue = 0;
        PreferenceManager.getDefaultSharedPreferences(this).edit().putFloat("fontsize", 0).putInt("fontPosition", 0).apply();
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        switch (id) {
        case R.id.customizefont_radiobutton:
            customizeFont();
            break;
        case R.id.update_account:
            Intent editIntent = new Intent(Intent.ACTION_VIEW);
            editIntent.setData(Uri.parse("https://id.publisher.example/user/edit"));
            startActivity(editIntent);
            break;
        // The cache is cleared only from the OK button of this confirmation. Cancel, back or a tap
        // outside just closes it.
        case R.id.clearcache:
            AlertDialog.Builder builder1 = new AlertDialog.Builder(mWeakContext.get());
            builder1.setMessage("Do you want to clear the cache?");
            builder1.setCancelable(true);

            builder1.setPositiveButton(
                android.R.string.ok,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        clearApplicationData();
                        dialog.cancel();
                    }
                });

            builder1.setNegativeButton(
                android.R.string.cancel,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });

            AlertDialog alert11 = builder1.create();
            alert11.show();
            break;
        case R.id.help:
            Intent intent1 = new Intent(mWeakContext.get(), IntroPageActivity. class);
            startActivity(intent1);
            break;
        case R.id.feedback_layout: {
            // The "message/rfc822" type makes the chooser offer mail apps. The body lists the
            // device model, device name and OS release read from Build.
            final Intent email = new Intent(Intent.ACTION_SEND);
            email.putExtra(Intent.EXTRA_EMAIL, new String[] { "support@publisher.example" });
            String devicemodel = Build.MODEL;
            String deviceName = Build.DEVICE;
            String version = Build.VERSION.RELEASE;
            email.putExtra(Intent.EXTRA_SUBJECT, "Kerala Talkies on Android");
            email.putExtra(Intent.EXTRA_TEXT, "\n Phone specifications" + " : " + "\n Device model"
                        + " :" + devicemodel + "\n Device Name" + " :" + deviceName + "\n Device OS Version"
                        + " :" + version);
            email.setType("message/rfc822");
            startActivity(Intent.createChooser(email,"Choose an Email client :"));
            break;
            }
        case R.id.rate:
            Intent rateIntent = new Intent(Intent.ACTION_VIEW);
            rateIntent.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.renvofen.malayalamtalkies&hl=en"));
            startActivity(rateIntent);
            break;
        case R.id.shareapp:
            // Shares Urls.SHARE_TEXT as plain text without forcing a chooser, unlike the feedback
            // mail.
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.putExtra(Intent.EXTRA_SUBJECT,"Get the Kerala Talkies Android app");
            sendIntent.putExtra(Intent.EXTRA_TEXT,Urls.SHARE_TEXT);
            sendIntent.setType("text/plain");
            startActivity(sendIntent);
            break;
        case R.id.About_Malayala_Manorama:
            Intent aboutIntent = new Intent(Intent.ACTION_VIEW);
            aboutIntent.setData(Uri.parse("http://www.publisher.example/content/about-us.html"));
            startActivity(aboutIntent);
            break;
        case R.id.terms:
            Intent terms = new Intent(Intent.ACTION_VIEW);
            terms.setData(Uri.parse("http://www.publisher.example/content/terms-of-use.html"));
            startActivity(terms);
            break;
        case R.id.privacypolicy:
            Intent privacy = new Intent(Intent.ACTION_VIEW);
            privacy.setData(Uri.parse("http://www.publisher.example/content/privacy.html"));
            startActivity(privacy);
            break;
        case R.id.contact:
            showContactUsDialog();
            break;
         default:
                break;
        }
    }

    /**
     * The toolbar's up arrow, enabled in setUpActionBar, closes this screen. Every other item goes
     * to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        int id = item.getItemId();
        switch (id) {
            case android.R.id.home:
                finish();
                result = true;
                break;
            default:
               result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    private void setRegisterBroadcastReceiver() {
        // Shows the success toast only when the "result" extra equals "success". Any other value
        // shows the retry message.
        mRegistrationBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String result = intent.getStringExtra("result");
                if(result.equals("success")){
                    Toast.makeText(mWeakContext.get(), "News alert enabled successfully", Toast.LENGTH_SHORT).show();
                }
                else{
                    Toast.makeText(mWeakContext.get(), "Could not process the request. Please try after sometime.", Toast.LENGTH_SHORT).show();
                }
            }
        };
    }

    /**
     * Drops references held by the activity. Because mWeakContext becomes null here, a later
     * toastMessage call throws a NullPointerException, which it catches.
     */
    @Override protected void onDestroy() {
        mWeakContext = null;
        mAlertFontSize = null;
        mCustomFont = null;
        mPushNotificationCheckBox = null;
        super.onDestroy();
    }

    /**
     * Acts only when Play Services is available. Registration starts when there is no valid stored
     * id, or when an id exists but KTAPP.GCMRegister is null.
     */
    public void setupGCM() {
        // Check device for Play Services APK. If check succeeds, proceed with GCM registration.
        if (checkPlayServices()) {
            String regId = getRegistrationId(mWeakContext.get());
            if (regId.isEmpty()) {
               registerInBackground();
            } else if (KTAPP.get().GCMRegister == null) {
               registerInBackground();
            }
        }
    }

    public void unRegister() {
        for (String topic : Constants.TOPICS) {
            FirebaseMessaging.getInstance().unsubscribeFromTopic("/topics/" + topic);
        }
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mWeakContext.get());
        prefs.getString("registration_id", "");
        // Clearing GCMRegister means a later setupGCM call starts registration again even if a
        // stored id is still valid.
        KTAPP.get().GCMRegister = null;
        KTAPP.get().pushNotification = false;
        SharedPreferences.Editor editor = prefs.edit();
        // "pushnotification" becomes false and "GCMregister" is removed; "sentTokenToServer" keeps
        // its stored value.
        editor.putBoolean("pushnotification", false).apply();
        if (prefs.contains("GCMregister")) {
            editor.remove("GCMregister");
            editor.apply();
        }
        toastMessage("News alert disabled successfully");
    }

    /**
     * A NullPointerException, for example from mWeakContext being null after onDestroy, is caught
     * so the toast is simply skipped.
     */
    private void toastMessage(String message) {
        try {
            Toast.makeText(mWeakContext.get(), message, Toast.LENGTH_SHORT).show();
        } catch (NullPointerException e) {
            return;
        }

    }

    /**
     * Returns true only for ConnectionResult.SUCCESS, and false for any other result. A
     * user-recoverable error also shows the Play Services error dialog with request code 9000.
     */
    private boolean checkPlayServices() {
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(mWeakContext.get());
        boolean checkPlayServices = false;
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                GooglePlayServicesUtil.getErrorDialog(resultCode, this, 9000).show();
            }
        } else {
            checkPlayServices = true;
        }
        return checkPlayServices;
    }

    /**
     * Returns the stored "registration_id" only if the int saved under key "3.0" equals the
     * current versionCode; otherwise it returns "". A missing int defaults to Integer.MIN_VALUE
     * and so does not match, which means a change of versionCode invalidates the stored id.
     */
    private String getRegistrationId(Context context) {
        final SharedPreferences prefs = getGCMPreferences(context);
        String registrationId = prefs.getString("registration_id", "");
        if (registrationId.isEmpty()) {
            registrationId = "";
        } else {
            int registeredVersion = prefs.getInt("3.0", Integer.MIN_VALUE);
            int currentVersion = getAppVersion(context);
            if (registeredVersion != currentVersion) {
                registrationId = "";
            }
        }
        return registrationId;
    }

    private SharedPreferences getGCMPreferences(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * Reads the versionCode of this package. A NameNotFoundException is rethrown as an unchecked
     * RuntimeException.
     */
    private static int getAppVersion(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    /**
     * Starts RegistrationIntentService with an explicit intent that carries no extras.
     */
    private void registerInBackground() {
        Intent intent = new Intent(mWeakContext.get(), RegistrationIntentService.class);
        startService(intent);
    }
}
