/*
 * Hosts a menu view behind an activity's content and slides that content sideways to reveal it.
 * One float, mOpenFraction, drives everything. animateTo runs a ValueAnimator from the current
 * fraction to 0 or 1. Each frame goes through applyOpenFraction, which sets the content's
 * translationX and asks for a redraw, and dispatchDraw then paints the fade and shadow at the
 * resulting edge. attachToActivity must run before anything can move, because until then mContent
 * is null and translation, drawing and touch handling all skip it. A press on the visible strip of
 * content while the menu is open is taken from the children and closes the menu on release.
 */
package com.renvofen.malayalamtalkies.view.slidemenu;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;

/**
 * A menu that lies behind the activity's content; opening it slides the content aside so that
 * only behindOffset of the content stays visible. A touch on that strip closes the menu.
 * The menu opens only through toggle() or showMenu(); there is no swipe to open.
 */
public class SlidingMenu extends FrameLayout {

    /**
     * Sides for setMode. Every check below tests only for RIGHT, so LEFT and LEFT_RIGHT behave
     * alike.
     */
    public static final int LEFT = 0;
    public static final int RIGHT = 1;
    public static final int LEFT_RIGHT = 2;
    public static final int TOUCHMODE_MARGIN = 0;
    public static final int TOUCHMODE_FULLSCREEN = 1;
    public static final int TOUCHMODE_NONE = 2;
    /**
     * Choose where attachToActivity takes the content from: the window's decor view or the
     * android.R.id.content frame.
     */
    public static final int SLIDING_WINDOW = 0;
    public static final int SLIDING_CONTENT = 1;

    /**
     * Milliseconds for every move. A move that starts part way, such as a reversal, still takes
     * the whole duration because animateTo sets it regardless of distance.
     */
    private static final int ANIMATION_DURATION = 250;

    /**
     * Called each time a close animation reaches 0 without being replaced by a newer animation.
     */
    public interface OnClosedListener {
        void onClosed();
    }

    /**
     * Inflated by setMenu and kept at child index 0, so it draws beneath the content.
     */
    private View mMenu;
    /**
     * The activity's original content view, adopted by attachToActivity; null before that.
     */
    private View mContent;
    private int mMode = LEFT;
    private int mTouchModeAbove = TOUCHMODE_MARGIN;
    /**
     * Pixels of content left visible when fully open; the menu's width is the view width minus
     * this.
     */
    private int mBehindOffset;
    private int mShadowWidth;
    private Drawable mShadowDrawable;
    /**
     * Scales the black overlay's alpha; the overlay is darkest as opening begins and vanishes at
     * fully open.
     */
    private float mFadeDegree;
    private final Paint mFadePaint = new Paint();
    /**
     * 0 is closed and 1 is open. In-between values come from animation frames, which run from the
     * current fraction toward 0 or 1.
     */
    private float mOpenFraction;
    /**
     * Decided on ACTION_DOWN. While true, the rest of that gesture is handled here instead of by
     * the children.
     */
    private boolean mClosingByTouch;
    /**
     * Non-null only while an animation runs. onAnimationEnd compares with it to ignore the ends of
     * cancelled animators.
     */
    private ValueAnimator mAnimator;
    /**
     * The fraction the running animation heads for; isMenuShowing uses it instead of the current
     * fraction while animating.
     */
    private float mTarget;
    private OnClosedListener mOnClosedListener;

    public SlidingMenu(Context context) {
        super(context);
    }

    /** LEFT or RIGHT; LEFT_RIGHT shows the one menu on the left. */
    public void setMode(int mode) {
        // The layout request lets onMeasure move the menu to the matching side.
        mMode = mode;
        requestLayout();
    }

    /** Kept for callers; the content never opens the menu by touch whatever the mode. */
    public void setTouchModeAbove(int mode) {
        mTouchModeAbove = mode;
    }

    public void setShadowWidthRes(int resId) {
        mShadowWidth = getResources().getDimensionPixelSize(resId);
        invalidate();
    }

