package com.renvofen.malayalamtalkies.view.customview;

import android.content.Context;
import android.support.v4.widget.NestedScrollView;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * The Class LockScrollView.
 * consists of methods that enables scrolling
 */
public class LockScrollView extends NestedScrollView {
	
	/**
	 * When false, this view neither starts nor intercepts a scroll.
	 */
	private boolean mScrollable = true;
	
	/**
	 * Instantiates a new lock scroll view.
	 *
	 * @param context the context
	 * @param attrs the attrs
	 */
	public LockScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Sets the scrolling enabled.
	 *
	 * @param enabled the new scrolling enabled
	 */
	public void setScrollingEnabled(boolean enabled) {
		mScrollable = enabled;
	}

	/**
	 * Checks if is scrollable.
	 *
	 * @return true, if is scrollable
	 */
	public boolean isScrollable() {
		return mScrollable;
	}

	
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		boolean result = false;
		// Exceptions of these two types thrown by super are swallowed, and the event is then
		// reported as not handled.
		try {
			switch (ev.getAction()) {
		    	case MotionEvent.ACTION_DOWN:
		    		// Only ACTION_DOWN is gated. When it returns false, this view does not receive
		    		// the rest of that gesture.
		    		result = mScrollable?super.onTouchEvent(ev):mScrollable;
		    		break;
		    		
		    	default: 
		    		result = super.onTouchEvent(ev);
			}
		} catch(IllegalArgumentException | ArrayIndexOutOfBoundsException e) {
		    //Exception occured, but ignored.
		}
		return result;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		boolean result = false;
		try {
			// While locked the view never intercepts, so children receive every touch.
			if(mScrollable) {
				result = super.onInterceptTouchEvent(ev);
			}
		} catch(IllegalArgumentException | ArrayIndexOutOfBoundsException e) {
		}
		return result;
	}	
}
