/*
 * Draws the drawable through the product of two matrices. mBaseMatrix is rebuilt whenever the
 * drawable, view size or display type changes, and it scales and centres the drawable in the
 * padded area. mSuppMatrix holds the user's zoom and pan on top of that. Rebuilding the base also
 * resets the supplementary matrix, so a new image or size drops any zoom. zoomTo clamps the added
 * zoom between 1 and MAX_ZOOM and recentres, panBy moves the image without opening gaps at its
 * edges, and their timed forms replay the immediate ones once per animation frame through eased
 * values.
 */
package com.renvofen.malayalamtalkies.view.customview;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView that draws its drawable through a base matrix, which fits the drawable to the view
 * as the display type says, followed by a supplementary matrix holding the user's zoom and pan.
 */
public class ImageViewTouchBase extends ImageView {

    public enum DisplayType { NONE, FIT_TO_SCREEN, FIT_IF_BIGGER }

    /** Largest zoom, relative to the fitted image. */
    protected static final float MAX_ZOOM = 4f;

    /**
     * Used as easeOut(time, start, change, duration) to shape animated zoom and pan.
     */
    private final Easing mEasing = new Cubic();
    private final Matrix mBaseMatrix = new Matrix();
    private final Matrix mSuppMatrix = new Matrix();
    /**
     * Reused for the product of the base and supplementary matrices; each call to
     * getImageViewMatrix overwrites it.
     */
    private final Matrix mDisplayMatrix = new Matrix();
    /**
     * Scratch array for reading matrix values without allocating.
     */
    private final float[] mValues = new float[9];
    private final RectF mBitmapRect = new RectF();
    private DisplayType mDisplayType = DisplayType.FIT_IF_BIGGER;

