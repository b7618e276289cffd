/*
 * Shows one news item's comment thread, with paging, posting, voting, deleting and spam reporting,
 * and a right-side sliding panel that lists the replies to one chosen comment. Each request is a
 * HashMap holding tag, url, callback and sometimes params, handed to KTAPP. Results arrive later
 * on the Otto bus in getAPIResponse, which picks a handler by the callback string. Fields such as
 * comment_id, reply_id, voteIndex, spamCase and castVote record which item the user last acted on.
 * That lets a later server result, or an action resumed after login through onActivityResult, land
 * on that same item.
 */
package com.renvofen.malayalamtalkies.view;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.renvofen.malayalamtalkies.KTAPP;
import com.renvofen.malayalamtalkies.R;
import com.renvofen.malayalamtalkies.model.Comment;
import com.renvofen.malayalamtalkies.model.CommentsObject;
import com.renvofen.malayalamtalkies.model.Reply;
import com.renvofen.malayalamtalkies.model.ReplyObject;
import com.renvofen.malayalamtalkies.model.User;
import com.renvofen.malayalamtalkies.util.Constants;
import com.renvofen.malayalamtalkies.util.FontCache;
import com.renvofen.malayalamtalkies.util.Urls;
import com.renvofen.malayalamtalkies.util.Utils;
import com.renvofen.malayalamtalkies.view.slidemenu.SlidingMenu;
import com.squareup.otto.Subscribe;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity owns both lists and their adapters. It is also the click listener for the floating
 * button, the post button in the comment dialog and the reply send button, telling them apart by
 * view id in onClick.
 */
