/*
 * Robolectric tests drive the user-review screens end to end: the Your Review grid inside
 * MainActivity, DetailArticleActivity's per-movie review pages and ReviewPagerActivity's
 * per-review comment pages. Each test builds activities with Robolectric, acts through clicks,
 * dialogs, scrolls and synthetic touch events, then polls with wait until the views show the data
 * the server sends back. The helpers build on one another: movies opens the review pages, page and
 * row find the bound list and its rows, and reviewIntent clicks a review row and captures the
 * intent that pager launches. The set returned by Fresh.session in setUp is handed back to
 * Fresh.drain in tearDown, while Fresh.signIn and Fresh.serversDown wrap the steps that need a
 * signed-in user or expect failures.
 */
package com.renvofen.malayalamtalkies;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.android.volley.Request;
import com.google.gson.Gson;
import com.renvofen.malayalamtalkies.model.Movie;
import com.renvofen.malayalamtalkies.model.User;
import com.renvofen.malayalamtalkies.view.DetailArticleActivity;
import com.renvofen.malayalamtalkies.view.ImageViewerActivity;
import com.renvofen.malayalamtalkies.view.MainActivity;
import com.renvofen.malayalamtalkies.view.ReviewPagerActivity;
import com.renvofen.malayalamtalkies.view.WebViewLogin;
import com.renvofen.malayalamtalkies.view.YouTubeActivity;
import com.renvofen.malayalamtalkies.view.fragment.YourReviewFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;
import java.util.function.BooleanSupplier;

