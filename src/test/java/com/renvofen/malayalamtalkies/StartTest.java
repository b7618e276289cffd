/*
 * Runs the app's start-up path under Robolectric against servers the tests also read directly,
 * comparing what screens show with the JSON those servers return. Activities are built through
 * open(), which records each controller so tearDown can pause, stop and destroy them, as the
 * application's event bus is shared across tests. started() drains the application's
 * started-activity queue until an intent for a given class turns up, and main() uses it to reach a
 * loaded home screen on a non-first run. Helpers read the shown tiles, cards and fragments, or
 * reach into Picasso's memory cache by reflection, so assertions can compare screen state with
 * feed data.
 */
package com.renvofen.malayalamtalkies;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.view.menu.MenuBuilder;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.renvofen.malayalamtalkies.model.HomeChannel;
import com.renvofen.malayalamtalkies.model.Movie;
import com.renvofen.malayalamtalkies.util.DatabaseHandler;
import com.renvofen.malayalamtalkies.util.SharedPreferenceHelper;
import com.renvofen.malayalamtalkies.view.BannerAddWebActvity;
import com.renvofen.malayalamtalkies.view.DetailArticleActivity;
import com.renvofen.malayalamtalkies.view.DetailMoviesActivity;
import com.renvofen.malayalamtalkies.view.IntroPageActivity;
import com.renvofen.malayalamtalkies.view.MainActivity;
import com.renvofen.malayalamtalkies.view.PlayingNearYouActivity;
import com.renvofen.malayalamtalkies.view.SettingsActivity;
import com.renvofen.malayalamtalkies.view.SplashScreenActivity;
import com.renvofen.malayalamtalkies.view.fragment.HomeFragment;
import com.renvofen.malayalamtalkies.view.fragment.MainFragment;
import com.renvofen.malayalamtalkies.view.fragment.PhotosGalleryFragment;
import com.renvofen.malayalamtalkies.view.fragment.TrailersFragment;
import com.renvofen.malayalamtalkies.view.fragment.VideoGalleryFragment;
import com.renvofen.malayalamtalkies.view.fragment.YourReviewFragment;
import com.squareup.picasso.Picasso;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Scanner;