public class CommentActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * Page size for both comments and replies, sent as the count parameter. It is also the divisor
     * for page totals: for example, 12 comments give ceil(12 / 5) = 3 pages.
     */
    private static final int OFFSET_COUNT = 5;
    /**
     * Put on every request map and checked in getAPIResponse, so bus results that carry a
     * different tag are ignored here.
     */
    private static final String TAG = "CommentActivity";
    private FloatingActionButton mFab;
    /**
     * totalItemCount at the last "load more" trigger. While the list stays that size, resting at
     * the bottom does not send the same page request again. It is reset to 0 whenever page 1 is
     * loaded.
     */
    private int mListCount;
    /**
     * Number of comment pages, set in loadComments(JSONObject) from the server's total. The scroll
     * listener requests more pages only while mPageScrolled is below it.
     */
    private int mTotalPages;
    private ListView mCommentListView;
    private List<Comment> mListComment;
    private Gson mGson;
    private AlertDialog mSpamDialog;
    private View mFooterView;
    private EditText mCommentEditText;
    private TextView mEmptyTextView;
    private ProgressBar mCommentProgress, mReplyProgress;
    private Dialog mCommentDialog;
    /**
     * mEncodedTitle holds the "newsUrl" extra and is sent as news_url; mEncodedUrl holds
     * "identifier". mPostComment keeps the typed comment so it can still be posted after a login
     * round trip.
     */
    private String mEncodedTitle, mEncodedUrl, mTitleText, mLastModified,
            mAllowComment, mDisplayImage, mOpenDialog, mPostComment;
    /**
     * Index of the first visible comment row at the last scroll callback, used together with
     * mLastScrollY to work out scroll direction.
     */
    private int mPreviousFirstVisibleItem;
    /**
     * mPageScrolled is the last comment page requested, counting from 1. mTotalReplies holds the
     * number of reply pages, ceil(total replies / 5), not the number of replies.
     */
    private int mPageScrolled = 1,mTotalReplies=0;
    private CommentAdapter mCommentAdapter;
    private User mUser;
    /**
     * Author id of the item being reported. After login, checkFunction compares it with the
     * current user so people cannot report their own posts.
     */
    private String spamUserId;
    /**
     * Random id attached to each spam-reasons request. The response is used only if it carries the
     * same id, and the id is then set to null, so a repeat or stale delivery cannot open a second
     * dialog.
     */
    private String Unique_Id;
    /**
     * Either "comment" or "reply". It decides which id reportSpam sends and which list is reloaded
     * after a report succeeds or conflicts.
     */
    private String spamCase;
    /**
     * comment_id is the comment whose replies are open, or the one last voted on or reported.
     * reply_id is the reply last voted on or reported. Server results and post-login replays read
     * these fields.
     */
    private int comment_id, reply_id;

    private Toolbar mToolbar;
    private SlidingMenu mSlidingMenu;
    private ListView mReplyListView;
    /**
     * Works like mListCount for the reply list: the list size at the last "more replies" request.
     */
    private int mListCountReply = 0;
    private List<Reply> mListReply;
    private ReplyAdapter mReplyAdapter;
    private int mPageScrolledReply = 1;
    private EditText mReplyEditText;

    private ImageView mReplySendButton;
    /**
     * Row position of the comment or reply last voted on. getVotes and getVotesReply write the
     * server's new counts into the item at this position.
     */
    private int voteIndex = 0, voteIndexReply = 0;
    /**
     * Top pixel offset of the first visible comment child at the last scroll callback.
     */
    private int mLastScrollY;
    private String mPostReply;
    /**
     * Last vote direction chosen ("YES" or "NO"), kept so checkFunction can send it again after
     * login.
     */
    private String castVote = "", castVoteReply = "";
    private Typeface mMalayalamFont;
    /**
     * Weak reference to this activity, used as the context for the font cache, Picasso loads and
     * toasts.
     */
    private WeakReference<Context> mWeakContext;

    /**
     * Order matters. getBundleData must run before initialize, which reads mAllowComment and
     * mOpenDialog. setFont must run before setHeader, which applies mMalayalamFont. setHeader
     * attaches the adapter before the first page is requested.
     */
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_comments);
        setUpActionBar();
        setUpSlideMenu();
        setFont();
        getBundleData();
        initialize();
        setHeader();
        loadComments("getComments", 1);

    }

    @Override
    public void onResume() {
        super.onResume();

        // Otto delivers getAPIResponse only while registered, so results that arrive between
        // onPause and onResume are not handled by this activity.
        KTAPP.getBus().register(this);
    }

    @Override
    public void onPause() {
        super.onPause();

        KTAPP.getBus().unregister(this);
    }

    private void setUpActionBar() {
        // Initializing Toolbar and setting it as the actionbar
        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            // Placeholder title; loadComments(JSONObject) later replaces it with one that includes
            // the comment count.
            actionBar.setTitle("Comments");
        }
    }

    /**
     * Builds the right-side panel used for replies. TOUCHMODE_NONE stops swipes from opening it,
     * so it only opens through toggle() in openReplyPanel.
     */
    private void setUpSlideMenu() {
        mSlidingMenu = new SlidingMenu(this);
        mSlidingMenu.setMode(SlidingMenu.RIGHT);
        mSlidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_NONE);
        mSlidingMenu.setShadowWidthRes(R.dimen.shadow_width);
        mSlidingMenu.setShadowDrawable(R.drawable.shadowright);
        mSlidingMenu.setBehindOffsetRes(R.dimen.slidingmenu_offset);
        mSlidingMenu.setFadeDegree(0.35f);
        mSlidingMenu.attachToActivity(this, SlidingMenu.SLIDING_CONTENT);
        mSlidingMenu.setMenu(R.layout.layout_slide_menu);
        // When the reply panel closes, the soft keyboard opened for the reply box is hidden so it
        // does not stay over the comment list.
        mSlidingMenu.setOnClosedListener(new SlidingMenu.OnClosedListener() {
            @Override
            public void onClosed() {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(mReplyEditText.getWindowToken(), 0);
            }
        });
    }

    /**
     * FontCache.get loads the Malayalam typeface from assets by path. It is used for the header
     * title.
     */
    private void setFont() {
        mWeakContext = new WeakReference<Context>(this);
        mMalayalamFont = FontCache.get("fonts/NotoSansMalayalam-Regular.ttf", mWeakContext.get());
    }

    /**
     * Any missing extra leaves its field null. If getExtras() returns null, the exception is
     * caught and every field stays null.
     */
    private void getBundleData() {
        try {
            Bundle bundle = getIntent().getExtras();
            mEncodedTitle = bundle.getString("newsUrl");
            mEncodedUrl = bundle.getString("identifier");
            mTitleText = bundle.getString("titleText");
            mDisplayImage = bundle.getString("imageDisplay");
            mLastModified = bundle.getString("lastmodified");
            mAllowComment = bundle.getString("allowComment");
            // Only checked for null in initialize; any value, even an empty one, opens the comment
            // dialog right away.
            mOpenDialog = bundle.getString("openDialog");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void initialize() {
        mListComment = new ArrayList<Comment>();
        mListReply = new ArrayList<Reply>();

        mCommentListView = (ListView) findViewById(R.id.comments_list);
        mReplyListView = (ListView) findViewById(R.id.repliesmain_list);

        mCommentProgress = (ProgressBar) findViewById(R.id.progress);
        mReplyProgress = (ProgressBar) findViewById(R.id.progress_reply);
        // The spinner is shown at once because onCreate starts the first page load right after
        // initialize.
        mCommentProgress.setVisibility(View.VISIBLE);
        mFab = (FloatingActionButton) findViewById(R.id.fab);
        mFab.setOnClickListener(this);
        mEmptyTextView = (TextView) findViewById(android.R.id.empty);

        // Initialize reply all components
        final LinearLayout postReplyLayout = (LinearLayout) findViewById(R.id.post_replies_main);
        mReplySendButton = (ImageView) findViewById(R.id.post_reply_main);
        mReplySendButton.setOnClickListener(this);

        mReplyEditText = (EditText) findViewById(R.id.edittext_reply_main);

        setReplyTextChangeListener();

        // Commenting is allowed only when the extra equals "Y", ignoring case. Otherwise both the
        // floating button and the reply input bar are hidden.
        if (mAllowComment.equalsIgnoreCase("Y")) {
            mFab.setVisibility(View.VISIBLE);
            postReplyLayout.setVisibility(View.VISIBLE);
        } else {
            mFab.setVisibility(View.GONE);
            postReplyLayout.setVisibility(View.GONE);
        }

        if (mOpenDialog != null) {
            showCommentDialog();
        }

        // The comment list's scroll listener does two jobs: it loads more pages when the bottom is
        // reached, and it hides or shows the floating button by scroll direction.
        mCommentListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                switch (scrollState) {
                    case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
                        break;
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                                 int totalItemCount) {
                // totalItemCount includes the header view and any footer. For example, first
                // visible 3 plus 5 visible equals a total of 8, so the last row is on screen and
                // the next page may be requested.
                int total = firstVisibleItem + visibleItemCount;
                if (total == totalItemCount) {
                    if (mListCount != totalItemCount) {
                        // With 12 comments, mTotalPages is 3. Pages 2 and 3 are requested as the
                        // user reaches the bottom, and then the check stops further requests.
                        if (mPageScrolled < mTotalPages) {

                            // Increment before the request so the call asks for the next page, not
                            // the one already shown.
                            mPageScrolled = mPageScrolled + 1;
                            loadComments("getCommentsMore", mPageScrolled);

                            // Record the size that triggered this load. More scroll callbacks at
                            // the same size are then ignored until the appended rows arrive.
                            mListCount = totalItemCount;

                        }
                    }
                }

                // While the same row stays on top, direction comes from pixel movement with a 20
                // px threshold that ignores jitter. For example, last -10 and new -40 differ by
                // 30, and last > new, so content moved up and the button is hidden.
                if (isSameRow(firstVisibleItem)) {
                    int newScrollY = getTopItemScrollY();
                    boolean isSignificantDelta = Math.abs(mLastScrollY - newScrollY) > 20;
                    if (isSignificantDelta) {
                        if (mLastScrollY > newScrollY) {
                            onScrollUp();
                        } else {
                            onScrollDown();
                        }
                    }
                    mLastScrollY = newScrollY;
                } else {
                    // When the top row changes, direction comes from the row index alone, and the
                    // pixel baseline is reset for the new row.
                    if (firstVisibleItem > mPreviousFirstVisibleItem) {
                        onScrollUp();
                    } else {
                        onScrollDown();
                    }
                    mLastScrollY = getTopItemScrollY();
                    mPreviousFirstVisibleItem = firstVisibleItem;
                }
            }

            // Scrolling toward the top of the list brings the floating button back.
            private void onScrollDown() {
                if (null != mFab) {
                    showFloatingButton(true);
                }
            }

            // Scrolling further into the list hides the floating button so it does not cover rows.
            private void onScrollUp() {
                if (null != mFab) {
                    showFloatingButton(false);
                }
            }
        });

        // Reply List Scroll
        mReplyListView.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                switch (scrollState) {
                    case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
                        break;
                    case AbsListView.OnScrollListener.SCROLL_STATE_FLING:

                        break;
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                                 int totalItemCount) {
                // Same bottom-of-list paging as the comment list. It uses the reply counters and
                // reloads replies for the comment currently in comment_id.
                int total = firstVisibleItem + visibleItemCount;
                if (total == totalItemCount) {
                    if (mListCountReply != totalItemCount) {
                        // mTotalReplies is a page count, and it is 0 until the first reply
                        // response. So no "more" request can go out before the first page of
                        // replies arrives.
                        if (mPageScrolledReply < mTotalReplies) {

                            mPageScrolledReply = mPageScrolledReply + 1;
                            loadReplies(comment_id, "getRepliesMore", mPageScrolledReply);

                            mListCountReply = totalItemCount;

                        }
                    }
                }
            }
        });
        // One shared Gson instance parses all list responses into CommentsObject and ReplyObject.
        mGson = new Gson();

        // Get Logged In user
        mUser = KTAPP.get().getCurrentUser();

    }

    /**
     * True when the same adapter position is still the first visible row as in the previous scroll
     * callback.
     */
    private boolean isSameRow(int firstVisibleItem) {
        return firstVisibleItem == mPreviousFirstVisibleItem;
    }

    /**
     * Returns the top edge of the first visible child, which goes from 0 to negative as the row
     * scrolls off. It returns 0 when the list has no children yet.
     */
    private int getTopItemScrollY() {
        if (mCommentListView == null || mCommentListView.getChildAt(0) == null) return 0;

        View topChild = mCommentListView.getChildAt(0);
        return topChild.getTop();
    }

    /**
     * The visibility checks make sure the animation only starts on a real change, not on every
     * scroll callback.
     */
    private void showFloatingButton(boolean show) {
        if (show) {
            if (mFab.getVisibility() != View.VISIBLE) {
                mFab.setVisibility(View.VISIBLE);
                mFab.setAnimation(AnimationUtils.loadAnimation(this, R.anim.anim_up));
            }

        } else {
            if (mFab.getVisibility() != View.GONE) {
                mFab.setAnimation(AnimationUtils.loadAnimation(this, R.anim.anim_down));
                mFab.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The header shows the item's image, bold title and last-modified text above the comments.
     * ListView on older Android versions requires headers to be added before setAdapter, which is
     * why the adapter is set at the end.
     */
    private void setHeader() {
        try {
            View headerView = getLayoutInflater().inflate(
                    R.layout.layout_comments_header, null);

            ImageView commentsList_image = (ImageView) headerView
                    .findViewById(R.id.commentslist_image);

            TextView commentsList_title = (TextView) headerView.findViewById(R.id.commentslist_title);

            TextView commentsList_date = (TextView) headerView
                    .findViewById(R.id.commentslist_date);

            commentsList_title.setTypeface(mMalayalamFont);
            // A non-null image value is loaded only if it is longer than 5 characters. A shorter
            // value leaves the image view as it is, while a null value shows the bundled no-image
            // drawable.
            if (mDisplayImage != null) {

                if (mDisplayImage.length() > 5) {

                    Picasso.with(mWeakContext.get()).load(mDisplayImage)
                            .config(Bitmap.Config.RGB_565)
                            .noFade().fit()
                            .centerCrop().tag(mWeakContext.get())
                            .into(commentsList_image);

                }
            } else {
                Picasso.with(mWeakContext.get()).load(R.drawable.noimage_huge)
                        .config(Bitmap.Config.RGB_565).noFade()
                        .fit().tag(mWeakContext.get())
                        .placeholder(R.drawable.noimage_huge)
                        .error(R.drawable.noimage_huge)
                        .into(commentsList_image);
            }

            // The title is wrapped in bold tags and parsed as HTML, so any markup inside the title
            // is rendered, not shown as text.
            commentsList_title.setText(Html.fromHtml("<b>" + mTitleText + "</b>"));

            commentsList_date.setText(mLastModified);

            mCommentListView.addHeaderView(headerView);

            // Set adapter afterwards
            mCommentAdapter = new CommentAdapter(mListComment);
            mCommentListView.setAdapter(mCommentAdapter);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Used when page 1 is requested, so paging restarts from the first page and the size guard is
     * cleared.
     */
    private void resetCommentCount() {
        mPageScrolled = 1;
        mListCount = 0;
    }

    /**
     * Setting mTotalReplies to 0 blocks reply paging until loadReplies(JSONObject) works out the
     * new page count.
     */
    private void resetRepliesCount() {
        mTotalReplies = 0;
        mListCountReply = 0;
        mPageScrolledReply = 1;
    }

    /*
    Reply Text change
     */
    private void setReplyTextChangeListener() {

        final TextView character_left_slideMenu = (TextView) findViewById(R.id.character_left_slidemenu);
        TextWatcher mTextEditorWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {

                character_left_slideMenu.setText("Character Left : " + (250 - s.length()));


            }

            public void afterTextChanged(Editable s) {


            }
        };

        mReplyEditText.addTextChangedListener(mTextEditorWatcher);
    }

    /**
     * A fresh dialog is built unless one is already showing. mCommentEditText is rebound to the
     * new dialog's field, and loadComments(JSONObject) clears that field after a successful
     * reload.
     */
    private void showCommentDialog() {
        if (mCommentDialog == null || !mCommentDialog.isShowing()) {
            mCommentDialog = new Dialog(
                    this, android.R.style.Theme_Light_NoTitleBar);
            mCommentDialog
                    .requestWindowFeature(Window.FEATURE_NO_TITLE);
            mCommentDialog.setContentView(
                    R.layout.layout_post_comment);
            mCommentEditText = (EditText) mCommentDialog
                    .findViewById(R.id.edittext);
            final TextView character_left = (TextView) mCommentDialog
                    .findViewById(R.id.character_left);
            ImageView post = (ImageView) mCommentDialog
                    .findViewById(R.id.post);
            // The post button's clicks go to this activity's onClick under R.id.post.
            post.setOnClickListener(this);
            TextWatcher mTextEditorWatcher = new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count,
                                              int after) {
                }

                public void onTextChanged(CharSequence s, int start, int before,
                                          int count) {

                    character_left.setText("Character Left : " + (250 - s.length()));


                }

                public void afterTextChanged(Editable s) {


                }
            };

            mCommentEditText.addTextChangedListener(mTextEditorWatcher);

            // The dialog's window animation comes from a style resource, so it is set on the
            // window attributes before show().
            mCommentDialog.getWindow().getAttributes().windowAnimations = R.style.CommentDialogAnimation;


            // A dialog is not shown for an activity that is finishing, because its window can no
            // longer host one.
            if (!isFinishing()) {
                mCommentDialog.show();
            }
        }
    }

    /**
     * Turns epoch milliseconds into a short relative phrase measured against now, in minute steps,
     * so anything under a minute is shown at minute resolution.
     */
    private String getDate(Long time) {
        long now = System.currentTimeMillis();
        CharSequence relativeTimeStr = DateUtils.getRelativeTimeSpanString(time,
                now, DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE);

        return "" + relativeTimeStr;
    }

    /**
     * Requests one page of comments for this news item. The callback string decides the handler:
     * "getComments" replaces the list and "getCommentsMore" appends to it. Page 1 also resets the
     * paging counters first.
     */
    private void loadComments(String callBack, int pageNum) {
        if (pageNum == 1) {
            resetCommentCount();
        }

        if (mCommentProgress.getVisibility() != View.VISIBLE) {
            mCommentProgress.setVisibility(View.VISIBLE);
        }
        String url = "https://api.example/comments?news_url=" + mEncodedTitle + "&" +
                "app_id=YOUR_APP_ID&page_num=" + pageNum + "&count=" + OFFSET_COUNT;

        HashMap<String, Object> data = new HashMap<>();
        data.put("tag", TAG);
        data.put("url", url);
        data.put("callback", callBack);
        KTAPP.get().callComments(data);
    }

    /**
     * Requests one page of replies for the given comment. "getReplies" rebuilds the reply list and
     * adapter, while "getRepliesMore" appends to it.
     */
    private void loadReplies(int comment_id, String callBack, int pageNum) {
        if (pageNum == 1) {
            resetRepliesCount();
        }

        if (mReplyProgress.getVisibility() != View.VISIBLE) {
            mReplyProgress.setVisibility(View.VISIBLE);
        }
        String url = "https://api.example/replies?comment_id=" + comment_id + "&" +
                "app_id=YOUR_APP_ID&page_num=" + pageNum + "&count=" + OFFSET_COUNT;

        HashMap<String, Object> data = new HashMap<>();
        data.put("tag", TAG);
        data.put("url", url);
        data.put("callback", callBack);
        KTAPP.get().callComments(data);
    }

    /**
     * Sends a new comment with surrounding whitespace trimmed. If the dialog is still open it is
     * dismissed here too, which covers the path that resumes after login. Success reloads page 1,
     * and failure shows a toast.
     */
    private void postComments(String comments_entered) {
        if (null != mCommentDialog && mCommentDialog.isShowing()) {
            mCommentDialog.dismiss();
        }
        Map<String, String> params = new HashMap<>();

        params.put("type", "article");
        params.put("news_url", mEncodedTitle);
        params.put("identifier", mEncodedUrl);
        params.put("content",
                comments_entered.trim());
        params.put("app_id", "YOUR_APP_ID");
        params.put("device_type", "android");
        HashMap<String, Object> data = new HashMap<>();
        data.put("tag", TAG);
        data.put("url", "https://api.example/comments");
        data.put("callback", "postComments");
        data.put("params", params);
        KTAPP.get().postComments(data);
        Calendar c = Calendar.getInstance();
        Log.e("Current Time: ", c.get(Calendar.HOUR) + ":" + c.get(Calendar.MINUTE) + ":" + c.get(Calendar.SECOND));
    }

    /**
     * Disables the send button until either the success or the error branch for "postReply" turns
     * it back on, so a double tap cannot post twice. The reply goes to the comment in comment_id.
     */
    private void postReply(String reply_entered) {
        if (mReplySendButton != null) {
            mReplySendButton.setEnabled(false);
        }
        mReplyProgress.setVisibility(View.VISIBLE);

        Map<String, String> params = new HashMap<>();
        params.put("comment_id", String.valueOf(comment_id));
        params.put("content", reply_entered);
        params.put("app_id", "YOUR_APP_ID");
        params.put("device_type", "android");

        HashMap<String, Object> data = new HashMap<>();
        data.put("tag", TAG);
        data.put("url", "https://api.example/replies");
        data.put("callback", "postReply");
        data.put("params", params);
        KTAPP.get().postComments(data);
    }

    /**
     * is_moderated arrives as "true" or "false" from String.valueOf(boolean). Comments and replies
     * both go through KTAPP.deleteComment; they differ only by URL and callback.
     */
    private void deleteComment(String comment_id, String is_moderated) {
        if (KTAPP.get().isInternetPresent()) {
            mCommentProgress.setVisibility(View.VISIBLE);

            String url = "https://api.example/comments?comment_id=" + comment_id + "&is_moderated=" + is_moderated;

            HashMap<String, Object> data = new HashMap<>();
            data.put("tag", TAG);
            data.put("url", url);
            data.put("callback", "deleteComment");
            KTAPP.get().deleteComment(data);
        } else {
            toastMessage("Unable to process the request. Check your internet connection");
        }
    }

    private void deleteReply(String reply_id, String is_moderated) {
        if (KTAPP.get().isInternetPresent()) {
            mReplyProgress.setVisibility(View.VISIBLE);

            String url = "https://api.example/replies?reply_id=" + reply_id + "&is_moderated=" + is_moderated;

            HashMap<String, Object> data = new HashMap<>();
            data.put("tag", TAG);
            data.put("url", url);
            data.put("callback", "deleteReply");
            KTAPP.get().deleteComment(data);
        } else {
            toastMessage("Unable to process the request. Check your internet connection");
        }
    }

    /**
     * Sends a vote for a comment or reply, with type "comment" or "reply". The callback decides
     * whether getVotes or getVotesReply applies the result. Nothing is sent when no user is logged
     * in.
     */
    private void postVotes(String vote, int commentsid, String type, String callBack) {
        if (KTAPP.get().isInternetPresent()) {
            if (mUser != null) {

                Map<String, String> params = new HashMap<>();
                try {
                    params.put("entity_id", String.valueOf(commentsid));
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }

                params.put("type", type);
                params.put("vote", vote);

                HashMap<String, Object> data = new HashMap<>();
                data.put("tag", TAG);
                data.put("url", "https://api.example/votes");
                data.put("callback", callBack);
                data.put("params", params);
                KTAPP.get().postComments(data);
            }
        } else {
            toastMessage("Unable to process the request. Check your internet connection");
        }

    }

    /**
     * Fetches the list of spam reasons with the user's access-token header. The new random id goes
     * into the request so getAPIResponse can match the response to this request.
     */
    private void showSpamDialogWhenLoggedIn() {
        if (mUser != null) {
            mCommentProgress.setVisibility(View.VISIBLE);
            Unique_Id = UUID.randomUUID().toString();
            HashMap<String, Object> data = new HashMap<>();
            data.put("tag", TAG);
            data.put("url", "https://api.example/report_abuse");
            data.put("code", "reportSpam");
            data.put("parentCode", "reportSpam");
            data.put("pagenumber", String.valueOf(0));
            data.put("saveToDB", "true");
            data.put("retainDelete", "retain");
            data.put(Constants.RANDOM_ID, Unique_Id);
            data.put("callback", "getSpamDialogue");
            HashMap<String, String> mHeader = KTAPP.get().getTokenHeader(
                    getApplicationContext());
            KTAPP.get().callWithAcccesToken(getApplicationContext(), data, mHeader,
                    "custom_object");
        }
    }

    /**
     * Reports the item chosen by spamCase with the selected reason id. comment_id or reply_id must
     * already have been set by the row's report click.
     */
    private void reportSpam(String spamId) {
        HashMap<String, Object> data = new HashMap<>();
        data.put("tag", TAG);
        data.put("url", "https://api.example/report_abuse");
        data.put("callback", "getReportSpam");

        Map<String, String> params = new HashMap<>();
        params.put("reason", spamId);
        if (spamCase.equals("comment")) {
            params.put("entity_id", String.valueOf(comment_id));
            params.put("type", "comment");
        } else if (spamCase.equals("reply")) {
            params.put("entity_id", String.valueOf(reply_id));
            params.put("type", "reply");
        }
        data.put("params", params);
        KTAPP.get().postComments(data);
    }

    /**
     * Dispatches on the type of "data". A VolleyError goes to showErrorMessage, a JSONObject
     * carries list or spam-reason payloads, and a String marks a finished post, delete, vote or
     * report. The callback string then picks the handler.
     */
    @Subscribe
    public void getAPIResponse(HashMap<String, Object> mResultMap) {
        // Results for other screens share the bus, so only maps carrying this activity's tag are
        // handled.
        if (mResultMap.get("tag").equals(TAG)) {
            if (mResultMap.containsKey("data")) {
                Object object = mResultMap.get("data");
                String callBack = (String) mResultMap.get("callback");
                if (object instanceof VolleyError) {
                    showErrorMessage(callBack, (VolleyError) object);
                } else if (object instanceof JSONObject) {
                    switch (callBack) {
                        case "getComments":
                            loadComments((JSONObject) object);
                            break;
                        case "getSpamDialogue":
                            // Only the response to the latest spam-reason request opens a dialog.
                            // Clearing the id first makes any later delivery with the same id fail
                            // this check.
                            if (Unique_Id != null && Unique_Id.equals(mResultMap.get(Constants.RANDOM_ID))) {
                                Unique_Id = null;
                                loadSpamDialogue((JSONObject) object);
                            }
                            break;
                        case "getReplies":
                            loadReplies((JSONObject) object);
                            break;
                        case "getCommentsMore":
                            loadCommentsMore((JSONObject) object);
                            break;
                        case "getRepliesMore":
                            loadRepliesMore((JSONObject) object);
                            break;
                        default:
                            break;
                    }
                } else if (object instanceof String) {
                    switch (callBack) {
                        case "postComments":
                            toastMessage("Successfully posted your comment.");
                            loadComments("getComments", 1);
                            break;
                        case "postReply":
                            toastMessage("Successfully posted your reply.");
                            loadReplies(comment_id, "getReplies", 1);
                            // The comment list is reloaded too, so the reply count shown on the
                            // parent comment row is refreshed.
                            loadComments("getComments", 1);
                            mReplySendButton.setEnabled(true);  //Enable reply button after post reply api is called
                            break;
                        case "deleteComment":
                            mCommentProgress.setVisibility(View.GONE);
                            toastMessage("Successfully deleted your comment.");
                            loadComments("getComments", 1);
                            break;
                        case "deleteReply":
                            mReplyProgress.setVisibility(View.GONE);
                            toastMessage("Successfully deleted your reply.");
                            loadReplies(comment_id, "getReplies", 1);
                            loadComments("getComments", 1);
                            break;
                        case "postVotes":
                            getVotes((String) object);
                            break;
                        case "postVotesReply":
                            getVotesReply((String) object);
                            break;
                        case "getReportSpam":
                            toastMessage("Successfully posted as spam.");
                            // After a report, only the list that holds the reported item is
                            // reloaded.
                            if (spamCase.equals("comment")) {
                                loadComments("getComments", 1);
                            } else if (spamCase.equals("reply")) {
                                loadReplies(comment_id, "getReplies", 1);
                            }
                            break;
                        default:
                            break;
                    }
                }
            }

        }
    }

    /**
     * Both spinners are hidden whatever request failed, since any of them may have been left
     * visible.
     */
    private void showErrorMessage(String callBack, VolleyError error) {
        if (mCommentProgress != null && mCommentProgress.getVisibility() == View.VISIBLE) {
            mCommentProgress.setVisibility(View.GONE);
        }

        if (mReplyProgress != null && mReplyProgress.getVisibility() == View.VISIBLE) {
            mReplyProgress.setVisibility(View.GONE);
        }

        switch (callBack) {
            case "getComments":
                // A failed first page clears the list and adds the footer view. The next
                // successful load removes the footer, and the title goes back to plain "Comments".
                setFooter();
                mCommentListView.setVisibility(View.VISIBLE);
                if (mListComment != null) {
                    mListComment.clear();
                }
                if (mCommentAdapter != null) {
                    mCommentAdapter.notifyDataSetChanged();
                }
                mToolbar.setTitle("Comments");
                mCommentListView.setVisibility(View.VISIBLE);
                break;
            case "getReplies":
                if (mListReply != null) {
                    mListReply.clear();
                }
                if (mReplyAdapter != null) {
                    mReplyAdapter.notifyDataSetChanged();
                }
                // A failed reply load empties the reply list and hides it.
                mReplyListView.setEmptyView(mEmptyTextView);
                mReplyListView.setVisibility(View.GONE);
                break;
            case "postComments":
                toastMessage("Unable to post your comment.");
                break;
            case "postReply":
                toastMessage("Unable to post your reply.");
                mReplySendButton.setEnabled(true);  //Enable reply button after post reply api is called
                break;
            case "deleteComment":
                toastMessage("Unable to delete your comment.");
                break;
            case "deleteReply":
                toastMessage("Unable to delete your reply.");
                break;
            case "postVotes":
                toastMessage("Unable to post your vote.");
                break;
            case "postVotesReply":
                toastMessage("Unable to post your vote.");
                break;
            case "getReportSpam":
                // No network response (e.g. timeout) is reported as a generic failure
                int errorCode = error.networkResponse != null ? error.networkResponse.statusCode : 0;
                showReportSpamErrorMessage(errorCode);
                break;
            default:
                break;
        }
    }

    /**
     * Replaces the whole comment list with the response. It also clears the comment box and its
     * saved text, because a successful post comes back here through a reload of page 1.
     */
    private void loadComments(JSONObject jsonObject) {
        Log.e("Comments:", jsonObject.toString());
        mCommentProgress.setVisibility(View.GONE);
        CommentsObject commentsObject = mGson
                .fromJson(jsonObject.toString(),
                        CommentsObject.class);

        if (mCommentEditText != null) {
            if (mCommentEditText.getText() != null) {
                mCommentEditText.getText().clear();
                mPostComment = null;
            }
        }

        // Removes the error footer that a failed first load may have added.
        if (mCommentListView.getFooterViewsCount() > 0) {
            removeFooter();
        }

        if (mListComment != null) {
            mListComment.clear();
            mListComment.addAll(commentsObject.getComments());
            if (mCommentAdapter != null) {
                mCommentAdapter.notifyDataSetChanged();
            }

            // Page count is ceil(total / 5). For example, 12 gives 3 and 0 gives 0, so an empty
            // thread never triggers paging. The title then reads, for example, "Comments (12)".
            int commentNumber = commentsObject.getTotalComments();

            double d = commentNumber;
            Double val = null;

            try {
                val = Math.ceil(d / OFFSET_COUNT);
                mTotalPages = val.intValue();
            } catch (NumberFormatException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (mToolbar != null) {
                mToolbar.setTitle("Comments" + " (" + commentNumber + ")");
            }
        }
    }

    /**
     * Replaces the reply list and clears the reply box. A new adapter is created each time because
     * remove_data left the old adapter holding its own empty list instead of mListReply.
     */
    private void loadReplies(JSONObject jsonObject) {
        mReplyProgress.setVisibility(View.GONE);
        ReplyObject replyObject = mGson
                .fromJson(jsonObject.toString(),
                        ReplyObject.class);

        if (mReplyEditText != null) {
            if (mReplyEditText.getText() != null) {
                mReplyEditText.getText().clear();
                mPostReply = null;
            }

        }
        if (mListReply != null) {
            mListReply.clear();
            mListReply.addAll(replyObject.getReplies());
            mReplyAdapter = new ReplyAdapter(mListReply);
            mReplyListView.setAdapter(mReplyAdapter);

            // Reply page count: for example, 7 replies give ceil(7 / 5) = 2, so one
            // "getRepliesMore" request is allowed.
            int replyNumber = replyObject.getTotalReplies();

            double d = replyNumber;
            Double val = null;

            try {
                val = Math.ceil(d / OFFSET_COUNT);
                mTotalReplies = val.intValue();
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Appends the next comment page to the shared list. The adapter wraps that same list, so
     * notifyDataSetChanged shows the new rows.
     */
    private void loadCommentsMore(JSONObject jsonObject) {
        mCommentProgress.setVisibility(View.GONE);
        CommentsObject commentsObject = mGson
                .fromJson(jsonObject.toString(),
                        CommentsObject.class);

        mListComment.addAll(commentsObject.getComments());
        mCommentAdapter.notifyDataSetChanged();

        if (mListComment != null && !mListComment.isEmpty()) {
            if (mCommentListView.getFooterViewsCount() > 0) {
                removeFooter();
            }
        }
    }

    /**
     * Appends the next reply page. This works because loadReplies(JSONObject) made the current
     * adapter wrap mListReply.
     */
    private void loadRepliesMore(JSONObject jsonObject) {
        mReplyProgress.setVisibility(View.GONE);
        ReplyObject replyObject = mGson
                .fromJson(jsonObject.toString(),
                        ReplyObject.class);

        mListReply.addAll(replyObject.getReplies());
        mReplyAdapter.notifyDataSetChanged();

        if (mListReply != null && !mListReply.isEmpty()) {
            mReplyListView.setEmptyView(mEmptyTextView);
        }
    }

    /**
     * Parses the vote result and writes the new counts and self_vote into the comment at
     * voteIndex. These values replace the optimistic +1 shown at click time. JSON errors are
     * logged and leave the row as it is.
     */
    private void getVotes(String object) {
        if (object != null) {

            try {
                JSONObject jsonObject = new JSONObject(object);
                Integer downVotes = jsonObject.getInt("downVotes");
                Integer upVotes = jsonObject.getInt("upVotes");

                String self_vote = jsonObject.getString("self_vote");

                Comment comment = mListComment.get(voteIndex);
                comment.setUpVotes(upVotes);
                comment.setDownVotes(downVotes);
                comment.setSelfVote(self_vote);

                mCommentAdapter.notifyDataSetChanged();
            } catch (ClassCastException | JSONException e) {
                e.printStackTrace();

            }
        }
    }

    /**
     * Same as getVotes, for the reply at voteIndexReply in the reply list.
     */
    private void getVotesReply(String object) {
        if (object != null) {

            try {
                JSONObject jsonObject = new JSONObject(object);
                Integer downVotes = jsonObject.getInt("downVotes");
                Integer upVotes = jsonObject.getInt("upVotes");

                String self_vote = jsonObject.getString("self_vote");

                Reply reply = mListReply.get(voteIndexReply);
                reply.setUpVotes(upVotes);
                reply.setDownVotes(downVotes);
                reply.setSelfVote(self_vote);

                mReplyAdapter.notifyDataSetChanged();
            } catch (ClassCastException | JSONException e) {
                e.printStackTrace();

            }
        }
    }

    /**
     * Opens the reason picker only when "reasons" is present, not JSON null, and not empty. In
     * every case the spinner is hidden first.
     */
    private void loadSpamDialogue(JSONObject jsonObject) {
        mCommentProgress.setVisibility(View.GONE);
        if (jsonObject.has("reasons") && !jsonObject.isNull("reasons")) {
            try {
                final JSONArray array = jsonObject.getJSONArray("reasons");
                if (array != null && array.length() > 0) {
                    showSpamDialog(array);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Each array entry gives a label from "reason" and an id from "reason_id". The checked list
     * position is the array index, so the labels and ids stay matched.
     */
    private void showSpamDialog(final JSONArray array) {
        try {

            final CharSequence[] reason = new CharSequence[array.length()];
            for (int i = 0; i < array.length(); i++) {
                reason[i] = array.getJSONObject(i).getString("reason");
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setSingleChoiceItems(reason, -1, null);
            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    try {
                        // The dialog field is needed here because the listener reads the checked
                        // row from the built dialog's list view. If nothing is checked, OK just
                        // closes the dialog without reporting.
                        int position = mSpamDialog.getListView().getCheckedItemPosition();
                        if (position != ListView.INVALID_POSITION) {
                            reportSpam(array.getJSONObject(position).getString("reason_id"));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    dialog.dismiss();
                }
            });
            builder.setNeutralButton("Cancel", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                }
            });

            mSpamDialog = builder.create();
            mSpamDialog.show();

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * A 409 means this user already reported the item. The matching list is reloaded so the row's
     * state matches the server. Any other code, including 0 when there was no response, shows a
     * generic failure.
     */
    private void showReportSpamErrorMessage(int errorCode) {
        if (errorCode == 409) {
            if (spamCase.equals("comment")) {
                loadComments("getComments", 1);
                toastMessage("This comment has already been reported as spam by you.");
            } else if (spamCase.equals("reply")) {
                loadReplies(comment_id, "getReplies", 1);
                toastMessage("This reply has already been reported as spam by you.");
            }
        } else {
            toastMessage("Unable to report spam.");
        }
    }

    /**
     * The footer view is inflated once and reused. Each call adds it again, and
     * loadComments(JSONObject) removes it when footers are present.
     */
    private void setFooter() {
        if (mFooterView == null) {
            mFooterView = getLayoutInflater().inflate(R.layout.layout_comments_footer,
                    null);
        }
        mCommentListView.addFooterView(mFooterView);
    }

    private void removeFooter() {
        mCommentListView.removeFooterView(mFooterView);
    }

    /**
     * Opens the login screen with request code 1 and passes the name of the action to resume.
     * onActivityResult reads that name back from "funtioname" and hands it to checkFunction.
     */
    private void showLoginAlert(String title, final String callingMethod) {
        final Dialog dialogue = new Dialog(this, R.style.MyDialogTheme);
        dialogue.setContentView(R.layout.custom_login);

        Button login = (Button) dialogue.findViewById(R.id.login);
        login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent = new Intent(CommentActivity.this, WebViewLogin.class);
                intent.putExtra("funtioname", callingMethod);
                intent.putExtra("url",
                        "https://id.example/authorize?scope=email+openid+profile+offline_access&response_type=code&client_id=YOUR_CLIENT_ID&redirect_uri=http://app.example&nonce=123456&prompt=consent&code_challenge_method=S256&code_challenge=%s");
                startActivityForResult(intent, 1);
                dialogue.cancel();

            }
        });

        Button register = (Button) dialogue.findViewById(R.id.register);
        register.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent = new Intent(CommentActivity.this, WebViewLogin.class);
                intent.putExtra("funtioname", callingMethod);
                intent.putExtra("url", Urls.REGISTER);
                startActivityForResult(intent, 1);
                dialogue.cancel();

            }
        });

        ImageView closeButton = (ImageView) dialogue.findViewById(R.id.close_login);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialogue.cancel();
            }
        });

        dialogue.show();
    }

    /**
     * Resumes the action that needed a login, using the state saved when the user first tried it:
     * the typed text, the vote direction with comment_id or reply_id, or the spam target. Unknown
     * names do nothing.
     */
    private void checkFunction(String callBack) {

        switch (callBack) {

            case "postComments":
                if (mPostComment != null) {
                    postComments(mPostComment);
                }
                break;
            case "postVotes":
                if (castVote != null) {
                    castVotes(castVote, comment_id);
                }
                break;
            case "postVotesReply":
                if (castVoteReply != null) {
                    castVotesReply(castVoteReply, reply_id);
                }
                break;

            case "showspamDialog":
                // Users may not report their own comments or replies. The adapter is refreshed so
                // the row is redrawn from its data.
                if (spamUserId.equals(mUser.getSub())) {
                    toastMessage("Cannot report abuse for self comment");
                    if (spamCase.equals("comment")) {
                        mCommentAdapter.notifyDataSetChanged();
                    } else {
                        mReplyAdapter.notifyDataSetChanged();
                    }
                } else {
                    showSpamDialogWhenLoggedIn();
                }
                break;

            case "postReply":

                postReply(mPostReply);
                break;
        }
    }

    /**
     * Uses the weak context, which holds this activity for as long as it is alive.
     */
    private void toastMessage(String message) {
        Toast.makeText(mWeakContext.get(), message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Asks for confirmation before deleting. Cancel only closes the dialog.
     */
    private void deleteAlert(final String comment_id, final String is_moderated) {
        AlertDialog.Builder builder1 = new AlertDialog.Builder(this);
        builder1.setMessage("Do you want to delete the comment?");
        builder1.setCancelable(true);
        builder1.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        builder1.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                deleteComment(comment_id, is_moderated);
            }
        });
        AlertDialog alert11 = builder1.create();
        alert11.show();
    }

    private void deleteReplyAlert(final String reply_id, final String is_moderated) {
        AlertDialog.Builder builder1 = new AlertDialog.Builder(this);
        builder1.setMessage("Do you want to delete the reply?");
        builder1.setCancelable(true);
        builder1.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        builder1.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                deleteReply(reply_id, is_moderated);
            }
        });
        AlertDialog alert11 = builder1.create();
        alert11.show();
    }

    /**
     * Votes straight away when logged in. Otherwise it asks for login with "postVotes", and
     * checkFunction later replays castVote for comment_id.
     */
    private void castVotes(String vote, int commentsId) {
        if (mUser != null) {
            postVotes(vote, commentsId, "comment", "postVotes");
        } else {
            showLoginAlert("Please login to vote", "postVotes");
        }
    }

    /**
     * Reply version of castVotes. The login replay uses castVoteReply and reply_id.
     */
    private void castVotesReply(String vote, int replyId) {
        if (mUser != null) {
            postVotes(vote, replyId, "reply", "postVotesReply");
        } else {
            showLoginAlert("Please login to vote", "postVotesReply");
        }
    }

    /**
     * Shared entry point for comment and reply reports. spamCase, spamUserId and the target id
     * must be set before it is called.
     */
    private void reportSpam() {
        if (KTAPP.get().isInternetPresent()) {
            if (mUser != null) {
                showSpamDialogWhenLoggedIn();
            } else {
                showLoginAlert("Please login to report spam", "showspamDialog");
            }
        } else {
            toastMessage("Unable to process the request. Check your internet connection");
        }
    }

    @Override
    public void onClick(View v) {
        // Handles the floating button, the dialog's post button and the reply send button by view
        // id.
        int id = v.getId();

        switch (id) {
            case R.id.fab:
                showCommentDialog();
                break;

            case R.id.post:
                if (KTAPP.get().isInternetPresent()) {

                    if (mCommentEditText != null) {
                        // The typed text is saved before the login check, so checkFunction can
                        // post it once the user has logged in.
                        String comments_entered = mCommentEditText.getText().toString();
                        if (comments_entered.length() > 0) {
                            mPostComment = comments_entered;
                            if (mUser != null) {
                                if (mCommentDialog != null) {
                                    mCommentDialog.dismiss();
                                }
                                postComments(comments_entered);
                            } else {
                                showLoginAlert("Please login to post your comments", "postComments");
                            }
                        } else {
                            // An empty comment gets a snackbar prompt, while an empty reply
                            // further down is ignored without any message.
                            Utils.showSnackBar("Write your comment", false, mCommentEditText);
                        }
                    }
                } else {
                    toastMessage("Unable to process the request. Check your internet connection");
                }
                break;

            case R.id.post_reply_main:
                if (KTAPP.get().isInternetPresent()) {

                    if (mReplyEditText != null) {
                        String reply_entered = mReplyEditText.getText().toString();
                        if (reply_entered.length() > 0) {
                            mPostReply = reply_entered;
                            if (mUser != null) {
                                postReply(reply_entered);

                            } else {
                                showLoginAlert("Please login to post your replies", "postReply");
                            }
                        }
                    }
                } else {
                    toastMessage("Unable to process the request. Check your internet connection");
                }
                break;

            default:
                break;
        }
    }

    /**
     * The toolbar's up arrow closes this screen; other items go to the default handling.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean mResult;
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                mResult = true;
                break;
            default:
                super.onOptionsItemSelected(item);
                mResult = super.onOptionsItemSelected(item);
                break;
        }

        return mResult;
    }

    /**
     * The current user is read again whatever the result code, because login may have changed it.
     * The named action is then replayed only when it was sent back.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        mUser = KTAPP.get().getCurrentUser();
        if (data != null && data.hasExtra("funtioname") && data.getStringExtra("funtioname") != null) {
            String mFunction = data.getStringExtra("funtioname");
            if (mFunction != null) {
                checkFunction(mFunction);
            }
        }
    }

    /**
     * Wraps the activity's mListComment list itself, not a copy. clear and addAll elsewhere,
     * followed by notifyDataSetChanged, update what this adapter shows.
     */
    private class CommentAdapter extends BaseAdapter {
        private List<Comment> mComments;

        public CommentAdapter(List<Comment> comments) {
            mComments = comments;
        }

        @Override
        public int getCount() {
            return mComments.size();
        }

        @Override
        public Object getItem(int position) {
            return mComments.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Builds or reuses a comment row, then resets icons and click listeners, because only some
         * branches below set them and a recycled row would otherwise keep the previous comment's
         * handlers. Any exception is logged and the row is returned as it is.
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            try {
                final ViewHolder holder;
                if (convertView == null) {
                    convertView = getLayoutInflater().inflate(R.layout.layout_comments_row, parent, false);
                    holder = new ViewHolder(convertView);
                    convertView.setTag(holder);
                } else {
                    holder = (ViewHolder) convertView.getTag();
                }

                holder.like_comments.setOnClickListener(null);
                holder.dislike_comments.setOnClickListener(null);

                final Comment comment = mComments.get(position);
                final String userName = comment.getUserName();

                if (userName != null) {

                    holder.username.setText(userName);
                }

                holder.like_comments.setImageResource(R.drawable.like);
                holder.dislike_comments.setImageResource(R.drawable.dislike);

                String img_url = comment.getImgUrl();

                if (img_url != null) {
                    if (!img_url.equals("null") && !img_url.equals("")) {
                        Picasso.with(mWeakContext.get()).load(img_url)
                                .config(Bitmap.Config.RGB_565)
                                .placeholder(R.drawable.noimage_huge).fit().tag(mWeakContext.get())
                                .error(R.drawable.noimage_huge).noFade()
                                .into(holder.userPic);

                    } else {
                        Picasso.with(mWeakContext.get()).load(R.drawable.ic_action_account_circle)
                                .config(Bitmap.Config.RGB_565)
                                .fit().into(holder.userPic);
                    }
                } else {
                    Picasso.with(mWeakContext.get()).load(R.drawable.ic_action_account_circle)
                            .config(Bitmap.Config.RGB_565).fit()
                            .into(holder.userPic);
                }

                Object time = comment.getTime();
                if (time != null) {
                    try {
                        // The time may arrive as a decimal or exponent string, so it goes through
                        // Double and is then cut to a long. For example, "1.5E12" becomes
                        // 1500000000000 ms.
                        String time_date = getDate(Double.valueOf(time.toString())
                                .longValue());
                        if (time_date != null) {
                            holder.date.setText(time_date);
                        }
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }


                }
                String content = comment.getContent();
                if (content != null && !content.equals("null") && !content.equals("null")) {

                    holder.comments.setText(content);
                }

                int up_count = comment.getUpVotes();
                int down_count = comment.getDownVotes();

                holder.upCount.setText("" + up_count);
                holder.downCount.setText("" + down_count);

                String total_replies = comment.getReply_count();
                final String totalreplies = total_replies;

                holder.replyCount.setText(total_replies);

                // The comment id is stored on the reply area's tag and read back in its click
                // handler.
                final Integer commentid = comment.getCommentId();
                if (commentid != null) {
                    holder.reply_layout.setTag(commentid);
                }

                final boolean is_moderated = comment.getIsModerated();
                int abuse_reason = comment.getAbuseReason();

                final int finalUp_count = up_count;
                final int finalDown_count = down_count;
                String self_vote = comment.getSelfVote();

                // Only moderated comments can be voted on. An earlier "YES" leaves only dislike
                // clickable, an earlier "NO" leaves only like clickable, and no earlier vote
                // leaves both clickable.
                if (is_moderated) {

                    if (self_vote != null) {

                        if (self_vote.equalsIgnoreCase("YES")) {

                            holder.like_comments.setImageResource(R.drawable.like_highlighted);

                            holder.dislike_comments.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    if (mUser != null) {
                                        holder.like_comments.setImageResource(R.drawable.like);
                                        holder.dislike_comments.setImageResource(R.drawable.dislike_highlighted);
                                        // Optimistic update shown before the server answers, for
                                        // example 3 dislikes become 4. getVotes then overwrites it
                                        // with the real counts.
                                        holder.downCount.setText("" + ((finalDown_count) + 1));
                                    }
                                    // Saves the row position, comment id and direction so the
                                    // server result and any post-login replay reach this comment.
                                    voteIndex = position;
                                    comment_id = commentid;
                                    castVote = "NO";
                                    castVotes("NO", commentid);

                                }
                            });

                        } else if (self_vote.equalsIgnoreCase("NO")) {
                            holder.dislike_comments.setImageResource(R.drawable.dislike_highlighted);

                            holder.like_comments.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    if (mUser != null) {
                                        holder.like_comments.setImageResource(R.drawable.like_highlighted);
                                        holder.dislike_comments.setImageResource(R.drawable.dislike);
                                        holder.upCount.setText("" + ((finalUp_count) + 1));
                                    }
                                    voteIndex = position;
                                    comment_id = commentid;
                                    castVote = "YES";
                                    castVotes("YES", commentid);

                                }
                            });
                        }
                    } else {

                        holder.dislike_comments.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (mUser != null) {
                                    holder.like_comments.setImageResource(R.drawable.like);
                                    holder.dislike_comments.setImageResource(R.drawable.dislike_highlighted);
                                    holder.downCount.setText("" + ((finalDown_count) + 1));
                                }
                                voteIndex = position;
                                comment_id = commentid;
                                castVote = "NO";
                                castVotes("NO", commentid);

                            }
                        });

                        holder.like_comments.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (mUser != null) {
                                    holder.like_comments.setImageResource(R.drawable.like_highlighted);
                                    holder.dislike_comments.setImageResource(R.drawable.dislike);
                                    holder.upCount.setText("" + ((finalUp_count) + 1));
                                }
                                voteIndex = position;
                                comment_id = commentid;
                                castVote = "YES";
                                castVotes("YES", commentid);


                            }
                        });
                    }

                    holder.not_approved.setVisibility(View.GONE);
                    holder.like_layout.setVisibility(View.VISIBLE);

                    // The report icon is shown only while abuse_reason is 0.
                    if (abuse_reason == 0) {
                        holder.report_spam.setVisibility(View.VISIBLE);
                    } else {
                        holder.report_spam.setVisibility(View.GONE);
                    }

                } else {

                    // Unapproved comments show the "not approved" mark and hide voting and
                    // reporting.
                    holder.report_spam.setVisibility(View.GONE);
                    holder.not_approved.setVisibility(View.VISIBLE);
                    holder.like_layout.setVisibility(View.GONE);
                }

                // On the user's own comment, the delete icon replaces the report icon.
                String user_id = comment.getUserId();
                if (user_id != null) {
                    if (mUser != null) {
                        String currentUserId = mUser.getSub();
                        if (user_id.equals(currentUserId)) {
                            holder.report_spam.setVisibility(View.GONE);
                            holder.delete_comments.setVisibility(View.VISIBLE);

                            if (commentid != null) {
                                holder.delete_comments.setTag(commentid);
                            }

                            holder.delete_comments.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    String tag = v.getTag().toString();
                                    if (tag != null) {
                                        deleteAlert(tag, String.valueOf(is_moderated));
                                    }

                                }
                            });

                        } else {
                            holder.delete_comments.setVisibility(View.GONE);
                        }
                    }
                }

                holder.report_spam.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Report taps are ignored while the comment dialog is showing.
                        if (mCommentDialog == null || !mCommentDialog.isShowing()) {
                        spamUserId = comment.getUserId();
                        comment_id = commentid;
                        spamCase = "comment";
                        reportSpam();
                        }
                    }
                });

                holder.reply_layout.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        String tag = v.getTag().toString();

                        if (tag != null) {

                            // The reply adapter is emptied first so the previous comment's replies
                            // do not show while the new ones load.
                            if (mReplyAdapter != null) {
                                mReplyAdapter.remove_data();
                                mReplyAdapter.notifyDataSetChanged();
                            }
                            try {
                                int comId = Integer.parseInt(tag);
                                openReplyPanel(comId, totalreplies);

                            } catch (NumberFormatException e) {
                                e.printStackTrace();
                            }
                        }

                    }

                    // Sets comment_id, which later reply posting, paging and refresh all use. It
                    // then opens the panel and requests the first page of replies.
                    private void openReplyPanel(int tag, String totalreplies) {

                        comment_id = tag;

                        mSlidingMenu.toggle();
                        resetRepliesCount();
                        loadReplies(tag, "getReplies", 1);
                    }
                });

            } catch (Exception e) {
                e.printStackTrace();
            }
            return convertView;
        }

        /**
         * Caches the row's child views so findViewById runs only when a row is first inflated.
         */
        private class ViewHolder {

            public TextView username;
            public CircleImageView userPic;
            public ImageView report_spam;
            public TextView date;
            public TextView upCount;
            public TextView downCount;
            public TextView replyCount;
            public TextView comments;
            public ImageView dislike_comments;
            public ImageView like_comments;
            public LinearLayout like_layout;
            public ImageView not_approved;
            public ImageView delete_comments;
            public LinearLayout reply_layout;

            public ViewHolder(View view) {

                username = (TextView) view.findViewById(R.id.username);
                userPic = (CircleImageView) view.findViewById(R.id.user_pic);
                report_spam = (ImageView) view.findViewById(R.id.report_spam);
                date = (TextView) view.findViewById(R.id.time);
                upCount = (TextView) view.findViewById(R.id.upcount);
                downCount = (TextView) view.findViewById(R.id.downcount);
                dislike_comments = (ImageView) view.findViewById(R.id.dislike_comments);
                like_comments = (ImageView) view.findViewById(R.id.like_comments);
                replyCount = (TextView) view.findViewById(R.id.replycount);
                comments = (TextView) view.findViewById(R.id.comments);
                like_layout = (LinearLayout) view.findViewById(R.id.like_layout);
                not_approved = (ImageView) view.findViewById(R.id.not_approved);
                delete_comments = (ImageView) view.findViewById(R.id.delete_comment);
                reply_layout = (LinearLayout) view.findViewById(R.id.reply_layout);
            }

        }
    }

    /**
     * Starts out wrapping mListReply, the same list loadReplies fills. remove_data breaks that
     * link, and a new adapter made in loadReplies(JSONObject) restores it.
     */
    public class ReplyAdapter extends BaseAdapter {
        private List<Reply> mReplies;

        public ReplyAdapter(List<Reply> replies) {
            mReplies = replies;
        }

        /**
         * Swaps in a new empty list, so the panel shows no rows even though mListReply still holds
         * the old replies.
         */
        public void remove_data() {
            mReplies = new ArrayList<Reply>();
        }

        @Override
        public int getCount() {
            return mReplies.size();
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        /**
         * Same recycling rules as the comment rows: listeners and icons are reset before this
         * reply's state is applied.
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            try {
                final ViewHolder holder;
                if (convertView == null) {
                    convertView = getLayoutInflater().inflate(R.layout.layout_reply_row, parent, false);
                    holder = new ViewHolder(convertView);
                    convertView.setTag(holder);
                } else {
                    holder = (ViewHolder) convertView.getTag();
                }

                holder.like_reply.setOnClickListener(null);
                holder.dislike_reply.setOnClickListener(null);

                final Reply reply = mReplies.get(position);
                final String user_name = reply.getUserName();
                // Both an empty name and the literal text "null" are skipped, so the row keeps
                // whatever name text it had.
                if (user_name != null && !user_name.equals("") && !user_name.equals("null")) {

                    holder.username.setText(user_name);

                }
                holder.like_reply.setImageResource(R.drawable.like);
                holder.dislike_reply.setImageResource(R.drawable.dislike);

                String img_url = reply.getImgUrl();
                if (img_url != null) {
                    if (!img_url.equals("null") && !img_url.equals("")) {
                        Picasso.with(mWeakContext.get()).load(img_url)
                                .config(Bitmap.Config.RGB_565).noFade()
                                .fit().tag(mWeakContext.get())
                                .placeholder(R.drawable.noimage_huge)
                                .error(R.drawable.noimage_huge)
                                .into(holder.userPic);

                    } else {
                        Picasso.with(mWeakContext.get()).load(R.drawable.default_profile)
                                .config(Bitmap.Config.RGB_565).fit()
                                .into(holder.userPic);
                    }
                } else {
                    Picasso.with(mWeakContext.get()).load(R.drawable.default_profile)
                            .config(Bitmap.Config.RGB_565).fit()
                            .into(holder.userPic);
                }

                final Integer replies_id = reply.getReplyId();
                final Integer abuse_reason = reply.getAbuseReason();
                final boolean is_moderated = reply.getIsModerated();

                int up_count = reply.getUpVotes();
                int down_count = reply.getDownVotes();

                holder.upCount.setText("" + up_count);
                holder.downCount.setText("" + down_count);

                final int finalUp_count = up_count;
                final int finalDown_count = down_count;
                // A null self_vote becomes "", so null, "" and "null" all lead to the branch where
                // both vote buttons are active.
                String self_vote = "";
                if (reply.getSelfVote() != null) {
                    self_vote = reply.getSelfVote();
                }

                if (is_moderated) {

                    if (self_vote != null) {

                        if (!self_vote.equals("null") && !self_vote.equals("")) {
                            if (self_vote.equalsIgnoreCase("YES")) {
                                holder.like_reply.setImageResource(R.drawable.like_highlighted);

                                holder.dislike_reply.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        if (mUser != null) {
                                            holder.like_reply.setImageResource(R.drawable.like);
                                            holder.dislike_reply.setImageResource(R.drawable.dislike_highlighted);
                                            holder.downCount.setText("" + ((finalDown_count) + 1));
                                        }
                                        voteIndexReply = position;
                                        reply_id = replies_id;
                                        castVoteReply = "NO";
                                        castVotesReply("NO", replies_id);

                                    }
                                });

                            } else if (self_vote.equalsIgnoreCase("NO")) {
                                holder.dislike_reply.setImageResource(R.drawable.dislike_highlighted);

                                holder.like_reply.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        if (mUser != null) {
                                            holder.like_reply.setImageResource(R.drawable.like_highlighted);
                                            holder.dislike_reply.setImageResource(R.drawable.dislike);
                                            holder.upCount.setText("" + ((finalUp_count) + 1));
                                        }
                                        voteIndexReply = position;
                                        reply_id = replies_id;
                                        castVoteReply = "YES";
                                        castVotesReply("YES", replies_id);

                                    }
                                });
                            }
                        } else {
                            holder.dislike_reply.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    if (mUser != null) {
                                        holder.like_reply.setImageResource(R.drawable.like);
                                        holder.dislike_reply.setImageResource(R.drawable.dislike_highlighted);
                                        holder.downCount.setText("" + ((finalDown_count) + 1));
                                    }
                                    voteIndexReply = position;
                                    reply_id = replies_id;
                                    castVoteReply = "NO";
                                    castVotesReply("NO", replies_id);

                                }
                            });

                            holder.like_reply.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    if (mUser != null) {
                                        holder.like_reply.setImageResource(R.drawable.like_highlighted);
                                        holder.dislike_reply.setImageResource(R.drawable.dislike);
                                        holder.upCount.setText("" + ((finalUp_count) + 1));
                                    }
                                    voteIndexReply = position;
                                    reply_id = replies_id;
                                    castVoteReply = "YES";
                                    castVotesReply("YES", replies_id);

                                }
                            });
                        }
                    } else {
                        holder.dislike_reply.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (mUser != null) {
                                    holder.like_reply.setImageResource(R.drawable.like);
                                    holder.dislike_reply.setImageResource(R.drawable.dislike_highlighted);
                                    holder.downCount.setText("" + ((finalDown_count) + 1));
                                }
                                voteIndexReply = position;
                                reply_id = replies_id;
                                castVoteReply = "NO";
                                castVotesReply("NO", replies_id);

                            }
                        });

                        holder.like_reply.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (mUser != null) {
                                    holder.like_reply.setImageResource(R.drawable.like_highlighted);
                                    holder.dislike_reply.setImageResource(R.drawable.dislike);
                                    holder.upCount.setText("" + ((finalUp_count) + 1));
                                }
                                voteIndexReply = position;
                                reply_id = replies_id;
                                castVoteReply = "YES";
                                castVotesReply("YES", replies_id);

                            }
                        });
                    }

                    holder.reply_not_approved.setVisibility(View.GONE);
                    holder.reply_like_layout.setVisibility(View.VISIBLE);

                    // abuse_reason is an Integer and is unboxed for this comparison.
                    if (abuse_reason == 0) {
                        holder.report_spam.setVisibility(View.VISIBLE);
                    } else {
                        holder.report_spam.setVisibility(View.GONE);
                    }

                } else {
                    holder.report_spam.setVisibility(View.GONE);
                    holder.reply_not_approved.setVisibility(View.VISIBLE);
                    holder.reply_like_layout.setVisibility(View.GONE);
                }

                // On the user's own reply, the delete icon replaces the report icon. The reply id
                // and moderation flag are captured for the confirmation dialog.
                String user_id = reply.getUserId();
                if (user_id != null) {
                    if (mUser != null) {
                        String currentUserId = mUser.getSub();
                        if (user_id.equals(currentUserId)) {
                            holder.report_spam.setVisibility(View.GONE);
                            holder.reply_delete.setVisibility(View.VISIBLE);

                            holder.reply_delete.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    deleteReplyAlert(String.valueOf(replies_id), String.valueOf(is_moderated));
                                }
                            });

                        } else {
                            holder.reply_delete.setVisibility(View.GONE);
                        }
                    }
                }

                Object time = reply.getTime();
                if (time != null) {
                    try {
                        // Same time parsing as for comment rows: Double first, then long
                        // milliseconds for getDate.
                        String time_date = getDate(Double.valueOf(time.toString())
                                .longValue());
                        if (time_date != null) {
                            holder.date.setText(time_date);
                        }
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }

                }
                String content = reply.getContent();
                if (content != null) {

                    holder.reply.setText(content);
                }

                // Sets the reply as the report target, and reportSpam then checks the network and
                // login.
                holder.report_spam.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        spamUserId = reply.getUserId();
                        reply_id = replies_id;
                        spamCase = "reply";
                        reportSpam();
                    }
                });

            } catch (Exception e) {
                e.printStackTrace();
            }
            return convertView;
        }

        /**
         * Caches the reply row's child views, found by the reply layout's own ids.
         */
        private class ViewHolder {

            public TextView username;
            public CircleImageView userPic;
            public ImageView report_spam;
            public TextView date;
            public TextView upCount;
            public TextView downCount;
            public TextView reply;
            public ImageView dislike_reply;
            public ImageView like_reply;
            public LinearLayout reply_like_layout;
            public ImageView reply_not_approved;
            public ImageView reply_delete;

            public ViewHolder(View view) {

                username = (TextView) view.findViewById(R.id.username_reply);
                userPic = (CircleImageView) view.findViewById(R.id.user_pic_reply);
                report_spam = (ImageView) view.findViewById(R.id.report_spam_reply);
                date = (TextView) view.findViewById(R.id.time_reply);
                upCount = (TextView) view.findViewById(R.id.upcount_reply);
                downCount = (TextView) view.findViewById(R.id.downcount_reply);
                reply_delete = (ImageView) view.findViewById(R.id.reply_delete);
                reply_not_approved = (ImageView) view.findViewById(R.id.reply_not_approved);
                reply_like_layout = (LinearLayout) view.findViewById(R.id.reply_like_layout);
                reply = (TextView) view.findViewById(R.id.reply);
                dislike_reply = (ImageView) view.findViewById(R.id.dislike_reply);
                like_reply = (ImageView) view.findViewById(R.id.like_reply);

            }

        }
    }
}
