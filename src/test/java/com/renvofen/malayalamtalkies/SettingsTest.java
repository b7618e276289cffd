/*
 * Drives the settings screen under Robolectric and checks what each control leaves behind: the
 * text size in the application object and on article pages, push topics in the messaging
 * preferences, cleared feed rows, and the intents sent by links, share and feedback. Other tests
 * follow push registration from a token refresh into the registration service, the home banner
 * through its web page, and the HLS string downloader's response codes, cookies and byte ranges.
 * setUp connects the device, resets the database and replaces the static FirebaseApp before each
 * test, so every test starts from the same process-wide state. restart() reruns the application's
 * onCreate after zeroing its in-memory settings, so any value seen afterwards must come from what
 * onCreate reads back.
 */
package com.renvofen.malayalamtalkies;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.TextView;

import com.akamai.media.hls.httpdownloaders.StringDownloader;
import com.google.firebase.FirebaseApp;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.gson.Gson;
import com.renvofen.malayalamtalkies.Firbase.MyFirebaseInstanceIDService;
import com.renvofen.malayalamtalkies.gcm.RegistrationIntentService;
import com.renvofen.malayalamtalkies.model.Movie;
import com.renvofen.malayalamtalkies.model.VersionBanner.Advts;
import com.renvofen.malayalamtalkies.util.DatabaseHandler;
import com.renvofen.malayalamtalkies.view.BannerAddWebActvity;
import com.renvofen.malayalamtalkies.view.DetailArticleActivity;
import com.renvofen.malayalamtalkies.view.IntroPageActivity;
import com.renvofen.malayalamtalkies.view.MainActivity;
import com.renvofen.malayalamtalkies.view.SettingsActivity;
import com.renvofen.malayalamtalkies.view.SplashScreenActivity;
import com.renvofen.malayalamtalkies.view.fragment.ContactUsFragment;
import com.squareup.otto.Subscribe;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import standin.Device;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Settings, push registration, the banner page and the player library's downloader. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * Store page address expected both from the rate link and as the share text, so both checks
     * compare against this one value.
     */
    private static final String PLAY = "https://play.google.com/store/apps/details?id=com.renvofen.malayalamtalkies&hl=en";
    /**
     * Base path on the media host for the playlists the downloader tests fetch; each test appends
     * a file name to it.
     */
    private static final String HLS = "http://media.cinemaportal.example/hls/";

    /**
     * Set afresh in setUp and used for system services, resources and shared preferences.
     */
    private Application app;

    @Before
    public void setUp() throws Exception {
        Device.connect();
        Fresh.database();
        app = RuntimeEnvironment.getApplication();
        // The app's FirebaseApp is made at its start: drop the one an earlier test's app left.
        Field firebase = FirebaseApp.class.getDeclaredField("sInstance");
        // With the private static field cleared by reflection, initializeApp below creates the
        // default instance for this test's application.
        firebase.setAccessible(true);
        firebase.set(null, null);
        FirebaseApp.initializeApp(app);
    }

    /**
     * Creates, starts and resumes a SettingsActivity through setup() and returns it; each call
     * gives a new activity.
     */
    private static SettingsActivity settings() {
        return Robolectric.buildActivity(SettingsActivity.class).setup().get();
    }

    /** The application's start again, as after the app was closed: it reads its preferences anew. */
    private static void restart() {
        // The three fields are zeroed first, so values asserted after onCreate can only come from
        // what it reads, not from what an earlier screen left in memory.
        KTAPP.get().zoomValue = 0;
        KTAPP.get().fontPosition = 0;
        KTAPP.get().pushNotification = false;
        KTAPP.get().onCreate();
    }

    /**
     * Text of the most recent toast Robolectric recorded, or null when none has been shown.
     */
    private static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /**
     * Latest AlertDialog shown; tests click its list items and buttons the way a user would.
     */
    private static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private Set<String> topics() {
        // An absent key gives an empty set, so "never subscribed" and "unsubscribed" read the same
        // here.
        return app.getSharedPreferences("firebase_messaging", Context.MODE_PRIVATE).getStringSet("topics", new HashSet<String>());
    }

    /**
     * Depth-first search for the first TextView whose text starts with start; the view itself is
     * checked before its children, and null comes back when nothing matches.
     */
    private static TextView findText(View view, String start) {
        if (view instanceof TextView && ((TextView) view).getText().toString().startsWith(start)) {
            return (TextView) view;
        }
        // The instanceof test in the loop condition makes a leaf view skip the loop entirely.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            TextView found = findText(((ViewGroup) view).getChildAt(i), start);
            if (found != null) return found;
        }
        return null;
    }

    @Test
    public void fontSizeIsAppliedToArticlesAndSurvivesARestart() {
        // The radio button opens a list dialog; item 3 is picked and then confirmed with the
        // positive button.
        settings().findViewById(R.id.customizefont_radiobutton).performClick();
        dialog().getListView().performItemClick(null, 3, 3);
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The toast is checked through settle rather than read once, since it may appear only
        // after pending work runs.
        assertTrue(Device.settle(() -> "Text size set successfully.".equals(toast())));

        restart();

        // Expected size for choice 3 is the detail font dimension in pixels plus 12; for example a
        // 16 px dimension gives 28, which must be both the restored zoomValue and the paragraph's
        // text size.
        float large = app.getResources().getDimensionPixelSize(R.dimen.detailNewsFontSize) + 12;
        assertEquals(large, KTAPP.get().zoomValue, 0);
        assertEquals(3, KTAPP.get().fontPosition);
        // An access token is set on the application before the article page is opened.
        KTAPP.get().setAccesTokenVendor("key", "standin", "3600", app);
        Movie movie = new Gson().fromJson("{\"articleUrl\": \"http://feeds.cinemaportal.example/content/mm/ml/articles/news-01.articleandroid.json\"}", Movie.class);
        // The page gets a one-item Movie list, the "_news" channel code and position 0, the same
        // extras shape the channel grid sends when an article is opened.
        Intent intent = new Intent(app, DetailArticleActivity.class).putExtra("data", new ArrayList<>(Collections.singletonList(movie)))
                .putExtra("channelclicked", "_news").putExtra("position", 0);
        View page = Robolectric.buildActivity(DetailArticleActivity.class, intent).setup().get().getWindow().getDecorView();
        TextView[] paragraph = new TextView[1];
        // The one-element array lets the lambda hand the found paragraph back out, because a
        // lambda may only capture effectively final locals.
        assertTrue(Device.settle(() -> (paragraph[0] = findText(page, "The small-budget drama")) != null));
        // A zero delta: the text size must equal the expected pixel value exactly.
        assertEquals(large, paragraph[0].getTextSize(), 0);
    }

    @Test
    public void pushNotificationsSubscribeUnsubscribeAndSurviveARestart() {
        CheckBox box = settings().findViewById(R.id.pushnotification_checkbox);
        // Each click toggles the box; the first subscribes to "news", the second removes it, and
        // the toast says which way it went.
        box.performClick();
        assertEquals("News alert enabled successfully", toast());
        // Exactly one topic must be stored after enabling.
        assertEquals(Collections.singleton("news"), topics());

        box.performClick();
        assertEquals("News alert disabled successfully", toast());
        assertTrue(topics().isEmpty());

        // After disabling, a restart must read false back and a new settings screen must show the
        // box unchecked.
        restart();
        assertFalse(KTAPP.get().pushNotification);
        assertFalse(((CheckBox) settings().findViewById(R.id.pushnotification_checkbox)).isChecked());
    }

    @Test
    public void pushWithoutAConnectionPutsTheBoxBack() {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Makes the active network a disconnected Wi-Fi network, so the click sees no connection.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        CheckBox box = settings().findViewById(R.id.pushnotification_checkbox);

        box.performClick();

        assertEquals("You have lost internet connection", toast());
        // The box must be put back to unchecked and no topic written.
        assertFalse(box.isChecked());
        assertTrue(topics().isEmpty());
    }

    @Test
    public void tokenRefreshRegistersTheDeviceAndSettingsShowsIt() {
        // Called only so that a settings screen is open while the registration runs.
        settings();
        // The service is started with the token refresh action; it must respond by starting
        // RegistrationIntentService, which is taken from the application's started-service queue
        // and run by hand, as Robolectric records started services instead of running them.
        Robolectric.buildService(MyFirebaseInstanceIDService.class, new Intent("com.google.firebase.INSTANCE_ID_EVENT")).create().startCommand(0, 1);
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(RegistrationIntentService.class.getName(), started.getComponent().getClassName());

        Robolectric.buildService(RegistrationIntentService.class, started).create().startCommand(0, 1);

        assertTrue(Device.settle(() -> toast() != null));
        assertEquals("News alert enabled successfully", toast());
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // The saved registration id must equal the token FirebaseInstanceId currently reports, and
        // the sent flag must be true.
        assertEquals(FirebaseInstanceId.getInstance().getToken(), prefs.getString("registration_id", null));
        assertTrue(prefs.getBoolean("sentTokenToServer", false));
    }

    @Test
    public void clearCacheEmptiesTheFeedsAndResetsTheTextSize() {
        // Seeds a non-default text size (40, position 4) and restarts so the application holds it
        // before the cache is cleared.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putFloat("fontsize", 40).putInt("fontPosition", 4).apply();
        restart();
        // Row times are in whole seconds of elapsed realtime: logged 60 s ago with an expiry 600 s
        // ahead, so the row has not yet reached its expiry when the cache is cleared.
        long now = SystemClock.elapsedRealtime() / 1000;
        HashMap<String, Object> row = new HashMap<>();
        row.put("code", "news");
        row.put("parentCode", "news");
        row.put("pagenumber", "0");
        row.put("newsdata", "{}");
        row.put("logTime", String.valueOf(now - 60));
        row.put("expiry", String.valueOf(now + 600));
        DatabaseHandler.getInstance(app).insertNews(row);

        // Clear cache opens a confirm dialog; only its positive button starts the clearing.
        settings().findViewById(R.id.clearcache).performClick();
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        assertTrue(Device.settle(() -> "Cache cleared successfully".equals(toast())));
        // A request for the same code and page goes through the database-first path, tagged so the
        // subscriber below picks out its own answer.
        HashMap<String, Object> load = new HashMap<>();
        load.put("tag", "settingsTest");
        load.put("url", "http://feeds.example/content/public-feed-configurations/movies-channels-feeds-configuration/jcr:content/col_top/feed_listing.feed.movie.json");
        load.put("code", "news");
        load.put("pagenumber", "0");
        Object[] posted = new Object[1];
        // An Otto subscriber on the application's bus records the "formWhere" value of the reply
        // with this tag; the test expects "net", as the stored row should no longer answer the
        // request.
        Object subscriber = new Object() {
            @Subscribe
            public void onResult(HashMap<String, Object> map) {
                if ("settingsTest".equals(map.get("tag"))) posted[0] = map.get("formWhere");
            }
        };
        KTAPP.getBus().register(subscriber);
        KTAPP.get().callJSONObjectRequestFromDb(load, new HashMap<String, String>());
        assertTrue(Device.settle(() -> posted[0] != null));
        // Unregistered right after use because the bus is shared across tests.
        KTAPP.getBus().unregister(subscriber);
        assertEquals("net", posted[0]);
        // A second restart shows clearing also reset the stored text size and position to 0.
        restart();
        assertEquals(0, KTAPP.get().zoomValue, 0);
        assertEquals(0, KTAPP.get().fontPosition);
    }

    @Test
    public void helpOpensTheIntroWhichReturnsToSettings() {
        SettingsActivity settings = settings();
        settings.findViewById(R.id.help).performClick();
        // The intro is built from the very intent settings sent, so any extras settings put on it
        // reach the intro.
        Intent intro = shadowOf(settings).getNextStartedActivity();
        assertEquals(IntroPageActivity.class.getName(), intro.getComponent().getClassName());

        Activity page = Robolectric.buildActivity(IntroPageActivity.class, intro).setup().get();
        page.findViewById(R.id.skipButton).performClick();

        assertTrue(page.isFinishing());
        // Skip must only finish the intro and start nothing, leaving the settings screen
        // underneath.
        assertNull(shadowOf(page).getNextStartedActivity());
    }

    @Test
    public void contactOpensTheContactDialog() {
        SettingsActivity settings = settings();
        settings.findViewById(R.id.contact).performClick();
        // Gives the fragment transaction a chance to run before the manager is queried by the
        // "dialog" tag.
        Device.settle(100);

        DialogFragment contact = (DialogFragment) settings.getSupportFragmentManager().findFragmentByTag("dialog");
        assertTrue(contact instanceof ContactUsFragment);
        assertTrue(contact.getDialog().isShowing());
    }

    @Test
    public void linksShareAndFeedbackSendTheirIntents() {
        SettingsActivity settings = settings();
        // views and urls are parallel arrays: the view at index i must send ACTION_VIEW with the
        // address at index i.
        int[] views = {R.id.rate, R.id.update_account, R.id.privacypolicy, R.id.terms, R.id.About_Malayala_Manorama};
        String[] urls = {PLAY, "https://id.publisher.example/user/edit", "http://www.publisher.example/content/privacy.html",
                "http://www.publisher.example/content/terms-of-use.html", "http://www.publisher.example/content/about-us.html"};
        for (int i = 0; i < views.length; i++) {
            settings.findViewById(views[i]).performClick();
            Intent sent = shadowOf(settings).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, sent.getAction());
            assertEquals(urls[i], sent.getDataString());
        }

        settings.findViewById(R.id.shareapp).performClick();
        Intent share = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        assertEquals(PLAY, share.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("Get the Kerala Talkies Android app", share.getStringExtra(Intent.EXTRA_SUBJECT));

        settings.findViewById(R.id.feedback_layout).performClick();
        // Feedback sends a wrapper intent; the mail intent is the one carried in its EXTRA_INTENT,
        // as a chooser built with createChooser holds it.
        Intent mail = shadowOf(settings).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("message/rfc822", mail.getType());
        assertArrayEquals(new String[]{"support@publisher.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("Kerala Talkies on Android", mail.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void homeBannerOpensItsPageAndUpAndBackReturn() {
        // firstInstall false is what the splash needs to go to MainActivity rather than the intro.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("firstInstall", false).apply();
        Robolectric.buildActivity(SplashScreenActivity.class).setup();
        Intent[] next = new Intent[1];
        // The started-activity queue is polled until the splash's next intent appears.
        assertTrue(Device.settle(() -> (next[0] = shadowOf(app).getNextStartedActivity()) != null));
        assertEquals(MainActivity.class.getName(), next[0].getComponent().getClassName());
        View home = Robolectric.buildActivity(MainActivity.class, next[0]).setup().get().findViewById(android.R.id.content);
        // The banner is clicked only after the view exists and is VISIBLE.
        assertTrue(Device.settle(() -> {
            View banner = home.findViewById(R.id.bannerLayout);
            return banner != null && banner.getVisibility() == View.VISIBLE;
        }));

        home.findViewById(R.id.bannerLayout).performClick();

        Intent page = shadowOf(app).getNextStartedActivity();
        assertEquals(BannerAddWebActvity.class.getName(), page.getComponent().getClassName());
        BannerAddWebActvity banner = Robolectric.buildActivity(BannerAddWebActvity.class, page).setup().get();
        String url = shadowOf((WebView) banner.findViewById(R.id.webView_payment)).getLastLoadedUrl();
        // Only the end of the loaded address is checked, with the full address as the failure
        // message.
        assertTrue(url, url.endsWith("/promo/summer-festival.html"));
        // Two ways out are tried on two instances: the Up item handled by onOptionsItemSelected,
        // then Back; each must finish the page.
        assertTrue(banner.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
        assertTrue(banner.isFinishing());
        BannerAddWebActvity again = Robolectric.buildActivity(BannerAddWebActvity.class, page).setup().get();
        again.onBackPressed();
        assertTrue(again.isFinishing());
    }

    /** The banner page stops observing the app's banner when it is destroyed. */
    @Test
    public void bannerPageLetsGoOfTheBannerWhenDestroyed() {
        Advts advert = new Advts();
        advert.setUrl("http://apn.example/promo/summer-festival.html");
        KTAPP.get().getModelBanner().setAdvts(advert);
        // Observer count before the page exists; after a full create-to-destroy cycle it must be
        // unchanged, so whatever observer the page added has been removed.
        int before = KTAPP.get().getModelBanner().countObservers();

        Robolectric.buildActivity(BannerAddWebActvity.class).setup().pause().stop().destroy();

        assertEquals(before, KTAPP.get().getModelBanner().countObservers());
    }

    @Test
    public void downloaderReadsWithTheServersCookieAndARange() {
        StringDownloader downloader = new StringDownloader();
        // Loads the whole master playlist; the server's session cookie must be kept by the
        // downloader afterwards.
        String master = downloader.loadFile(HLS + "trailer.m3u8", null, true);
        assertTrue(master.contains("trailer_720.m3u8"));
        assertEquals(200, downloader.getLastHttpResponseCode());
        assertNotNull(downloader.getCookies().get("session"));

        // The range 0-6 covers seven bytes, exactly the length of "#EXTM3U", and the server
        // answers 206 Partial Content.
        String head = downloader.loadFile(HLS + "trailer_720.m3u8", "bytes=0-6", false);

        assertEquals("#EXTM3U", head);
        assertEquals(206, downloader.getLastHttpResponseCode());
    }

    @Test
    public void downloaderGivesNullAndKeepsTheCodeOnA404() {
        StringDownloader downloader = new StringDownloader();

        // A missing file gives null content while the 404 status stays readable afterwards.
        assertNull(downloader.loadFile(HLS + "missing.m3u8", null, false));
        assertEquals(404, downloader.getLastHttpResponseCode());
    }
}