    public ImageViewTouchBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        // MATRIX makes ImageView use the matrix from setImageMatrix instead of computing its own.
        setScaleType(ScaleType.MATRIX);
    }

    public void setDisplayType(DisplayType type) {
        if (type != mDisplayType) {
            mDisplayType = type;
            updateBaseMatrix();
        }
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        // ImageView's constructor may get here before this class's fields exist.
        if (mBaseMatrix != null) {
            updateBaseMatrix();
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        updateBaseMatrix();
    }

    /**
     * A 1000x500 drawable in a 500x500 area gives min(0.5, 1) = 0.5, so it draws at 500x250 and is
     * moved down 125 to centre it. FIT_IF_BIGGER keeps scale 1 for a drawable smaller than the
     * view, NONE always keeps 1, and FIT_TO_SCREEN scales both up and down.
     */
    private void updateBaseMatrix() {
        mBaseMatrix.reset();
        mSuppMatrix.reset();
        Drawable d = getDrawable();
        float vw = viewWidth();
        float vh = viewHeight();
        // Without a drawable, a sized drawable or a laid-out view, both matrices stay identity and
        // the drawable draws at its own size from the top-left.
        if (d != null && vw > 0 && vh > 0 && d.getIntrinsicWidth() > 0 && d.getIntrinsicHeight() > 0) {
            float dw = d.getIntrinsicWidth();
            float dh = d.getIntrinsicHeight();
            float scale = Math.min(vw / dw, vh / dh);
            if (mDisplayType == DisplayType.NONE || (mDisplayType == DisplayType.FIT_IF_BIGGER && scale > 1f)) {
                scale = 1f;
            }
            mBaseMatrix.postScale(scale, scale);
            mBaseMatrix.postTranslate((vw - dw * scale) / 2, (vh - dh * scale) / 2);
        }
        setImageMatrix(getImageViewMatrix());
    }

    protected int viewWidth() {
        return getWidth() - getPaddingLeft() - getPaddingRight();
    }

    protected int viewHeight() {
        return getHeight() - getPaddingTop() - getPaddingBottom();
    }

    protected Matrix getImageViewMatrix() {
        mDisplayMatrix.set(mBaseMatrix);
        mDisplayMatrix.postConcat(mSuppMatrix);
        return mDisplayMatrix;
    }

    /** The zoom the user added on top of the fitted image; 1 when not zoomed. */
    public float getScale() {
        mSuppMatrix.getValues(mValues);
        // Only the supplementary scale is read; zoom is always uniform, so X stands for both axes.
        return mValues[Matrix.MSCALE_X];
    }

    /** Where the drawable lies on screen, or null without a sized drawable. */
    protected RectF getBitmapRect() {
        Drawable d = getDrawable();
        if (d == null || d.getIntrinsicWidth() <= 0 || d.getIntrinsicHeight() <= 0) {
            return null;
        }
        mBitmapRect.set(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
        // Mapped through the full display matrix, so the rect is in the same padded-content
        // coordinates as viewWidth and viewHeight.
        getImageViewMatrix().mapRect(mBitmapRect);
        return mBitmapRect;
    }

    /** Centres an image smaller than the view and pulls a larger one back against the edges. */
    private void center() {
        RectF r = getBitmapRect();
        if (r != null) {
            mSuppMatrix.postTranslate(centerOffset(r.left, r.right, viewWidth()),
                    centerOffset(r.top, r.bottom, viewHeight()));
        }
    }

    /**
     * Gives the shift along one axis. An image shorter than the view is centred; otherwise a gap
     * at the start or end is closed. Start 10, end 110 and size 200 give 50 - 10 = 40, placing the
     * image at 50..150. Start 20, end 420 and size 300 give -20.
     */
    private static float centerOffset(float start, float end, float size) {
        if (end - start < size) {
            return (size - (end - start)) / 2 - start;
        }
        if (start > 0) {
            return -start;
        }
        if (end < size) {
            return size - end;
        }
        return 0;
    }

    protected void zoomTo(float scale, float centerX, float centerY) {
        // The lower bound of 1 keeps the image from zooming out below its fitted size.
        scale = Math.max(1f, Math.min(MAX_ZOOM, scale));
        // postScale multiplies, so the ratio to the current zoom is applied: going from 2 to 3
        // gives a delta of 1.5.
        float delta = scale / getScale();
        mSuppMatrix.postScale(delta, delta, centerX, centerY);
        // Scaling about a point can leave gaps at the edges, which center then removes.
        center();
        setImageMatrix(getImageViewMatrix());
    }

    protected void zoomTo(final float scale, final float centerX, final float centerY, final long durationMs) {
        final long start = SystemClock.uptimeMillis();
        // The start time and starting zoom are fixed when the call is made. Each frame then calls
        // the immediate zoomTo with the eased absolute scale.
        final float from = getScale();
        post(new Runnable() {
            @Override
            public void run() {
                long t = Math.min(durationMs, SystemClock.uptimeMillis() - start);
                zoomTo((float) mEasing.easeOut(t, from, scale - from, durationMs), centerX, centerY);
                // The frame where t reaches the duration lands on the target scale and ends the
                // animation.
                if (t < durationMs) {
                    postOnAnimation(this);
                }
            }
        });
    }

    /** Moves a zoomed image by up to dx, dy, never past its edges. */
    protected void panBy(float dx, float dy) {
        RectF r = getBitmapRect();
        if (r == null) {
            return;
        }
        int vw = viewWidth();
        int vh = viewHeight();
        // A leftward dx is clamped so the right edge goes no further than the view's right side,
        // and a rightward dx so the left edge goes no further than the left side. With left -100,
        // right 600 and a 500-wide view, dx is kept between -100 and 100. An axis on which the
        // image fits does not move.
        dx = r.width() <= vw ? 0 : Math.max(vw - r.right, Math.min(-r.left, dx));
        dy = r.height() <= vh ? 0 : Math.max(vh - r.bottom, Math.min(-r.top, dy));
        mSuppMatrix.postTranslate(dx, dy);
        setImageMatrix(getImageViewMatrix());
    }

    protected void panBy(final float dx, final float dy, final long durationMs) {
        final long start = SystemClock.uptimeMillis();
        post(new Runnable() {
            // Tracks the distance already requested, so each frame pans only the increment along
            // the eased curve. Near an edge, panBy's clamping may apply less than that increment.
            private float mDoneX;
            private float mDoneY;

            @Override
            public void run() {
                long t = Math.min(durationMs, SystemClock.uptimeMillis() - start);
                float x = (float) mEasing.easeOut(t, 0, dx, durationMs);
                float y = (float) mEasing.easeOut(t, 0, dy, durationMs);
                panBy(x - mDoneX, y - mDoneY);
                mDoneX = x;
                mDoneY = y;
                if (t < durationMs) {
                    postOnAnimation(this);
                }
            }
        });
    }
}
