/*
 * A single flag gates both touch handling and interception. While it is off, both return false
 * without reaching RecyclerView, so the list ignores drags and never takes touches from its
 * children.
 */
package com.renvofen.malayalamtalkies.view.customview;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * A RecyclerView whose scrolling can be switched off, e.g. while a pinch resizes its text.
 */
public class LockableRecyclerView extends RecyclerView {

    private boolean mScrollable = true;

    public LockableRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setScrollingEnabled(boolean enabled) {
        mScrollable = enabled;
        if (!enabled) {
            // Without stopScroll, a fling already running would keep moving the list after it is
            // locked.
            stopScroll();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return mScrollable && super.onTouchEvent(ev);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return mScrollable && super.onInterceptTouchEvent(ev);
    }
}
