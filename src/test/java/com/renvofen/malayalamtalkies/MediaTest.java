/*
 * Drives the home screen's channel calls under Robolectric and checks four areas: the trailers
 * list, the trailer section grid, the video gallery, and the photo gallery with its viewer. Most
 * checks assert on the intents each screen starts. setUp connects Device, resets the database,
 * moves the main looper clock forward and stores an API key on the KTAPP singleton. Screens are
 * then built through start, which records each controller in opened so tearDown can pause, stop
 * and destroy them. started and anyStarted drain the application's started-activity queue, so each
 * intent is read once and later checks only see newer starts.
 */
package com.renvofen.malayalamtalkies;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Spinner;
import android.widget.TextView;

import com.renvofen.malayalamtalkies.model.TrailerSection;
import com.renvofen.malayalamtalkies.util.DatabaseHandler;
import com.renvofen.malayalamtalkies.util.SharedPreferenceHelper;
import com.renvofen.malayalamtalkies.view.MainActivity;
import com.renvofen.malayalamtalkies.view.PhotoDetailActivity;
import com.renvofen.malayalamtalkies.view.PlayerVideoActivity;
import com.renvofen.malayalamtalkies.view.TrailerDetailActivity;
import com.renvofen.malayalamtalkies.view.YouTubeActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import standin.Device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Trailers, the trailer section grid, the video gallery and the photos, from the home screen's channel calls. */
@RunWith(RobolectricTestRunner.class)
public class MediaTest {

