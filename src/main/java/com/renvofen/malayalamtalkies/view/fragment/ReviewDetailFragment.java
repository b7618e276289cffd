/*
 * Shows one user review with its comments, and lets the user vote on, report, comment on or delete
 * comments. The review comes in as JSON in the fragment arguments. Comments are fetched five per
 * page through the KTAPP request helpers. Each request map carries this fragment's tag, its
 * position and a callback name. Replies come back on the Otto bus to getAPIResponse, which filters
 * them by tag and position and dispatches on the callback name and the type of the payload.
 * RecyclerAdapter draws the review as row 0 and one row per comment, and it rebinds whenever a
 * reply changes mReviewObject or mReviewCommentsObject. An action that needs a signed-in user
 * stores its inputs in fields and opens a login dialog; onActivityResult replays it through
 * checkFunction.
 */
package com.renvofen.malayalamtalkies.view.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.renvofen.malayalamtalkies.KTAPP;
import com.renvofen.malayalamtalkies.R;
import com.renvofen.malayalamtalkies.model.User;
import com.renvofen.malayalamtalkies.util.Constants;
import com.renvofen.malayalamtalkies.util.Urls;
import com.renvofen.malayalamtalkies.view.WebViewLogin;
import com.squareup.otto.Subscribe;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One onClick handles the back and share buttons, the comment button and the post button of the
 * comment dialog. Other views that route here fall through its switch and do nothing.
 */
public class ReviewDetailFragment extends Fragment implements View.OnClickListener {
    private static final String TAG = "ReviewDetailFragment";
    /**
     * Read from the "pos" argument and sent as "position" with every request. getAPIResponse drops
     * replies whose position differs, so each instance of this fragment on the shared bus handles
     * only its own replies.
     */
    private int mCurrentPosition;
    /**
     * Unique_Id holds the random id of the spam-reasons request now pending. It is set to null as
     * soon as its reply opens the dialog.
     */
    private String mUserString, mReviewID, mTitleText, mDisplayImage, mReleaseDate, Unique_Id;
    private boolean mIsAllowComment;
    private String mReview;
    /**
     * mReviewObject feeds the header row and is edited in place by vote and spam replies.
     * mReviewCommentsObject is the last page-1 reply, with later pages appended to its "comments"
     * array. While it is null the adapter shows only the header.
     */
    private JSONObject mReviewObject, mReviewCommentsObject;
    /**
     * castVote and castVoteComments keep the last chosen vote, comment_id the comment last acted
     * on, mPostComment the typed comment, and spamCase either "review" or "comment". checkFunction
     * reads them to repeat an action once login returns.
     */
    private String castVote = "", castVoteComments = "", comment_id, mPostComment, spamCase;
    /**
     * Index in the comments array of the comment last voted on. It is set from the adapter
     * position minus one, because the header takes position 0, and getVotesComment writes the
     * server's counts back at this index.
     */
    private int voteIndex = 0;
    private RecyclerAdapter mAdapter;
    private AppBarLayout mAppBarLayout;
    private CollapsingToolbarLayout mCollapsingToolBar;
    private Toolbar mToolBar;
    private AppBarLayout.OnOffsetChangedListener mOffsetListener;
    private View mStickView, mRootView;
    private RecyclerView mRecyclerView;
    private ProgressBar mProgressBar;
    private WeakReference<Context> mWeakContext;
    private TextView mUserTextView;
    private User mUser;

    private TextView mReviewScore;
    private EditText mCommentEditText;
    private Dialog mCommentDialog;
    private AlertDialog mSpamDialog;
    private LinearLayoutManager mLayoutManager;

    /**
     * A snapshot from the layout manager, refreshed on every scroll event and used only to decide
     * whether the end of the list is reached.
     */
    private int visibleItemCount, totalItemCount, pastVisibleItems;