import standin.Device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The start: launcher, splash, intro, home, the channel grid and the banner, on the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /**
     * Feed configuration base; one test strips the "/mm/ml" segment from it to reach the channel
     * list.
     */
    private static final String FEEDS = "http://feeds.example/content/mm/ml/public-feed-configurations/movies-channels-feeds-configuration/jcr:content/col_top/";
    /**
     * Base for the district and movie listing requests.
     */
    private static final String LISTINGS = "http://tablet.movieportal.example/keralatalkies/v1/";

    /**
     * Every controller open() built in this test, in order; a test that destroys a screen itself
     * removes it first so tearDown does not destroy it twice.
     */
    private final List<ActivityController<?>> opened = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        Device.connect();
        Fresh.database();
    }

    /** The bus outlives a test: let go of this test's screens. */
    @After
    public void tearDown() {
        for (ActivityController<?> c : opened) c.pause().stop().destroy();
    }

    /**
     * setup() takes the activity through create, start and resume; the controller is kept for
     * tearDown and the activity returned.
     */
    private <T extends Activity> T open(Class<T> type, Intent intent) {
        ActivityController<T> c = Robolectric.buildActivity(type, intent).setup();
        opened.add(c);
        return c.get();
    }

    private SplashScreenActivity launch() {
        // The same action and category a launcher uses to start the app.
        return open(SplashScreenActivity.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
    }

    /** A later run: the launcher's splash opens MainActivity, whose home has loaded. */
    private MainActivity main() {
        // commit() writes the flag synchronously, so it is stored before the splash is launched.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("firstInstall", false).commit();
        launch();
        MainActivity main = open(MainActivity.class, started(MainActivity.class));
        // Home counts as loaded once the horizontal movie row holds at least one card.
        assertTrue(Device.settle(() -> ((ViewGroup) main.findViewById(R.id.horizontalscroll_linear)).getChildCount() > 0));
        return main;
    }

    private static Intent started(Class<?> type) {
        Intent[] found = new Intent[1];
        // Intents for other classes are taken off the queue and dropped, so a later call cannot
        // find them; the class's simple name is the failure message.
        assertTrue(type.getSimpleName(), Device.settle(() -> {
            Intent next;
            while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
                if (next.getComponent() != null && next.getComponent().getClassName().equals(type.getName())) {
                    found[0] = next;
                    return true;
                }
            }
            return false;
        }));
        return found[0];
    }

    private static String get(String url) throws Exception {
        try (InputStream in = new URL(url).openStream(); Scanner s = new Scanner(in, "UTF-8")) {
            // The \A delimiter matches only at the start of input, so next() returns the whole
            // body as one token; an empty body makes Scanner throw NoSuchElementException.
            return s.useDelimiter("\\A").next();
        }
    }

    /** The first item of a feed page as the server sends it. */
    private static JSONObject feed(String url) throws Exception {
        return new JSONArray(get(url)).getJSONObject(0);
    }

    private static String bannerUrl() throws Exception {
        JSONObject advts = new JSONObject(get("http://apn.example/getAdvts?type=android&appId=YOUR_APP_ID")).getJSONObject("advts");
        // Uses the url of the first key the advts object yields; with several adverts that choice
        // follows JSONObject's key order.
        return advts.getJSONObject(advts.keys().next()).getString("url");
    }

    /** Whether Picasso's memory cache holds an image loaded from url. */
    private static boolean loaded(String url) {
        try {
            // The cache and its entry map are both read by reflection through getDeclaredField and
            // setAccessible.
            Field cache = Picasso.class.getDeclaredField("cache");
            cache.setAccessible(true);
            Object lru = cache.get(Picasso.with(KTAPP.get()));
            Field map = lru.getClass().getDeclaredField("map");
            map.setAccessible(true);
            for (Object key : ((Map<?, ?>) map.get(lru)).keySet()) {
                // A key matches when it starts with the url followed by a newline; whatever
                // follows the newline is not checked.
                if (key.toString().startsWith(url + "\n")) return true;
            }
            return false;
        } catch (ReflectiveOperationException e) {
            // A missing field fails the test with an IllegalStateException rather than reporting
            // false.
            throw new IllegalStateException(e);
        }
    }

    private static Fragment shown(MainActivity main) {
        // A fixed settle gives pending fragment transactions a chance to run before the container
        // is read.
        Device.settle(200);
        return main.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /**
     * Returns the title view when part is 0, otherwise the tile's child with id part; the PHOTOS
     * tile keeps its title under a different id from the rest.
     */
    private static View tile(MainActivity main, int part, String title) {
        // The wait's result is not asserted; a grid that never fills ends in the AssertionError
        // below.
        Device.settle(() -> main.findViewById(R.id.grid_homepage) != null && ((AdapterView<?>) main.findViewById(R.id.grid_homepage)).getChildCount() > 0);
        AdapterView<?> tiles = main.findViewById(R.id.grid_homepage);
        for (int i = 0; i < tiles.getChildCount(); i++) {
            View tile = tiles.getChildAt(i);
            TextView name = tile.findViewById(title.equals("PHOTOS") ? R.id.grid_photo_title : R.id.grid_home_title);
            if (name != null && name.getText().toString().equals(title)) return part == 0 ? name : tile.findViewById(part);
        }
        throw new AssertionError("no tile " + title);
    }

    /**
     * Searches the adapter's items rather than child views, so tiles off screen count too; a null
     * name matches the item whose channel name is null, which the home test uses for the tile
     * holding photos.
     */
    private static HomeChannel channel(AdapterView<?> tiles, String name) {
        for (int i = 0; i < tiles.getCount(); i++) {
            HomeChannel c = (HomeChannel) tiles.getItemAtPosition(i);
            if (name == null ? c.getChannelname() == null : name.equals(c.getChannelname())) return c;
        }
        throw new AssertionError("no tile " + name);
    }

    private static List<String> cards(LinearLayout row) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < row.getChildCount(); i++) {
            View card = row.getChildAt(i);
            // A card is either a TextView itself or a group whose second child is a group whose
            // first child holds the title.
            titles.add(card instanceof TextView ? ((TextView) card).getText().toString()
                    : ((TextView) ((ViewGroup) ((ViewGroup) card).getChildAt(1)).getChildAt(0)).getText().toString());
        }
        return titles;
    }

    private static List<String> moviesShowing(String district) throws Exception {
        // Today's date in yyyy-MM-dd form is sent as fid, with the district id as did.
        String today = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new Date());
        JSONArray data = new JSONObject(get(LISTINGS + "movies?did=" + district + "&fid=" + today)).getJSONArray("data");
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < data.length(); i++) titles.add(data.getJSONObject(i).getString("movieTitle"));
        return titles;
    }

    /** A finger dragging from right to left across the view. */
    private static void swipe(View view) {
        long t = SystemClock.uptimeMillis();
        float y = view.getHeight() / 2f;
        // Eleven events 20 ms apart: DOWN at step 0, MOVE for 1 to 9, UP at 10; x starts at 90% of
        // the width and drops 8% a step to end at 10%, all at half height.
        for (int i = 0; i <= 10; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == 10 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, action, view.getWidth() * (0.9f - 0.08f * i), y, 0));
        }
    }

    @Test
    public void firstRunGetsKeyChannelsAndBannersThenOpensTheIntro() throws Exception {
        // firstInstall is not set here, and the splash is expected to open the intro.
        SplashScreenActivity splash = launch();

        Intent intro = started(IntroPageActivity.class);

        JSONArray channels = new JSONObject(get(FEEDS.replace("/mm/ml", "") + "feed_listing.feed.movie.json")).getJSONArray("channels");
        JSONArray handed = new JSONObject(intro.getStringExtra("channelObject")).getJSONArray("channels");
        // The channel list the intro received must match the server's in length and in its first
        // code.
        assertEquals(channels.length(), handed.length());
        assertEquals(channels.getJSONObject(0).getString("code"), handed.getJSONObject(0).getString("code"));
        KTAPP app = KTAPP.get();
        assertFalse(SharedPreferenceHelper.getSharedPreferenceString(app, "auth_token", "").isEmpty());
        long expires = Long.parseLong(SharedPreferenceHelper.getSharedPreferenceString(app, "token_saved_time", "0"));
        // token_saved_time holds an expiry in milliseconds that must lie more than 3500 s ahead; a
        // 3600 s token saved just now passes with under 100 s to spare.
        assertTrue(expires - System.currentTimeMillis() > 3500 * 1000L);
        // The banner observer must hold the same url as the server's first advert.
        assertEquals(bannerUrl(), app.getBannerObserver().getAdvts().getUrl());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void laterRunsGoFromTheSplashToMain() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("firstInstall", false).commit();
        launch();

        Intent main = started(MainActivity.class);

        // Only checks that the extra carries a "channels" key in JSON text.
        assertTrue(main.getStringExtra("channelObject").contains("\"channels\""));
    }

    @Test
    public void withTheServerDownTheSplashShowsNetworkFailedAndItsButtonClosesTheApp() throws Exception {
        SplashScreenActivity[] splash = new SplashScreenActivity[1];
        // The splash is launched and its dialog awaited inside serversDown; the dialog is
        // inspected after the block.
        Fresh.serversDown(() -> {
            splash[0] = launch();
            assertTrue(Device.settle(() -> ShadowDialog.getLatestDialog() != null));
        });
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(splash[0].getString(R.string.network_failed_alert), ((TextView) dialog.findViewById(R.id.TextViewAlert)).getText().toString());

        // The dialog's save button must both close it and finish the splash.
        dialog.findViewById(R.id.save).performClick();

        assertFalse(dialog.isShowing());
        assertTrue(splash[0].isFinishing());
    }

    @Test
    public void introNextSkipOrSwipePastTheLastPageOpenMainWithTheChannels() {
        // An empty channel list is enough, as the intro must pass the extra through unchanged to
        // MainActivity.
        Intent in = new Intent().putExtra("channelObject", "{\"channels\":[]}");
        IntroPageActivity intro = open(IntroPageActivity.class, in);
        ViewPager pager = intro.findViewById(R.id.myviewpager);
        // Three Next clicks go from page 0 to page 3; a fourth on the last page opens
        // MainActivity.
        for (int page = 1; page < 4; page++) {
            intro.findViewById(R.id.nextButton).performClick();
            assertEquals(page, pager.getCurrentItem());
        }
        intro.findViewById(R.id.nextButton).performClick();
        assertEquals("{\"channels\":[]}", started(MainActivity.class).getStringExtra("channelObject"));
        assertTrue(intro.isFinishing());

        intro = open(IntroPageActivity.class, in);
        intro.findViewById(R.id.skipButton).performClick();
        started(MainActivity.class);

        intro = open(IntroPageActivity.class, in);
        pager = intro.findViewById(R.id.myviewpager);
        // Jumps to the last page without animation, then the swipe tries to go past it.
        pager.setCurrentItem(3, false);
        swipe(pager);
        started(MainActivity.class);
        assertTrue(intro.isFinishing());
    }

    @Test
    public void introFromSettingsHelpReturnsToSettings() {
        open(SettingsActivity.class, new Intent()).findViewById(R.id.help).performClick();
        IntroPageActivity intro = open(IntroPageActivity.class, started(IntroPageActivity.class));

        intro.findViewById(R.id.skipButton).performClick();

        assertTrue(intro.isFinishing());
        // Unlike a first run, skipping from settings starts no activity; it only finishes the
        // intro.
        assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void homeShowsSlidesTilesBannerDateAndTheChosenDistrictsMovies() throws Exception {
        MainActivity main = main();

        JSONArray home = new JSONObject(get(FEEDS + "feed_listing/par/movie_feed_section.feed.movieandroid.json")).getJSONArray("home");
        ViewFlipper slides = main.findViewById(R.id.viewflipper);
        // Three slides are expected; a slide's title is its second child and must match the first
        // home item's title.
        assertEquals(3, slides.getChildCount());
        assertEquals(home.getJSONObject(0).getString("title"), ((TextView) ((ViewGroup) slides.getChildAt(0)).getChildAt(1)).getText().toString());
        AdapterView<?> tiles = main.findViewById(R.id.grid_homepage);
        // One tile per item in the home feed.
        assertEquals(home.length(), tiles.getCount());
        // Each of the two named tiles shows the first article title of its own feed.
        assertEquals(feed("http://feeds.newsportal.example/videos/feed_sub_section_5.feed.json").getJSONArray("article").getJSONObject(0).getString("title"),
                channel(tiles, "Video Gallery").getTitle());
        assertEquals(feed(LISTINGS + "yourReview").getJSONArray("article").getJSONObject(0).getString("title"),
                channel(tiles, "User Review").getTitle());
        assertTrue(channel(tiles, null).getPhotos().size() >= 4);
        assertEquals(View.VISIBLE, main.findViewById(R.id.bannerLayout).getVisibility());
        // The district label shows today's date in dd-MMM-yyyy form.
        assertEquals(new SimpleDateFormat("dd-MMM-yyyy", Locale.getDefault()).format(new Date()),
                ((TextView) main.findViewById(R.id.district_selected)).getText().toString());
        JSONArray districts = new JSONObject(get(LISTINGS + "districts")).getJSONArray("district");
        Spinner spinner = main.findViewById(R.id.spinner);
        assertEquals(districts.length(), spinner.getCount());
        LinearLayout row = main.findViewById(R.id.horizontalscroll_linear);
        // By default the row lists the first district's movies; selecting index 2 must switch it
        // to that district's list.
        assertEquals(moviesShowing(districts.getJSONObject(0).getString("id")), cards(row));

        spinner.setSelection(2);

        List<String> riverside = moviesShowing(districts.getJSONObject(2).getString("id"));
        // The wait's own result is ignored; the assertion after it reports any mismatch with both
        // lists.
        Device.settle(() -> riverside.equals(cards(row)));
        assertEquals(riverside, cards(row));
    }

    @Test
    public void aMovieWithAThumbnailButNoImageStillGetsItsCard() throws Exception {
        MainActivity main = main();
        HashMap<String, Object> answer = new HashMap<>();
        // A hand-made answer with HomeFragment's tag and the "movies" callback, holding one movie
        // that has a thumbnail but no image field.
        answer.put("tag", HomeFragment.class.getSimpleName());
        answer.put("callback", "movies");
        answer.put("data", new JSONObject("{\"data\":[{\"movieId\":\"m1\",\"movieTitle\":\"Thumbnail Only\",\"thumbnail\":\"http://img.cinemaportal.example/movies/m1_thumb.jpg\"}]}"));

        KTAPP.getBus().post(answer);

        // Read straight after post with no settle in between, as an Otto post reaches subscribers
        // on the posting thread.
        assertTrue(cards(main.findViewById(R.id.horizontalscroll_linear)).contains("Thumbnail Only"));
    }

    @Test
    public void closedHomeLeavesThePhotoGalleryObservable() {
        main();
        // The home controller is taken out of opened so tearDown does not destroy it a second
        // time; while open it is the one observer.
        ActivityController<?> screen = opened.remove(opened.size() - 1);
        assertEquals(1, KTAPP.get().getPhotoGalleryObserver().countObservers());

        screen.pause().stop().destroy();

        assertEquals(0, KTAPP.get().getPhotoGalleryObserver().countObservers());
    }

    @Test
    public void homeOpensTheTappedMovieAndPlayingNearYouOnEitherTab() throws Exception {
        MainActivity main = main();
        ViewGroup row = main.findViewById(R.id.horizontalscroll_linear);

        // Child 1 is the second card; the intent must carry position 1 and the full list as JSON
        // with that card's title at index 1.
        row.getChildAt(1).performClick();
        Intent movie = started(DetailMoviesActivity.class);
        assertEquals(1, movie.getIntExtra("position", -1));
        assertEquals(cards((LinearLayout) row).get(1), new JSONArray(movie.getStringExtra("data")).getJSONObject(1).getString("movieTitle"));

        main.findViewById(R.id.playing_near).performClick();
        // playing_near sends no secondTab extra, while complete_list sends the string "secondTab".
        assertEquals(null, started(PlayingNearYouActivity.class).getStringExtra("secondTab"));
        main.findViewById(R.id.complete_list).performClick();
        assertEquals("secondTab", started(PlayingNearYouActivity.class).getStringExtra("secondTab"));
    }

    @Test
    public void mainHandsHomeClicksAndItsMenuOn() {
        MainActivity main = main();
        // The news tile opens a MainFragment with code "_news" and open false; Back returns to
        // home.
        tile(main, 0, "CINEMA NEWS").performClick();
        Fragment channel = shown(main);
        assertTrue(channel instanceof MainFragment);
        assertEquals("_news", channel.getArguments().getString("code"));
        assertFalse(channel.getArguments().getBoolean("open"));
        main.onBackPressed();
        assertTrue(shown(main) instanceof HomeFragment);
        Object[][] tiles = {{"TRAILERS", TrailersFragment.class}, {"VIDEO GALLERY", VideoGalleryFragment.class},
                {"USER REVIEW", YourReviewFragment.class}};
        for (Object[] t : tiles) {
            tile(main, 0, (String) t[0]).performClick();
            assertEquals(t[1], shown(main).getClass());
            main.onBackPressed();
            assertTrue(shown(main) instanceof HomeFragment);
        }
        // The photos tile is clicked on its third image, which opens the gallery at zero-based
        // position 2.
        tile(main, R.id.grid_home_image_third, "PHOTOS").performClick();
        Fragment photos = shown(main);
        assertTrue(photos instanceof PhotosGalleryFragment);
        assertEquals(2, photos.getArguments().getInt("position"));
        main.onBackPressed();

        // The options menu is built on a MenuBuilder directly and must hold 8 items including the
        // three titles checked.
        Menu menu = new MenuBuilder(main);
        main.onCreateOptionsMenu(menu);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) titles.add(menu.getItem(i).getTitle().toString());
        assertEquals(8, titles.size());
        assertTrue(titles.contains("Settings") && titles.contains("Reviews") && titles.contains("Photos"));
        // Items are found by title: the first picked must show a channel fragment with the
        // matching code, the second must start SettingsActivity.
        main.onOptionsItemSelected(menu.getItem(titles.indexOf("Reviews")));
        assertEquals("_reviews", shown(main).getArguments().getString("code"));
        main.onOptionsItemSelected(menu.getItem(titles.indexOf("Settings")));
        started(SettingsActivity.class);
    }

    @Test
    public void channelGridShowsHeaderAndArticlesPagesOnRefreshesAndOpensTheTappedOne() throws Exception {
        MainActivity main = main();
        tile(main, 0, "CINEMA NEWS").performClick();
        MainFragment channel = (MainFragment) shown(main);
        AdapterView<?> grid = main.findViewById(R.id.grid);
        JSONObject first = feed(FEEDS + "feed_listing/par/movie_feed_section_news.feed.movieandroid.json");
        JSONArray articles = first.getJSONArray("article");
        // The grid must hold numColumns plus the article count minus one; with 2 columns and 10
        // articles that is 11, while the header shows the first article's title.
        int columns = KTAPP.get().numColumns;
        assertTrue(Device.settle(() -> grid.getAdapter() != null && grid.getCount() == columns + articles.length() - 1));
        assertEquals(articles.getJSONObject(0).getString("title"), ((TextView) main.findViewById(R.id.text_header)).getText().toString());

        int more = feed(FEEDS + "feed_listing/par/movie_feed_section_news.feed.2.movieandroid.json").getJSONArray("article").length();
        // Selecting the last cell is expected to load the second page, whose articles add to the
        // count.
        grid.setSelection(grid.getCount() - 1);
        assertTrue(Device.settle(() -> grid.getCount() == columns + articles.length() + more - 1));

        // Ten minutes on, the stored page has expired: the refresh fetches page one again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(11));
        // now is taken after the clock moves, so a stored row with logTime at or after it was
        // written by this refresh.
        long now = SystemClock.elapsedRealtime() / 1000;
        channel.onRefresh();
        // Refreshing brings the grid back to the first page's size alone.
        assertTrue(Device.settle(() -> grid.getCount() == columns + articles.length() - 1));
        assertTrue(Device.settle(() -> {
            HashMap<String, String> row = DatabaseHandler.getInstance(main).getNewsDataItem("_news", 0);
            return row != null && Long.parseLong(row.get("logTime")) >= now;
        }));

        // Adapter position columns + 2 must give article 3, so the article index is position minus
        // columns plus one; with 2 columns, position 4 gives article 3.
        grid.performItemClick(null, columns + 2, 0);
        Intent article = started(DetailArticleActivity.class);
        int position = article.getIntExtra("position", -1);
        assertEquals(3, position);
        assertEquals(articles.getJSONObject(3).getString("code"), ((List<Movie>) article.getSerializableExtra("data")).get(position).getCode());
    }

    @Test
    public void channelAnsweredWhilePausedIsShownOnReturn() throws Exception {
        MainActivity main = main();
        // The last opened controller is MainActivity's, used to pause and resume it.
        ActivityController<?> screen = opened.get(opened.size() - 1);
        tile(main, 0, "CINEMA NEWS").performClick();
        // Paused while the channel request runs; the test waits until the page-one row is stored,
        // then settles further, before resuming.
        screen.pause();
        assertTrue(Device.settle(() -> DatabaseHandler.getInstance(main).getNewsDataItem("_news", 0) != null));
        Device.settle(300);

        screen.resume();

        AdapterView<?> grid = main.findViewById(R.id.grid);
        int count = KTAPP.get().numColumns + feed(FEEDS + "feed_listing/par/movie_feed_section_news.feed.movieandroid.json").getJSONArray("article").length() - 1;
        // On resume the grid must show the stored answer and the latest dialog must not be
        // showing.
        assertTrue(Device.settle(() -> grid.getAdapter() != null && grid.getCount() == count));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void channelWithNoKeyStoredShowsTheFailureInsteadOfWaiting() {
        MainActivity main = main();
        // The stored auth token is emptied before the tile is clicked.
        SharedPreferenceHelper.setSharedPreferenceString(main, "auth_token", "");

        tile(main, 0, "CINEMA NEWS").performClick();

        assertTrue(shown(main) instanceof MainFragment);
        // No dialog is left showing, and the error text holds the network failure message.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(main.getString(R.string.network_failed_alert), ((TextView) main.findViewById(R.id.error_text)).getText().toString());
    }

    @Test
    public void refreshAfterAFailedFirstLoadShowsTheGrid() throws Exception {
        MainActivity main = main();
        // The first load fails while servers are down; the error view from that load is kept so
        // the refresh after the block can be shown to hide it.
        Fresh.serversDown(() -> {
            tile(main, 0, "CINEMA NEWS").performClick();
            assertTrue(Device.settle(() -> main.findViewById(R.id.error_text) != null && main.findViewById(R.id.error_text).getVisibility() == View.VISIBLE));
        });
        View error = main.findViewById(R.id.error_text);

        ((MainFragment) shown(main)).onRefresh();

        JSONArray articles = feed(FEEDS + "feed_listing/par/movie_feed_section_news.feed.movieandroid.json").getJSONArray("article");
        AdapterView<?> grid = main.findViewById(R.id.grid);
        assertTrue(Device.settle(() -> grid.getAdapter() != null && grid.getCount() == KTAPP.get().numColumns + articles.length() - 1));
        assertEquals(articles.getJSONObject(0).getString("title"), ((TextView) main.findViewById(R.id.text_header)).getText().toString());
        assertEquals(View.GONE, error.getVisibility());
    }

    @Test
    public void aTileHeadlineOpensTheChannelsFirstArticleAtOnce() throws Exception {
        MainActivity main = main();

        // Clicking the tile's headline text, not the tile, opens that channel's first article
        // directly at position 0.
        tile(main, R.id.grid_home_text, "REVIEWS").performClick();

        Intent article = started(DetailArticleActivity.class);
        assertEquals(0, article.getIntExtra("position", -1));
        assertEquals(feed(FEEDS + "feed_listing/par/movie_feed_section_reviews.feed.movieandroid.json").getJSONArray("article").getJSONObject(0).getString("code"),
                ((List<Movie>) article.getSerializableExtra("data")).get(0).getCode());
    }

    @Test
    public void theBannerShowsTheImageForTheScreenSize() throws Exception {
        main();
        JSONObject advts = new JSONObject(get("http://apn.example/getAdvts?type=android&appId=YOUR_APP_ID")).getJSONObject("advts");
        // imgMedium of the first advert is the image the test expects for its screen size.
        String medium = advts.getJSONObject(advts.keys().next()).getString("imgMedium");

        assertTrue(Device.settle(() -> loaded(medium)));
    }

    @Test
    public void theBannerOpensItsPage() throws Exception {
        MainActivity main = main();

        main.findViewById(R.id.bannerLayout).performClick();

        BannerAddWebActvity page = open(BannerAddWebActvity.class, started(BannerAddWebActvity.class));
        // The page must load exactly the advert url, compared in full.
        assertEquals(bannerUrl(), shadowOf((WebView) page.findViewById(R.id.webView_payment)).getLastLoadedUrl());
    }
}
