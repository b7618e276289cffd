/*
 * Tests the cache rules of KTAPP.callJSONObjectRequestFromDb against DatabaseHandler, along with
 * the API key that KTAPP.callWithAcccesToken and getTokenHeader handle. Rows are written straight
 * into the database with logTime and expiry stamps in seconds since boot. Each load then reads the
 * result map that KTAPP posts on its Otto bus: the subscriber keeps only maps tagged "cacheTest"
 * in posted, and load returns the first one that arrives after its call. setUp must drop the old
 * DatabaseHandler singleton before getInstance and move the clock forward before any stamp is
 * taken, and tearDown unregisters the subscriber.
 */
package com.renvofen.malayalamtalkies;

import android.os.Looper;
import android.os.SystemClock;

import com.renvofen.malayalamtalkies.util.DatabaseHandler;
import com.squareup.otto.Subscribe;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import standin.Device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The cache rules that every content screen rests on, through KTAPP and DatabaseHandler. */
@RunWith(RobolectricTestRunner.class)
public class CacheRulesTest {

    /**
     * Every load requests this URL, and the network-path test expects the fetched JSON to hold a
     * "channels" key.
     */
    private static final String CHANNELS = "http://feeds.example/content/public-feed-configurations/movies-channels-feeds-configuration/jcr:content/col_top/feed_listing.feed.movie.json";

    /**
     * Filled in arrival order, so load can take the entry at the index where the size stood before
     * its call.
     */
    private final List<HashMap<String, Object>> posted = new ArrayList<>();
    private final Object subscriber = new Object() {
        @Subscribe
        public void onResult(HashMap<String, Object> map) {
            if ("cacheTest".equals(map.get("tag"))) {
                posted.add(map);
            }
        }
    };
    /**
     * Obtained only after Fresh.database() has cleared the singleton, so the handler belongs to
     * this test's application.
     */
    private DatabaseHandler database;

