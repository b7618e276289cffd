/*
 * Shows a JSON array of named places as rows, each with a radio button for single choice or a
 * check box when the type is "locality". Selection state lives in the adapter: mSelectedPos for
 * single choice and mCheckedPositions for multiple choice. A row tap updates that state, reports
 * the change through OnItemSelectedListener with the type and position, and redraws the list.
 */
package com.renvofen.malayalamtalkies.view.adapter;

import android.content.Context;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.renvofen.malayalamtalkies.R;

import java.lang.ref.WeakReference;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Place names for the refine screen. Districts and towns are a single choice, localities a
 * multiple choice; the adapter handles row taps and reports them to the listener.
 */
public class RefineAdapter extends BaseAdapter {

    /**
     * Callbacks receive the adapter's type string and the row's index in the JSON array.
     */
    public interface OnItemSelectedListener {
        void onItemSelected(String type, int position);

        void onItemUnSelected(String type, int position);
    }

    private WeakReference<Context> mWeakContext;
    private String mType;
    /**
     * Index of the chosen row in single-choice mode; -1 means none.
     */
    private int mSelectedPos;
    /**
     * Holds only checked positions, and an absent key reads as false. It starts empty, so
     * localities start unchecked whatever selectedPos is.
     */
    private SparseBooleanArray mCheckedPositions = new SparseBooleanArray();
    private JSONArray mJsonArray;
    private OnItemSelectedListener mListener;

    public RefineAdapter(Context context, String type, int selectedPos, JSONArray data, OnItemSelectedListener listener) {
        this.mWeakContext = new WeakReference<>(context);
        this.mType = type;
        this.mSelectedPos = selectedPos;
        this.mJsonArray = data;
        this.mListener = listener;
    }

    private boolean isMultiChoice() {
        // Only the type "locality" allows several rows; every other type is single choice.
        return mType.equals("locality");
    }

    @Override
    public int getCount() {
        return mJsonArray.length();
    }

    @Override
    public Object getItem(int position) {
        return mJsonArray.opt(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        View view = convertView;
        if (view == null) {
            view = LayoutInflater.from(mWeakContext.get()).inflate(R.layout.row_refine, parent, false);
            viewHolder = new ViewHolder(view);
            view.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) view.getTag();
        }

        try {
            viewHolder.nameText.setText(mJsonArray.getJSONObject(position).getString("name"));
        } catch (JSONException e) {
            e.printStackTrace();
            // A row without a readable "name" shows empty text instead of a recycled row's old
            // name.
            viewHolder.nameText.setText("");
        }

        if (isMultiChoice()) {
            viewHolder.radio.setVisibility(View.GONE);
            viewHolder.check.setVisibility(View.VISIBLE);
            // Both controls exist in every row, and the one for the other mode is hidden each time
            // because rows are recycled.
            viewHolder.check.setChecked(mCheckedPositions.get(position));
        } else {
            viewHolder.check.setVisibility(View.GONE);
            viewHolder.radio.setVisibility(View.VISIBLE);
            viewHolder.radio.setChecked(position == mSelectedPos);
        }

        // Reassigned on every bind so the tap reports the position the recycled row now shows.
        viewHolder.rowLinear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onRowClicked(position);
            }
        });
        return view;
    }

    /**
     * A previous single choice is reported unselected before the new one is reported selected,
     * since the listener clears its stored id on unselect and stores the new one on select.
     */
    private void onRowClicked(int position) {
        if (isMultiChoice()) {
            if (mCheckedPositions.get(position)) {
                // Using delete rather than put(false) keeps the array holding checked positions
                // only.
                mCheckedPositions.delete(position);
                mListener.onItemUnSelected(mType, position);
            } else {
                mCheckedPositions.put(position, true);
                mListener.onItemSelected(mType, position);
            }
        } else if (position == mSelectedPos) {
            // Tapping the selected row clears the choice, so a single choice can go back to no
            // choice.
            mSelectedPos = -1;
            mListener.onItemUnSelected(mType, position);
        } else {
            // For example, with row 2 chosen, tapping row 5 reports row 2 unselected, then row 5
            // selected, leaving mSelectedPos at 5.
            int previous = mSelectedPos;
            mSelectedPos = position;
            if (previous != -1) {
                mListener.onItemUnSelected(mType, previous);
            }
            mListener.onItemSelected(mType, position);
        }
        // Redraws the list so the radio and check states match the new selection.
        notifyDataSetChanged();
    }

    private static class ViewHolder {
        private TextView nameText;
        private RadioButton radio;
        private CheckBox check;
        private LinearLayout rowLinear;

        public ViewHolder(View view) {
            this.nameText = (TextView) view.findViewById(R.id.refine_name);
            this.radio = (RadioButton) view.findViewById(R.id.refine_radio);
            this.check = (CheckBox) view.findViewById(R.id.refine_check);
            this.rowLinear = (LinearLayout) view.findViewById(R.id.refine_row);
        }
    }
}
