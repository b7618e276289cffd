/*
 * Robolectric tests that drive the article screens through their views and the intents those views
 * start. open builds the Intent a channel grid would send to DetailArticleActivity, and start
 * waits until the requested page's loading background is gone. Each test then reads views, clicks
 * them and checks the started intent or a later screen built from it. Every controller is kept in
 * screens, so tearDown can pause, stop and destroy it after handing Fresh.drain the set that
 * Fresh.session returned in setUp. Ratings and comment counts are also read or written directly
 * over HTTP with id tokens from Identity, so the screens can be compared with the server's own
 * answers.
 */
package com.renvofen.malayalamtalkies;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.google.gson.Gson;
import com.renvofen.malayalamtalkies.model.Movie;
import com.renvofen.malayalamtalkies.model.RelatedArticle;
import com.renvofen.malayalamtalkies.model.User;
import com.renvofen.malayalamtalkies.util.Utils;
import com.renvofen.malayalamtalkies.view.DetailArticleActivity;
import com.renvofen.malayalamtalkies.view.ImageViewerActivity;
import com.renvofen.malayalamtalkies.view.PlayerVideoActivity;
import com.renvofen.malayalamtalkies.view.RelatedArticleActivity;
import com.renvofen.malayalamtalkies.view.SpecialPromoActivity;
import com.renvofen.malayalamtalkies.view.WebViewLogin;
import com.renvofen.malayalamtalkies.view.YouTubeActivity;
import com.renvofen.malayalamtalkies.view.customview.TextViewLinkHandler;
import com.renvofen.malayalamtalkies.view.fragment.ImageViewerSlideFragment;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Scanner;
import java.util.Set;
import java.util.function.BooleanSupplier;

import standin.Device;
import standin.Identity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