    /**
     * The last comment page requested. Paging starts at 1 and is reset there by each page-1 load.
     */
    private int mPageNumber = 1;
    /**
     * Taken from "total_comments" in a page-1 reply. Until one arrives it stays 0, which keeps the
     * scroll listener from asking for more pages.
     */
    private int mTotalComments;
    /**
     * True while a next page is asked for and its reply has not come, so one scroll asks for one
     * page.
     */
    private boolean mLoadingMore;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments every field keeps its default and mReviewObject stays null. The header
        // and the score are then left unfilled.
        if (getArguments() != null) {
            mCurrentPosition = getArguments().getInt("pos");
            mUserString = getArguments().getString("user");
            mReviewID = getArguments().getString("review");
            mTitleText = getArguments().getString("titletext");
            mDisplayImage = getArguments().getString("imageDisplay");
            mReleaseDate = getArguments().getString("releaseDate");
            mIsAllowComment = getArguments().getBoolean("allowComment");
            // If "data" does not parse, the exception is only printed and mReviewObject stays
            // null, with the same effect as having no arguments.
            try {
                mReviewObject = new JSONObject(getArguments().getString("data"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // Only a weak reference to the activity is kept. Every later use calls get() at that
        // moment.
        mWeakContext = new WeakReference<>(getActivity());
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.fragment_review_detail, container, false);
        // The order matters. initialize attaches the offset listener to the app bar found by
        // setUpActionBar. applyValues writes into mReviewScore, which initialize finds. The scroll
        // listener reads mLayoutManager, which setUpRecyclerView creates. Then the first comment
        // page is requested.
        setUpActionBar();
        initialize();
        applyValues();
        setUpRecyclerView();
        loadReviewComments("getComments", 1);
        return mRootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Replies are delivered only between onResume and onPause. A reply posted while the
        // fragment is paused does not reach getAPIResponse.
        KTAPP.getBus().register(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Unregistering is paired with the register call in onResume, so each resume registers
        // this fragment exactly once.
        KTAPP.getBus().unregister(this);
    }

    /**
     * Looks up the toolbar views that the offset listener fades. Back and share both go to this
     * fragment's onClick, which tells them apart by view id.
     */
    private void setUpActionBar() {
        mToolBar = (Toolbar) mRootView.findViewById(R.id.toolbar);
        mAppBarLayout = (AppBarLayout) mRootView.findViewById(R.id.appbar);
        mCollapsingToolBar = (CollapsingToolbarLayout) mRootView.findViewById(R.id.collapsing_toolbar);
        mStickView = mRootView.findViewById(R.id.stickView);
        mUserTextView = (TextView) mRootView.findViewById(R.id.toolbar_title);
        ImageButton mBackButton = (ImageButton) mRootView.findViewById(R.id.ic_action_back);
        ImageButton mShareButton = (ImageButton) mRootView.findViewById(R.id.ic_action_share);
        mBackButton.setOnClickListener(this);
        mShareButton.setOnClickListener(this);
    }

    private void initialize() {
        mRecyclerView = (RecyclerView) mRootView.findViewById(R.id.recycler);
        mProgressBar = (ProgressBar) mRootView.findViewById(R.id.progress);
        mReviewScore = (TextView) mRootView.findViewById(R.id.review_score);
        FloatingActionButton mFab = (FloatingActionButton) mRootView.findViewById(R.id.fab);
        // When comments are not allowed, clearing the layout behavior detaches the button from the
        // CoordinatorLayout's handling before it is hidden. With no click listener set, it cannot
        // open the comment dialog.
        if (mIsAllowComment) {
            mFab.setVisibility(View.VISIBLE);
            mFab.setOnClickListener(this);
        } else {
            CoordinatorLayout.LayoutParams p = (CoordinatorLayout.LayoutParams) mFab.getLayoutParams();
            p.setBehavior(null);
            mFab.setLayoutParams(p);
            mFab.setVisibility(View.GONE);
        }
        mOffsetListener = new AppBarLayout.OnOffsetChangedListener() {
            @Override
            public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
                // Integer arithmetic first, then a float. For example, an offset of -150 with a
                // collapsing range of 300 gives 15000 / 300 = 50, and 50 / 100 = 0.5, so the title
                // shows at half opacity and the score at 0.5 as well.
                float alpha = (float) ((Math.abs(verticalOffset) * 100) / (mCollapsingToolBar.getHeight() - mToolBar.getHeight())) / 100;
                // The stick view is updated only above 0.2, so as the bar expands again it keeps
                // the last value it got above that. The score and the title track alpha at every
                // offset.
                if (alpha > 0.2)
                    mStickView.setAlpha(alpha);
                mReviewScore.setAlpha(1 - alpha);
                mUserTextView.setAlpha(alpha);
            }
        };

        // mOpenCount starts at -1, so the listener is added only on the first view creation of
        // this instance. setUserVisibleHint adds and removes it afterwards as the page's
        // visibility changes.
        if (mOpenCount == -1) {
            mAppBarLayout.addOnOffsetChangedListener(mOffsetListener);
        }
        mOpenCount++;
        mUser = KTAPP.get().getCurrentUser();
        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // With the header plus 5 comments loaded, totalItemCount is 6. Once first visible
                // + visible count reaches 6, the last row is on screen.
                visibleItemCount = mLayoutManager.getChildCount();
                totalItemCount = mLayoutManager.getItemCount();
                pastVisibleItems = mLayoutManager.findFirstVisibleItemPosition();
                if ((visibleItemCount + pastVisibleItems) >= totalItemCount) {
                    // totalItemCount counts the header, so totalItemCount - 1 is the number of
                    // comments loaded. For example, 5 < 12 total comments requests the next page,
                    // while 12 < 12 stops paging.
                    if ((totalItemCount - 1) < mTotalComments && !mLoadingMore) {
                        mLoadingMore = true;
                        mProgressBar.setVisibility(View.VISIBLE);
                        // Advanced before the request, and set back if that page fails.
                        mPageNumber++;
                        loadReviewComments("getCommentsMore", mPageNumber);
                    }
                }
            }
        });
    }

    /**
     * Fills the score badge, backdrop, title and reviewer line from the arguments and the review
     * JSON. Nothing is filled when mReviewObject is null.
     */
    private void applyValues() {
        try {
            if (mReviewObject != null) {
                int user_score = 0;
                if (mReviewObject.has("score") && !mReviewObject.isNull("score")) {
                    // getString also turns a numeric "score" into text, which is then parsed. A
                    // missing or null score leaves 0.
                    user_score = Integer.valueOf(mReviewObject.getString("score"));
                }
                // Only positive raw scores are converted. For example, a raw 400 becomes 50 and is
                // shown as "50".
                if (user_score > 0)
                    user_score = calculateScoreWithPoints(user_score);
                if (user_score > 0)
                    mReviewScore.setText(String.valueOf(user_score));
                else
                    mReviewScore.setText("0");
                // Any score below 30, including 0, gets the orange circle; 30 to 59 gets yellow;
                // 60 and above gets green. For example, 50 is yellow.
                if (user_score >= 30 && user_score < 60)
                    mReviewScore.setBackgroundResource(R.drawable.circle_review_yellow);
                else if (user_score >= 60)
                    mReviewScore.setBackgroundResource(R.drawable.circle_review_green);
                else
                    mReviewScore.setBackgroundResource(R.drawable.circle_review_orange);

                ImageView backDrop = (ImageView) mRootView.findViewById(R.id.backdrop);
                TextView titleTextView = (TextView) mRootView.findViewById(R.id.newsTitle);
                TextView releaseDateTextView = (TextView) mRootView.findViewById(R.id.release_date);
                // An empty or missing image URL shows the placeholder drawable. RGB_565 decodes at
                // two bytes per pixel instead of four for ARGB_8888.
                if (mDisplayImage != null && !(mDisplayImage.equals("")))
                    Picasso.with(mWeakContext.get())
                            .load(mDisplayImage)
                            .placeholder(R.drawable.noimage_huge)
                            .error(R.drawable.noimage_huge)
                            .config(Bitmap.Config.RGB_565)
                            .fit()
                            .into(backDrop);
                else
                    Picasso.with(mWeakContext.get()).load(R.drawable.noimage_huge).fit().into(backDrop);
                titleTextView.setText(Html.fromHtml(mTitleText));
                // The reviewer line is added only when a "user" argument was given. The title goes
                // both to the body and to the toolbar title that the offset listener fades in.
                if (mUserString != null)
                    releaseDateTextView.setText(getActivity().getString(R.string.reviewed_by) + mUserString);
                mUserTextView.setText(Html.fromHtml(mTitleText));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void setUpRecyclerView() {
        // The scroll listener added in initialize reads mLayoutManager, which is first set here.
        // Scroll events come only after the list has content.
        mLayoutManager = new LinearLayoutManager(mWeakContext.get());
        mRecyclerView.setLayoutManager(mLayoutManager);
        mAdapter = new RecyclerAdapter();
        mRecyclerView.setAdapter(mAdapter);
    }

    /**
     * The URL carries the review id, the page and count=5, so each page adds up to five comments.
     * getAPIResponse matches the reply by the tag, callback and position placed in the map.
     */
    private void loadReviewComments(String callBack, int pageNum) {
        // A page-1 request restarts paging and clears mLoadingMore. After a post, delete or
        // report, loading more starts again from page 2.
        if (pageNum == 1) {
            mPageNumber = 1;
            mLoadingMore = false;
        }
        mProgressBar.setVisibility(View.VISIBLE);
        String url = "https://ireact.example/comments?entity_id=" + mReviewID + "&type=review&app_id=YOUR_APP_ID&page_num=" + pageNum + "&count=5";
        HashMap<String, Object> data = new HashMap<String, Object>();
        data.put("tag", TAG);
        data.put("url", url);
        data.put("callback", callBack);
        data.put("position", mCurrentPosition);
        KTAPP.get().callComments(data);

    }

    /**
     * The current user is read again on each call. When nobody is signed in, the login dialog
     * records "postVoteReview", so checkFunction can send castVote once login returns.
     */
    private void castVotesReview(String vote, String reviewID) {
        mUser = KTAPP.get().getCurrentUser();
        if (mUser != null)
            postVotes(vote, reviewID, "review", "postVoteReview");
        else
            showLoginAlert("postVoteReview");
    }

    /**
     * Same gate for a comment vote. The replay after login uses castVoteComments and comment_id,
     * which the row's click handler set before calling here.
     */
    private void castVotesComments(String vote, String commentsId) {
        mUser = KTAPP.get().getCurrentUser();
        if (mUser != null)
            postVotes(vote, commentsId, "comment", "postVoteComment");
        else
            showLoginAlert("postVoteComment");
    }

    /**
     * Checks for a connection first, then for a user, and silently does nothing if the user is
     * gone. The reply comes back under the given callback: "postVoteReview" goes to getVotes and
     * "postVoteComment" to getVotesComment, and failures show a toast.
     */
    private void postVotes(String vote, String entityId, String type, String callBack) {
        if (KTAPP.get().isInternetPresent()) {
            mUser = KTAPP.get().getCurrentUser();
            if (mUser != null) {
                HashMap<String, String> params = new HashMap<String, String>();
                try {
                    params.put("entity_id", String.valueOf(entityId));
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
                params.put("type", type);
                params.put("vote", vote);
                HashMap<String, Object> data = new HashMap<String, Object>();
                data.put("tag", TAG);
                data.put("url", "https://ireact.example/votes");
                data.put("position", mCurrentPosition);
                data.put("callback", callBack);
                data.put("params", params);
                KTAPP.get().postComments(data);
            }
        } else
            toastMessage("Unable to process the request. Check your internet connection");
    }

    /**
     * Called by the report buttons after they set spamCase. A signed-in user gets the reasons
     * request; otherwise login is asked for and "showspamDialog" is replayed.
     */
    private void reportSpam() {
        mUser = KTAPP.get().getCurrentUser();
        if (mUser != null)
            showSpamDialogWhenLoggedIn();
        else
            showLoginAlert("showspamDialog");
    }

    /**
     * Requests the list of spam reasons with the access-token header. The dialog opens later, from
     * getAPIResponse, when the reply comes back.
     */
    private void showSpamDialogWhenLoggedIn() {
        if (mUser != null) {
            mProgressBar.setVisibility(View.VISIBLE);
            // A fresh id on each call. The reasons reply must carry the same id under
            // Constants.RANDOM_ID to open the dialog, so only the reply to the latest request
            // does.
            Unique_Id = UUID.randomUUID().toString();
            HashMap<String, Object> data = new HashMap<String, Object>();
            data.put("tag", TAG);
            data.put("url", "https://ireact.example/report_abuse");
            data.put("code", "reportSpam");
            data.put("parentCode", "reportSpam");
            data.put("pagenumber", String.valueOf(0));
            data.put("saveToDB", "true");
            data.put("retainDelete", "retain");
            data.put("callback", "getSpamDialogue");
            data.put(Constants.RANDOM_ID, Unique_Id);
            data.put("position", mCurrentPosition);
            HashMap<String, String> mHeader = KTAPP.get().getTokenHeader(getActivity().getApplicationContext());
            // With an empty token header no request is made, and nothing is loading.
            if (!(mHeader.isEmpty()))
                KTAPP.get().callWithAcccesToken(getActivity().getApplicationContext(), data, mHeader, "custom_object");
            else
                mProgressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Sends the chosen reason id. spamCase, set by the tapped report button, decides whether the
     * review id or comment_id is sent as the entity.
     */
    private void reportSpam(String spamId) {
        HashMap<String, Object> data = new HashMap<String, Object>();
        data.put("tag", TAG);
        data.put("url", "https://ireact.example/report_abuse");
        data.put("callback", "getReportSpam");
        data.put("position", mCurrentPosition);

        HashMap<String, String> params = new HashMap<String, String>();
        params.put("reason", spamId);
        // "review" reports mReviewID. "comment" reports the comment id saved by the row's report
        // handler.
        if (spamCase.equals("review")) {
            params.put("entity_id", mReviewID);
            params.put("type", "review");
        } else if (spamCase.equals("comment")) {
            params.put("entity_id", String.valueOf(comment_id));
            params.put("type", "comment");
        }
        data.put("params", params);
        KTAPP.get().postComments(data);

    }

    /**
     * Closes the dialog if it is still open, then sends the trimmed text. A successful reply
     * reloads page 1, so the new comment appears from the server's list.
     */
    private void postComments(String comments_entered) {
        if (mCommentDialog != null && mCommentDialog.isShowing())
            mCommentDialog.dismiss();
        Map<String, String> params = new HashMap<String, String>();
        params.put("type", "review");
        params.put("entity_id", mReviewID);
        params.put("content", comments_entered.trim());
        params.put("app_id", "YOUR_APP_ID");
        params.put("device_type", "android");

        HashMap<String, Object> data = new HashMap<String, Object>();
        data.put("tag", TAG);
        data.put("url", "https://ireact.example/comments");
        data.put("callback", "postComments");
        data.put("position", mCurrentPosition);
        data.put("params", params);
        KTAPP.get().postComments(data);
    }

    /**
     * The comment id and its moderation flag both travel in the URL. A successful reply reloads
     * page 1, which drops the row; a failure shows a toast.
     */
    private void deleteComment(String comment_id, String is_moderated) {
        if (KTAPP.get().isInternetPresent()) {
            mProgressBar.setVisibility(View.VISIBLE);
            String url = "https://ireact.example/comments?comment_id=" + comment_id + "&is_moderated=" + is_moderated;
            HashMap<String, Object> data = new HashMap<String, Object>();
            data.put("tag", TAG);
            data.put("url", url);
            data.put("callback", "deleteComment");
            data.put("position", mCurrentPosition);
            KTAPP.get().deleteComment(data);
        } else
            toastMessage("Unable to process the request. Check your internet connection");
    }

    /**
     * Receives every result map posted on the bus. Only maps with this fragment's tag and position
     * and a "data" entry are handled. The payload type then decides the path: VolleyError for
     * failures, JSONObject for fetched data, and String for vote, report, post and delete replies.
     */
    @Subscribe
    public void getAPIResponse(HashMap<String, Object> mResultMap) {
        // Other screens and other positions of this fragment share the bus, so both checks are
        // needed to keep one instance from acting on another's reply.
        if (mResultMap.get("tag").equals(TAG)) {
            if ((int) mResultMap.get("position") == mCurrentPosition) {
                if (mResultMap.containsKey("data")) {
                    Object object = mResultMap.get("data");
                    String callBack = (String) mResultMap.get("callback");
                    // The spinner is hidden for every handled reply before dispatch, including a
                    // reply to a scroll-triggered page.
                    mProgressBar.setVisibility(View.GONE);
                    if (object instanceof VolleyError) {
                        switch (callBack) {
                            case "getComments":
                                // A failed first page drops any comments shown before, leaving
                                // only the header row.
                                mReviewCommentsObject = null;
                                mAdapter.notifyDataSetChanged();
                                if (mProgressBar != null)
                                    mProgressBar.setVisibility(View.GONE);
                                break;

                            case "getCommentsMore":
                                // The failed page is asked for again on the next scroll.
                                mPageNumber--;
                                mLoadingMore = false;
                                break;

                            // Vote failures only show a toast. Icons or counts changed
                            // optimistically by the click stay as they are until the next rebind.
                            case "postVoteReview":
                                toastMessage("Unable to post your vote.");
                                break;

                            case "postVoteComment":
                                toastMessage("Unable to post your vote.");
                                break;

                            case "getReportSpam":
                                // errors without a server response (e.g. no connection) carry no status code
                                int errorCode = ((VolleyError) object).networkResponse != null
                                        ? ((VolleyError) object).networkResponse.statusCode : 0;
                                showReportSpamErrorMessage(errorCode);
                                break;

                            case "postComments":
                                toastMessage("Unable to post your comment.");
                                break;

                            case "deleteComment":
                                toastMessage("Unable to delete your comment.");
                                break;
                        }
                    } else if (object instanceof JSONObject) {
                        switch (callBack) {
                            case "getComments":
                                loadReviewComments((JSONObject) object);
                                break;
                            case "getCommentsMore":
                                // The flag is cleared before appending, so a later scroll can ask
                                // for the following page.
                                mLoadingMore = false;
                                loadReviewCommentsMore((JSONObject) object);
                                break;
                            case "getSpamDialogue":
                                // Comparing with Unique_Id drops stale replies. Setting it to null
                                // stops a repeated delivery of the same reply from opening a
                                // second dialog.
                                if (Unique_Id != null && Unique_Id.equals(mResultMap.get(Constants.RANDOM_ID))) {
                                    Unique_Id = null;
                                    loadSpamDialogue((JSONObject) object);
                                }
                                break;
                        }
                    } else if (object instanceof String) {
                        switch (callBack) {
                            case "postVoteReview":
                                getVotes((String) object);
                                break;
                            case "postVoteComment":
                                getVotesComment((String) object);
                                break;
                            case "getReportSpam":
                                toastMessage("Successfully posted as spam.");
                                // A reported review is marked locally with abuse_reason 1, so the
                                // rebind hides its report button. A reported comment triggers a
                                // reload, because comment rows come from the server's data.
                                if (spamCase.equals("review")) {
                                    try {
                                        mReviewObject.put("abuse_reason", 1);
                                        mAdapter.notifyDataSetChanged();
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                } else if (spamCase.equals("comment"))
                                    loadReviewComments("getComments", 1);
                                break;
                            case "postComments":
                                toastMessage("Successfully posted your comment.");
                                loadReviewComments("getComments", 1);
                                break;
                            case "deleteComment":
                                toastMessage("Successfully deleted your comment.");
                                loadReviewComments("getComments", 1);
                                break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Replaces everything shown with this page. If "total_comments" is absent, the previous total
     * stays in force for paging.
     */
    private void loadReviewComments(JSONObject jsonObject) {
        mReviewCommentsObject = jsonObject;
        mAdapter.notifyDataSetChanged();
        try {
            if (jsonObject.has("total_comments"))
                mTotalComments = jsonObject.getInt("total_comments");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Appends the new page to the array held in mReviewCommentsObject, keeping server order. This
     * relies on a page-1 reply having set that object. A parse error prints, and the comments
     * appended before it stay.
     */
    private void loadReviewCommentsMore(JSONObject jsonObject) {
        try {
            int len = jsonObject.getJSONArray("comments").length();
            for (int i = 0; i < len; i++) {
                JSONArray jArray = jsonObject.getJSONArray("comments");
                mReviewCommentsObject.getJSONArray("comments").put(jArray.get(i));
            }
            mAdapter.notifyDataSetChanged();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Maps a raw score to a value from 0 to 100 through its square root. Up to a square root of 28
     * it uses root/2; above that it uses 14 + (root-28)/6. The integer part gives the level and
     * the fraction, in fifths, gives the points; the result is level*5 + points. For example, 50
     * gives 7.07/2 = 3.54, so 3*5 + 2 = 17. 400 gives 10, so 50. 2500 gives 22/6 = 3.67, so
     * (3+14)*5 + 3 = 88. Any raw score of 4096 or more gives 100.
     */
    public int calculateScoreWithPoints(int user_score) {
        int level = 0;
        int points = 0;
        double ans = Math.sqrt(user_score);
        // The cut uses the floored root. A raw score of 840 (root 28.98) still takes the root/2
        // branch, 14*5 + 2 = 72, while 841 (root 29) gives 14*5 + 0 = 70.
        if ((int) Math.floor(ans) > 28) {
            ans = ans - 28;
            ans = ans / 6;
            level = (int) (Math.floor(ans));
            points = (int) (Math.floor((ans - level) * 5));
            level = level + 14;
        } else {
            ans = ans / 2;
            level = (int) (Math.floor(ans));
            points = (int) (Math.floor((ans - level) * 5));
        }
        level = (level * 5) + points;
        if (100 <= level) {
            level = 100;
        }
        return level;
    }

    /**
     * The time is taken as milliseconds since the epoch. With minResolution 0 the span keeps fine
     * units, for example "2 minutes ago" rather than "0 hours ago".
     */
    private String getDate(Long time) {
        return (String) DateUtils.getRelativeTimeSpanString(time, System.currentTimeMillis(), 0);

    }

    /**
     * Parses the vote reply and overwrites the review's counts and self_vote. The rebind then
     * replaces the optimistic +1 shown on click with the server's numbers. A missing key prints
     * the error and leaves the review unchanged.
     */
    private void getVotes(String object) {
        if (object != null) {
            try {
                JSONObject jsonObject = new JSONObject(object);
                Integer downVotes = jsonObject.getInt("downVotes");
                Integer upVotes = jsonObject.getInt("upVotes");
                String self_vote = jsonObject.getString("self_vote");
                mReviewObject.put("up_votes", upVotes);
                mReviewObject.put("down_votes", downVotes);
                mReviewObject.put("self_vote", self_vote);
                mAdapter.notifyDataSetChanged();
            } catch (ClassCastException | JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Writes the server's counts into the comment at voteIndex, the row last voted on. Nothing
     * changes if no comments are loaded.
     */
    private void getVotesComment(String object) {
        if (object != null) {
            try {
                JSONObject jsonObject = new JSONObject(object);
                Integer downVotes = jsonObject.getInt("downVotes");
                Integer upVotes = jsonObject.getInt("upVotes");
                String self_vote = jsonObject.getString("self_vote");
                if (mReviewCommentsObject != null && mReviewCommentsObject.has("comments")) {
                    mReviewCommentsObject.getJSONArray("comments").getJSONObject(voteIndex)
                            .put("up_votes", upVotes)
                            .put("down_votes", downVotes)
                            .put("self_vote", self_vote);
                    mAdapter.notifyDataSetChanged();
                }
            } catch (ClassCastException | JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Position 0 is the review header and position n is comment n-1 of mReviewCommentsObject.
     * getItemCount adds the header only when a review exists.
     */
    private class RecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private static final int TYPE_HEADER = 1;
        private static final int TYPE_ITEM = 2;

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // getItemViewType returns only TYPE_HEADER or TYPE_ITEM, so one of the two cases
            // always assigns the holder.
            RecyclerView.ViewHolder mVH = null;
            View mView;
            switch (viewType) {
                case TYPE_HEADER:
                    mView = LayoutInflater.from(mWeakContext.get()).inflate(R.layout.layout_review_header, parent, false);
                    mVH = new VHHeader(mView);
                    break;
                case TYPE_ITEM:
                    mView = LayoutInflater.from(mWeakContext.get()).inflate(R.layout.layout_review_row, parent, false);
                    mVH = new VHItem(mView);
                    break;
            }
            return mVH;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            int type = getItemViewType(position);
            switch (type) {
                case TYPE_HEADER:
                    // With no review, control skips this block and falls into the item case. There
                    // the instanceof check keeps the header holder from being bound as a comment
                    // row.
                    if (mReviewObject != null) {
                        final VHHeader vhHolder = (VHHeader) holder;
                        try {
                            String user_id = null;
                            // Kept to compare with the signed-in user's getSub() further down, so
                            // the author does not see a report button on their own review.
                            if (mReviewObject.has("user_id") && !mReviewObject.isNull("user_id") ) {
                                user_id = mReviewObject.get("user_id").toString();
                            }
                            if (mReviewObject.has("content") && !mReviewObject.isNull("content")) {
                                mReview = mReviewObject.getString("content");
                                vhHolder.header_text.setText(mReview);
                            }
                            // Missing fields default to showing the review as moderated, with no
                            // report filed and with zero votes.
                            String is_moderated = "true";
                            String abuse_reason = "0";
                            if (mReviewObject.has("abuse_reason") && !mReviewObject.isNull("abuse_reason")) {
                                abuse_reason = mReviewObject.getString("abuse_reason");
                            }
                            String upvotes="0";
                            if (mReviewObject.has("up_votes") && !mReviewObject.isNull("up_votes") ) {
                                upvotes=mReviewObject.get("up_votes").toString();

                            }
                            vhHolder.upcount_review_detail.setText(upvotes);
                            String downvotes="0";
                            if (mReviewObject.has("down_votes") && !mReviewObject.isNull("down_votes")) {
                                downvotes=mReviewObject.get("down_votes").toString();
                            }
                            vhHolder.downcount_review_detail.setText(downvotes);

                            // Captured for the click handlers, which show the stored count plus
                            // one. For example, "7" up votes shows 8 after a like tap. getVotes
                            // later replaces this with the server's count.
                            final int finalUp_count = Integer.parseInt(upvotes);
                            final int finalDown_count = Integer.parseInt(downvotes);
                            if (mReviewObject.has("is_moderated") && !mReviewObject.isNull("is_moderated")) {
                                is_moderated = mReviewObject.getString("is_moderated");
                            }
                            String self_vote=null;
                            if (mReviewObject.has("self_vote") && !mReviewObject.isNull("self_vote")) {
                                 self_vote = mReviewObject.getString("self_vote");
                            }
                            if (is_moderated.equals("true")) {
                                vhHolder.like_layout_review_detail.setVisibility(View.VISIBLE);
                                // Only the button opposite the current vote casts a vote here. The
                                // other gets no handler, so it does nothing.
                                if (self_vote != null) {
                                    if (self_vote.equalsIgnoreCase("YES")) {
                                        vhHolder.like_review_detail.setImageResource(R.drawable.like_highlighted);
                                        vhHolder.like_review_detail.setOnClickListener(null);
                                        vhHolder.dislike_review_detail.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                if (mIsAllowComment) {
                                                    // mUser is the value at the time of the tap, and it
                                                    // only decides whether the icons change at once.
                                                    // castVotesReview reads the user again and asks for
                                                    // login when nobody is signed in.
                                                    if (mUser != null) {
                                                        vhHolder.like_review_detail.setImageResource(R.drawable.like);
                                                        vhHolder.dislike_review_detail.setImageResource(R.drawable.dislike_highlighted);
                                                        vhHolder.downcount_review_detail.setText("" + (finalDown_count + 1));
                                                    }
                                                    castVote = "NO";
                                                    castVotesReview("NO", mReviewID);
                                                } else
                                                    toastMessage("User interaction is not allowed");
                                            }
                                        });
                                    } else if (self_vote.equalsIgnoreCase("NO")) {
                                        vhHolder.dislike_review_detail.setImageResource(R.drawable.dislike_highlighted);
                                        vhHolder.dislike_review_detail.setOnClickListener(null);
                                        vhHolder.like_review_detail.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                if (mIsAllowComment) {
                                                    if (mUser != null) {
                                                        vhHolder.like_review_detail.setImageResource(R.drawable.like_highlighted);
                                                        vhHolder.dislike_review_detail.setImageResource(R.drawable.dislike);
                                                        vhHolder.upcount_review_detail.setText("" + (finalUp_count + 1));
                                                    }
                                                    castVote = "YES";
                                                    castVotesReview("YES", mReviewID);
                                                } else
                                                    toastMessage("User interaction is not allowed");
                                            }
                                        });
                                    }
                                } else {
                                    vhHolder.dislike_review_detail.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            if (mIsAllowComment) {
                                                if (mUser != null) {
                                                    vhHolder.like_review_detail.setImageResource(R.drawable.like);
                                                    vhHolder.dislike_review_detail.setImageResource(R.drawable.dislike_highlighted);
                                                    vhHolder.downcount_review_detail.setText("" + (finalDown_count + 1));
                                                }
                                                castVote = "NO";
                                                castVotesReview("NO", mReviewID);
                                            } else
                                                toastMessage("User interaction is not allowed");
                                        }
                                    });
                                    vhHolder.like_review_detail.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            if (mIsAllowComment) {
                                                if (mUser != null) {
                                                    vhHolder.like_review_detail.setImageResource(R.drawable.like_highlighted);
                                                    vhHolder.dislike_review_detail.setImageResource(R.drawable.dislike);
                                                    vhHolder.upcount_review_detail.setText("" + (finalUp_count + 1));
                                                }
                                                castVote = "YES";
                                                castVotesReview("YES", mReviewID);
                                            } else
                                                toastMessage("User interaction is not allowed");
                                        }
                                    });
                                }
                                // A moderated review shows its report button only while
                                // abuse_reason is "0". After a successful report, abuse_reason
                                // becomes 1 and the button is hidden.
                                vhHolder.not_approved.setVisibility(View.GONE);

                                if (abuse_reason.equals("0"))
                                    vhHolder.report_spam_review.setVisibility(View.VISIBLE);
                                else
                                    vhHolder.report_spam_review.setVisibility(View.GONE);
                            } else {
                                vhHolder.report_spam_review.setVisibility(View.GONE);
                                // An unmoderated review shows only the not-approved mark, with no
                                // voting and no reporting.
                                vhHolder.not_approved.setVisibility(View.VISIBLE);
                                vhHolder.like_layout_review_detail.setVisibility(View.GONE);
                            }
                            // users cannot report their own review
                            if (mReviewObject.has("user_id") && !mReviewObject.isNull("user_id") && user_id != null
                                    && mUser != null && user_id.equals(mUser.getSub())) {
                                    vhHolder.report_spam_review.setVisibility(View.GONE);
                            }
                            if (mReviewObject.has("content") && !mReviewObject.isNull("content"))
                                vhHolder.header_text.setText(mReviewObject.get("content").toString());
                            // A fresh handler on each bind. spamCase is set before reportSpam so
                            // that reportSpam(String) later sends the review id.
                            vhHolder.report_spam_review.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    if (mIsAllowComment) {
                                        spamCase = "review";
                                        reportSpam();
                                    } else
                                        toastMessage("User interaction is not allowed");
                                }
                            });
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // With comments loaded, the header shows the comments label and the case
                        // ends here. Without them, control falls into the item case, which returns
                        // at its null check.
                        if (mReviewCommentsObject != null) {
                            vhHolder.review_detail_comment_header.setVisibility(View.VISIBLE);
                            break;
                        } else {
                            vhHolder.review_detail_comment_header.setVisibility(View.GONE);
                        }
                    }
                case TYPE_ITEM:
                    if (mReviewCommentsObject != null) {
                        // Needed because the header case can fall through into this case with a
                        // VHHeader holder.
                        if (holder instanceof VHItem) {
                            final VHItem vhItem = (VHItem) holder;
                            try {
                                String user_name, comments, date, up_votes, down_votes;
                                String img_url = "";
                                if (mReviewCommentsObject.has("comments")) {
                                    JSONArray commentsArray = mReviewCommentsObject.getJSONArray("comments");
                                    JSONObject commentObj = null;
                                    // The header occupies position 0, so row n shows comment n-1.
                                    commentObj = commentsArray.getJSONObject(position - 1);
                                    if (commentObj.has("user_name") && !commentObj.isNull("user_name")) {
                                        user_name = commentObj.getString("user_name");
                                        if (user_name != null)
                                            vhItem.username.setText(user_name);
                                    }
                                    if (commentObj.has("img_url") && !commentObj.isNull("img_url")) {
                                        img_url=commentObj.get("img_url").toString();
                                    }
                                    // A comment without a picture URL shows the default profile
                                    // drawable, not the placeholder used while loading.
                                    if (!img_url.equals(""))
                                        Picasso.with(mWeakContext.get()).load(img_url).config(Bitmap.Config.RGB_565).placeholder(R.drawable.noimage_huge).error(R.drawable.noimage_huge).fit().into(vhItem.userpic);
                                    else
                                        Picasso.with(mWeakContext.get()).load(R.drawable.default_profile).fit().into(vhItem.userpic);
                                    if (commentObj.has("time") && !commentObj.isNull("time")) {
                                        date = commentObj.getString("time");
                                        if (date != null) {
                                            // "time" is read as text and parsed to a long in
                                            // milliseconds. getDate then turns it into a span
                                            // relative to now.
                                            String time_date = getDate(Long.valueOf(date));
                                            if (time_date != null)
                                                vhItem.date.setText(time_date);
                                        }
                                    }
                                    if (commentObj.has("content") && !commentObj.isNull("content")) {
                                        comments = commentObj.getString("content");
                                        if (comments != null)
                                            vhItem.comments.setText(comments);
                                    }
                                    int up_count=0;
                                    int down_count=0;
                                    up_votes="0";
                                    // The text is shown as the server sent it. optInt gives the
                                    // number used for the +1 on a tap, and it falls back to 0 if
                                    // the value is not numeric.
                                    if (commentObj.has("up_votes") && !commentObj.isNull("up_votes")) {
                                        up_votes = commentObj.getString("up_votes");
                                        up_count=commentObj.optInt("up_votes");
                                    }
                                    vhItem.upcount.setText(up_votes);
                                    down_votes="0";
                                    if (commentObj.has("down_votes") && !commentObj.isNull("down_votes")) {
                                        down_votes = commentObj.getString("down_votes");
                                        down_count=commentObj.optInt("down_votes");
                                    }
                                    vhItem.downcount.setText(down_votes);
                                    final int finalUp_count=up_count;
                                    final int finalDown_count=down_count;
                                    String id = "";
                                    if (commentObj.has("comment_id") && !commentObj.isNull("comment_id")) {
                                        id = commentObj.getString("comment_id");
                                    }
                                    final String commentid = id;
                                    String is_moderated = "true";
                                    if (commentObj.has("is_moderated") && !commentObj.isNull("is_moderated")) {
                                        is_moderated = commentObj.getString("is_moderated");
                                    }
                                    final String moderated = is_moderated;
                                    String abuse_reason = "0";
                                    if (commentObj.has("abuse_reason") && !commentObj.isNull("abuse_reason")) {
                                        abuse_reason = commentObj.getString("abuse_reason");
                                    }
                                    String self_vote=null;
                                    if (commentObj.has("self_vote") && !commentObj.isNull("self_vote")) {
                                         self_vote = commentObj.getString("self_vote");
                                    }
                                    // Moderated comments get vote handlers and, while abuse_reason
                                    // is "0", a report button. Unmoderated ones show only the
                                    // not-approved mark.
                                    if (is_moderated.equals("true")) {
                                        if (self_vote!=null) {
                                            // The button of the current vote gets no handler, so a
                                            // recycled row keeps no other comment's vote.
                                            if (self_vote.equalsIgnoreCase("YES")) {
                                                vhItem.like_reviews.setImageResource(R.drawable.like_highlighted);
                                                vhItem.dislike_reviews.setImageResource(R.drawable.dislike);
                                                vhItem.like_reviews.setOnClickListener(null);
                                                vhItem.dislike_reviews.setOnClickListener(new View.OnClickListener() {
                                                    @Override
                                                    public void onClick(View v) {
                                                        if (mIsAllowComment) {
                                                            if (mUser != null) {
                                                                vhItem.like_reviews.setImageResource(R.drawable.like);
                                                                vhItem.dislike_reviews.setImageResource(R.drawable.dislike_highlighted);
                                                                vhItem.downcount.setText(""+(finalDown_count+1));
                                                            }
                                                            // Stored before the request so that getVotesComment
                                                            // writes to the right comment, and so that
                                                            // checkFunction can repeat the vote after login.
                                                            voteIndex = position - 1;
                                                            comment_id = commentid;
                                                            castVoteComments = "NO";
                                                            castVotesComments("NO", commentid);
                                                        } else
                                                            toastMessage("User interaction is not allowed");
                                                    }
                                                });
                                            } else if (self_vote.equalsIgnoreCase("NO")) {
                                                vhItem.like_reviews.setImageResource(R.drawable.like);
                                                vhItem.dislike_reviews.setImageResource(R.drawable.dislike_highlighted);
                                                vhItem.dislike_reviews.setOnClickListener(null);
                                                vhItem.like_reviews.setOnClickListener(new View.OnClickListener() {
                                                    @Override
                                                    public void onClick(View v) {
                                                        if (mIsAllowComment) {
                                                            if (mUser != null) {
                                                                vhItem.like_reviews.setImageResource(R.drawable.like_highlighted);
                                                                vhItem.dislike_reviews.setImageResource(R.drawable.dislike);
                                                                vhItem.upcount.setText(""+(finalUp_count+1));
                                                            }
                                                            voteIndex = position - 1;
                                                            comment_id = commentid;
                                                            castVoteComments = "YES";
                                                            castVotesComments("YES", commentid);
                                                        } else
                                                            toastMessage("User interaction is not allowed");
                                                    }
                                                });
                                            }

                                        } else {
                                            // With no vote yet, both buttons start plain and both
                                            // cast a vote.
                                            vhItem.like_reviews.setImageResource(R.drawable.like);
                                            vhItem.dislike_reviews.setImageResource(R.drawable.dislike);
                                            vhItem.dislike_reviews.setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {
                                                    if (mIsAllowComment) {
                                                        if (mUser != null) {
                                                            vhItem.like_reviews.setImageResource(R.drawable.like);
                                                            vhItem.dislike_reviews.setImageResource(R.drawable.dislike_highlighted);
                                                            vhItem.downcount.setText(""+(finalDown_count+1));
                                                        }
                                                        voteIndex = position - 1;
                                                        comment_id = commentid;
                                                        castVoteComments = "NO";
                                                        castVotesComments("NO", commentid);
                                                    } else
                                                        toastMessage("User interaction is not allowed");
                                                }
                                            });
                                            vhItem.like_reviews.setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {
                                                    if (mIsAllowComment) {
                                                        if (mUser != null) {
                                                            vhItem.like_reviews.setImageResource(R.drawable.like_highlighted);
                                                            vhItem.dislike_reviews.setImageResource(R.drawable.dislike);
                                                            vhItem.upcount.setText(""+(finalUp_count+1));
                                                        }
                                                        voteIndex = position - 1;
                                                        comment_id = commentid;
                                                        castVoteComments = "YES";
                                                        castVotesComments("YES", commentid);
                                                    } else
                                                        toastMessage("User interaction is not allowed");
                                                }
                                            });
                                        }
                                        vhItem.not_approved.setVisibility(View.GONE);
                                        vhItem.like_layout.setVisibility(View.VISIBLE);
                                        if (abuse_reason.equals("0"))
                                            vhItem.report_spam.setVisibility(View.VISIBLE);
                                        else {
                                            vhItem.report_spam.setVisibility(View.GONE);
                                        }
                                    } else {
                                        vhItem.not_approved.setVisibility(View.VISIBLE);
                                        vhItem.like_layout.setVisibility(View.GONE);
                                    }
                                    // The author's own comment shows delete and hides report. For
                                    // anyone else delete is hidden, so a recycled row loses the
                                    // button.
                                    if (commentObj.has("user_id") && !commentObj.isNull("user_id")) {
                                        String user_id = commentObj.getString("user_id");
                                        if (user_id != null) {
                                            if (mUser != null && user_id.equals(mUser.getSub())) {
                                                vhItem.report_spam.setVisibility(View.GONE);
                                                vhItem.delete_comments.setVisibility(View.VISIBLE);
                                                if (commentid != null)
                                                    vhItem.delete_comments.setTag(commentid);
                                                vhItem.delete_comments.setOnClickListener(new View.OnClickListener() {
                                                    @Override
                                                    public void onClick(View v) {
                                                        // Asks for confirmation first. deleteComment runs
                                                        // only on OK.
                                                        deleteAlert(commentid, moderated);
                                                    }
                                                });
                                            } else
                                                vhItem.delete_comments.setVisibility(View.GONE);
                                        }
                                    }
                                    // comment_id and spamCase are set here so that
                                    // reportSpam(String) sends this comment's id once a reason is
                                    // chosen.
                                    vhItem.report_spam.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            if (mIsAllowComment) {
                                                comment_id = commentid;
                                                spamCase = "comment";
                                                reportSpam();
                                            } else
                                                toastMessage("User interaction is not allowed");
                                        }
                                    });
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    break;
            }
        }

        /**
         * Counts one header for the review plus the loaded comments. Any exception while reading
         * them gives 0, which empties the list.
         */
        @Override
        public int getItemCount() {
            int count = 0;
            try {
                if (mReviewObject != null)
                    count = count + 1;
                if (mReviewCommentsObject != null)
                    if (mReviewCommentsObject.has("comments"))
                        count = count + mReviewCommentsObject.getJSONArray("comments").length();
            } catch (Exception e) {
                count = 0;
            }
            return count;
        }

        @Override
        public int getItemViewType(int position) {
            // Only position 0 is the header, even when mReviewObject is null and position 0 holds
            // a comment.
            if (position == 0)
                return TYPE_HEADER;
            return TYPE_ITEM;
        }

        /* View Holders */
        private class VHHeader extends RecyclerView.ViewHolder {
            private TextView review_detail_comment_header,upcount_review_detail,downcount_review_detail;
            private TextView header_text;
            private ImageView like_review_detail,dislike_review_detail,not_approved,report_spam_review;
            private LinearLayout like_layout_review_detail;

            /**
             * Finds the header's views once per holder. Their values and handlers are set in
             * onBindViewHolder.
             */
            public VHHeader(View itemView) {
                super(itemView);
                review_detail_comment_header = (TextView) itemView.findViewById(R.id.review_detail_comment_header);
                upcount_review_detail = (TextView) itemView.findViewById(R.id.upcount_review_detail);
                downcount_review_detail = (TextView) itemView.findViewById(R.id.downcount_review_detail);
                header_text = (TextView) itemView.findViewById(R.id.header_text);
                not_approved= (ImageView) itemView.findViewById(R.id.not_approved);
                report_spam_review = (ImageView) itemView.findViewById(R.id.report_spam_review);

                like_review_detail = (ImageView) itemView.findViewById(R.id.like_review_detail);
                dislike_review_detail = (ImageView) itemView.findViewById(R.id.dislike_review_detail);
                // The fragment's onClick has no case for these ids, so until onBindViewHolder sets
                // its own handlers, a tap on them does nothing.
                like_review_detail.setOnClickListener(ReviewDetailFragment.this);
                dislike_review_detail.setOnClickListener(ReviewDetailFragment.this);
                report_spam_review.setOnClickListener(ReviewDetailFragment.this);

                like_layout_review_detail = (LinearLayout) itemView.findViewById(R.id.like_layout_review_detail);
            }
        }

        /**
         * Holds one comment row's views. All values and click handlers are set on each bind, since
         * rows are recycled.
         */
        private class VHItem extends RecyclerView.ViewHolder {
            private TextView username, date, comments,upcount,downcount;
            private ImageView not_approved, like_reviews,dislike_reviews, delete_comments, report_spam;
            private LinearLayout like_layout;
            private CircleImageView userpic;

            public VHItem(View itemView) {
                super(itemView);
                username = (TextView) itemView.findViewById(R.id.username_review_detail);
                userpic = (CircleImageView) itemView.findViewById(R.id.user_pic_review_detail);
                date = (TextView) itemView.findViewById(R.id.time_review_detail);
                upcount = (TextView) itemView.findViewById(R.id.upcount_review_detail_comments);
                downcount = (TextView) itemView.findViewById(R.id.downcount_review_detail_comments);
                like_reviews = (ImageView) itemView.findViewById(R.id.like_review_detail_comments);
                dislike_reviews = (ImageView) itemView.findViewById(R.id.dislike_review_detail_comments);
                report_spam = (ImageView) itemView.findViewById(R.id.report_spam_review_detail);
                comments = (TextView) itemView.findViewById(R.id.comments_review_detail);
                like_layout = (LinearLayout) itemView.findViewById(R.id.like_layout_review_comments);
                not_approved = (ImageView) itemView.findViewById(R.id.not_approved_detail_reviews);
                delete_comments = (ImageView) itemView.findViewById(R.id.delete_comment_review_details);
            }
        }
    }

    /**
     * Both login and register start WebViewLogin with request code 1 and pass the pending action's
     * name as "funtioname". onActivityResult reads that extra to replay the action. Closing the
     * dialog cancels it and nothing is replayed.
     */
    private void showLoginAlert(String callingMethod) {
        final String mCallingMethod = callingMethod;
        final Dialog mLoginDialog = new Dialog(mWeakContext.get(), R.style.MyDialogTheme);
        mLoginDialog.setContentView(R.layout.custom_login);
        Button login = (Button) mLoginDialog.findViewById(R.id.login);
        login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mWeakContext.get(), WebViewLogin.class);
                intent.putExtra("funtioname", mCallingMethod);
                intent.putExtra("url", "https://id.example/authorize?scope=email+openid+profile+offline_access&response_type=code&client_id=YOUR_CLIENT_ID&redirect_uri=http://app.example&nonce=123456&prompt=consent&code_challenge_method=S256&code_challenge=%s");
                // Started from the fragment, so the result comes to this fragment's
                // onActivityResult.
                startActivityForResult(intent, 1);
                mLoginDialog.cancel();
            }
        });
        Button register = (Button) mLoginDialog.findViewById(R.id.register);
        register.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mWeakContext.get(), WebViewLogin.class);
                intent.putExtra("funtioname", mCallingMethod);
                intent.putExtra("url", Urls.REGISTER);
                startActivityForResult(intent, 1);
                mLoginDialog.cancel();
            }
        });
        ImageView closeButton = (ImageView) mLoginDialog.findViewById(R.id.close_login);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               mLoginDialog.cancel();
            }
        });
        mLoginDialog.show();
    }

    /**
     * Builds a new full-screen dialog on each open, and mCommentEditText points at its text field.
     * The post button goes to onClick's R.id.post case.
     */
    private void showCommentDialog() {
        mCommentDialog = new Dialog(getActivity(), android.R.style.Theme_Light_NoTitleBar);
        mCommentDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mCommentDialog.setContentView(R.layout.layout_post_comment);
        mCommentEditText = (EditText) mCommentDialog.findViewById(R.id.edittext);
        final TextView character_left = (TextView) mCommentDialog.findViewById(R.id.character_left);
        ImageView post = (ImageView) mCommentDialog.findViewById(R.id.post);
        post.setOnClickListener(this);
        TextWatcher mTextEditorWatcher = new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // For example, 40 typed characters show "Character Left : 210". This watcher only
                // shows the count and does not stop longer input.
                character_left.setText("Character Left : " + (250 - s.length()));
            }
            public void afterTextChanged(Editable s) {
            }
        };
        mCommentEditText.addTextChangedListener(mTextEditorWatcher);
        mCommentDialog.getWindow().getAttributes().windowAnimations = R.style.CommentDialogAnimation;
        mCommentDialog.show();
    }

    /**
     * Confirms before deleting. Cancel closes the dialog, and OK passes the row's id and
     * moderation flag to deleteComment.
     */
    private void deleteAlert(final String comment_id, final String is_moderated) {
        AlertDialog.Builder builder1 = new AlertDialog.Builder(mWeakContext.get());
        builder1.setMessage("Do you want to delete the comment?");
        builder1.setCancelable(true);
        builder1.setNegativeButton(android.R.string.cancel,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });

        builder1.setPositiveButton(android.R.string.ok,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        deleteComment(comment_id, is_moderated);
                    }
                });

        AlertDialog alert11 = builder1.create();
        alert11.show();
    }

    /**
     * Replays the action named by the callback that showLoginAlert recorded, using the fields that
     * the original tap saved. A name with no case does nothing.
     */
    private void checkFunction(String callBack) {
        switch (callBack) {
            case "postComments":
                if (mPostComment != null)
                    postComments(mPostComment);
                break;

            case "postVoteReview":
                if (castVote != null)
                    castVotesReview(castVote, mReviewID);
                break;

            case "postVoteComment":
                if (castVoteComments != null)
                    castVotesComments(castVoteComments, comment_id);
                break;

            case "showspamDialog":
                showSpamDialogWhenLoggedIn();
                break;
        }
    }

    private void toastMessage(String message) {
        Toast.makeText(mWeakContext.get(), message, Toast.LENGTH_SHORT).show();
    }

    /**
     * A 409 is taken to mean the user already reported this item. A review is then marked as
     * reported locally and a comment list is reloaded, as after a successful report. Any other
     * code, including 0 when there was no server response, shows a generic failure toast.
     */
    private void showReportSpamErrorMessage(int errorCode) {
        if (errorCode == 409) {
            if (spamCase.equals("review")) {
                try {
                    mReviewObject.put("abuse_reason", 1);
                    mAdapter.notifyDataSetChanged();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                toastMessage("This review has already been reported as spam by you.");
            } else if (spamCase.equals("comment")) {
                toastMessage("This comment has already been reported as spam by you.");
                loadReviewComments("getComments", 1);
            }
        } else {
            toastMessage("Unable to report spam.");
        }
    }

    /**
     * A missing or empty "reasons" array opens no dialog. The spinner is hidden either way.
     */
    private void loadSpamDialogue(JSONObject jsonObject) {
        mProgressBar.setVisibility(View.GONE);
        if (jsonObject.has("reasons") && !jsonObject.isNull("reasons")) {
            try {
                JSONArray array = jsonObject.getJSONArray("reasons");
                if (array != null && array.length() > 0) {
                    showSpamDialog(array);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Labels come from each reason's "reason" field, and the id sent comes from "reason_id" at the
     * same index. No item starts selected, and the choice is read only when OK is pressed, so
     * pressing OK with no choice sends nothing.
     */
    private void showSpamDialog(final JSONArray array) {
        try {
            CharSequence reason[] = new CharSequence[array.length()];
            for (int i = 0; i < array.length(); i++) {
                reason[i] = array.getJSONObject(i).getString("reason");
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(mWeakContext.get());
            builder.setSingleChoiceItems(reason, -1, null);
            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    try {
                        // mSpamDialog is the dialog created below. The handler runs only after
                        // show(), so by then the field is set.
                        int position = mSpamDialog.getListView().getCheckedItemPosition();
                        if (position != ListView.INVALID_POSITION)
                            reportSpam(array.getJSONObject(position).getString("reason_id"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    dialog.dismiss();
                }
            });
            builder.setNeutralButton("Cancel", new DialogInterface.OnClickListener() {
                @Override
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
     * Shares the title and the review text as plain text. mReview is filled when the header row is
     * bound.
     */
    private void shareReview() {
        String extraText = mTitleText + " Review:\n\n" + mReview;
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Checkout this User Review from Kerala Talkies");
        sendIntent.putExtra(Intent.EXTRA_TEXT, extraText);
        sendIntent.setType("text/plain");
        startActivity(sendIntent);
    }

    @Override
    public void onDestroy() {
        // Drops references to views, JSON data and dialogs. Later uses of these fields in this
        // instance find them null.
        mWeakContext = null; mReleaseDate = null; mDisplayImage = null;
        mTitleText = null; mReviewID = null; mUserString = null;
        mReview = null; mReviewObject = null; mReviewCommentsObject = null;
        castVoteComments = null; castVote = null; comment_id = null;
        mPostComment = null; spamCase = null; mCommentDialog = null;
        mSpamDialog = null; mUser = null; mLayoutManager = null;
        mAdapter = null; mAppBarLayout = null; mCollapsingToolBar = null;
        mToolBar = null; mOffsetListener = null; mStickView = null;
        mRootView = null; mRecyclerView = null; mProgressBar = null;
        mUserTextView = null; mReviewScore = null; mCommentEditText = null;
        super.onDestroy();
    }

    @Override
    public void onClick(View view) {
        // Views route here either from setUpActionBar, initialize, the comment dialog or the
        // header holder. Only the four ids below act.
        int id = view.getId();
        switch (id) {
            case R.id.ic_action_back:
                getActivity().finish();
                break;
            case R.id.ic_action_share:
                shareReview();
                break;
            case R.id.fab:
                showCommentDialog();
                break;
            case R.id.post:
                if (KTAPP.get().isInternetPresent()) {
                    if (mCommentEditText != null) {
                        String comments_entered = mCommentEditText.getText().toString();
                        // Empty text is ignored. Text of only spaces passes this check and is
                        // trimmed in postComments.
                        if (comments_entered.length() > 0) {
                            // Saved before the login check so that checkFunction can post it after
                            // login returns.
                            mPostComment = comments_entered;
                            mUser = KTAPP.get().getCurrentUser();
                            if (mUser != null) {
                                if (mCommentDialog != null)
                                    mCommentDialog.dismiss();
                                postComments(comments_entered);
                            } else
                                showLoginAlert("postComments");
                        }
                    }
                } else
                    toastMessage("Unable to process the request. Check your internet connection");
                break;
        }
    }

    /**
     * Counts view creations from -1, so only the first one adds the app bar listener in
     * initialize.
     */
    private int mOpenCount = -1;

    /**
     * When the page becomes visible the offset listener is attached, and when it is hidden the
     * listener is removed. Before the view exists mAppBarLayout is null and nothing happens here.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            if (mAppBarLayout != null)
                mAppBarLayout.addOnOffsetChangedListener(mOffsetListener);
        } else {
            if (mAppBarLayout != null)
                mAppBarLayout.removeOnOffsetChangedListener(mOffsetListener);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Reads the user again first, so handlers and checks see a fresh sign-in, and then replays
        // the pending action if the result names one.
        mUser = KTAPP.get().getCurrentUser();
        if (data != null) {
            if (data.hasExtra("funtioname")) {
                if (data.getStringExtra("funtioname") != null) {
                    String function = data.getStringExtra("funtioname");
                    if (function != null)
                        checkFunction(function);
                }
            }
        }
    }
}
