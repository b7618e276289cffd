/*
 * Drives CommentActivity and its replies panel through Robolectric against the server that
 * Fresh.session connects to, checking paging, posting, voting, deleting and spam reports. Each
 * test starts from Fresh.session (new database and bus, a stored API key, a snapshot of queued
 * requests) and ends with Fresh.drain, which waits until no request of its own is left in the
 * shared Volley queue. Most checks wait on asynchronous answers with Device.settle through wait.
 * Rows are reached by scrolling the list and idling the main looper so they are laid out. Dialogs
 * are found as the latest one Robolectric's shadows recorded, so helpers must run right after the
 * action that opens them.
 */
package com.renvofen.malayalamtalkies;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.renvofen.malayalamtalkies.model.Comment;
import com.renvofen.malayalamtalkies.model.Movie;
import com.renvofen.malayalamtalkies.util.Utils;
import com.renvofen.malayalamtalkies.view.CommentActivity;
import com.renvofen.malayalamtalkies.view.DetailArticleActivity;
import com.renvofen.malayalamtalkies.view.WebViewLogin;
import com.renvofen.malayalamtalkies.view.slidemenu.SlidingMenu;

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
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Set;
import java.util.function.BooleanSupplier;

import standin.Device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** The comments screen with its replies panel, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class CommentsTest {

    /**
     * A thread that already holds comments; tests read its counts from the screen instead of
     * fixing them.
     */
    private static final String TITLE = "Anitha Koshy announces her next film, set in the high ranges";
    private static final String ARTICLE = "http://feeds.example/content/mm/ml/articles/news-02.articleandroid.json";

    /**
     * The requests already queued when this test began; drain waits until the queue holds no
     * others.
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

    /** The screen as an article's comment badge (openDialog: its write button) opens it, once its first load is in. */
    private static ActivityController<CommentActivity> open(String title, boolean openDialog) {
        // newsUrl is the title's hash, so a new title from fresh() names a thread with no
        // comments.
        Intent intent = new Intent(KTAPP.get(), CommentActivity.class)
                .putExtra("newsUrl", Utils.getHash(title)).putExtra("identifier", "aWQ=").putExtra("titleText", title)
                .putExtra("imageDisplay", "http://img.cinemaportal.example/articles/news-02.jpg")
                .putExtra("lastmodified", "June 14, 2024 12:07 IST").putExtra("allowComment", "Y");
        // Opens the composer at once, so writeAndPost can find it as the latest dialog without
        // tapping the write button.
        if (openDialog) intent.putExtra("openDialog", "true");
        // setup() runs create, start and resume, and the wait below holds until the first load has
        // hidden the progress view.
        ActivityController<CommentActivity> screen = Robolectric.buildActivity(CommentActivity.class, intent).setup();
        wait(() -> screen.get().findViewById(R.id.progress).getVisibility() == View.GONE);
        return screen;
    }

    private static String fresh() {
        // nanoTime keeps each title distinct within the run, so no earlier test has written to its
        // thread.
        return "Untouched " + System.nanoTime();
    }

    private static void wait(BooleanSupplier done) {
        // A timeout makes Device.settle return false, which fails the test here.
        assertTrue(Device.settle(done));
    }

    private static String title(Activity a) {
        return String.valueOf(((Toolbar) a.findViewById(R.id.toolbar)).getTitle());
    }

    private static ListView comments(Activity a) {
        return a.findViewById(R.id.comments_list);
    }

    /** The laid-out row of list position p (0 is the header of the comments list), or null. */
    private static View row(ListView list, int p) {
        // Scrolling and then idling the main looper lays the row out; children are indexed from
        // the first visible position, so getChildAt gives null when p is not on screen.
        list.setSelection(p);
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        return list.getChildAt(p - list.getFirstVisiblePosition());
    }

    private static int rowOf(ListView list, String user) {
        // Starts at 1 to skip the header and returns -1 when no comment by that user is listed.
        for (int p = 1; p < list.getCount(); p++) {
            if (user.equals(((Comment) list.getItemAtPosition(p)).getUserName())) return p;
        }
        return -1;
    }

    private static String text(ListView list, int p, int id) {
        View row = row(list, p);
        // Returns null for a row not laid out, which lets wait lambdas poll while a list reloads.
        return row == null ? null : ((TextView) row.findViewById(id)).getText().toString();
    }

    private static void tap(View row, int id) {
        // performClick returns false when the view has no click listener, so a dead button fails
        // here.
        assertTrue(row.findViewById(id).performClick());
    }

    private static Dialog writeAndPost(String text) {
        // Takes whatever dialog was shown last, so the composer must have just been opened by the
        // write button or the openDialog extra.
        Dialog composer = ShadowDialog.getLatestDialog();
        ((TextView) composer.findViewById(R.id.edittext)).setText(text);
        composer.findViewById(R.id.post).performClick();
        return composer;
    }

    private static void pickReason(int reason) {
        // The reasons dialog appears later, so this waits for a showing alert dialog other than
        // the one latest before the tap.
        AlertDialog reasons = ShadowAlertDialog.getLatestAlertDialog();
        wait(() -> ShadowAlertDialog.getLatestAlertDialog() != reasons && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getListView().performItemClick(null, reason, reason);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    private static void confirm() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    private static void toast(String text) {
        // Passes once any toast with exactly this text has been shown.
        wait(() -> ShadowToast.showedToast(text));
    }

    @Test
    public void listShowsHeaderAndCommentsPageByPage() {
        CommentActivity a = open(TITLE, false).get();
        ListView list = comments(a);

        // The toolbar reads "Comments (n)"; stripping non-digits turns "Comments (12)" into 12.
        assertTrue(title(a).matches("Comments \\(\\d+\\)"));
        int total = Integer.parseInt(title(a).replaceAll("\\D", ""));
        assertEquals(TITLE, ((TextView) a.findViewById(R.id.commentslist_title)).getText().toString());
        // The header row plus a first page of five comments.
        assertEquals(1 + 5, list.getCount());
        assertEquals("Anu Thomas", text(list, rowOf(list, "Anu Thomas"), R.id.username));

        // Scrolling to the last row loads the next page, until every comment is listed and no
        // footer remains.
        row(list, list.getCount() - 1);
        wait(() -> list.getCount() == 1 + total);
        assertEquals(0, list.getFooterViewsCount());

        // Opening a replies panel and scrolling again must not load anything more: the count stays
        // at 1 + total after 1000 ms.
        tap(row(list, 1), R.id.reply_layout);
        row(list, list.getCount() - 1);
        Device.settle(1000);
        assertEquals(1 + total, list.getCount());
    }

    @Test
    public void noCommentsShowsTheEmptyFooter() {
        CommentActivity a = open(fresh(), false).get();

        assertEquals("Comments", title(a));
        // With no comments the list shows one footer, and the title has no count.
        assertEquals(1, comments(a).getFooterViewsCount());
    }

    @Test
    public void writeCommentPostsAndReloads() {
        Fresh.signIn("Writer");
        CommentActivity a = open(fresh(), false).get();

        a.findViewById(R.id.fab).performClick();
        Dialog composer = writeAndPost("  A fine piece of news.  ");
        // 250 minus the 25 characters typed, spaces included, gives 225.
        assertEquals("Character Left : 225", ((TextView) composer.findViewById(R.id.character_left)).getText().toString());

        toast("Successfully posted your comment.");
        wait(() -> title(a).equals("Comments (1)"));
        assertFalse(composer.isShowing());
        assertEquals(0, comments(a).getFooterViewsCount());
        // The listed comment is trimmed of the spaces that were typed.
        assertEquals("A fine piece of news.", ((TextView) row(comments(a), 1).findViewById(R.id.comments)).getText().toString());
    }

    @Test
    public void voteShowsAtOnceThenAsCounted() {
        Fresh.signIn("Voter");
        CommentActivity a = open(TITLE, false).get();
        Comment first = (Comment) comments(a).getItemAtPosition(1);
        int up = first.getUpVotes();
        View row = row(comments(a), 1);

        tap(row, R.id.like_comments);
        // The count rises before the server answers; the model's selfVote and upVotes change only
        // once the vote is counted.
        assertEquals(String.valueOf(up + 1), ((TextView) row.findViewById(R.id.upcount)).getText().toString());

        wait(() -> "YES".equals(((Comment) comments(a).getItemAtPosition(1)).getSelfVote()));
        assertEquals(up + 1, ((Comment) comments(a).getItemAtPosition(1)).getUpVotes());
    }

    @Test
    public void deleteOwnCommentAfterConfirmation() {
        Fresh.signIn("Deleter");
        CommentActivity a = open(TITLE, false).get();
        int total = Integer.parseInt(title(a).replaceAll("\\D", ""));
        a.findViewById(R.id.fab).performClick();
        writeAndPost("Mine, to delete.");
        // A count one higher shows the new comment is listed; as the newest it sits at position 1.
        wait(() -> title(a).equals("Comments (" + (total + 1) + ")"));

        assertEquals(View.VISIBLE, row(comments(a), 1).findViewById(R.id.delete_comment).getVisibility());
        // Only the user's own comment offers delete.
        assertEquals(View.GONE, row(comments(a), 2).findViewById(R.id.delete_comment).getVisibility());
        tap(row(comments(a), 1), R.id.delete_comment);
        assertTrue(Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("delete the comment"));
        confirm();

        toast("Successfully deleted your comment.");
        wait(() -> title(a).equals("Comments (" + total + ")"));
    }

    @Test
    public void reportCommentAsSpam() {
        Fresh.signIn("Reporter");
        CommentActivity a = open(TITLE, false).get();

        // Row 2 holds another user's comment, which offers a spam report.
        tap(row(comments(a), 2), R.id.report_spam);
        pickReason(0);

        toast("Successfully posted as spam.");
        wait(() -> ((Comment) comments(a).getItemAtPosition(2)).getAbuseReason() == 1);
        // A reported comment hides its report button.
        assertEquals(View.GONE, row(comments(a), 2).findViewById(R.id.report_spam).getVisibility());
    }

    @Test
    public void repliesPanelPagesPostsAndCloses() {
        Fresh.signIn("Replier");
        CommentActivity a = open(TITLE, false).get();
        int p = rowOf(comments(a), "Anu Thomas");
        int replies = Integer.parseInt(((Comment) comments(a).getItemAtPosition(p)).getReply_count());
        // The SlidingMenu is the first child of the content view, and the replies panel is its
        // menu.
        SlidingMenu menu = (SlidingMenu) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
        ListView panel = a.findViewById(R.id.repliesmain_list);

        tap(row(comments(a), p), R.id.reply_layout);
        // The panel loads a first page of at least five replies, and scrolling to its end loads
        // the rest until it holds reply_count of them.
        wait(() -> panel.getCount() >= 5);
        assertTrue(menu.isMenuShowing());
        row(panel, panel.getCount() - 1);
        wait(() -> panel.getCount() == replies);

        ((TextView) a.findViewById(R.id.edittext_reply_main)).setText("Thanks for the news.");
        a.findViewById(R.id.post_reply_main).performClick();
        toast("Successfully posted your reply.");
        // After a post the panel reloads to its first page of five, with the new reply at position
        // 0, since the panel has no header row.
        wait(() -> panel.getCount() == 5 && "Thanks for the news.".equals(text(panel, 0, R.id.reply)));
        // The parent comment's reply_count rises by one as well.
        wait(() -> String.valueOf(replies + 1).equals(((Comment) comments(a).getItemAtPosition(p)).getReply_count()));

        long t = SystemClock.uptimeMillis();
        // A tap at x 5, y 200 on the menu view, with down and up 50 ms apart, is expected to close
        // the panel.
        menu.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 200, 0));
        menu.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 5, 200, 0));
        wait(() -> !menu.isMenuShowing());
    }

    @Test
    public void voteDeleteAndReportReplies() {
        Fresh.signIn("Answerer");
        CommentActivity a = open(TITLE, false).get();
        ListView panel = a.findViewById(R.id.repliesmain_list);
        tap(row(comments(a), rowOf(comments(a), "Anu Thomas")), R.id.reply_layout);
        wait(() -> panel.getCount() >= 5);
        ((TextView) a.findViewById(R.id.edittext_reply_main)).setText("My reply.");
        a.findViewById(R.id.post_reply_main).performClick();
        wait(() -> "My reply.".equals(text(panel, 0, R.id.reply)));

        // Row 0 is the user's own reply, so rows 1 and 2 belong to others.
        int up = Integer.parseInt(text(panel, 1, R.id.upcount_reply));
        tap(row(panel, 1), R.id.like_reply);
        assertEquals(String.valueOf(up + 1), text(panel, 1, R.id.upcount_reply));

        tap(row(panel, 2), R.id.report_spam_reply);
        pickReason(1);
        toast("Successfully posted as spam.");
        // The row may be null while the panel refreshes, so it is checked before its button is
        // read.
        wait(() -> row(panel, 2) != null && row(panel, 2).findViewById(R.id.report_spam_reply).getVisibility() == View.GONE);
        // The vote on row 1 must still show after the report's refresh.
        assertEquals(String.valueOf(up + 1), text(panel, 1, R.id.upcount_reply));

        assertEquals(View.GONE, row(panel, 1).findViewById(R.id.reply_delete).getVisibility());
        // Only the user's own reply at row 0 offers delete.
        tap(row(panel, 0), R.id.reply_delete);
        confirm();
        toast("Successfully deleted your reply.");
        wait(() -> !"My reply.".equals(text(panel, 0, R.id.reply)));
    }

    @Test
    public void upReturnsToTheArticleWithTheNewCount() {
        Fresh.signIn("Reader");
        ArrayList<Movie> list = new ArrayList<>();
        // A one-item list that DetailArticleActivity reads from its "data" extra at "position" 0.
        list.add(new Gson().fromJson("{\"title\":\"" + TITLE + "\",\"code\":\"news-02\",\"articleUrl\":\"" + ARTICLE + "\"}", Movie.class));
        Intent intent = new Intent(KTAPP.get(), DetailArticleActivity.class)
                .putExtra("data", list).putExtra("position", 0).putExtra("channelclicked", "Cinema News");
        ActivityController<DetailArticleActivity> article = Robolectric.buildActivity(DetailArticleActivity.class, intent).setup();
        TextView badge = article.get().findViewById(R.id.ic_action_comment);
        // The badge appears once the article's comment count has loaded.
        wait(() -> badge.getVisibility() == View.VISIBLE);
        int before = Integer.parseInt(badge.getText().toString());

        badge.performClick();
        Intent started = Shadows.shadowOf(KTAPP.get()).getNextStartedActivity();
        // The comments screen is keyed by the title's hash, as open() builds it.
        assertEquals(Utils.getHash(TITLE), started.getStringExtra("newsUrl"));
        article.pause().stop();
        ActivityController<CommentActivity> comments = Robolectric.buildActivity(CommentActivity.class, started).setup();
        wait(() -> title(comments.get()).equals("Comments (" + before + ")"));
        comments.get().findViewById(R.id.fab).performClick();
        writeAndPost("Back to the article.");
        wait(() -> title(comments.get()).equals("Comments (" + (before + 1) + ")"));

        // Up from the toolbar finishes the comments screen.
        Shadows.shadowOf(comments.get()).clickMenuItem(android.R.id.home);
        assertTrue(comments.get().isFinishing());
        comments.pause().stop().destroy();
        article.restart().start().resume();
        wait(() -> badge.getVisibility() == View.VISIBLE && badge.getText().toString().equals(String.valueOf(before + 1)));
    }

    @Test
    public void emptyCommentIsRefused() {
        Fresh.signIn("Quiet");
        CommentActivity a = open(fresh(), true).get();

        Dialog composer = writeAndPost("");

        Device.settle(500);
        assertTrue(composer.isShowing());
        // The composer stays open with "Write your comment" shown and the title unchanged, so
        // nothing was posted.
        assertNotNull(findText(composer.getWindow().getDecorView(), "Write your comment"));
        assertEquals("Comments", title(a));
    }

    @Test
    public void signedOutAsksToSignInThenPosts() {
        CommentActivity a = open(fresh(), true).get();
        // Signed out, posting opens a sign-in dialog instead.
        writeAndPost("After signing in.");

        Dialog login = ShadowDialog.getLatestDialog();
        login.findViewById(R.id.login).performClick();
        Intent started = Shadows.shadowOf(KTAPP.get()).getNextStartedActivity();
        assertEquals(WebViewLogin.class.getName(), started.getComponent().getClassName());
        // The extra "funtioname" carries the pending action to the login screen.
        assertEquals("postComments", started.getStringExtra("funtioname"));

        Fresh.signIn("Late");
        // Handing back the request's own extras lets the screen carry out the pending post once
        // the user is signed in.
        Shadows.shadowOf(a).receiveResult(started, Activity.RESULT_OK, new Intent().putExtras(started.getExtras()));
        toast("Successfully posted your comment.");
        wait(() -> title(a).equals("Comments (1)"));
    }

    @Test
    public void repeatedReportGetsTheAlreadyReportedMessage() {
        Fresh.signIn("Twice");
        ActivityController<CommentActivity> first = open(TITLE, false);
        // Two screens on the same thread, the second paused so that only one is resumed at a time.
        ActivityController<CommentActivity> second = open(TITLE, false).pause();
        tap(row(comments(first.get()), 3), R.id.report_spam);
        pickReason(2);
        toast("Successfully posted as spam.");

        first.pause();
        second.resume();
        tap(row(comments(second.get()), 3), R.id.report_spam);
        pickReason(2);
        // Reporting the same comment again from the second screen gets the already-reported
        // message.
        toast("This comment has already been reported as spam by you.");
    }

    /**
     * Depth-first search for a TextView whose text equals the given text exactly, returning null
     * when none matches.
     */
    private static View findText(View v, String text) {
        if (v instanceof TextView && ((TextView) v).getText().toString().equals(text)) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = findText(((ViewGroup) v).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }
}
