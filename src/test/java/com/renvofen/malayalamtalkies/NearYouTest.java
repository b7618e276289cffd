/*
 * Exercises the playing-near-you screen under Robolectric, with DeviceGeocoder as the geocoder
 * shadow. It covers the theatres and movies tabs with paging, search and place refine, the theatre
 * and movie detail pages, the map, and the refine screen on its own. setUp resets Device, the
 * database and the static place fields of ByTheaterFragment, then stores an API key. build records
 * every controller so tearDown can let replies arrive and then destroy them. Lists are read back
 * as the titles of their adapter's JSON rows, and started drains the started-activity queue past
 * permission requests, so each intent is read once.
 */
package com.renvofen.malayalamtalkies;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TextView;

import com.renvofen.malayalamtalkies.view.DetailMoviesActivity;
import com.renvofen.malayalamtalkies.view.ImageViewerActivity;
import com.renvofen.malayalamtalkies.view.MapActivity;
import com.renvofen.malayalamtalkies.view.PlaceRefineActivity;
import com.renvofen.malayalamtalkies.view.PlayingNearYouActivity;
import com.renvofen.malayalamtalkies.view.YouTubeActivity;
import com.renvofen.malayalamtalkies.view.adapter.ByTheaterAdapter;
import com.renvofen.malayalamtalkies.view.fragment.ByMovieFragment;
import com.renvofen.malayalamtalkies.view.fragment.ByTheaterFragment;
import com.renvofen.malayalamtalkies.view.fragment.MovieDetailFragment;
import com.renvofen.malayalamtalkies.view.fragment.TheaterDetailFragment;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import standin.Device;
import standin.DeviceGeocoder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Playing near you: theatres near the device, movies, their pages, place refine and the map. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceGeocoder.class)
public class NearYouTest {

    /**
     * The five theatres the tab lists for the located device, nearest first; the sixth, Beach Road
     * Talkies, comes only with the next page.
     */
    private static final List<String> NEAR = Arrays.asList("Lakeview Talkies", "Jetty Side Theatre",
            "Market Road Cineplex", "Sunset Screens", "Palmshore Cinemas");

    /**
     * Every controller built through build, destroyed by tearDown; refine's own controller is not
     * added, since refine destroys it itself.
     */
    private final List<ActivityController<?>> opened = new ArrayList<>();
    /**
     * The controller of the current near screen, kept so refine can drive its lifecycle around the
     * refine screen.
     */
    private ActivityController<PlayingNearYouActivity> near;

    @Before
    public void setUp() throws Exception {
        Device.connect();
        Fresh.database();
        // The theatre tab keeps its place in static fields; a new install knows none.
        for (String[] f : new String[][]{{"sCityName", ""}, {"sCityNameFirst", ""}, {"sLatitude", "0"}, {"sLongitude", "0"}}) {
            // Static fields belong to the class, so set takes a null target; without this reset a
            // place found in one test would carry into the next.
            Field field = ByTheaterFragment.class.getDeclaredField(f[0]);
            field.setAccessible(true);
            field.set(null, f[1]);
        }
        // After the splash the API key is stored.
        KTAPP.get().setAccesTokenVendor("key", "vendor", "3600", RuntimeEnvironment.getApplication());
    }

    /**
     * Lets pending replies arrive (Volley holds back a URL while its earlier request is undelivered)
     * and closes what a test opened, so no screen of it stays on the bus for the next.
     */
    @After
    public void tearDown() {
        Device.settleQuiet(300);
        for (ActivityController<?> c : opened) c.pause().stop().destroy();
    }

    /**
     * Like a plain setup, but returns the controller so tests can pause, restart or recreate the
     * screen.
     */
    private <T extends Activity> ActivityController<T> build(Class<T> type, Intent intent) {
        ActivityController<T> c = Robolectric.buildActivity(type, intent).setup();
        opened.add(c);
        return c;
    }