    /**
     * Every controller built through start, in build order; tearDown walks it to close each
     * screen, and rebuild searches it for the home screen's controller.
     */
    private final List<ActivityController<?>> opened = new ArrayList<>();
    /**
     * The home screen of the current test, set by open or photoGrid and replaced by rebuild with
     * the recreated instance.
     */
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        Device.connect();
        Fresh.database();
        // The cache stamps are seconds since boot: start well after boot.
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(100000));
        // Every screen in these tests is built after this call, so each starts with this key
        // stored; only sectionGridWithoutAKeyLeavesNoDialogUp clears the auth_token preference
        // afterwards.
        KTAPP app = KTAPP.get();
        app.setAccesTokenVendor("key-1", "standin", "3600", app);
    }

    /** The bus outlives a test: let go of this test's screens, and let answers still on the way arrive to no one. */
    @After
    public void tearDown() {
        // Each controller runs pause, stop and destroy in lifecycle order, including a screen
        // already finishing, such as the section grid after its home item is pressed.
        for (ActivityController<?> c : opened) c.pause().stop().destroy();
        Device.settle(500);
    }

    /**
     * Builds and sets up the activity, so it is created, started and resumed before it is
     * returned, and records its controller for tearDown.
     */
    private <T extends Activity> T start(Class<T> type, Intent intent) {
        ActivityController<T> c = Robolectric.buildActivity(type, intent).setup();
        opened.add(c);
        return c.get();
    }

    private MainActivity home() {
        // The extra gives the home screen an empty channel list as JSON, the form the intro passes
        // it in.
        return start(MainActivity.class, new Intent().putExtra("channelObject", "{\"channels\":[]}"));
    }

    /** MainActivity as the intro starts it, then the channel opened as a home tile opens it. */
    private void open(String code, String name, boolean wantToOpen) {
        main = home();
        HashMap<String, String> map = new HashMap<>();
        map.put("channel_code", code);
        map.put("channel_name", name);
        map.put("wantToOpen", String.valueOf(wantToOpen));
        // onItemClick takes the same string map a home tile sends: channel code, channel name, and
        // wantToOpen as "true" or "false", which lets the channel start its first item without a
        // tap.
        main.onItemClick(map);
        Device.settle(100);
    }

    /** A feed the server sent earlier, as the app's cache keeps it: fresh for the given seconds. */
    private static void cached(String code, String feed, long seconds) {
        // Seconds since boot, the unit of the cache stamps. After setUp's idle this is about
        // 100000: with seconds 5, logTime becomes 99940 and expiry 100005, so the row stays fresh
        // until the clock passes 100005.
        long now = SystemClock.elapsedRealtime() / 1000;
        HashMap<String, Object> row = new HashMap<>();
        row.put("code", code);
        // The feed is stored as its own parent at page 0, the first page of that channel.
        row.put("parentCode", code);
        row.put("pagenumber", "0");
        row.put("newsdata", feed);
        row.put("logTime", String.valueOf(now - 60));
        row.put("expiry", String.valueOf(now + seconds));
        DatabaseHandler.getInstance(RuntimeEnvironment.getApplication()).insertNews(row);
    }

    private static Intent started(Class<?> type) {
        // A one-slot array lets the lambda hand the matched intent out, since a lambda can only
        // capture effectively final locals.
        Intent[] found = new Intent[1];
        // The class's simple name is the assertion message, so a wait that runs out names the
        // screen that never started.
        assertTrue(type.getSimpleName(), Device.settle(() -> {
            Intent next;
            // Each poll drains the queue; intents of other types are dropped here, so a later call
            // no longer sees them.
            while ((next = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
                if (next.getComponent() != null && next.getComponent().getClassName().equals(type.getName())) {
                    found[0] = next;
                    return true;
                }
            }
            return false;
        }));
        return found[0];
    }

    /** Whether the screens started since the last look include one of this type. */
    private static boolean anyStarted(Class<?> type) {
        // Waits first so a start the screen has posted is already queued when the queue is read.
        Device.settle(100);
        boolean found = false;
        Intent next;
        // The loop reads every queued intent rather than stopping at the first match, leaving the
        // queue empty for the next check.
        while ((next = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            found |= next.getComponent() != null && next.getComponent().getClassName().equals(type.getName());
        }
        return found;
    }

    /** The home screen rebuilt, as on a rotation: its channel comes back from the saved state. */
    private void rebuild() {
        for (ActivityController<?> c : opened) {
            // Only the controller holding the current home screen is recreated. main is reassigned
            // because recreate yields a new activity instance, while the controller stays in
            // opened for tearDown.
            if (c.get() == main) main = ((ActivityController<MainActivity>) c).recreate().get();
        }
        Device.settle(100);
    }

    /** Pull-to-refresh: the listener the screen gave its SwipeRefreshLayout, which the end of a pull calls. */
    private static void pull(SwipeRefreshLayout swipe) throws Exception {
        // The listener is read by reflection from the private mListener field of the support
        // SwipeRefreshLayout and called directly, skipping the touch gesture. A null listener
        // would throw a NullPointerException at the call.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
    }

    private static void scrollToEndUntil(AdapterView<?> grid, int count) {
        assertTrue(Device.settle(() -> {
            // Each poll selects the last row, which can make the grid ask for its next page. Only
            // an exact count ends the wait, so a count that passes the target without equalling it
            // never satisfies it.
            grid.setSelection(grid.getCount() - 1);
            return grid.getCount() == count;
        }));
    }

    private static void tap(AdapterView<?> grid, int position) {
        // Selecting brings the row on screen first.
        grid.setSelection(position);
        Device.settle(100);
        // getChildAt indexes only the visible children, so the position is offset by the first
        // visible one: position 6 with row 2 first on screen is child 4.
        grid.performItemClick(grid.getChildAt(position - grid.getFirstVisiblePosition()), position, position);
    }

    private RecyclerView trailerRows(int count) {
        RecyclerView rows = main.findViewById(R.id.recyclerView);
        // Waits until the adapter holds count sections and at least one row is laid out, so row
        // can find bound view holders.
        assertTrue(Device.settle(() -> rows.getAdapter().getItemCount() == count && rows.getChildCount() > 0));
        return rows;
    }

    private static View row(RecyclerView rows, int position, int id) {
        // Scrolling first gets the row bound; findViewHolderForAdapterPosition gives null for a
        // row not laid out, and the next line would then throw.
        rows.scrollToPosition(position);
        Device.settle(100);
        return rows.findViewHolderForAdapterPosition(position).itemView.findViewById(id);
    }

    @Test
    public void trailersShowTheSectionsAndPlayATrailer() {
        open("trailers", "Trailers", false);
        RecyclerView rows = trailerRows(3);

        // Section 1 is Songs; its third item, index 2, carries the video id checked on the YouTube
        // intent.
        assertEquals("Songs", ((TextView) row(rows, 1, R.id.trailer_section_name)).getText().toString());
        ((ViewGroup) row(rows, 1, R.id.trailer_section_items)).getChildAt(2).performClick();

        assertEquals("TrSng03Qx7b", started(YouTubeActivity.class).getStringExtra("videoid"));
    }

    @Test
    public void trailersWantToOpenPlaysTheFirstTrailer() {
        // With wantToOpen true the channel starts the feed's first trailer with no tap.
        open("trailers", "Trailers", true);

        assertEquals("TrNew01Qx7b", started(YouTubeActivity.class).getStringExtra("videoid"));
    }

    @Test
    public void trailersWantToOpenPlaysOnlyOnceWhenRebuilt() {
        open("trailers", "Trailers", true);
        // This first start is consumed here, so anyStarted after the rebuild only sees starts the
        // recreation caused.
        started(YouTubeActivity.class);

        rebuild();
        trailerRows(3);
        assertFalse(anyStarted(YouTubeActivity.class));
    }

    @Test
    public void trailersPullToRefreshLoadsTheFeedAgain() throws Exception {
        // One cached section, fresh for 5 seconds, so the first load shows a single row.
        cached("trailers", "[{\"sections\":[{\"sectionname\":\"Last week\",\"sectioncode\":\"_old\",\"article\":[]}]}]", 5);
        open("trailers", "Trailers", false);
        trailerRows(1);
        // Ten seconds on, the cached row is past its expiry, so the pull cannot be served from it
        // and the three-section feed replaces it.
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));

        pull(main.findViewById(R.id.swipelayout));

        RecyclerView rows = trailerRows(3);
        assertEquals("New Trailers", ((TextView) row(rows, 0, R.id.trailer_section_name)).getText().toString());
    }

    @Test
    public void noSectionsSaysNoTrailersFound() {
        // An empty sections array, fresh for 600 seconds, is what the channel loads on opening.
        cached("trailers", "[{\"sections\":[]}]", 600);
        open("trailers", "Trailers", false);

        TextView text = main.findViewById(R.id.noResults);
        assertTrue(Device.settle(() -> text.getText().toString().equals("No Trailers Found")));
    }

    /** Trailers, then a section's "more": the intent the trailer list sends, opened. */
    private TrailerDetailActivity sectionGrid(int section) {
        open("trailers", "Trailers", false);
        // Opens the "more" of the given section in the trailer list.
        row(trailerRows(3), section, R.id.trailer_section_more).performClick();
        Intent intent = started(TrailerDetailActivity.class);
        // The data extra carries all 3 sections, and the same intent builds the grid so it opens
        // just as the list asked.
        assertEquals(3, ((List<TrailerSection>) intent.getSerializableExtra("data")).size());
        return start(TrailerDetailActivity.class, intent);
    }

    @Test
    public void moreOpensTheSectionGridAtThatSection() {
        TrailerDetailActivity activity = sectionGrid(1);
        AdapterView<?> grid = activity.findViewById(R.id.grid);

        // The spinner starts at the section whose "more" was tapped.
        assertEquals("Songs", ((Spinner) activity.findViewById(R.id.spinner_nav)).getSelectedItem());
        assertTrue(Device.settle(() -> grid.getChildCount() > 0));
        assertEquals("Monsoon Letters: the letter song",
                ((TextView) grid.getChildAt(0).findViewById(R.id.grid_text)).getText().toString());
    }

    @Test
    public void sectionGridWithoutAKeyLeavesNoDialogUp() {
        open("trailers", "Trailers", false);
        row(trailerRows(3), 0, R.id.trailer_section_more).performClick();
        Intent intent = started(TrailerDetailActivity.class);
        // As after a launch whose key request failed.
        SharedPreferenceHelper.setSharedPreferenceString(KTAPP.get(), "auth_token", "");

        // The grid is built only after the key is cleared, so its start runs without one.
        start(TrailerDetailActivity.class, intent);
        Device.settle(100);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void sectionGridPagesSwitchesSectionPlaysAndGoesUp() {
        TrailerDetailActivity activity = sectionGrid(0);
        AdapterView<?> grid = activity.findViewById(R.id.grid);
        // Section 0 pages up to 14 items as the grid reaches its end.
        scrollToEndUntil(grid, 14);

        ((Spinner) activity.findViewById(R.id.spinner_nav)).setSelection(1);
        // Switching to section 1 starts the grid over; it then pages to 7, and the seventh,
        // position 6, is played.
        scrollToEndUntil(grid, 7);
        tap(grid, 6);
        assertEquals("TrSng07Qx7b", started(YouTubeActivity.class).getStringExtra("videoid"));

        // The action bar's home item finishes the grid screen.
        Shadows.shadowOf(activity).clickMenuItem(android.R.id.home);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void videoGalleryAddsPagesBelowAndRefreshStartsOver() throws Exception {
        open("videoGallery", "Video Gallery", false);
        AdapterView<?> grid = main.findViewById(R.id.grid);
        // Six or more items means the first page has arrived.
        assertTrue(Device.settle(() -> grid.getCount() >= 6));

        scrollToEndUntil(grid, 14);
        tap(grid, 0);
        assertEquals("Vg01ClipAb9", started(YouTubeActivity.class).getStringExtra("videoid"));

        // Back at the top, the pull drops the extra pages, so the count falls below 14, and
        // scrolling pages it back up to 14.
        grid.setSelection(0);
        Device.settle(100);
        pull(main.findViewById(R.id.swipelayout));
        assertTrue(Device.settle(() -> grid.getCount() < 14));
        scrollToEndUntil(grid, 14);
    }

    @Test
    public void videoWithItsOwnStreamPlaysThroughTheResolvedUrl() {
        open("videoGallery", "Video Gallery", false);
        AdapterView<?> grid = main.findViewById(R.id.grid);
        assertTrue(Device.settle(() -> grid.getCount() >= 6));

        // Item 1 has its own stream, so the app starts PlayerVideoActivity instead of the YouTube
        // player.
        tap(grid, 1);

        String url = started(PlayerVideoActivity.class).getStringExtra("url");
        // The url must carry an hdnts query holding an expiry number and a 64-digit hex hmac.
        assertTrue(url, url.matches("http://media\\.videonews\\.example/clips/video-02/master\\.m3u8\\?hdnts=exp=\\d+~hmac=[0-9a-f]{64}"));
    }

    @Test
    public void videoGalleryWantToOpenPlaysTheFirstVideo() {
        open("videoGallery", "Video Gallery", true);

        // Item 0 of the gallery is the one wantToOpen plays.
        assertEquals("Vg01ClipAb9", started(YouTubeActivity.class).getStringExtra("videoid"));
    }

    @Test
    public void videoGalleryWantToOpenPlaysOnlyOnceWhenRebuilt() {
        open("videoGallery", "Video Gallery", true);
        started(YouTubeActivity.class);

        rebuild();
        AdapterView<?> grid = main.findViewById(R.id.grid);
        // The grid refills after the rebuild; no further YouTube start may follow from it.
        assertTrue(Device.settle(() -> grid.getCount() >= 6));
        assertFalse(anyStarted(YouTubeActivity.class));
    }

    /** Home, once its feed has published the photos, then the photos tile. */
    private AdapterView<?> photoGrid(boolean wantToOpen, int photo) {
        main = home();
        // Waits until the gallery observer on KTAPP holds photos, published by the home feed,
        // before the tile is tapped.
        assertTrue(Device.settle(() -> KTAPP.get().getPhotoGalleryObserver().getPhotos() != null));
        HashMap<String, String> map = new HashMap<>();
        map.put("channel_name", "photos");
        // The photo index the tile passes; with wantToOpen it is the one the viewer opens at.
        map.put("position", String.valueOf(photo));
        map.put("wantToOpen", String.valueOf(wantToOpen));
        main.onItemClick(map);
        Device.settle(100);
        return main.findViewById(R.id.grid);
    }

    @Test
    public void photoOpensTheViewerAtThatPhoto() {
        AdapterView<?> grid = photoGrid(false, 0);
        // All 8 photos of the feed fill the grid.
        assertEquals(8, grid.getCount());

        tap(grid, 5);
        Intent intent = started(PhotoDetailActivity.class);
        PhotoDetailActivity viewer = start(PhotoDetailActivity.class, intent);

        ViewPager pager = viewer.findViewById(R.id.pager);
        // The viewer opens at the tapped index 5 and pages through all 8.
        assertEquals(5, pager.getCurrentItem());
        assertEquals(8, pager.getAdapter().getCount());
        // instantiateItem returns the page's fragment; its progress bar is gone once its image has
        // loaded.
        View page = ((Fragment) pager.getAdapter().instantiateItem(pager, 5)).getView();
        assertTrue(Device.settle(() -> page.findViewById(R.id.progressBar).getVisibility() == View.GONE));
    }

    @Test
    public void photosWantToOpenOpensTheTappedPhoto() {
        photoGrid(true, 3);

        // The default of -1 makes a missing position extra fail the comparison.
        assertEquals(3, started(PhotoDetailActivity.class).getIntExtra("position", -1));
    }

    @Test
    public void photosWantToOpenOpensOnlyOnceWhenRebuilt() {
        photoGrid(true, 3);
        started(PhotoDetailActivity.class);

        rebuild();
        assertFalse(anyStarted(PhotoDetailActivity.class));
    }

    @Test
    public void closedPhotosStopObservingTheGallery() {
        photoGrid(false, 0);
        // Observer count while the photos grid is showing.
        int observers = KTAPP.get().getPhotoGalleryObserver().countObservers();

        // The home page left with its view when the photos came; back on screen, it observes in
        // place of the photos, which no longer do.
        main.onBackPressed();
        Device.settle(100);
        assertEquals(observers, KTAPP.get().getPhotoGalleryObserver().countObservers());
    }

    @Test
    public void noPhotosSaysNoPhotosAvailable() {
        // The home feed as the server sends it when its channel list has no photo channel.
        cached("home", "{\"home\":[{\"channelname\":\"Cinema News\",\"code\":\"_news\",\"title\":\"News\",\"image\":\"\"}]}", 600);
        // With no photo channel in the home feed, the tile shows an error text instead of a grid.
        photoGrid(false, 0);

        TextView text = main.findViewById(R.id.error_text);
        assertEquals(View.VISIBLE, text.getVisibility());
        assertEquals("No photos available", text.getText().toString());
    }
}