    public void setShadowDrawable(int resId) {
        mShadowDrawable = ContextCompat.getDrawable(getContext(), resId);
        invalidate();
    }

    public void setBehindOffsetRes(int resId) {
        // The layout request makes onMeasure recompute the menu width from this offset.
        mBehindOffset = getResources().getDimensionPixelSize(resId);
        requestLayout();
    }

    public void setFadeDegree(float degree) {
        // Read only in dispatchDraw, so a change shows at the next redraw.
        mFadeDegree = degree;
    }

    public void setOnClosedListener(OnClosedListener listener) {
        mOnClosedListener = listener;
    }

    /** Puts this view in place of the activity's content (or its whole window) and slides that. */
    public void attachToActivity(Activity activity, int slideStyle) {
        // The parent's first child is taken as the content, so the activity must already have set
        // its content view.
        ViewGroup parent = slideStyle == SLIDING_WINDOW
                ? (ViewGroup) activity.getWindow().getDecorView()
                : (ViewGroup) activity.findViewById(android.R.id.content);
        View content = parent.getChildAt(0);
        // The content leaves its old parent before being added here, because a view can have only
        // one parent.
        parent.removeView(content);
        parent.addView(this, new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        // Without a background the menu underneath would show through the content, so the theme's
        // window background is borrowed.
        if (content.getBackground() == null) {
            TypedArray a = activity.getTheme().obtainStyledAttributes(new int[]{android.R.attr.windowBackground});
            content.setBackground(a.getDrawable(0));
            a.recycle();
        }
        mContent = content;
        addView(content, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        // Puts the content at the offset of any fraction set before attaching.
        applyOpenFraction(mOpenFraction);
    }

    public void setMenu(int layoutRes) {
        if (mMenu != null) {
            removeView(mMenu);
        }
        // Inflating against this view without attaching gives the menu FrameLayout params, which
        // onMeasure later casts and edits.
        mMenu = LayoutInflater.from(getContext()).inflate(layoutRes, this, false);
        // Kept invisible while closed. animateTo shows it when a move starts, and onAnimationEnd
        // hides it again after a close.
        mMenu.setVisibility(mOpenFraction > 0 ? VISIBLE : INVISIBLE);
        // Index 0 keeps the menu under the content even if attachToActivity ran first.
        addView(mMenu, 0, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public boolean isMenuShowing() {
        // While animating, the target decides, so toggle during an opening closes the menu and
        // toggle during a close reopens it. When idle, only exactly 1 counts as showing.
        return mAnimator != null ? mTarget == 1f : mOpenFraction == 1f;
    }

    public void toggle() {
        if (isMenuShowing()) {
            showContent();
        } else {
            showMenu();
        }
    }

    public void showMenu() {
        animateTo(1f);
    }

    public void showContent() {
        animateTo(0f);
    }

    private void animateTo(final float target) {
        // mAnimator is cleared before cancel because cancel fires the old animator's
        // onAnimationEnd; seeing it is no longer current, that callback returns without snapping
        // to its target or reporting a close.
        if (mAnimator != null) {
            ValueAnimator old = mAnimator;
            mAnimator = null;
            old.cancel();
        }
        mTarget = target;
        if (mMenu != null) {
            mMenu.setVisibility(VISIBLE);
        }
        // Starts from wherever the content is now; for example, reversing at 0.6 animates 0.6 down
        // to 0 over the full duration.
        final ValueAnimator animator = ValueAnimator.ofFloat(mOpenFraction, target);
        animator.setDuration(ANIMATION_DURATION);
        animator.setInterpolator(new DecelerateInterpolator());
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                applyOpenFraction((Float) animation.getAnimatedValue());
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (mAnimator != animator) {
                    return;
                }
                mAnimator = null;
                // Writes the exact target so later idle checks, which compare with 1, hold.
                applyOpenFraction(target);
                if (target == 0f) {
                    if (mMenu != null) {
                        mMenu.setVisibility(INVISIBLE);
                    }
                    if (mOnClosedListener != null) {
                        mOnClosedListener.onClosed();
                    }
                }
            }
        });
        // Recorded before start so that any end callback from this animator is recognised as
        // current.
        mAnimator = animator;
        animator.start();
    }

    private int menuWidth() {
        // Never negative. A 1080 px view with a 200 px offset gives 880, and an offset wider than
        // the view gives 0.
        return Math.max(0, getWidth() - mBehindOffset);
    }

    private void applyOpenFraction(float fraction) {
        mOpenFraction = fraction;
        if (mContent != null) {
            // RIGHT moves the content left, and the other modes move it right. For example,
            // fraction 0.5 with menu width 880 in LEFT mode gives translationX 440.
            mContent.setTranslationX((mMode == RIGHT ? -1 : 1) * fraction * menuWidth());
        }
        // Redraws so dispatchDraw moves the fade and shadow with the edge.
        invalidate();
    }

    /** The x where the visible content meets the exposed menu. */
    private float contentEdge() {
        // Needs mContent to be non-null; both callers check first. In RIGHT mode the content's
        // right edge is the width plus a negative translation, for example 1080 + (-880) = 200.
        return mMode == RIGHT ? getWidth() + mContent.getTranslationX() : mContent.getTranslationX();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The menu is sized before FrameLayout measures its children, so its width follows the
        // spec being measured now rather than the last layout.
        if (mMenu != null) {
            LayoutParams lp = (LayoutParams) mMenu.getLayoutParams();
            lp.width = Math.max(0, MeasureSpec.getSize(widthMeasureSpec) - mBehindOffset);
            lp.gravity = mMode == RIGHT ? Gravity.RIGHT : Gravity.LEFT;
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Translation is in pixels of the old width, so it is recomputed for the new one.
        applyOpenFraction(mOpenFraction);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Children draw first, so the fade and shadow lie on top of them.
        super.dispatchDraw(canvas);
        if (mContent == null || mOpenFraction <= 0f) {
            return;
        }
        int edge = (int) contentEdge();
        int height = getHeight();
        if (mFadeDegree > 0f) {
            // For example, fade degree 0.6 at fraction 0.25 gives alpha (int)(255 × 0.6 × 0.75) =
            // 114.
            mFadePaint.setColor(Color.argb((int) (255 * mFadeDegree * (1f - mOpenFraction)), 0, 0, 0));
            // The fade covers only the exposed menu: right of the edge in RIGHT mode, left of it
            // otherwise.
            if (mMode == RIGHT) {
                canvas.drawRect(edge, 0, getWidth(), height, mFadePaint);
            } else {
                canvas.drawRect(0, 0, edge, height, mFadePaint);
            }
        }
        if (mShadowDrawable != null && mShadowWidth > 0) {
            // The shadow sits just outside the content, on the menu's side of the edge.
            if (mMode == RIGHT) {
                mShadowDrawable.setBounds(edge, 0, edge + mShadowWidth, height);
            } else {
                mShadowDrawable.setBounds(edge - mShadowWidth, 0, edge, height);
            }
            mShadowDrawable.draw(canvas);
        }
    }

    private boolean isOnContent(MotionEvent ev) {
        float edge = contentEdge();
        // A press exactly on the edge counts as the menu, not the content.
        return mMode == RIGHT ? ev.getX() < edge : ev.getX() > edge;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            // Evaluated once per gesture. When closed or not yet attached, the flag is false and
            // the children get the touch as usual.
            mClosingByTouch = mContent != null && mOpenFraction > 0f && isOnContent(ev);
        }
        // Intercepting already on ACTION_DOWN means the content's views never see the press that
        // closes the menu.
        return mClosingByTouch || super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!mClosingByTouch) {
            return super.onTouchEvent(ev);
        }
        int action = ev.getActionMasked();
        // Closes on release or cancel rather than on press. Every event is consumed, including
        // ACTION_DOWN, which keeps the rest of the gesture coming here, and moves, which therefore
        // never reach children.
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            mClosingByTouch = false;
            showContent();
        }
        return true;
    }
}
