/*
 * Feeds every touch to a ScaleGestureDetector and a GestureDetector and turns their callbacks into
 * calls on ImageViewTouchBase. Pinches zoom around the focal point, and a double tap switches
 * between no zoom and 2.5x. Drags pan and flings pan an eased distance, but only while zoomed.
 * canScrollHorizontally tells a parent pager whether the image can still move sideways.
 */
package com.renvofen.malayalamtalkies.view.customview;

import android.content.Context;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

/**
 * A zoomable image: pinch or double tap to zoom, drag or fling to move a zoomed image, and a
 * single tap reported to a listener.
 */
public class ImageViewTouch extends ImageViewTouchBase {

    public interface OnImageViewTouchSingleTapListener {
        void onSingleTapConfirmed();
    }

    /**
     * Double-tap target when not zoomed; from any zoom above 1, a double tap returns to 1.
     */
    private static final float DOUBLE_TAP_ZOOM = 2.5f;
    private static final long ZOOM_DURATION = 200;
    /**
     * Animation lengths in milliseconds for double-tap zoom and fling.
     */
    private static final long FLING_DURATION = 300;

    private final ScaleGestureDetector mScaleDetector;
    private final GestureDetector mGestureDetector;
    private OnImageViewTouchSingleTapListener mSingleTapListener;

    public ImageViewTouch(Context context, AttributeSet attrs) {
        super(context, attrs);
        mScaleDetector = new ScaleGestureDetector(context, new ScaleListener());
        mGestureDetector = new GestureDetector(context, new GestureListener());
    }

    public void setSingleTapListener(OnImageViewTouchSingleTapListener listener) {
        mSingleTapListener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        mScaleDetector.onTouchEvent(event);
        mGestureDetector.onTouchEvent(event);
        // Returning true keeps the rest of each gesture coming to this view, which both detectors
        // need in order to see whole gestures.
        return true;
    }

    /** Lets a parent pager take horizontal drags only once the image has no more to show that way. */
    @Override
    public boolean canScrollHorizontally(int direction) {
        RectF r = getBitmapRect();
        if (r == null || getScale() <= 1f) {
            return false;
        }
        // Negative direction asks whether the image still extends past the left edge, and positive
        // whether it extends past the right. The half-pixel tolerance absorbs float rounding after
        // panBy has pinned an edge.
        return direction < 0 ? r.left < -0.5f : r.right > viewWidth() + 0.5f;
    }

    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            // Stops the parent from taking over the touch stream once a pinch starts.
            getParent().requestDisallowInterceptTouchEvent(true);
            return true;
        }

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            // Focus points are shifted by padding because the image matrix works within the padded
            // content area.
            zoomTo(getScale() * detector.getScaleFactor(), detector.getFocusX() - getPaddingLeft(),
                    detector.getFocusY() - getPaddingTop());
            return true;
        }
    }

    private class GestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            if (mSingleTapListener != null) {
                mSingleTapListener.onSingleTapConfirmed();
            }
            return true;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            // At scale 1 this zooms to 2.5 over 200 ms; at any scale above 1 it zooms back to 1.
            float target = getScale() > 1f ? 1f : DOUBLE_TAP_ZOOM;
            zoomTo(target, e.getX() - getPaddingLeft(), e.getY() - getPaddingTop(), ZOOM_DURATION);
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // At scale 1 the image fits, so drags are left unconsumed. During a pinch, movement is
            // handled by the focal zoom.
            if (mScaleDetector.isInProgress() || getScale() <= 1f) {
                return false;
            }
            panBy(-distanceX, -distanceY);
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            if (mScaleDetector.isInProgress() || getScale() <= 1f) {
                return false;
            }
            // A quarter of the fling velocity becomes the pan distance. For example, 2000 px/s
            // pans 500 px over 300 ms, still clamped at the image edges.
            panBy(velocityX / 4, velocityY / 4, FLING_DURATION);
            return true;
        }
    }
}
