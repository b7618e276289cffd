/*
 * When a header has been added, wraps the adapter given to setAdapter in HeaderAdapter, so the
 * grid's first row shows the header at full width and the real items start on the second row.
 * addHeaderView has to come before setAdapter, because setAdapter wraps only when mHeaderFrame
 * already exists. The wrapper's column count comes from setNumColumns, or from the grid's own
 * count when none was requested. That count is refreshed after every measure, so an auto-fit grid
 * keeps the header taking exactly one row. HeaderFrame sizes the header to the grid's inner width,
 * and Filler cells give the rest of that row the header's height.
 */
package com.renvofen.malayalamtalkies.view.customview;

import android.content.Context;
import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ListAdapter;

/**
 * A GridView that can show one header across its first row. The header is position 0, the rest
 * of that row are numColumns-1 disabled fillers, and the adapter's items follow.
 */
public class CollectionView extends GridView {

    /**
     * Value given to setNumColumns. While it is zero or negative (unset, or AUTO_FIT), columns()
     * falls back to getNumColumns().
     */
    private int mRequestedColumns;
    /**
     * Created on the first addHeaderView and reused afterwards; it is the view returned for
     * position 0.
     */
    private HeaderFrame mHeaderFrame;
    private HeaderAdapter mHeaderAdapter;

    public CollectionView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void addHeaderView(View view) {
        if (mHeaderFrame == null) {
            mHeaderFrame = new HeaderFrame(getContext());
        }
        // Only one header is kept, so a later call replaces the earlier one.
        mHeaderFrame.removeAllViews();
        // A view can have only one parent, so the header is detached from any current one before
        // addView.
        if (view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        ViewGroup.LayoutParams lp = view.getLayoutParams();
        // Width is forced to MATCH_PARENT; only the header's own height, or WRAP_CONTENT when it
        // has no params, is kept.
        mHeaderFrame.addView(view, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                lp != null ? lp.height : LayoutParams.WRAP_CONTENT));
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        // Without a header, or when the adapter is cleared with null, the adapter goes through
        // unwrapped and any old wrapper is dropped.
        if (mHeaderFrame != null && adapter != null) {
            mHeaderAdapter = new HeaderAdapter(adapter, columns());
            super.setAdapter(mHeaderAdapter);
        } else {
            mHeaderAdapter = null;
            super.setAdapter(adapter);
        }
    }

    @Override
    public void setNumColumns(int numColumns) {
        mRequestedColumns = numColumns;
        super.setNumColumns(numColumns);
        if (mHeaderAdapter != null) {
            // The wrapper is told the new count so its filler slots match the row. With 3 columns
            // the header and fillers take positions 0 to 2, and the real adapter's item 0 lands at
            // position 3.
            mHeaderAdapter.setColumns(columns());
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // After super.onMeasure an auto-fit grid has its actual column count. setColumns notifies
        // only when that count changes, so a steady layout does not trigger repeated refreshes.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (mHeaderAdapter != null) {
            mHeaderAdapter.setColumns(columns());
        }
    }

    private int columns() {
        // Never below 1, so the header keeps its own slot even before any count is known.
        int n = mRequestedColumns > 0 ? mRequestedColumns : getNumColumns();
        return Math.max(n, 1);
    }

    /** Holds the header and measures itself to the grid's full inner width. */
    private class HeaderFrame extends FrameLayout {
        HeaderFrame(Context context) {
            super(context);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            CollectionView grid = CollectionView.this;
            // A grid cell is only one column wide, so the frame ignores the spec it is given and
            // measures to the grid's width minus padding. Before the grid has been measured that
            // width is not positive, and the given spec's width is used instead.
            int width = grid.getMeasuredWidth() - grid.getPaddingLeft() - grid.getPaddingRight();
            if (width <= 0) {
                width = MeasureSpec.getSize(widthMeasureSpec);
            }
            super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), heightMeasureSpec);
        }
    }

    /** Keeps the header's row as tall as the header, with no width so it never takes a touch. */
    private class Filler extends View {
        Filler(Context context) {
            super(context);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            setMeasuredDimension(0, mHeaderFrame.getMeasuredHeight());
        }
    }

    /**
     * Shifts the wrapped adapter down by mColumns positions. Positions below mColumns are the
     * header and fillers, and any position p at or above it maps to p - mColumns. With 2 columns
     * and 5 items, getCount is 7 and position 4 is item 2.
     */
    private class HeaderAdapter implements ListAdapter {
        private final ListAdapter mAdapter;
        private final DataSetObservable mObservable = new DataSetObservable();
        private int mColumns;

        HeaderAdapter(ListAdapter adapter, int columns) {
            mAdapter = adapter;
            mColumns = columns;
        }

        void setColumns(int columns) {
            if (columns != mColumns) {
                mColumns = columns;
                // Notifies through its own observable, because the wrapped adapter's data did not
                // change; only the number of leading slots did.
                mObservable.notifyChanged();
            }
        }

        @Override
        public int getCount() {
            return mColumns + mAdapter.getCount();
        }

        @Override
        public Object getItem(int position) {
            return position < mColumns ? null : mAdapter.getItem(position - mColumns);
        }

        @Override
        public long getItemId(int position) {
            return position < mColumns ? AdapterView.INVALID_ROW_ID : mAdapter.getItemId(position - mColumns);
        }

        @Override
        public boolean hasStableIds() {
            return mAdapter.hasStableIds();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (position == 0) {
                return mHeaderFrame;
            }
            if (position < mColumns) {
                return new Filler(parent.getContext());
            }
            return mAdapter.getView(position - mColumns, convertView, parent);
        }

        @Override
        public int getItemViewType(int position) {
            // Negative view types are not kept by the grid's recycler, so the header frame and
            // fillers are never offered to the wrapped adapter as convertView.
            return position < mColumns ? AdapterView.ITEM_VIEW_TYPE_HEADER_OR_FOOTER
                    : mAdapter.getItemViewType(position - mColumns);
        }

        @Override
        public int getViewTypeCount() {
            return mAdapter.getViewTypeCount();
        }

        @Override
        public boolean isEmpty() {
            // Never empty, because the header slots are always present.
            return false;
        }

        @Override
        public boolean areAllItemsEnabled() {
            return false;
        }

        @Override
        public boolean isEnabled(int position) {
            // The header is enabled and fillers are not, so only the header and the wrapped
            // adapter's enabled items take clicks.
            return position == 0 || (position >= mColumns && mAdapter.isEnabled(position - mColumns));
        }

        @Override
        public void registerDataSetObserver(DataSetObserver observer) {
            // Each observer is registered both here, for column changes, and on the wrapped
            // adapter, for its data changes; unregister mirrors this.
            mObservable.registerObserver(observer);
            mAdapter.registerDataSetObserver(observer);
        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver observer) {
            mObservable.unregisterObserver(observer);
            mAdapter.unregisterDataSetObserver(observer);
        }
    }
}
