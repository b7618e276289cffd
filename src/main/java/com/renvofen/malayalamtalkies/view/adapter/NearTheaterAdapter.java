/*
 * Lists theatres from a JSON array whose elements keep their details under "fields". Each row
 * shows the name, a locality line and, when the user's location is known, the distance in
 * kilometres. Distances are computed up front into an array indexed like the JSON array and are
 * recomputed when setLocation supplies a new location. Tapping a row opens the movie detail screen
 * with the whole array and the row's position.
 */
package com.renvofen.malayalamtalkies.view.adapter;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renvofen.malayalamtalkies.R;
import com.renvofen.malayalamtalkies.view.DetailMoviesActivity;

import java.lang.ref.WeakReference;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Theaters playing a movie, from a JSON array whose elements keep their details under "fields",
 * with the distance from the user when both locations are known.
 */
public class NearTheaterAdapter extends BaseAdapter {

    /**
     * The context is held weakly, so the adapter does not by itself keep the activity alive.
     */
    private WeakReference<Context> mWeakContext;
    private JSONArray mTheaterArray;
    private Location mUserLocation;
    /**
     * Same length and order as mTheaterArray; null marks a theatre with no known distance.
     */
    private Float[] mDistances;

    public NearTheaterAdapter(Context context, JSONArray theaterArray, Location userLocation) {
        this.mWeakContext = new WeakReference<>(context);
        this.mTheaterArray = theaterArray;
        this.mUserLocation = userLocation;
        computeDistances();
    }

    public void setLocation(Location location) {
        mUserLocation = location;
        computeDistances();
        // Recomputes before notifying so that redrawn rows see the new distances.
        notifyDataSetChanged();
    }

    /**
     * Distances in km from the user to each theater's "lat,lng" geo_location; null where either
     * location is unknown.
     */
    private void computeDistances() {
        // A fresh array of nulls each time, so no theatre keeps a value from an earlier location.
        mDistances = new Float[mTheaterArray.length()];
        if (mUserLocation == null) {
            // Without a user location every entry stays null and no distance is shown.
            return;
        }
        for (int i = 0; i < mTheaterArray.length(); i++) {
            try {
                JSONObject fields = mTheaterArray.getJSONObject(i).getJSONObject("fields");
                // has() alone would accept a JSON null, so isNull is checked too.
                if (fields.has("geo_location") && !fields.isNull("geo_location")) {
                    String[] latLng = fields.getString("geo_location").split(",");
                    Location theater = new Location("");
                    theater.setLatitude(Double.valueOf(latLng[0].trim()));
                    theater.setLongitude(Double.valueOf(latLng[1].trim()));
                    // distanceTo gives metres, and dividing by 1000 gives kilometres; for example,
                    // 2500 m becomes 2.5.
                    mDistances[i] = mUserLocation.distanceTo(theater) / 1000f;
                }
            } catch (JSONException e) {
                // A malformed element leaves its distance null, and the loop goes on with the next
                // one.
                e.printStackTrace();
            }
        }
    }

    @Override
    public int getCount() {
        return mTheaterArray.length();
    }

    @Override
    public Object getItem(int position) {
        // opt returns null rather than throwing for a position outside the array.
        return mTheaterArray.opt(position);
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
            view = LayoutInflater.from(mWeakContext.get()).inflate(R.layout.row_near_theater, parent, false);
            viewHolder = new ViewHolder(view);
            view.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) view.getTag();
        }

        String name = "", locality = "";
        try {
            JSONObject fields = mTheaterArray.getJSONObject(position).getJSONObject("fields");
            name = fields.optString("name");
            StringBuilder builder = new StringBuilder();
            // Joins the non-empty parts in this order with ", ". For example, locality "Kakkanad",
            // an empty town and district "Ernakulam" give "Kakkanad, Ernakulam".
            for (String key : new String[]{"locality_name", "town_name", "district_name"}) {
                // isNull is true for a missing key or a JSON null, and either case becomes an
                // empty part that is skipped.
                String part = fields.isNull(key) ? "" : fields.optString(key).trim();
                if (part.length() > 0) {
                    if (builder.length() > 0) {
                        builder.append(", ");
                    }
                    builder.append(part);
                }
            }
            locality = builder.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        viewHolder.nameText.setText(name);
        viewHolder.localityText.setText(locality);

        // The distance view is hidden when there is no value, rather than left showing a recycled
        // row's old distance.
        if (mDistances[position] != null) {
            viewHolder.distanceText.setText(mWeakContext.get().getString(R.string.near_theater_distance, mDistances[position]));
            viewHolder.distanceText.setVisibility(View.VISIBLE);
        } else {
            viewHolder.distanceText.setVisibility(View.GONE);
        }

        // The listener is set on every bind so a recycled row opens the position it now shows.
        viewHolder.rowLinear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mWeakContext.get(), DetailMoviesActivity.class);
                Bundle bundle = new Bundle();
                // The whole array is passed as a string, and "position" picks the tapped theatre
                // within it.
                bundle.putString("data", mTheaterArray.toString());
                bundle.putString("channelclicked", "theater");
                bundle.putInt("position", position);
                intent.putExtras(bundle);
                mWeakContext.get().startActivity(intent);
            }
        });
        return view;
    }

    private static class ViewHolder {
        private TextView nameText, localityText, distanceText;
        private LinearLayout rowLinear;

        public ViewHolder(View view) {
            this.nameText = (TextView) view.findViewById(R.id.near_theater_name);
            this.localityText = (TextView) view.findViewById(R.id.near_theater_locality);
            this.distanceText = (TextView) view.findViewById(R.id.near_theater_distance);
            this.rowLinear = (LinearLayout) view.findViewById(R.id.near_theater_row);
        }
    }
}
