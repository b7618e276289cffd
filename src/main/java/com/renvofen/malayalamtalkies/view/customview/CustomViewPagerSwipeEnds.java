/*
 * Records where each gesture starts in dispatchTouchEvent, which sees every event before the
 * pager's own handling. In onTouchEvent it calls the listener once per gesture when the pager is
 * on its last page and the finger has moved left of that start by more than the touch slop. Normal
 * ViewPager touch handling runs afterwards in every case.
 */
package com.renvofen.malayalamtalkies.view.customview;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

/**
 * A ViewPager that tells its listener when the user drags on past the last page.
 */
public class CustomViewPagerSwipeEnds extends ViewPager {

    public interface OnSwipeOutListener {
        void onSwipeOutAtEnd();
    }

    private final int mTouchSlop;
    private OnSwipeOutListener mListener;
    private float mStartX;
    private boolean mSwipeOutNotified;

    public CustomViewPagerSwipeEnds(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setOnSwipeOutListener(OnSwipeOutListener listener) {
        mListener = listener;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            mStartX = ev.getX();
            // Cleared per gesture, so the listener fires at most once for each drag.
            mSwipeOutNotified = false;
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_MOVE && isOnLastPage()
                && !mSwipeOutNotified && mStartX - ev.getX() > mTouchSlop) {
            mSwipeOutNotified = true;
            if (mListener != null) {
                mListener.onSwipeOutAtEnd();
            }
        }
        return super.onTouchEvent(ev);
    }

    private boolean isOnLastPage() {
        // False with no adapter or an empty one; with 5 pages it is true only on item 4.
        return getAdapter() != null && getCurrentItem() == getAdapter().getCount() - 1;
    }
}
