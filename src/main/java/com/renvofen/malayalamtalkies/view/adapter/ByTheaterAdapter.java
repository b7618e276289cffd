/*
 * Binds a JSON array of theater results to list rows and wires each row's actions. Each element
 * carries its data under "fields" and an optional "exprs" object holding a distance; getView reads
 * name, locality, phone, distance and coordinates from them, reusing view holders stored as row
 * tags. Tapping a row opens DetailMoviesActivity with the whole array and the tapped position, the
 * phone area opens the dialer directly or through a chooser dialog, and the directions area
 * launches Google Maps navigation. Every action starts its activity through the weakly held
 * Context.
 */
package com.renvofen.malayalamtalkies.view.adapter;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.renvofen.malayalamtalkies.R;
import com.renvofen.malayalamtalkies.view.DetailMoviesActivity;

import java.lang.ref.WeakReference;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ByTheaterAdapter extends BaseAdapter {

    /**
     * Weak so rows and listeners do not keep the hosting Context alive; each use reads it again
     * through get().
     */
    private WeakReference<Context> mWeakContext;
    private JSONArray mJsonArray;

    public ByTheaterAdapter(Context context, JSONArray jsonArray) {
        this.mWeakContext = new WeakReference<>(context);
        this.mJsonArray = jsonArray;
    }

    /**
     * To remove current data
     */
    public void removeData() {
        this.mJsonArray = new JSONArray();
    }

    @Override
    public int getCount() {
        return mJsonArray.length();
    }

    @Override
    public Object getItem(int position) {
        try {
            return mJsonArray.get(position);
        } catch (JSONException e) {
            e.printStackTrace();
            // A JSONException here returns the boxed position instead of the element.
            return position;
        }
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        View view = convertView;
        if (view == null) {
            LayoutInflater inflater = LayoutInflater.from(mWeakContext.get());
            view = inflater.inflate(R.layout.row_by_theater, parent, false);
            viewHolder = new ViewHolder(view);
            view.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) view.getTag();
        }

        try {
            JSONObject object = mJsonArray.getJSONObject(position);
            // Elements lacking "fields" skip all binding below and return the inflated or recycled
            // view as it is.
            if (object != null && object.has("fields")) {
                JSONObject obj = object.getJSONObject("fields");
                if (obj.getString("name") != null) {
                    viewHolder.titleText.setText(obj.getString("name"));
                }
                String locality_name = "", town_name = "", district_name = "";
                if (obj.has("locality_name") && obj.getString("locality_name") != null) {
                    locality_name = obj.getString("locality_name");
                }
                if (obj.has("town_name") && obj.getString("town_name") != null) {
                    town_name = obj.getString("town_name");
                }
                if (obj.has("district_name") && obj.getString("district_name") != null) {
                    district_name = obj.getString("district_name");
                }
                // Missing parts stay empty and a single leading comma is dropped: locality "",
                // town "Town" and district "Dist" give ",Town,Dist", then "Town,Dist".
                String locality = locality_name + "," + town_name + "," + district_name;
                if(locality.startsWith(",")) {
                    locality = locality.substring(1);
                }
                viewHolder.localityText.setText(locality);


                if (obj.has("phone") && obj.getString("phone") != null) {

                    // Copied to a final local so the click listener below can still read it after
                    // getView returns.
                    final String phone = obj.getString("phone");
                    viewHolder.phoneText.setText(obj.getString("phone"));
                    viewHolder.phoneLinear.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // A value such as "111, 222" splits into two entries and opens the
                            // chooser; a value with no comma dials directly.
                            String[] phones = phone.split(",");
                            if (phones.length == 1) {
                                call(phone);
                            } else {
                                showContacts(phones);
                            }
                        }
                    });
                } else {
                    viewHolder.phoneText.setText("N/A");
                    // Cleared so a recycled row does not keep dialing an earlier theater's number.
                    viewHolder.phoneLinear.setOnClickListener(null);
                }


                // Cleared first, so a recycled row shows no earlier theater's distance.
                viewHolder.distanceText.setText("");
                if (object.has("exprs") && object.getString("exprs") != null) {
                    JSONObject location = object.getJSONObject("exprs");
                    if (location != null && location.has("distance")) {
                        String loc = location.getString("distance");
                        if(loc != null) {
                            // Rounded to two decimals: "3.14159" becomes 314.159 after scaling,
                            // 314 after rounding and 3.14 after dividing, shown as "3.14 kms".
                            double newDistance = Math.round(Float.valueOf(loc) * 100.0) / 100.0;
                            viewHolder.distanceText.setText(newDistance + " kms");
                        }
                    }
                }

                if (obj.has("geo_location") && obj.getString("geo_location") != null) {
                    String geo_location = obj.getString("geo_location");
                if(geo_location != null) {
                    // The value is read as "latitude,longitude": index 0 is latitude, index 1
                    // longitude, and both are parsed again when the listener builds the URI.
                    String[] location = geo_location.split(",");
                    Location new_location = new Location("");
                    new_location.setLatitude(Double.valueOf(location[0]).doubleValue());
                    new_location.setLongitude(Double.valueOf(location[1]).doubleValue());

                    viewHolder.directionLinear.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                Intent intent = new Intent(android.content.Intent.ACTION_VIEW,
                                        Uri.parse("http://maps.google.com/maps?f=d&daddr=" + Double.valueOf(location[0]).doubleValue() + "," + Double.valueOf(location[1]).doubleValue()));
                                // The component pins the request to the Google Maps activity; if
                                // it is not installed, startActivity throws
                                // ActivityNotFoundException and a short toast is shown instead.
                                intent.setComponent(new ComponentName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity"));
                                mWeakContext.get().startActivity(intent);
                            } catch (ActivityNotFoundException e) {
                                Toast.makeText(mWeakContext.get(), "Not available", Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                }
                } else {
                    // As for the phone, a recycled row's earlier directions are cleared.
                    viewHolder.directionLinear.setOnClickListener(null);
                }

                // Set on every bind with this call's position, so a recycled row always opens the
                // theater it now shows.
                viewHolder.theaterLinear.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(mWeakContext.get(), DetailMoviesActivity.class);
                        Bundle bundle = new Bundle();
                        // The whole array is serialized and sent with the position, so the detail
                        // screen receives every theater and knows which one was tapped;
                        // "channelclicked" marks the source as the theater list.
                        bundle.putString("data", mJsonArray.toString());
                        bundle.putString("channelclicked", "theater");
                        bundle.putInt("position", position);
                        intent.putExtras(bundle);
                        mWeakContext.get().startActivity(intent);
                    }
                });
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return view;
    }

    /**
     * Lists every number in a dialog titled "Contact"; picking entry i dials phones[i].
     */
    private void showContacts(final String[] phones) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(mWeakContext.get());
        alertDialog.setTitle("Contact");
        alertDialog.setItems(phones, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                call(phones[i]);
            }
        });
        alertDialog.create().show();
    }

    private void call(String phone) {
        Intent callIntent = new Intent(Intent.ACTION_DIAL);
        // The number is trimmed, so " 222" left by the comma split dials "222", then encoded into
        // a tel: URI; ACTION_DIAL opens the dialer with the number filled in without placing the
        // call.
        callIntent.setData(Uri.parse("tel:" + Uri.encode(phone.trim())));
        // NEW_TASK lets the dialer start even when the held Context is not an Activity.
        callIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mWeakContext.get().startActivity(callIntent);
    }

    /**
     * Caches the row's child views once per inflation so recycled rows skip findViewById.
     */
    private static class ViewHolder {
        private TextView titleText, localityText, phoneText, distanceText;
        private LinearLayout theaterLinear, directionLinear, phoneLinear;

        public ViewHolder(View view) {
            this.titleText = (TextView) view.findViewById(R.id.theater_title);
            this.localityText = (TextView) view.findViewById(R.id.theater_locality);
            this.phoneText = (TextView) view.findViewById(R.id.theater_phone);
            this.distanceText = (TextView) view.findViewById(R.id.distance);
            this.theaterLinear = (LinearLayout) view.findViewById(R.id.theater_linear);
            this.directionLinear = (LinearLayout) view.findViewById(R.id.direction_linear);
            this.phoneLinear = (LinearLayout) view.findViewById(R.id.theater_phone_parent);
        }
    }
}