import standin.Device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Users' reviews: the Your Review grid, a movie's review page and a review's pager, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class ReviewsTest {

    /**
     * Body text for posted reviews; it is 81 characters long, so it passes the 50-character
     * minimum tested below and leaves 500 - 81 = 419 on the counter.
     */
    private static final String REVIEW = "A fine film about a fishing family, with honest performances and a strong ending.";
    /**
     * Set returned by Fresh.session when each test starts; tearDown passes it back to Fresh.drain,
     * and one test drains it early while its screen is stopped.
     */
    private Set<Object> earlier;

    @Before
    public void setUp() throws Exception {
        earlier = Fresh.session();
    }

    @After
    public void tearDown() {
        Fresh.drain(earlier);
    }

    /**
     * Fails the test outright when Device.settle reports that the condition never became true, so
     * every wait is also an assertion.
     */
    private static void wait(BooleanSupplier done) {
        assertTrue(Device.settle(done));
    }

    private static void expectToast(Runnable action, String text) {
        // Takes the toast count before the action runs, so an older toast with the same text
        // cannot satisfy the wait; only a toast shown after the action, and only if it is the
        // latest, counts.
        int before = ShadowToast.shownToastCount();
        action.run();
        wait(() -> ShadowToast.shownToastCount() > before && text.equals(ShadowToast.getTextOfLatestToast()));
    }

    private static Intent next() {
        // Pops the next activity start the application recorded; returns null once none are
        // queued, which the grid test uses to empty the queue.
        return Shadows.shadowOf(KTAPP.get()).getNextStartedActivity();
    }

    private static String text(View root, int id) {
        // A null root yields null instead of throwing, so waits can poll rows that are not bound
        // yet and simply retry.
        return root == null ? null : ((TextView) root.findViewById(id)).getText().toString();
    }

    private static void tap(View root, int id) {
        // performClick returns true only when a click listener ran, so this also asserts that the
        // view is wired up.
        assertTrue(root.findViewById(id).performClick());
    }

    /** The bound row at adapter position p, scrolled into view. */
    private static View row(RecyclerView list, int p) {
        // Scrolling first and letting the device settle makes the RecyclerView lay out and bind
        // the holder; without it rows beyond the screen would have no holder and the method
        // returns null.
        list.scrollToPosition(p);
        Device.settle(60);
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(p);
        return holder == null ? null : holder.itemView;
    }

    private static int count(RecyclerView list) {
        // Counts every adapter item, laid out or not; in these lists position 0 holds the article
        // or review header, which is why expected counts are written as 1 + n.
        return list.getAdapter().getItemCount();
    }

    /** The pager page whose position argument (key) is p. */
    private static Fragment fragment(FragmentActivity a, String key, int p) {
        for (Fragment f : a.getSupportFragmentManager().getFragments()) {
            // The -1 default keeps fragments without the key from matching position 0, and
            // fragments whose view is gone are skipped so callers can read views at once.
            if (f.getArguments() != null && f.getArguments().getInt(key, -1) == p && f.getView() != null) return f;
        }
        return null;
    }

    private static RecyclerView page(FragmentActivity a, String key, int p) {
        Fragment f = fragment(a, key, p);
        // Null when the page is not attached yet, which lets callers poll it inside wait.
        return f == null ? null : f.getView().findViewById(R.id.recycler);
    }

    /** The movies' review pages as the grid opens them, at the first; waits for its reviews. */
    private static ActivityController<DetailArticleActivity> movies(String... codes) {
        ArrayList<Movie> list = new ArrayList<>();
        // Each Movie carries only its code, parsed from a tiny JSON object; the screen must fetch
        // everything else itself.
        for (String code : codes) list.add(new Gson().fromJson("{\"code\":\"" + code + "\"}", Movie.class));
        // These extras mirror the intent the grid sends when a cell is tapped (data list,
        // position, channelclicked set to yourReview), as the grid test asserts.
        Intent intent = new Intent(KTAPP.get(), DetailArticleActivity.class)
                .putExtra("data", list).putExtra("position", 0).putExtra("channelclicked", "yourReview");
        ActivityController<DetailArticleActivity> c = Robolectric.buildActivity(DetailArticleActivity.class, intent).setup();
        // Waits until page 0 exists and its list has more than the header row, so callers can read
        // reviews without waiting again.
        wait(() -> page(c.get(), "position", 0) != null && count(page(c.get(), "position", 0)) > 1);
        return c;
    }

    private static Dialog write(RecyclerView list, String review) {
        // Row 0 is the header, which holds the write button; the dialog it opens is taken as the
        // latest one.
        tap(row(list, 0), R.id.fab);
        Dialog d = ShadowDialog.getLatestDialog();
        ((TextView) d.findViewById(R.id.edittext)).setText(review);
        d.findViewById(R.id.post).performClick();
        // Returns immediately after Post is pressed; callers wait for the toast or list change
        // themselves.
        return d;
    }

    /** A review's pager, opened from row r of the movie's reviews; waits for the review's comments. */
    private static Intent reviewIntent(String movie, int r) {
        ActivityController<DetailArticleActivity> c = movies(movie);
        // Clicking row r opens review r - 1, since row 0 is the header; the comment test asserts
        // row 2 gives position 1.
        row(page(c.get(), "position", 0), r).performClick();
        // The movie activity is paused and stopped as it would be when another screen covers it,
        // before the started intent is read.
        c.pause().stop();
        Intent intent = next();
        assertEquals(ReviewPagerActivity.class.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private static ActivityController<ReviewPagerActivity> pager(Intent intent) {
        ActivityController<ReviewPagerActivity> c = Robolectric.buildActivity(ReviewPagerActivity.class, intent).setup();
        // The pager's fragments key their position as pos, unlike the movie pages' position, so
        // the wait reads the intent's position and looks up that pos.
        int p = intent.getIntExtra("position", 0);
        wait(() -> page(c.get(), "pos", p) != null && count(page(c.get(), "pos", p)) > 1);
        return c;
    }

    private static void report(View icon, String toast) {
        // Keeps the previous alert dialog so the wait below passes only for the newly opened
        // reasons dialog, not an old one still referenced.
        AlertDialog old = ShadowAlertDialog.getLatestAlertDialog();
        expectToast(() -> {
            assertTrue(icon.performClick());
            wait(() -> ShadowAlertDialog.getLatestAlertDialog() != old && ShadowAlertDialog.getLatestAlertDialog().isShowing());
            AlertDialog reasons = ShadowAlertDialog.getLatestAlertDialog();
            // Checks the first reason in the list, then confirms; the whole sequence runs inside
            // expectToast so the toast must follow this report.
            reasons.getListView().setItemChecked(0, true);
            reasons.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        }, toast);
    }

    private static HashMap<String, String> userReview(boolean wantToOpen) {
        HashMap<String, String> map = new HashMap<>();
        map.put("channel_name", "User Review");
        // wantToOpen is sent as the string true or false; with true the grid test expects a movie
        // page to open by itself at position 0.
        map.put("wantToOpen", String.valueOf(wantToOpen));
        return map;
    }

    /** The Your Review grid, as the menu opens it, with its first request sent. */
    private static YourReviewFragment grid(MainActivity main) {
        main.onItemClick(userReview(false));
        // Running the pending transactions makes the new fragment findable right away, so no wait
        // is needed as in the first test.
        main.getSupportFragmentManager().executePendingTransactions();
        return (YourReviewFragment) main.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    @Test
    public void gridShowsPagesRefreshesAndOpensMovies() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                new Intent().putExtra("channelObject", "{\"channels\":[]}")).setup().get();
        main.onItemClick(userReview(false));
        // The grid fragment may be attached after the click returns, so its arrival is polled
        // rather than assumed.
        wait(() -> main.getSupportFragmentManager().findFragmentById(R.id.container) instanceof YourReviewFragment);
        YourReviewFragment grid = (YourReviewFragment) main.getSupportFragmentManager().findFragmentById(R.id.container);
        GridView cells = grid.getView().findViewById(R.id.grid);
        int columns = KTAPP.get().numColumns;
        // The first page fills at least columns + 4 cells, and the header shows the first movie's
        // title.
        wait(() -> cells.getCount() >= columns + 4);
        assertEquals("Monsoon Letters", text(grid.getView(), R.id.text_header));

        // Selecting the last cell asks for the next page; the selection is repeated on every poll
        // until the count grows by exactly three, to columns + 7.
        wait(() -> {
            cells.setSelection(cells.getCount() - 1);
            return cells.getCount() == columns + 7;
        });

        // The current adapter is kept so the wait only passes after refresh installs a new adapter
        // and the count drops back to the first page's columns + 4.
        Object adapter = cells.getAdapter();
        grid.onRefresh();
        wait(() -> cells.getAdapter() != adapter && cells.getCount() == columns + 4);
        assertEquals("Monsoon Letters", text(grid.getView(), R.id.text_header));

        while (next() != null) ;
        // The test expects the cell at position columns to open movie index 1 of the list it
        // sends, whose code is ur-m102.
        cells.performItemClick(null, columns, columns);
        Intent open = next();
        assertEquals(DetailArticleActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("yourReview", open.getStringExtra("channelclicked"));
        assertEquals(1, open.getIntExtra("position", -1));
        assertEquals("ur-m102", ((ArrayList<Movie>) open.getSerializableExtra("data")).get(1).getCode());

        main.onItemClick(userReview(true));
        // With wantToOpen true the menu itself starts the movie page at position 0, so the loop
        // polls for that intent among any queued starts.
        wait(() -> {
            Intent i = next();
            return i != null && i.getIntExtra("position", -1) == 0 && "yourReview".equals(i.getStringExtra("channelclicked"));
        });
    }

    @Test
    public void pullAfterAFailedFirstLoadShowsTheGridAndOfflineStopsItsSpinner() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                new Intent().putExtra("channelObject", "{\"channels\":[]}")).setup().get();
        // A one-element array lets the lambda hand the fragment's view out, since a lambda can
        // only capture effectively final locals.
        View[] view = new View[1];
        Fresh.serversDown(() -> {
            view[0] = grid(main).getView();
            // While servers are down the first load fails and the error text must become visible.
            wait(() -> view[0].findViewById(R.id.error_text).getVisibility() == View.VISIBLE);
        });
        YourReviewFragment grid = (YourReviewFragment) main.getSupportFragmentManager().findFragmentById(R.id.container);
        SwipeRefreshLayout pull = view[0].findViewById(R.id.swipelayout);

        ConnectivityManager cm = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = cm.getActiveNetworkInfo();
        // Replaces the active network with a disconnected Wi-Fi entry; the original is kept in
        // online to be restored below.
        Shadows.shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        pull.setRefreshing(true);
        grid.onRefresh();
        // Checked without waiting: while offline, refresh must stop the spinner at once instead of
        // leaving it running.
        assertFalse(pull.isRefreshing());

        Shadows.shadowOf(cm).setActiveNetworkInfo(online);
        pull.setRefreshing(true);
        grid.onRefresh();
        // With the network restored, the pull reloads the grid; the header and the first page's
        // columns + 4 cells prove it, and the error text is hidden again.
        wait(() -> view[0].findViewById(R.id.text_header) != null && "Monsoon Letters".equals(text(view[0], R.id.text_header)));
        assertFalse(pull.isRefreshing());
        assertEquals(View.GONE, view[0].findViewById(R.id.error_text).getVisibility());
        assertEquals(KTAPP.get().numColumns + 4, ((GridView) view[0].findViewById(R.id.grid)).getCount());
    }

    @Test
    public void failedNextPageHidesItsLabelAndIsAskedForAgain() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                new Intent().putExtra("channelObject", "{\"channels\":[]}")).setup().get();
        View view = grid(main).getView();
        GridView cells = view.findViewById(R.id.grid);
        int columns = KTAPP.get().numColumns;
        wait(() -> cells.getCount() == columns + 4);

        // The next-page request is made while servers are down and 1500 ms are given for it to
        // fail.
        Fresh.serversDown(() -> {
            cells.setSelection(cells.getCount() - 1);
            Device.settle(1500);
        });
        // After the failure the load-more label is hidden and no cells were added, so the grid
        // stays at columns + 4.
        assertEquals(View.GONE, view.findViewById(R.id.loadMore).getVisibility());
        assertEquals(columns + 4, cells.getCount());

        // Once servers are back, scrolling to the end again must request the same page and grow
        // the grid to columns + 7, so a failed page does not block later requests.
        wait(() -> {
            cells.setSelection(cells.getCount() - 1);
            return cells.getCount() == columns + 7;
        });
    }

    @Test
    public void firstLoadAnsweredWhileTheScreenIsLeftEndsItsDialog() {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class,
                new Intent().putExtra("channelObject", "{\"channels\":[]}")).setup();
        View view = grid(c.get()).getView();
        // The first load opens a progress dialog that stays showing until the reply arrives.
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        // The activity is paused and stopped before Fresh.drain runs, so the first load is handled
        // while the screen is not visible.
        c.pause().stop();
        Fresh.drain(earlier);
        c.start().resume();

        wait(() -> ((GridView) view.findViewById(R.id.grid)).getCount() == KTAPP.get().numColumns + 4);
        // After resume the grid must hold the first page and the progress dialog opened before
        // leaving must be gone.
        assertFalse(progress.isShowing());
    }

    @Test
    public void reviewPageShowsArticleRatingsAndReviewsPageByPage() {
        DetailArticleActivity a = movies("ur-m101", "ur-m102").get();
        RecyclerView list = page(a, "position", 0);
        View fragment = fragment(a, "position", 0).getView();
        assertEquals("Monsoon Letters", text(fragment, R.id.newsTitle));
        assertEquals("Release Date : 2024-06-07", text(fragment, R.id.release_date));
        // Position 0 of the list is the header; its overall rating shows 4.0 once the ratings
        // load.
        wait(() -> "4.0".equals(text(row(list, 0), R.id.overralrating_text)));
        View header = row(list, 0);
        assertEquals(4.7f, ((RatingBar) header.findViewById(R.id.ratingBar_music)).getRating(), 0.01);
        assertEquals("Anitha Koshy", text(header, R.id.script));

        LinearLayout body = header.findViewById(R.id.detail_linear);
        // The article body is split into seven child views: text first, then media such as the
        // image strip at index 1 and the video entry at index 3.
        assertEquals(7, body.getChildCount());
        assertTrue(((TextView) body.getChildAt(0)).getText().toString().startsWith("A postman in a river village"));
        ((ViewGroup) body.getChildAt(1)).getChildAt(0).performClick();
        Intent viewer = next();
        assertEquals(ImageViewerActivity.class.getName(), viewer.getComponent().getClassName());
        assertEquals(1, viewer.getIntExtra("position", -1));
        assertEquals(3, ((ArrayList<?>) viewer.getSerializableExtra("photos")).size());
        body.getChildAt(3).performClick();
        Intent video = next();
        assertEquals(YouTubeActivity.class.getName(), video.getComponent().getClassName());
        assertEquals("Vx01TrlKq0A", video.getStringExtra("videoid"));
        // The backdrop tap opens the viewer as well, at photo 0.
        fragment.findViewById(R.id.backdrop).performClick();
        assertEquals(0, next().getIntExtra("position", -1));

        ListView hot = header.findViewById(R.id.hot_reviews_list);
        // The header's hot reviews list fills separately, with two entries whose scores are 43 and
        // 35.
        wait(() -> hot.getChildCount() == 2);
        assertEquals("Anu Thomas", text(hot.getChildAt(0), R.id.username_reviews));
        assertEquals("43", text(hot.getChildAt(0), R.id.user_score_review));
        assertEquals("35", text(hot.getChildAt(1), R.id.user_score_review));

        // One header plus five reviews on the first page.
        assertEquals(1 + 5, count(list));
        assertEquals("Lakshmi R", text(row(list, 1), R.id.username_reviews));
        // Reaching the last row asks for the next page; the list then holds 1 + 6, and the sixth
        // review is by Anu Thomas.
        wait(() -> row(list, count(list) - 1) != null && count(list) == 1 + 6);
        assertEquals("Anu Thomas", text(row(list, 6), R.id.username_reviews));
    }

    @Test
    public void scrollingOnAtTheEndAsksForTheNextPageOnce() {
        ActivityController<DetailArticleActivity> movie = movies("ur-m101");
        RecyclerView reviews = page(movie.get(), "position", 0);
        // Three end hits before any reply must produce just one reviews request; once answered the
        // list holds 1 + 6.
        assertEquals(1, scrollOnAtTheEnd(reviews, "/reviews?"));
        wait(() -> count(reviews) == 1 + 6);
        movie.pause().stop();

        // The same check on the comments of review position 1, reached from row 2 of ur-m102,
        // ending at 1 + 7.
        RecyclerView comments = page(pager(reviewIntent("ur-m102", 2)).get(), "pos", 1);
        assertEquals(1, scrollOnAtTheEnd(comments, "/comments?"));
        wait(() -> count(comments) == 1 + 7);
    }

    /** Scrolls to the end and on there a few times, as a finger does, before any reply; the pages asked for. */
    private static int scrollOnAtTheEnd(RecyclerView list, String path) {
        // Requests present before scrolling are ignored, so only pages asked for during these
        // scrolls are counted.
        Set<Object> before = Fresh.requests();
        for (int i = 0; i < 3; i++) {
            // A huge scroll reaches the end, and the one-pixel step back lets the next pass reach
            // the end again.
            list.scrollBy(0, 100000);
            list.scrollBy(0, -1);
        }
        int pages = 0;
        for (Object r : Fresh.requests()) {
            // Requests are counted by URL path, so other traffic made at the same time does not
            // change the result.
            if (!before.contains(r) && ((Request<?>) r).getUrl().contains(path)) pages++;
        }
        return pages;
    }

    @Test
    public void ratingAfterSignInPostsThenPutsAndReloadsAverages() {
        Fresh.signIn("Rater");
        RecyclerView list = page(movies("ur-m102").get(), "position", 0);
        wait(() -> "4.0".equals(text(row(list, 0), R.id.overralrating_text)));

        // Rates twice: 2 stars in all five bars, then 5; each pass must toast success and change
        // the shown average.
        for (int stars : new int[]{2, 5}) {
            tap(row(list, 0), R.id.bottom_panel);
            wait(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                    && ShadowDialog.getLatestDialog().findViewById(R.id.save_rating) != null);
            Dialog popup = ShadowDialog.getLatestDialog();
            // The first popup opens empty at 0; the second opens with the 2 stars saved in the
            // first pass, showing the user's rating is read back.
            assertEquals(stars == 2 ? 0f : 2f, ((RatingBar) popup.findViewById(R.id.ratingBar_overall)).getRating(), 0.01);
            for (int id : new int[]{R.id.ratingBar_overall, R.id.ratingBar_script, R.id.ratingBar_cast, R.id.ratingBar_music, R.id.ratingBar_direction}) {
                ((RatingBar) popup.findViewById(id)).setRating(stars);
            }
            expectToast(() -> tap(popup.getWindow().getDecorView(), R.id.save_rating), "Successfully posted your ratings.");
            // After saving 2 the overall average reads 3.0, and after saving 5 it reads 4.5.
            String average = stars == 2 ? "3.0" : "4.5";
            wait(() -> average.equals(text(row(list, 0), R.id.overralrating_text)));
            assertFalse(popup.isShowing());
        }
    }

    @Test
    public void writeReviewCountsCharactersAndAddsItToTheList() {
        Fresh.signIn("Writer");
        RecyclerView list = page(movies("ur-m103").get(), "position", 0);
        int before = count(list);

        Dialog d = write(list, REVIEW);
        // The counter counts down from 500: with the 81-character review it reads Character Left :
        // 419.
        assertEquals("Character Left : " + (500 - REVIEW.length()), text(d.getWindow().getDecorView(), R.id.character_left));

        // A successful post adds one row, and the new review appears at row 1, just below the
        // header.
        wait(() -> ShadowToast.showedToast("Successfully posted your review.") && count(list) == before + 1);
        assertFalse(d.isShowing());
        assertEquals("Writer", text(row(list, 1), R.id.username_reviews));
        assertEquals(REVIEW, text(row(list, 1), R.id.reviews_textview));
    }

    @Test
    public void deleteOwnReviewAfterConfirmation() {
        Fresh.signIn("Deleter");
        RecyclerView list = page(movies("ur-m103").get(), "position", 0);
        int before = count(list);
        write(list, REVIEW);
        wait(() -> count(list) == before + 1);

        // Only the signed-in user's own review, now at row 1, shows the delete button; the next
        // row hides it.
        assertEquals(View.VISIBLE, row(list, 1).findViewById(R.id.delete_review).getVisibility());
        assertEquals(View.GONE, row(list, 2).findViewById(R.id.delete_review).getVisibility());
        tap(row(list, 1), R.id.delete_review);
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertEquals("Do you want to delete the review?", text(confirm.getWindow().getDecorView(), R.id.message));
        expectToast(() -> tap(confirm.getWindow().getDecorView(), R.id.save), "Successfully deleted your review.");
        // After deletion the count returns to its earlier value and row 1 no longer belongs to the
        // deleter.
        wait(() -> count(list) == before && !"Deleter".equals(text(row(list, 1), R.id.username_reviews)));
    }

    @Test
    public void pinchZoomLocksTheListAndTextSizeCarriesAcrossPages() {
        float base = KTAPP.get().getResources().getDimension(R.dimen.detailNewsFontSize);
        // A zoom value set on the application before the page opens becomes the body text size, 4
        // px above the default dimension.
        KTAPP.get().zoomValue = base + 4;
        DetailArticleActivity a = movies("ur-m101", "ur-m102").get();
        RecyclerView list = page(a, "position", 0);
        TextView para = (TextView) ((LinearLayout) row(list, 0).findViewById(R.id.detail_linear)).getChildAt(0);
        assertEquals(base + 4, para.getTextSize(), 0.01);

        long t = SystemClock.uptimeMillis();
        // The first finger goes down, then a second pointer at index 1, which starts the pinch.
        para.dispatchTouchEvent(touch(t, MotionEvent.ACTION_DOWN, 0));
        para.dispatchTouchEvent(touch(t, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 0));
        // During the pinch the list refuses its own touch events, so scrolling does not fight the
        // zoom.
        assertFalse(list.onTouchEvent(touch(t, MotionEvent.ACTION_DOWN, 0)));
        // Eight move steps, 20 ms apart, spread the fingers from 200 px to 520 px apart, which
        // enlarges the text.
        for (int i = 1; i <= 8; i++) para.dispatchTouchEvent(touch(t + 20 * i, MotionEvent.ACTION_MOVE, i));
        float zoomed = para.getTextSize();
        assertTrue(zoomed > base + 4);
        // The new size is stored back on the application so other pages can reuse it.
        assertEquals(zoomed, KTAPP.get().zoomValue, 0.01);
        para.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, 100, 50, 0));
        // After the fingers lift, the list handles touches again.
        assertTrue(list.onTouchEvent(MotionEvent.obtain(t, t + 220, MotionEvent.ACTION_DOWN, 100, 50, 0)));

        ((ViewPager) a.findViewById(R.id.pager)).setCurrentItem(1);
        RecyclerView second = page(a, "position", 1);
        wait(() -> second != null && count(second) > 1);
        TextView other = (TextView) ((LinearLayout) row(second, 0).findViewById(R.id.detail_linear)).getChildAt(0);
        // The second movie's page, opened by paging, starts at the zoomed size from the first
        // page.
        assertEquals(zoomed, other.getTextSize(), 0.01);
    }

    /** Two fingers on a line, spread 40px further apart at each step. */
    private static MotionEvent touch(long t, int action, int step) {
        MotionEvent.PointerProperties[] props = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        MotionEvent.PointerCoords[] coords = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        for (int i = 0; i < 2; i++) {
            props[i].id = i;
            props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            // At step 0 the fingers sit at x 100 and 300; at step 8 they sit at -60 and 460.
            coords[i].x = i == 0 ? 100 - 20 * step : 300 + 20 * step;
            coords[i].y = 50;
        }
        // ACTION_DOWN carries only the first finger, so one pointer is passed; other actions pass
        // both.
        int n = action == MotionEvent.ACTION_DOWN ? 1 : 2;
        // Event time advances 20 ms per step from the shared down time t, keeping the gesture's
        // events in order.
        return MotionEvent.obtain(t, t + 20 * step, action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    @Test
    public void reviewPagerShowsScoreVotesPagesPostsAndDeletesComments() {
        Fresh.signIn("Commenter");
        Intent intent = reviewIntent("ur-m102", 2);
        assertEquals(1, intent.getIntExtra("position", -1));
        ReviewPagerActivity a = pager(intent).get();
        RecyclerView list = page(a, "pos", 1);
        View fragment = fragment(a, "pos", 1).getView();
        // Review position 1 shows score 66 and its author; row 0 of its list is the review text
        // itself.
        assertEquals("66", text(fragment, R.id.review_score));
        assertEquals("Reviewed by Meera Nair", text(fragment, R.id.release_date));
        assertTrue(text(row(list, 0), R.id.header_text).startsWith("A tense night ride"));

        tap(row(list, 0), R.id.like_review_detail);
        // Liking the review raises its up count from empty to 1.
        wait(() -> "1".equals(text(row(list, 0), R.id.upcount_review_detail)));

        assertEquals(1 + 5, count(list));
        // One header plus five comments first; reaching the end loads the rest, to 1 + 7.
        wait(() -> row(list, count(list) - 1) != null && count(list) == 1 + 7);

        tap(fragment, R.id.fab);
        Dialog composer = ShadowDialog.getLatestDialog();
        ((TextView) composer.findViewById(R.id.edittext)).setText("Going to watch it tonight.");
        expectToast(() -> tap(composer.getWindow().getDecorView(), R.id.post), "Successfully posted your comment.");
        // A posted comment appears at row 1, first below the review.
        wait(() -> "Going to watch it tonight.".equals(text(row(list, 1), R.id.comments_review_detail)));

        tap(row(list, 2), R.id.like_review_detail_comments);
        wait(() -> "1".equals(text(row(list, 2), R.id.upcount_review_detail_comments)));

        // Only the user's own comment at row 1 shows delete; row 2's is hidden.
        assertEquals(View.GONE, row(list, 2).findViewById(R.id.delete_comment_review_details).getVisibility());
        tap(row(list, 1), R.id.delete_comment_review_details);
        expectToast(() -> ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick(),
                "Successfully deleted your comment.");
        // After confirmation the posted comment is gone and row 1 again holds the earlier first
        // comment.
        wait(() -> text(row(list, 1), R.id.comments_review_detail).startsWith("The night ghat shots"));

        tap(fragment, R.id.ic_action_share);
        Intent share = next();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The shared text starts with the movie title, Review:, a blank line and the review text.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith("Ember Road Review:\n\nA tense night ride"));
        tap(fragment, R.id.ic_action_back);
        assertTrue(a.isFinishing());
    }

    @Test
    public void aReviewWithoutItsUserNameStillGetsItsPage() {
        Intent intent = new Intent(KTAPP.get(), ReviewPagerActivity.class).putExtra("position", 0)
                .putExtra("titletext", "Ember Road").putExtra("allowComment", true)
                .putExtra("data", "[{\"review_id\":8,\"content\":\"No name given.\"},{\"review_id\":9,\"user_name\":\"Anu Thomas\"}]");
        ReviewPagerActivity a = pager(intent).get();

        assertEquals("No name given.", text(row(page(a, "pos", 0), 0), R.id.header_text));
        // With no user name the byline is left empty instead of failing to open the page.
        assertEquals("", text(fragment(a, "pos", 0).getView(), R.id.release_date));
    }

    @Test
    public void aRecycledCommentRowVotesOnlyOnItsOwnComment() {
        Fresh.signIn("Recycler");
        RecyclerView list = page(pager(reviewIntent("ur-m102", 2)).get(), "pos", 1);
        // The expected count after disliking is read from the row first and raised by one.
        String down = String.valueOf(Integer.parseInt(text(row(list, 1), R.id.downcount_review_detail_comments)) + 1);
        tap(row(list, 1), R.id.dislike_review_detail_comments);
        wait(() -> down.equals(text(row(list, 1), R.id.downcount_review_detail_comments)));
        wait(() -> row(list, count(list) - 1) != null && count(list) == 1 + 7);
        ArrayList<String> counts = new ArrayList<>();
        // Snapshot of every comment's down count once all comments are loaded.
        for (int p = 1; p < count(list); p++) counts.add(text(row(list, p), R.id.downcount_review_detail_comments));

        row(list, 1).findViewById(R.id.dislike_review_detail_comments).performClick();
        // A second dislike on the same row must leave every count, including its own, as recorded.
        Device.settleQuiet(300);

        for (int p = 1; p < count(list); p++) assertEquals(counts.get(p - 1), text(row(list, p), R.id.downcount_review_detail_comments));
    }

    @Test
    public void reportingReviewAndCommentTwiceGets409() {
        Fresh.signIn("Reporter");
        Intent intent = reviewIntent("ur-m102", 2);
        // Two pagers for the same review: the stale one is opened and paused first, so its rows
        // keep the report icons after the fresh one reports.
        ActivityController<ReviewPagerActivity> stale = pager(intent).pause();
        ActivityController<ReviewPagerActivity> fresh = pager(intent);
        RecyclerView list = page(fresh.get(), "pos", 1);

        report(row(list, 0).findViewById(R.id.report_spam_review), "Successfully posted as spam.");
        // A successful report hides the review's report icon.
        wait(() -> row(list, 0).findViewById(R.id.report_spam_review).getVisibility() == View.GONE);
        report(row(list, 1).findViewById(R.id.report_spam_review_detail), "Successfully posted as spam.");
        wait(() -> row(list, 1).findViewById(R.id.report_spam_review_detail).getVisibility() == View.GONE);

        fresh.pause();
        stale.resume();
        RecyclerView old = page(stale.get(), "pos", 1);
        // The stale pager still shows both icons; reporting again from it brings the
        // already-reported messages for the review and for the comment.
        report(row(old, 0).findViewById(R.id.report_spam_review), "This review has already been reported as spam by you.");
        report(row(old, 1).findViewById(R.id.report_spam_review_detail), "This comment has already been reported as spam by you.");
    }

    @Test
    public void reviewUnderFiftyCharactersIsRefused() {
        Fresh.signIn("Brief");
        RecyclerView list = page(movies("ur-m103").get(), "position", 0);
        int before = count(list);

        Dialog d = write(list, "Too short to count.");

        // The 19-character text is refused with a toast that states its length, and the dialog
        // stays open.
        wait(() -> ShadowToast.showedToast("Please enter minimum 50 characters in your review. Now you have entered only 19 characters."));
        assertTrue(d.isShowing());
        Device.settle(300);
        // A pause is given for any late post; the list must keep its earlier count.
        assertEquals(before, count(list));
    }

    @Test
    public void secondReviewOfTheSameMovieGets409() {
        Fresh.signIn("Twice");
        RecyclerView list = page(movies("ur-m103").get(), "position", 0);
        write(list, REVIEW);
        wait(() -> ShadowToast.showedToast("Successfully posted your review."));

        // A second, longer review by the same user on the same movie is refused with a message.
        write(list, REVIEW + " Seen it again.");

        wait(() -> ShadowToast.showedToast("You cannot post more than one review for a movie."));
    }

    @Test
    public void reviewPostedWithTheServerOutOfReachSaysItFailed() throws Exception {
        Fresh.signIn("Unheard");
        RecyclerView list = page(movies("ur-m103").get(), "position", 0);

        Fresh.serversDown(() -> {
            write(list, REVIEW);
            // With servers down the post fails and the user is told so.
            wait(() -> ShadowToast.showedToast("Unable to post reviews."));
        });
    }

    @Test
    public void signedOutWriterIsAskedToSignInThenPosted() {
        // No signed-in user, so posting must first ask for a sign-in.
        KTAPP.get().setUser(null);
        DetailArticleActivity a = movies("ur-m103").get();
        RecyclerView list = page(a, "position", 0);

        write(list, REVIEW);

        Dialog login = ShadowDialog.getLatestDialog();
        assertTrue(login.isShowing());
        tap(login.getWindow().getDecorView(), R.id.login);
        Intent intent = next();
        assertEquals(WebViewLogin.class.getName(), intent.getComponent().getClassName());
        // The login screen is told which action to resume once it returns.
        assertEquals("postReview", intent.getStringExtra("funtioname"));

        Fresh.signIn("Late");
        // The result is delivered to the fragment by hand after signing in, and the pending review
        // must then post and appear at row 1.
        fragment(a, "position", 0).onActivityResult(1, Activity.RESULT_OK, new Intent(intent));
        wait(() -> ShadowToast.showedToast("Successfully posted your review.") && "Late".equals(text(row(list, 1), R.id.username_reviews)));
    }
}