/** Articles: the pager, text size, photos, videos, related articles, links, ratings and sign-in, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class ArticlesTest {

    /**
     * Base address of the article JSON. Callers append an article code and the articleandroid.json
     * suffix.
     */
    private static final String ARTICLES = "http://feeds.example/content/mm/ml/articles/";
    /**
     * Ratings endpoint that tests post to directly, as another user or as the signed-in one.
     */
    private static final String RATINGS = "https://ireact.news-portal.example/ratings";

    /**
     * Every controller a test builds; tearDown shuts each one down.
     */
    private final List<ActivityController<?>> screens = new ArrayList<>();
    /**
     * Whatever Fresh.session returns, given back to Fresh.drain after the test.
     */
    private Set<Object> earlier;

    @Before
    public void setUp() throws Exception {
        earlier = Fresh.session();
    }

    @After
    public void tearDown() {
        Fresh.drain(earlier);
        for (ActivityController<?> screen : screens) screen.pause().stop().destroy();
    }

    /** The pager as a channel's grid opens it on the article at position. */
    private DetailArticleActivity open(String channel, int position, String... codes) {
        ArrayList<Movie> movies = new ArrayList<>();
        for (String code : codes) {
            movies.add(new Gson().fromJson("{\"code\":\"" + code + "\",\"articleUrl\":\"" + ARTICLES + code + ".articleandroid.json\"}", Movie.class));
        }
        Intent intent = new Intent(KTAPP.get(), DetailArticleActivity.class)
                .putExtra("data", movies).putExtra("channelclicked", channel).putExtra("position", position);
        return (DetailArticleActivity) start(Robolectric.buildActivity(DetailArticleActivity.class, intent), position);
    }

    private Activity start(ActivityController<? extends FragmentActivity> screen, int position) {
        screens.add(screen.setup());
        // The page is looked up again on every poll, because its fragment and view appear only
        // after setup. It counts as loaded once its R.id.bg view is GONE.
        wait(() -> page(screen.get(), position) != null && page(screen.get(), position).findViewById(R.id.bg).getVisibility() == View.GONE);
        return screen.get();
    }

    private static View page(FragmentActivity a, int position) {
        for (Fragment f : a.getSupportFragmentManager().getFragments()) {
            // Article pagers store a fragment's index under "position", while the photo viewer's
            // fragments use ImageViewerSlideFragment.ARG_PAGE. The first fragment with that index
            // and a view wins; otherwise null.
            String key = f instanceof ImageViewerSlideFragment ? ImageViewerSlideFragment.ARG_PAGE : "position";
            if (f.getArguments().getInt(key) == position && f.getView() != null) return f.getView();
        }
        return null;
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    private static List<View> body(View page) {
        // The article body's pieces, in the order they appear on the page.
        ViewGroup body = page.findViewById(R.id.detail_linear);
        List<View> out = new ArrayList<>();
        for (int i = 0; i < body.getChildCount(); i++) out.add(body.getChildAt(i));
        return out;
    }

    /** What each piece of the body is: "p" a paragraph, "related" the related row, else the photo's or tile's caption. */
    private static List<String> pieces(View page) {
        List<String> out = new ArrayList<>();
        for (View v : body(page)) {
            if (v instanceof TextView) out.add("p");
            else if (v.findViewById(R.id.tv_related_item1) != null) out.add("related");
            else for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                if (((ViewGroup) v).getChildAt(i) instanceof TextView) out.add(((TextView) ((ViewGroup) v).getChildAt(i)).getText().toString());
            }
        }
        return out;
    }

    private static Intent started(Activity a) {
        // Waits for an intent, then pops it, so successive calls return successively started
        // intents.
        wait(() -> Shadows.shadowOf(a).peekNextStartedActivity() != null);
        return Shadows.shadowOf(a).getNextStartedActivity();
    }

    private static void wait(BooleanSupplier done) {
        // Fails the test whenever Device.settle returns false.
        assertTrue(Device.settle(done));
    }

    private static void touch(View v, float x, float y) {
        long t = SystemClock.uptimeMillis();
        // A press and release at the same point 50 ms apart, in the view's own coordinates.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** Two fingers on the view, moving apart from one span to the other. */
    private static void pinch(View v, float from, float to) {
        long t = SystemClock.uptimeMillis();
        // Pointer index 1 shifted into place, combined with POINTER_DOWN and POINTER_UP for the
        // second finger.
        int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        v.dispatchTouchEvent(fingers(t, t, MotionEvent.ACTION_DOWN, 1, from));
        v.dispatchTouchEvent(fingers(t, t, MotionEvent.ACTION_POINTER_DOWN | second, 2, from));
        // Four equal steps; for example, 400 to 480 passes spans 420, 440, 460 and 480.
        for (int i = 1; i <= 4; i++) v.dispatchTouchEvent(fingers(t, t + 20 * i, MotionEvent.ACTION_MOVE, 2, from + (to - from) * i / 4));
        v.dispatchTouchEvent(fingers(t, t + 100, MotionEvent.ACTION_POINTER_UP | second, 2, to));
        v.dispatchTouchEvent(fingers(t, t + 100, MotionEvent.ACTION_UP, 1, to));
    }

    private static MotionEvent fingers(long down, long time, int action, int count, float span) {
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            // Fingers sit symmetrically around x = 250, so their distance equals span; span 400
            // puts them at 50 and 450. With a count of 1, only the left finger exists.
            coords[i].x = 250 + (i == 0 ? -span : span) / 2;
            coords[i].y = 10;
        }
        return MotionEvent.obtain(down, time, action, count, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    private static String http(String method, String url, String bearer, String form) throws Exception {
        // Sends a bearer header even when bearer is empty. When form is given, it is sent as the
        // URL-encoded body. The whole reply is returned in one token because the \A delimiter
        // matches only at the start. An error status makes getInputStream throw, which fails the
        // test.
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setRequestMethod(method);
        c.setRequestProperty("Authorization", "Bearer " + bearer);
        if (form != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = c.getOutputStream()) {
                out.write(form.getBytes(StandardCharsets.UTF_8));
            }
        }
        try (Scanner in = new Scanner(c.getInputStream(), "UTF-8")) {
            return in.useDelimiter("\\A").next();
        }
    }

    private static String rating(String movieUrl, int stars) {
        // Every category gets the same stars; for example, 3 gives overall_rating=3 and four more
        // ratings of 3.
        String s = String.valueOf(stars);
        return "movie_url=" + movieUrl + "&overall_rating=" + s + "&script_rating=" + s + "&cast_rating=" + s + "&music_rating=" + s + "&direction_rating=" + s;
    }

    private static User signInAs(String sub) {
        // Builds a User with a new id token from Identity, refresh token "none", expires_in
        // 3600000, and a login time of now. The user becomes KTAPP's current user without going
        // through any sign-in screen.
        String json = "{\"sub\":\"" + sub + "\",\"id_token\":\"" + Identity.idToken(sub, sub, 3600)
                + "\",\"refresh_token\":\"none\",\"expires_in\":3600000,\"loginTime\":" + System.currentTimeMillis() + "}";
        User user = new Gson().fromJson(json, User.class);
        KTAPP.get().setUser(user);
        return user;
    }

    private static Dialog dialogWith(int id) {
        // Waits for the newest showing dialog that holds id. The id is how callers tell the login
        // dialog (R.id.login) from the rating dialog (R.id.save_rating).
        wait(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(id) != null);
        return ShadowDialog.getLatestDialog();
    }

    private static float stars(Dialog d, int id) {
        return ((RatingBar) d.findViewById(id)).getRating();
    }

    @Test
    public void pagerShowsTheArticleAndSwipesSharesAndGoesBack() throws Exception {
        DetailArticleActivity a = open("Cinema News", 1, "news-01", "news-02", "news-03");
        View page = page(a, 1);
        String title = "Anitha Koshy announces her next film, set in the high ranges";

        assertEquals(title, text(page, R.id.newstitle));
        assertEquals("Film Desk", text(page, R.id.author));
        assertEquals("June 14, 2024 12:07 IST", text(page, R.id.newsdate));
        assertEquals("2 of 3", text(page, R.id.view_pager_count));
        assertEquals("3", text(page, R.id.imageCount));
        page.findViewById(R.id.info_button).performClick();
        assertEquals(View.VISIBLE, page.findViewById(R.id.infoTextView).getVisibility());
        assertEquals("File photo", text(page, R.id.infoTextView));
        assertEquals(java.util.Arrays.asList("p", "The tea estates where the film will be shot", "p",
                "The Tea Estate: music launch highlights", "related", "p", "Anitha Koshy at the announcement"), pieces(page));
        // Asks the server directly, keyed by Utils.getHash of the title, for the count the page is
        // expected to show.
        String count = new JSONObject(http("GET", "https://ireact.news-portal.example/ccount?type=article&news_url=" + Utils.getHash(title), "", null)).getString("total_comments");
        wait(() -> page.findViewById(R.id.ic_action_comment).getVisibility() == View.VISIBLE);
        assertEquals(count, text(page, R.id.ic_action_comment));
        assertEquals(View.GONE, a.findViewById(R.id.ad_view).getVisibility());

        ((ViewPager) a.findViewById(R.id.pager)).setCurrentItem(2);
        // Moves to the third article and waits for its page; page still refers to the second
        // article's view.
        wait(() -> page(a, 2) != null && text(page(a, 2), R.id.newstitle).startsWith("Ember Road trailer"));

        page.findViewById(R.id.ic_action_share).performClick();
        Intent share = started(a);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("http://www.cinemaportal.example/articles/news-02.html"));
        page.findViewById(R.id.ic_action_back).performClick();
        // Back on a page finishes the whole pager activity.
        assertTrue(a.isFinishing());
    }

    @Test
    public void textSizeFromSettingsAppliesToEveryPage() {
        KTAPP.get().zoomValue = 50f;
        DetailArticleActivity a = open("Cinema News", 0, "news-01", "news-02");
        wait(() -> page(a, 1) != null && !body(page(a, 1)).isEmpty());
        KTAPP.get().zoomValue = 40f;

        ((ViewPager) a.findViewById(R.id.pager)).setCurrentItem(1);

        assertEquals(50f, ((TextView) body(page(a, 0)).get(0)).getTextSize(), 0.01);
        for (View v : body(page(a, 1))) {
            if (v instanceof TextView) assertEquals(40f, ((TextView) v).getTextSize(), 0.01);
        }
    }

    @Test
    public void pinchOnTheTextResizesEveryParagraph() {
        DetailArticleActivity a = open("Cinema News", 0, "news-01");
        List<View> body = body(page(a, 0));
        float before = ((TextView) body.get(0)).getTextSize();

        pinch(body.get(0), 400, 480);

        float after = ((TextView) body.get(0)).getTextSize();
        assertTrue(after > before);
        assertEquals(after, KTAPP.get().zoomValue, 0.01);
        for (View v : body) {
            if (v instanceof TextView) assertEquals(after, ((TextView) v).getTextSize(), 0.01);
        }
    }

    @Test
    public void headerOrInlinePhotoOpensTheViewerAtThatPhoto() {
        DetailArticleActivity a = open("Cinema News", 0, "news-02");
        View page = page(a, 0);

        page.findViewById(R.id.session_photo).performClick();
        assertEquals(0, started(a).getIntExtra("position", -1));
        List<View> body = body(page);
        ((ViewGroup) body.get(body.size() - 1)).getChildAt(0).performClick();
        Intent viewer = started(a);
        assertEquals(ImageViewerActivity.class.getName(), viewer.getComponent().getClassName());
        assertEquals(2, viewer.getIntExtra("position", -1));

        ActivityController<ImageViewerActivity> screen = Robolectric.buildActivity(ImageViewerActivity.class, viewer).setup();
        screens.add(screen);
        ImageViewerActivity v = screen.get();
        ViewPager pager = v.findViewById(R.id.pager);
        assertEquals(3, pager.getAdapter().getCount());
        View photo = page(v, 2);
        assertEquals("Anitha Koshy at the announcement", text(photo, R.id.main_image_title));
        View image = photo.findViewById(R.id.iv_thumb);
        touch(image, image.getWidth() / 2f, image.getHeight() / 2f);
        wait(() -> photo.findViewById(R.id.descPanelScroll).getVisibility() == View.GONE);
    }

    @Test
    public void photoPausedWhileLoadingShowsOnResume() {
        DetailArticleActivity a = open("Cinema News", 0, "news-02");
        page(a, 0).findViewById(R.id.session_photo).performClick();
        ActivityController<ImageViewerActivity> screen = Robolectric.buildActivity(ImageViewerActivity.class, started(a)).setup();
        screens.add(screen);

        screen.pause();
        Device.settle(500);
        screen.resume();

        wait(() -> page(screen.get(), 0).findViewById(R.id.progressBar).getVisibility() == View.GONE);
    }

    @Test
    public void playButtonResolvesTheStreamAndYouTubeTileOpensItsVideo() {
        DetailArticleActivity a = open("Cinema News", 0, "news-03");
        View page = page(a, 0);

        page.findViewById(R.id.play_button).performClick();
        Intent player = started(a);
        assertEquals(PlayerVideoActivity.class.getName(), player.getComponent().getClassName());
        assertTrue(player.getStringExtra("url").startsWith("http://media.videonews.example/clips/news-03/master.m3u8?"));

        body(page).get(1).performClick();
        Intent youtube = started(a);
        assertEquals(YouTubeActivity.class.getName(), youtube.getComponent().getClassName());
        assertEquals("Vg01ClipAb9", youtube.getStringExtra("videoid"));
    }

    @Test
    public void relatedTitleOpensRelatedPagerWhoseTitlesOpenTheNext() {
        DetailArticleActivity a = open("Cinema News", 0, "news-02");
        View row = body(page(a, 0)).get(4);
        assertEquals("Film society festival opens in Riverside with forty screenings", text(row, R.id.tv_related_item2));

        row.findViewById(R.id.tv_related_item2).performClick();
        Intent related = started(a);
        assertEquals(1, related.getIntExtra("position", -1));
        ActivityController<RelatedArticleActivity> screen = Robolectric.buildActivity(RelatedArticleActivity.class, related);
        RelatedArticleActivity r = (RelatedArticleActivity) start(screen, 1);
        View page = page(r, 1);
        assertEquals("Film society festival opens in Riverside with forty screenings", text(page, R.id.newstitle));
        assertEquals("2 of 3", text(page, R.id.view_pager_count));

        View next = body(page).get(body(page).size() - 2);
        next.findViewById(R.id.tv_related_item1).performClick();
        assertEquals(RelatedArticleActivity.class.getName(), started(r).getComponent().getClassName());
        assertTrue(r.isFinishing());
    }

    /** Taps the first link in the last paragraph of the pager's first page; returns the intent it starts. */
    private static Intent tapLastLink(FragmentActivity a) {
        List<View> body = body(page(a, 0));
        TextView paragraph = (TextView) body.get(body.size() - 1);
        // Calls the movement method's onLinkClick with the first URLSpan's URL instead of
        // simulating a touch on the text. The paragraph must hold at least one link, or indexing
        // [0] throws.
        URLSpan link = ((Spanned) paragraph.getText()).getSpans(0, paragraph.length(), URLSpan.class)[0];
        ((TextViewLinkHandler) paragraph.getMovementMethod()).onLinkClick(link.getURL());
        return started(a);
    }

    @Test
    public void linkInTheBodyOpensSpecialPromo() {
        Intent promo = tapLastLink(open("Cinema News", 0, "news-04"));
        assertEquals(SpecialPromoActivity.class.getName(), promo.getComponent().getClassName());
        // Besides the url extra, the links extra is only checked to contain a known phrase.
        assertEquals("http://www.cinemaportal.example/promo/summer-festival.html", promo.getStringExtra("url"));
        assertTrue(promo.getStringExtra("links").contains("festival page"));
    }

    /** An article whose answer has no links object: a link in its text opens from either pager. */
    @Test
    public void linkInAnArticleWithoutLinksOpensSpecialPromo() {
        ArrayList<RelatedArticle> related = new ArrayList<>();
        related.add(new Gson().fromJson("{\"relatedArticleUrl\":\"" + ARTICLES + "interviews-05.articleandroid.json\"}", RelatedArticle.class));
        Intent intent = new Intent(KTAPP.get(), RelatedArticleActivity.class)
                .putExtra("data", related).putExtra("channelclicked", "Interviews").putExtra("position", 0);
        // The same article is opened once in the channel pager and once as a related article, and
        // both must route the link identically.
        Activity[] pagers = {open("Interviews", 0, "interviews-05"), start(Robolectric.buildActivity(RelatedArticleActivity.class, intent), 0)};
        for (Activity a : pagers) {
            Intent promo = tapLastLink((FragmentActivity) a);
            assertEquals(SpecialPromoActivity.class.getName(), promo.getComponent().getClassName());
            assertEquals("http://www.cinemaportal.example/movies/rain-over-riverside.html", promo.getStringExtra("url"));
        }
    }

    @Test
    public void ratingsShowAveragesAndSaveTheUsersOwnThenChangeIt() throws Exception {
        String movie = Utils.getHash("Review: Salt and Silver is honest but uneven");
        // The nanoTime suffix gives each run new user ids, so neither user starts with a rating of
        // their own.
        String other = "u-other-" + System.nanoTime();
        http("POST", RATINGS, Identity.idToken(other, other, 60), rating(movie, 2));
        signInAs("u-rater-" + System.nanoTime());
        DetailArticleActivity a = open("Reviews", 0, "reviews-03");
        View page = page(a, 0);
        wait(() -> text(page, R.id.overralrating_text).equals("2.0"));
        assertEquals("Click here to rate", text(page, R.id.rating_text));

        page.findViewById(R.id.bottom_panel).performClick();
        Dialog dialog = dialogWith(R.id.save_rating);
        assertEquals(0f, stars(dialog, R.id.ratingBar_overall), 0);
        ((RatingBar) dialog.findViewById(R.id.ratingBar_overall)).setRating(4);
        ((RatingBar) dialog.findViewById(R.id.ratingBar_music)).setRating(5);
        dialog.findViewById(R.id.save_rating).performClick();
        wait(() -> text(page, R.id.overralrating_text).equals("3.0"));
        assertTrue(ShadowToast.showedToast("Successfully posted your ratings."));
        assertEquals(3.5f, ((RatingBar) page.findViewById(R.id.ratingBar_music)).getRating(), 0.01);
        assertFalse(dialog.isShowing());

        page.findViewById(R.id.bottom_panel).performClick();
        Dialog mine = dialogWith(R.id.save_rating);
        assertNotEquals(dialog, mine);
        assertEquals(4f, stars(mine, R.id.ratingBar_overall), 0);
        ((RatingBar) mine.findViewById(R.id.ratingBar_overall)).setRating(5);
        mine.findViewById(R.id.save_rating).performClick();
        wait(() -> text(page, R.id.overralrating_text).equals("3.5"));
    }

    @Test
    public void failedRatingPostShowsItsMessage() throws Exception {
        // While the dialog is open, the same user's rating is posted directly. When the dialog
        // saves, that user already has a rating the dialog did not know of, and the failure toast
        // must show and the dialog close.
        User user = signInAs("u-twice-" + System.nanoTime());
        DetailArticleActivity a = open("Reviews", 0, "reviews-04");
        View page = page(a, 0);
        page.findViewById(R.id.bottom_panel).performClick();
        Dialog dialog = dialogWith(R.id.save_rating);
        http("POST", RATINGS, user.getId_token(), rating(Utils.getHash("Review: The Ferryman's Daughter is a joyful ride"), 3));

        dialog.findViewById(R.id.save_rating).performClick();

        wait(() -> ShadowToast.showedToast("Unable to post your ratings."));
        assertFalse(dialog.isShowing());
    }

    /** Signed out, the panel asks to sign in; WebViewLogin follows the sign-in page to its redirect and the dialog opens with the user's rating. */
    @Test
    public void signedOutSignsInThroughWebViewLoginThenRates() throws Exception {
        // The rating is posted under the same sub that the sign-in flow ends with, so after
        // signing in the rating dialog must show 3 stars.
        http("POST", RATINGS, Identity.idToken("u-anu", "Anu Thomas", 60),
                rating(Utils.getHash("Review: Kite Season soars on the strength of its young cast"), 3));
        DetailArticleActivity a = open("Reviews", 0, "reviews-05");
        page(a, 0).findViewById(R.id.bottom_panel).performClick();
        Dialog login = dialogWith(R.id.login);

        login.findViewById(R.id.login).performClick();
        // The login button starts WebViewLogin for a result. The test runs that screen itself and
        // hands its result back with receiveResult.
        ShadowActivity.IntentForResult request = Shadows.shadowOf(a).getNextStartedActivityForResult();
        Intent result = signIn(request.intent);

        assertEquals("u-anu", KTAPP.get().getCurrentUser().getSub());
        // Signing in also saves the user under userDetail in the USER_DETAILS preferences.
        assertTrue(a.getSharedPreferences(WebViewLogin.USER_DETAILS, Context.MODE_PRIVATE).getString("userDetail", "").contains("u-anu"));
        Shadows.shadowOf(a).receiveResult(request.intent, Activity.RESULT_OK, result);
        assertEquals(3f, stars(dialogWith(R.id.save_rating), R.id.ratingBar_overall), 0);
    }

    /** Each sign-in sends a nonce of its own, which the id token must bring back. */
    @Test
    public void eachSignInSendsItsOwnNonce() {
        assertNotEquals(nonce(loginScreen()), nonce(loginScreen()));
    }

    /** An id token in base64url, as the standard writes it (here with "_" in its payload), signs the user in. */
    @Test
    public void base64UrlIdTokenSignsIn() throws Exception {
        WebViewLogin login = loginScreen();
        // The payload carries this screen's own nonce, which the eachSignInSendsItsOwnNonce test
        // says an id token must bring back.
        String payload = java.util.Base64.getUrlEncoder().withoutPadding().encodeToString(
                ("{\"sub\":\"u-anu\",\"name\":\"Anu ???\",\"nonce\":\"" + nonce(login) + "\"}").getBytes(StandardCharsets.UTF_8));

        // The token has three dot-separated parts, the last one empty.
        tokenReply(new JSONObject().put("id_token", "e30." + payload + ".").put("access_token", "a").put("refresh_token", "r").put("expires_in", 3600));

        assertEquals(Activity.RESULT_OK, Shadows.shadowOf(login).getResultCode());
        assertEquals("u-anu", KTAPP.get().getCurrentUser().getSub());
    }

    /** A token reply that cannot be read (here one without a refresh token) ends the sign-in with a message. */
    @Test
    public void unreadableTokenReplyEndsTheSignInWithAMessage() throws Exception {
        WebViewLogin login = loginScreen();

        // The id token is valid and carries the right nonce; only refresh_token is missing from
        // the reply.
        tokenReply(new JSONObject().put("id_token", Identity.idToken("u-anu", "Anu Thomas", 60, nonce(login))).put("access_token", "a").put("expires_in", 3600));

        assertTrue(login.isFinishing());
        assertTrue(ShadowToast.showedToast("There is a problem while logging in"));
    }

    /** An id token past expires_in is refreshed first, and the call goes on with the new one. */
    @Test
    public void expiredIdTokenIsRefreshedAndTheCallGoesOn() throws Exception {
        // A plain WebViewLogin intent, run through the server's redirect, gives a real refresh
        // token. Backdating loginTime by two lifetimes makes the id token expired.
        signIn(new Intent(KTAPP.get(), WebViewLogin.class));
        User user = KTAPP.get().getCurrentUser();
        String before = user.getRefresh_token();
        user.setLoginTime(System.currentTimeMillis() - 2 * user.getExpires_in());
        DetailArticleActivity a = open("Reviews", 0, "reviews-06");

        page(a, 0).findViewById(R.id.bottom_panel).performClick();

        dialogWith(R.id.save_rating);
        // Opening the panel must refresh first: the refresh token changes and loginTime falls back
        // within expires_in, and the dialog still opens.
        assertNotEquals(before, user.getRefresh_token());
        assertTrue(System.currentTimeMillis() - user.getLoginTime() < user.getExpires_in());
    }

    /** A refresh that the server refuses (a refresh token it never issued) still answers the call: the rating dialog opens empty. */
    @Test
    public void refusedRefreshStillAnswersTheCall() {
        // signInAs gives refresh token "none". Backdating forces a refresh that the server
        // refuses, and the dialog must open anyway, empty because this new user has no rating.
        User user = signInAs("u-revoked-" + System.nanoTime());
        user.setLoginTime(System.currentTimeMillis() - 2 * user.getExpires_in());
        DetailArticleActivity a = open("Reviews", 0, "reviews-09");

        page(a, 0).findViewById(R.id.bottom_panel).performClick();

        assertEquals(0f, stars(dialogWith(R.id.save_rating), R.id.ratingBar_overall), 0);
    }

    /** Signed out, a post that the server refuses (401) comes back failed. */
    @Test
    public void signedOutRefusedPostComesBackFailed() {
        HashMap<String, Object> data = new HashMap<>();
        // postComments writes its outcome into this same map under "result", which the test polls
        // for "failed".
        data.put("tag", "tokenTest");
        data.put("url", "https://api.example/comments");
        data.put("params", new HashMap<String, String>());
        // Clears any user left by earlier tests so the post goes out signed out.
        KTAPP.get().setUser(null);

        KTAPP.get().postComments(data);

        wait(() -> "failed".equals(data.get("result")));
    }

    /** A sign-in screen as the login buttons open it. */
    private WebViewLogin loginScreen() {
        ActivityController<WebViewLogin> screen = Robolectric.buildActivity(WebViewLogin.class, new Intent(KTAPP.get(), WebViewLogin.class)).setup();
        screens.add(screen);
        return screen.get();
    }

    private static String nonce(WebViewLogin login) {
        // The nonce query parameter of the address the sign-in WebView last loaded; trim drops
        // surrounding whitespace before parsing.
        return Uri.parse(Shadows.shadowOf((WebView) login.findViewById(R.id.webView)).getLastLoadedUrl().trim()).getQueryParameter("nonce");
    }

    /** The token endpoint's reply as KTAPP.getToken posts it to the sign-in screen. */
    private static void tokenReply(JSONObject reply) {
        HashMap<String, Object> map = new HashMap<>();
        // Same map shape as the token call's reply: a tag, a result and the JSON under data.
        map.put("tag", "WebViewLogin");
        map.put("result", "success");
        map.put("data", reply);
        KTAPP.getBus().post(map);
    }

    /** WebViewLogin as a browser runs it: the sign-in page's redirect goes to its WebViewClient; returns the result it sets. */
    private Intent signIn(Intent intent) throws Exception {
        ActivityController<WebViewLogin> screen = Robolectric.buildActivity(WebViewLogin.class, intent).setup();
        screens.add(screen);
        WebView web = screen.get().findViewById(R.id.webView);
        HttpURLConnection page = (HttpURLConnection) new URL(Shadows.shadowOf(web).getLastLoadedUrl().trim()).openConnection();
        // Redirects are not followed, so the 302's Location can be handed to the WebViewClient as
        // a WebView would hand it.
        page.setInstanceFollowRedirects(false);
        assertEquals(302, page.getResponseCode());
        Shadows.shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, page.getHeaderField("Location"));
        // The screen finishes once it has handled the redirect; its result code and intent are
        // read only after that.
        wait(() -> screen.get().isFinishing());
        assertEquals(Activity.RESULT_OK, Shadows.shadowOf(screen.get()).getResultCode());
        return Shadows.shadowOf(screen.get()).getResultIntent();
    }
}