    private ListView open(boolean movies) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PlayingNearYouActivity.class);
        // The secondTab extra opens the screen on its movies tab.
        if (movies) intent.putExtra("secondTab", "secondTab");
        near = build(PlayingNearYouActivity.class, intent);
        for (Fragment f : near.get().getSupportFragmentManager().getFragments()) {
            // Compares whether the fragment is a ByMovieFragment with movies. open(true) returns
            // the movies tab's list; open(false) returns the first fragment that is not a movies
            // tab.
            if (f instanceof ByMovieFragment == movies) return f.getView().findViewById(R.id.map_listview);
        }
        throw new AssertionError("no tab");
    }

    private ListView theatresNearMe() {
        // The device is placed before the tab is built, so the tab's first lookup of its position
        // finds these coordinates.
        Device.locate(9.4990, 76.3395, "Lakeview");
        ListView list = open(false);
        await(list, NEAR);
        return list;
    }

    private static List<String> titles(ListView list) {
        List<String> out = new ArrayList<>();
        ListAdapter a = list.getAdapter();
        // A null adapter yields an empty list, and the loop reads every row the adapter holds.
        for (int i = 0; a != null && i < a.getCount(); i++) {
            JSONObject o = (JSONObject) a.getItem(i);
            // A row with a fields object is a theatre and gives its name; any other row is a movie
            // and gives its movieTitle.
            out.add(o.has("fields") ? o.optJSONObject("fields").optString("name") : o.optString("movieTitle"));
        }
        return out;
    }

    private static void await(ListView list, List<String> expected) {
        // settle's result is ignored; the assertEquals after it reports the actual titles when the
        // wait runs out.
        Device.settle(() -> expected.equals(titles(list)));
        assertEquals(expected, titles(list));
    }

    private static List<String> awaitMore(ListView list, int than) {
        // Once the list grows past than, another 300 of settling lets further rows arrive, so a
        // repeated page would show in the returned titles.
        Device.settle(() -> titles(list).size() > than);
        Device.settle(300);
        return titles(list);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The next screen the app started, past the permission requests of a tab not located. */
    private static Intent started() {
        Intent next;
        do {
            next = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        } while (next != null && "android.content.pm.action.REQUEST_PERMISSIONS".equals(next.getAction()));
        return next;
    }

    private void search(String text) {
        Toolbar toolbar = near.get().findViewById(R.id.toolbar);
        ((SearchView) MenuItemCompat.getActionView(toolbar.getMenu().findItem(R.id.search))).setQuery(text, true);
    }

    /** Taps the row named so in the refine list, once it is listed, scrolled into view. */
    private static void pick(Activity refine, String name) {
        ListView list = refine.findViewById(R.id.placeListView);
        // Waits for the row in the adapter, then selects it to bring it on screen.
        Device.settle(() -> position(list, name) >= 0);
        list.setSelection(position(list, name));
        // row only searches visible children, so this waits for the row's view to be laid out
        // before it is clicked.
        Device.settle(() -> row(list, name) != null);
        row(list, name).findViewById(R.id.refine_row).performClick();
    }

    private static int position(ListView list, String name) {
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            // Refine rows are matched by the name field of their JSON item.
            if (((JSONObject) list.getAdapter().getItem(i)).optString("name").equals(name)) return i;
        }
        return -1;
    }

    private static View row(ListView list, String name) {
        for (int i = 0; i < list.getChildCount(); i++) {
            // Visible rows are matched by their shown name, not by adapter data.
            if (text(list.getChildAt(i), R.id.refine_name).equals(name)) return list.getChildAt(i);
        }
        return null;
    }

    /** Runs the refine screen the tab started, as the user picks, and returns to the tab. */
    private void refine(String... picks) {
        // The refine button starts PlaceRefineActivity; started returns that intent, which also
        // serves as the request intent for the result.
        near.get().findViewById(R.id.refine).performClick();
        Intent intent = started();
        // The near screen is paused and stopped while the refine screen is in front, as it would
        // be on a device.
        near.pause().stop();
        ActivityController<PlaceRefineActivity> refine = Robolectric.buildActivity(PlaceRefineActivity.class, intent).setup();
        for (String pick : picks) {
            // Tomorrow is a button, not a list row; every other pick is a row name.
            if (pick.equals("Tomorrow")) refine.get().findViewById(R.id.tomorrow).performClick();
            else pick(refine.get(), pick);
        }
        // showmap sets the result the near screen receives below.
        refine.get().findViewById(R.id.showmap).performClick();
        refine.pause().stop().destroy();
        // The result is delivered after restart and start but before resume, the order in which
        // Android gives a result back to an activity.
        near.restart().start();
        Shadows.shadowOf(near.get()).receiveResult(intent, Activity.RESULT_OK, Shadows.shadowOf(refine.get()).getResultIntent());
        near.resume();
    }

    private static <T extends Fragment> View page(ActivityController<DetailMoviesActivity> detail, Class<T> type, int position) {
        for (Fragment f : detail.get().getSupportFragmentManager().getFragments()) {
            // Pages are told apart by the position argument each fragment carries.
            if (type.isInstance(f) && f.getArguments().getInt("position") == position) return f.getView();
        }
        throw new AssertionError("no page " + position);
    }

    private ActivityController<DetailMoviesActivity> detail(String channel, String data) {
        // data is a JSON array string, and position 0 opens its first element.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DetailMoviesActivity.class)
                .putExtra("data", data).putExtra("channelclicked", channel).putExtra("position", 0);
        return build(DetailMoviesActivity.class, intent);
    }

    @Test
    public void theatresNearTheDeviceComeNearestFirstAndMoreOnScrolling() {
        ListView list = theatresNearMe();
        // 0.13 kms is the distance shown for the nearest theatre.
        assertEquals("0.13 kms", text(list.getChildAt(0), R.id.distance));

        // Selecting row 4, the last, asks for the next page, which adds exactly one theatre.
        list.setSelection(4);
        assertEquals("Beach Road Talkies", awaitMore(list, 5).get(5));
        assertEquals(6, titles(list).size());
    }

    @Test
    public void afterASearchTheRestoredTheatreListPagesOnWithoutRepeats() {
        ListView list = theatresNearMe();
        list.setSelection(4);
        awaitMore(list, 5);
        search("Palmshore");
        // The search for Palmshore lists three theatres, one of them from beyond the first page.
        await(list, Arrays.asList("Sunset Screens", "Palmshore Cinemas", "Beach Road Talkies"));
        near.get().onBackPressed();
        // Back restores the five theatres of the first page.
        Device.settle(() -> titles(list).containsAll(NEAR));

        list.setSelection(list.getCount() - 1);
        Device.settle(() -> titles(list).size() > 5);
        Device.settleQuiet(300);
        List<String> all = new ArrayList<>(NEAR);
        all.add("Beach Road Talkies");
        // Paging after the restored list adds only Beach Road Talkies, so no theatre is listed
        // twice.
        assertEquals(all, titles(list));
    }

    @Test
    public void withNoLocationTheChosenDistrictsTheatresAreListed() {
        // The permission is granted but no position is set by Device.locate, so the tab asks for a
        // district instead.
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ListView list = open(false);
        Device.settle(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Choose District", Shadows.shadowOf(dialog).getTitle());

        // Item 1 is the second district; confirming lists its only theatre.
        Shadows.shadowOf(dialog).clickOnItem(1);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(list, Arrays.asList("Clock Tower Screens"));
    }

    @Test
    public void withLocationDeniedTheChosenDistrictsTheatresAreListed() {
        ListView list = open(false);
        // Calls the tab's permission callback directly with a denial, as the system would after
        // the user refuses.
        Fragment tab = near.get().getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof ByTheaterFragment).findFirst().get();
        tab.onRequestPermissionsResult(ByTheaterFragment.REQUEST_LOCATION, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                new int[]{PackageManager.PERMISSION_DENIED});
        Device.settle(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);

        Shadows.shadowOf(dialog).clickOnItem(1);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(list, Arrays.asList("Clock Tower Screens"));
    }

    @Test
    public void theatreSearchFindsByPlaceAndBackRestoresTheList() {
        ListView list = theatresNearMe();
        search("Palmshore");
        // The search matches by place, so theatres with other names come up too.
        await(list, Arrays.asList("Sunset Screens", "Palmshore Cinemas", "Beach Road Talkies"));

        near.get().onBackPressed();
        await(list, NEAR);
    }

    @Test
    public void aSearchWithNoMatchSaysNoResultsFound() {
        ListView list = theatresNearMe();
        search("Nowhere");
        Device.settle(() -> titles(list).isEmpty());
        // The empty view sits in the list's parent under android.R.id.empty.
        assertEquals("No results found", text((View) list.getParent(), android.R.id.empty));
    }

    @Test
    public void theatreRefineByDistrictAndTownAndBackRestoresTheList() {
        ListView list = theatresNearMe();
        // Picks a district and then one of its towns.
        refine("Coralbay", "Coralbay Town");
        await(list, Arrays.asList("Harbour Street Cinema"));

        near.get().onBackPressed();
        await(list, NEAR);
    }

    @Test
    public void aSearchOfTwoWordsRefinedByPlaceKeepsBoth() {
        ListView list = theatresNearMe();
        search("Lakeview Town");
        // The two-word query matches three theatres of Lakeview Town.
        await(list, Arrays.asList("Lakeview Talkies", "Jetty Side Theatre", "Market Road Cineplex"));

        refine("Lakeview", "Lakeview Town", "Boat Jetty");
        // Refining to locality Boat Jetty keeps the query as well, leaving two of the three hits.
        await(list, Arrays.asList("Lakeview Talkies", "Jetty Side Theatre"));
    }

    @Test
    public void theMapButtonOpensTheMapOfTheListedTheatres() {
        theatresNearMe();
        near.get().findViewById(R.id.mapButton).performClick();

        Intent map = started();
        assertEquals(MapActivity.class.getName(), map.getComponent().getClassName());
        // The map intent carries all 5 listed theatres; the map screen is then built from it to
        // check it opens.
        assertEquals(5, ((List<?>) map.getSerializableExtra("mapArrayList")).size());
        build(MapActivity.class, map);
    }

    @Test
    public void aTheatreRowDialsGivesDirectionsAndOpensTheTheatrePage() {
        ListView list = theatresNearMe();
        View row = list.getChildAt(0);
        row.findViewById(R.id.theater_phone_parent).performClick();
        AlertDialog contact = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Contact", Shadows.shadowOf(contact).getTitle());
        // The first row offers a Contact chooser, and its item 1 yields tel:9800000101.
        Shadows.shadowOf(contact).clickOnItem(1);
        assertEquals("tel:9800000101", started().getDataString());
        list.getChildAt(1).findViewById(R.id.theater_phone_parent).performClick();
        // The second row starts a dial intent straight away, with no chooser.
        Intent dial = started();
        assertEquals(Intent.ACTION_DIAL + " tel:0477-221010", dial.getAction() + " " + dial.getDataString());

        row.findViewById(R.id.direction_linear).performClick();
        // The directions url ends with the theatre's geo_location as destination, 9.4981,76.3388
        // for the first row.
        assertEquals("http://maps.google.com/maps?f=d&daddr=9.4981,76.3388", started().getDataString());

        row.findViewById(R.id.theater_linear).performClick();
        Intent page = started();
        // Opening a theatre page passes the channel and the row's index.
        assertEquals("theater", page.getStringExtra("channelclicked"));
        assertEquals(0, page.getIntExtra("position", -1));
    }

    @Test
    public void aRecycledRowOfATheatreWithNoPlaceGivesNoOtherTheatresDirections() throws Exception {
        // A plain Activity gives the adapter a context outside the near screen.
        Activity activity = build(Activity.class, new Intent()).get();
        ByTheaterAdapter adapter = new ByTheaterAdapter(activity, new JSONArray(
                "[{\"fields\":{\"name\":\"Lakeview Talkies\",\"geo_location\":\"9.4981,76.3388\"}},{\"fields\":{\"name\":\"New Screen\"}}]"));
        ListView parent = new ListView(activity);
        // Row 0 is built first and its view is passed back as convertView for row 1. Row 1 has no
        // geo_location, so the reused view must not keep row 0's directions; a null from started
        // means the click started nothing.
        View row = adapter.getView(1, adapter.getView(0, null, parent), parent);

        row.findViewById(R.id.direction_linear).performClick();
        assertNull(started());
    }

    @Test
    public void theTheatrePageShowsItsDetailsAndItsMovies() throws Exception {
        ActivityController<DetailMoviesActivity> detail = detail("theater",
                "[{\"fields\":{\"theatre_id\":\"409\"}},{\"fields\":{\"theatre_id\":\"401\"}}]");
        View page = page(detail, TheaterDetailFragment.class, 0);
        // The page fills in once theatre 409, the first id, has loaded.
        Device.settle(() -> text(page, R.id.theaterName).length() > 0);
        assertEquals(Arrays.asList("Market Road Cineplex", "Market Road, Lakeview Town, Lakeview", "4", "610", "Market Road, Lakeview Town"),
                Arrays.asList(text(page, R.id.theaterName), text(page, R.id.locality), text(page, R.id.screens),
                        text(page, R.id.seats), text(page, R.id.address)));
        // Three phone rows are expected for this theatre.
        assertEquals(3, ((ViewGroup) page.findViewById(R.id.phone_layout)).getChildCount());

        page.findViewById(R.id.relative_map).performClick();
        // The map area gives directions to this theatre's own location.
        assertEquals("http://maps.google.com/maps?f=d&daddr=9.5034,76.3441", started().getDataString());

        ListView movies = page.findViewById(R.id.theaters_list);
        assertEquals(Arrays.asList("Monsoon Letters", "Ember Road", "The Ferryman's Daughter"), titles(movies));
        // Tapping the third movie starts a movie detail whose data array and position point to
        // m104.
        movies.performItemClick(movies.getChildAt(2), 2, 2);
        Intent movie = started();
        assertEquals("movies", movie.getStringExtra("channelclicked"));
        assertEquals("m104", new JSONArray(movie.getStringExtra("data")).getJSONObject(movie.getIntExtra("position", -1)).getString("movieId"));
    }

    @Test
    public void aDetailScreenWithoutDataOrWithoutIdsOpensWithoutCrashing() {
        ActivityController<DetailMoviesActivity> none = build(DetailMoviesActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), DetailMoviesActivity.class));
        Device.settle(300);
        // With no extras the pager has no pages at all.
        assertEquals(0, ((ViewPager) none.get().findViewById(R.id.pager)).getAdapter().getCount());

        ActivityController<DetailMoviesActivity> movie = detail("movies", "[{\"movieTitle\":\"Monsoon Letters\"}]");
        ActivityController<DetailMoviesActivity> theatre = detail("theater", "[{\"exprs\":{}}]");
        Device.settle(300);
        assertNotNull(page(movie, MovieDetailFragment.class, 0));
        // A movie without movieId and a theatre without fields still each get a page 0.
        assertNotNull(page(theatre, TheaterDetailFragment.class, 0));
    }

    @Test
    public void theMoviesTabListsMoreOnScrollingAndOpensAMovie() {
        ListView list = open(true);
        // The first page of the movies tab holds 8 titles.
        Device.settle(() -> titles(list).size() == 8);
        list.setSelection(7);
        List<String> all = awaitMore(list, 8);
        // Selecting row 7 loads more, and no title may appear twice.
        assertEquals(all.size(), all.stream().distinct().count());

        list.performItemClick(list.getChildAt(0), 0, 0);
        Intent movie = started();
        assertEquals(DetailMoviesActivity.class.getName(), movie.getComponent().getClassName());
        assertEquals("movies", movie.getStringExtra("channelclicked"));
    }

    @Test
    public void aMovieSearchPagesOnWithItsQueryAndTheSpinnerStops() {
        ListView list = open(true);
        Device.settle(() -> titles(list).size() == 8);
        search("e");
        // The search for "e" drops titles without an e, such as Harbour Lights.
        Device.settle(() -> titles(list).size() == 8 && !titles(list).contains("Harbour Lights"));
        list.setSelection(7);
        List<String> all = awaitMore(list, 8);

        assertEquals(all.size(), all.stream().distinct().count());
        // The next page keeps the query, so every title has an e, and the spinner ends hidden.
        assertTrue(all.toString(), all.stream().allMatch(title -> title.toLowerCase(Locale.ROOT).contains("e")));
        assertEquals(View.GONE, ((View) list.getParent()).findViewById(R.id.progress).getVisibility());
    }

    @Test
    public void aMoviePageThatFailsToLoadKeepsTheRowsShown() throws Exception {
        ListView list = open(true);
        Device.settle(() -> titles(list).size() == 8);
        List<String> first = titles(list);
        ProgressBar spinner = ((View) list.getParent()).findViewById(R.id.progress);
        // While servers are down, asking for the next page shows the spinner and then fails.
        Fresh.serversDown(() -> {
            list.setSelection(7);
            Device.settle(() -> spinner.getVisibility() == View.VISIBLE);
            Device.settle(1000);
        });
        // The failure must leave the first 8 rows as they were.
        assertEquals(first, titles(list));
    }

    @Test
    public void movieSearchAndRefineWithADayAndBackRestoresTheList() {
        ListView list = open(true);
        Device.settle(() -> titles(list).size() == 8);
        List<String> first = titles(list);
        search("road");
        // A search for "road" leaves only Ember Road.
        await(list, Arrays.asList("Ember Road"));
        near.get().onBackPressed();
        await(list, first);

        // Refines to district Hillcrest and the day Tomorrow.
        refine("Hillcrest", "Tomorrow");
        // The list shows the three movies playing there then.
        await(list, Arrays.asList("Salt and Silver", "The Tea Estate", "Second Innings"));
        near.get().onBackPressed();
        await(list, first);
    }

    @Test
    public void theMoviePageShowsItsDetailsVideosPhotosAndTheatres() {
        Device.locate(9.4990, 76.3395, "Lakeview");
        ActivityController<DetailMoviesActivity> detail = detail("movies", "[{\"movieId\":\"m101\"},{\"movieId\":\"m102\"}]");
        View page = page(detail, MovieDetailFragment.class, 0);
        Device.settle(() -> text(page, R.id.newsTitle).length() > 0);
        assertEquals(Arrays.asList("Monsoon Letters", "U", "Language: Malayalam", "Release Date: 2024-06-07", "Anitha Koshy", "4"),
                Arrays.asList(text(page, R.id.newsTitle), text(page, R.id.movie_certificate_news), text(page, R.id.language),
                        text(page, R.id.release_date), text(page, R.id.direction_name), text(page, R.id.images_count)));
        // The rating arrives apart from the details, so the wait is on its text.
        Device.settle(() -> text(page, R.id.overAllRating_text).equals("4.5"));
        assertEquals("4.5", text(page, R.id.overAllRating_text));
        assertEquals(4.5f, ((RatingBar) page.findViewById(R.id.ratingBar_cast)).getRating(), 0.01f);

        // The backdrop opens the photo viewer with the movie's 4 photos.
        page.findViewById(R.id.backdrop).performClick();
        Intent photos = started();
        assertEquals(ImageViewerActivity.class.getName(), photos.getComponent().getClassName());
        assertEquals(4, ((List<?>) photos.getSerializableExtra("photos")).size());
        ((ViewGroup) page.findViewById(R.id.detail_linear)).getChildAt(((ViewGroup) page.findViewById(R.id.detail_linear)).getChildCount() - 1).performClick();
        Intent video = started();
        assertEquals(YouTubeActivity.class.getName(), video.getComponent().getClassName());
        assertEquals("Vx01TrlKq0A", video.getStringExtra("videoid"));

        ListView theatres = page.findViewById(R.id.theaters_list);
        assertEquals(Arrays.asList("Lakeview Talkies", "Riverside Picture House", "Market Road Cineplex", "Sunset Screens"), titles(theatres));
        // Distances appear once the device's position is known, 0.1 km for the first theatre.
        Device.settle(() -> text(theatres.getChildAt(0), R.id.near_theater_distance).length() > 0);
        assertEquals("0.1 km", text(theatres.getChildAt(0), R.id.near_theater_distance));
        // Tapping the third theatre opens its page at index 2 of the list.
        theatres.getChildAt(2).findViewById(R.id.near_theater_row).performClick();
        Intent theatre = started();
        assertEquals("theater", theatre.getStringExtra("channelclicked"));
        assertEquals(2, theatre.getIntExtra("position", -1));

        ((ViewPager) detail.get().findViewById(R.id.pager)).setCurrentItem(1);
        Device.settle(() -> text(page(detail, MovieDetailFragment.class, 1), R.id.newsTitle).length() > 0);
        assertEquals("Ember Road", text(page(detail, MovieDetailFragment.class, 1), R.id.newsTitle));
    }

    @Test
    public void aRatingThatIsNoNumberLeavesTheMoviePageUp() throws Exception {
        ActivityController<DetailMoviesActivity> detail = detail("movies", "[{\"movieId\":\"m101\"}]");
        View page = page(detail, MovieDetailFragment.class, 0);
        // The page first gets its normal rating of 4.5.
        Device.settle(() -> text(page, R.id.overAllRating_text).equals("4.5"));
        HashMap<String, Object> reply = new HashMap<>();
        reply.put("tag", "MovieDetailFragment");
        reply.put("position", 0);
        reply.put("callback", "getRate");
        // A reply in the shape the page takes: tag, pager position, callback name and data. Its
        // music_rating is empty rather than a number, and the page must still show the overall 4.
        reply.put("data", new JSONObject("{\"average_rating\":{\"overall_rating\":\"4\",\"music_rating\":\"\"}}"));

        KTAPP.getBus().post(reply);
        assertEquals("4", text(page, R.id.overAllRating_text));
    }

    @Test
    public void aRecreatedMoviePageStillGetsTheDevicesLocation() {
        Device.locate(9.4990, 76.3395, "Lakeview");
        ActivityController<DetailMoviesActivity> detail = detail("movies", "[{\"movieId\":\"m101\"}]");
        Device.settle(() -> text(page(detail, MovieDetailFragment.class, 0), R.id.newsTitle).length() > 0);
        // Recreating the screen rebuilds the page, which must look up the device's position again
        // to show distances.
        detail.recreate();

        Device.settle(() -> {
            ListView theatres = page(detail, MovieDetailFragment.class, 0).findViewById(R.id.theaters_list);
            return theatres.getChildCount() > 0 && text(theatres.getChildAt(0), R.id.near_theater_distance).length() > 0;
        });
        ListView theatres = page(detail, MovieDetailFragment.class, 0).findViewById(R.id.theaters_list);
        assertEquals("0.1 km", text(theatres.getChildAt(0), R.id.near_theater_distance));
    }

    @Test
    public void aFailedTownListLeavesNoStaleRowsToTap() throws Exception {
        PlaceRefineActivity refine = build(PlaceRefineActivity.class, new Intent(RuntimeEnvironment.getApplication(), PlaceRefineActivity.class)).get();
        pick(refine, "Lakeview");
        ListView list = refine.findViewById(R.id.placeListView);
        // After Lakeview is picked, the town list includes Palmshore.
        Device.settle(() -> position(list, "Palmshore") >= 0);

        Fresh.serversDown(() -> {
            // With servers down, opening the town list again must clear the old rows and show the
            // error in the empty view.
            refine.findViewById(R.id.town).performClick();
            Device.settle(1000);
        });
        assertEquals(-1, position(list, "Palmshore"));
        assertEquals("Unable to load data.", text(refine.getWindow().getDecorView(), android.R.id.empty));
    }

    @Test
    public void reopeningTheLocalitiesKeepsOnlyThePicksShown() {
        PlaceRefineActivity refine = build(PlaceRefineActivity.class, new Intent(RuntimeEnvironment.getApplication(), PlaceRefineActivity.class)).get();
        pick(refine, "Lakeview");
        pick(refine, "Lakeview Town");
        pick(refine, "Boat Jetty");
        // Reopening the localities after Boat Jetty and then picking Market Road leaves only
        // Market Road's code 112. Picking both without reopening gives "111,112", as the next test
        // shows.
        refine.findViewById(R.id.locality).performClick();
        Device.settleQuiet(300);
        pick(refine, "Market Road");
        refine.findViewById(R.id.showmap).performClick();

        assertEquals("112", Shadows.shadowOf(refine).getResultIntent().getStringExtra("locality"));
    }

    @Test
    public void placeRefineReturnsTheChosenPlacesAndDayOrNothingOnCancel() {
        // showdays true makes the day buttons visible.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PlaceRefineActivity.class).putExtra("showdays", true);
        PlaceRefineActivity refine = build(PlaceRefineActivity.class, intent).get();
        assertEquals(View.VISIBLE, refine.findViewById(R.id.days).getVisibility());
        pick(refine, "Lakeview");
        pick(refine, "Lakeview Town");
        pick(refine, "Boat Jetty");
        pick(refine, "Market Road");
        // nextday picks the day after tomorrow, so the expected date is today plus 2, in
        // yyyy-MM-dd.
        refine.findViewById(R.id.nextday).performClick();
        refine.findViewById(R.id.showmap).performClick();

        Intent result = Shadows.shadowOf(refine).getResultIntent();
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, 2);
        assertEquals(Arrays.asList("1", "Lakeview", "11", "111,112", new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(day.getTime())),
                Arrays.asList(result.getStringExtra("district"), result.getStringExtra("districtname"),
                        result.getStringExtra("town"), result.getStringExtra("locality"), result.getStringExtra("date")));

        // A second refine screen from the same intent is cancelled; it finishes with no result
        // intent.
        PlaceRefineActivity cancelled = build(PlaceRefineActivity.class, intent).get();
        cancelled.findViewById(R.id.cancel).performClick();
        assertTrue(cancelled.isFinishing());
        assertNull(Shadows.shadowOf(cancelled).getResultIntent());
    }
}