    @Before
    public void setUp() throws Exception {
        Device.connect();
        Fresh.database();
        // The cache stamps are seconds since boot: start well after boot.
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(100000));
        database = DatabaseHandler.getInstance(RuntimeEnvironment.getApplication());
        // Registered last, so that nothing posted during set-up reaches posted.
        KTAPP.getBus().register(subscriber);
    }

    @After
    public void tearDown() {
        // The bus is static and outlives the test, so without this the old subscriber would go on
        // collecting results in later tests.
        KTAPP.getBus().unregister(subscriber);
    }

    /**
     * Uses the same seconds-since-boot unit as the stamps; after the 100000 s idle in setUp, now()
     * - 700 stays positive.
     */
    private static long now() {
        return SystemClock.elapsedRealtime() / 1000;
    }

    /**
     * newsdata {"from":"db"} lets a test tell a database answer from a network one; parentCode
     * repeats code and the page is "0".
     */
    private void store(String code, long logTime, long expiry) {
        HashMap<String, Object> row = new HashMap<>();
        row.put("code", code);
        row.put("parentCode", code);
        row.put("pagenumber", "0");
        row.put("newsdata", "{\"from\":\"db\"}");
        row.put("logTime", String.valueOf(logTime));
        row.put("expiry", String.valueOf(expiry));
        database.insertNews(row);
    }

    /**
     * saveToDB "true" makes a network answer be written back, so later database reads can check
     * it.
     */
    private HashMap<String, Object> load(String code) {
        HashMap<String, Object> data = new HashMap<>();
        data.put("tag", "cacheTest");
        data.put("url", CHANNELS);
        data.put("code", code);
        data.put("parentCode", code);
        data.put("pagenumber", "0");
        data.put("saveToDB", "true");
        data.put("retainDelete", "retain");
        int before = posted.size();
        KTAPP.get().callJSONObjectRequestFromDb(data, new HashMap<String, String>());
        // Device.settle returns false when the condition is not met in time, and assertTrue turns
        // that into a test failure.
        assertTrue(Device.settle(() -> posted.size() > before));
        return posted.get(before);
    }

    @Test
    public void freshRowIsPostedFromTheDatabase() throws Exception {
        // logged 60 s ago with 500 s still to run, so the row is inside its window and is served
        // with formWhere "db".
        store("news", now() - 60, now() + 500);

        HashMap<String, Object> result = load("news");

        assertEquals("db", result.get("formWhere"));
        assertEquals("db", ((JSONObject) result.get("data")).getString("from"));
    }

    @Test
    public void expiredOrPreRebootRowGoesToTheNetworkAndIsReplaced() throws Exception {
        // expiry lies 100 s in the past.
        store("expired", now() - 700, now() - 100);
        // logTime lies 50 s in the future, as for a row stamped before the boot clock restarted;
        // it must be refetched as well.
        store("beforeReboot", now() + 50, now() + 600);

        for (String code : new String[]{"expired", "beforeReboot"}) {
            HashMap<String, Object> result = load(code);

            assertEquals("net", result.get("formWhere"));
            assertEquals("success", result.get("result"));
            assertEquals("delete", result.get("retainDelete"));
            assertTrue(((JSONObject) result.get("data")).has("channels"));
            // The database write follows the posted result, so this polls until the row holds the
            // fetched JSON.
            assertTrue(Device.settle(() -> {
                HashMap<String, String> row = database.getNewsDataItem(code, 0);
                return row != null && row.get("newsdata").contains("channels");
            }));
        }
    }

    @Test
    public void savedResponsesKeepTheirLifetime() {
        String[] codes = {"channel", "reportSpam", "districts", "news"};
        // Seconds: 86400 for the first three codes and 600 for "news"; the saved row's expiry
        // minus logTime must equal these.
        long[] lifetimes = {24 * 60 * 60, 24 * 60 * 60, 24 * 60 * 60, 10 * 60};
        for (int i = 0; i < codes.length; i++) {
            String code = codes[i];
            // The database starts empty, so each code has to go to the network.
            assertEquals("net", load(code).get("formWhere"));
            assertTrue(Device.settle(() -> database.getNewsDataItem(code, 0) != null));

            HashMap<String, String> row = database.getNewsDataItem(code, 0);
            // The code serves as the assertion message, so a failure names which lifetime was
            // wrong.
            assertEquals(code, lifetimes[i], Long.parseLong(row.get("expiry")) - Long.parseLong(row.get("logTime")));
        }
    }

    @Test
    public void clearCacheEmptiesTheCache() {
        store("news", now() - 60, now() + 500);

        KTAPP.get().clearCache();

        // Removal is polled rather than checked at once, so it may finish after clearCache
        // returns.
        assertTrue(Device.settle(() -> database.getNewsDataItem("news", 0) == null));
    }

    /** A load with no API key ever stored fetches one first, then goes on. */
    @Test
    public void loadWithNoKeyStoredFetchesOneFirst() {
        KTAPP app = KTAPP.get();

        app.callWithAcccesToken(app, keyed(), app.getTokenHeader(app), "custom_object");

        assertTrue(Device.settle(() -> !posted.isEmpty()));
        assertEquals("success", posted.get(0).get("result"));
        // A non-empty header afterwards shows the fetched key was stored.
        assertFalse(app.getTokenHeader(app).isEmpty());
    }

    /** A key near expiry whose renewal fails (the server unreachable) still answers the load: failed. */
    @Test
    public void failedKeyRenewalAnswersTheLoadFailed() throws Exception {
        KTAPP app = KTAPP.get();
        app.setAccesTokenVendor("key-1", "vendor-1", "10", app);
        // serversDown points both proxy ports at a closed port only while its steps run, so the
        // wait sits inside so that the renewal fails while unreachable.
        Fresh.serversDown(() -> {
            app.callWithAcccesToken(app, keyed(), app.getTokenHeader(app), "custom_object");
            assertTrue(Device.settle(() -> !posted.isEmpty()));
        });
        // Checked after the proxies are restored; posted already holds the result.
        assertEquals("failed", posted.get(0).get("result"));
    }

    /**
     * Holds only the tag the subscriber filters on and the URL, with no code or saveToDB.
     */
    private static HashMap<String, Object> keyed() {
        HashMap<String, Object> data = new HashMap<>();
        data.put("tag", "cacheTest");
        data.put("url", CHANNELS);
        return data;
    }

    @Test
    public void tokenHeaderCarriesTheStoredKey() {
        KTAPP app = KTAPP.get();
        assertTrue(app.getTokenHeader(app).isEmpty());

        // The two values come back under the header names checked below.
        app.setAccesTokenVendor("key-1", "vendor-1", "3600", app);

        HashMap<String, String> header = app.getTokenHeader(app);
        assertEquals("key-1", header.get("X-MMONLINE-API-KEY"));
        assertEquals("vendor-1", header.get("X-MMONLINE-API-VENDOR"));
    }
}
