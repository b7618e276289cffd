/*
 * Binds a JSON array of movie objects to list rows that show a poster, title, language and
 * certificate. getView inflates a row only when no recycled view is offered, keeps its child views
 * in a ViewHolder stored as the view's tag, and fills them from the object at the same position
 * while Picasso loads the poster asynchronously. removeData swaps in an empty array, so getCount
 * drops to zero.
 */
package com.renvofen.malayalamtalkies.view.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.renvofen.malayalamtalkies.R;
import com.squareup.picasso.Picasso;

import java.lang.ref.WeakReference;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ByMovieAdapter extends BaseAdapter {

    /**
     * Held weakly so the adapter does not keep the hosting Context alive; every inflate and
     * Picasso call reads it again through get().
     */
    private WeakReference<Context> mWeakContext;
    private JSONArray mDataArray;

    public ByMovieAdapter(Context context, JSONArray dataArray) {
        this.mWeakContext = new WeakReference<>(context);
        this.mDataArray = dataArray;
    }

    @Override
    public int getCount() {
        return mDataArray.length();
    }

    @Override
    public Object getItem(int position) {
        try {
            return mDataArray.get(position);
        } catch (JSONException e) {
            e.printStackTrace();
            // On a JSONException the boxed position is returned in place of the element.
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
            view = LayoutInflater.from(mWeakContext.get()).inflate(R.layout.row_by_movie,
                    parent, false);
            viewHolder = new ViewHolder(view);
            view.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) view.getTag();
        }

        try {
            String certString = "NA";
            // getString throws JSONException when a key is absent, so a missing key stops binding
            // this row at that point and jumps to the catch at the end.
            JSONObject obj = mDataArray.getJSONObject(position);
            if (obj.getString("movieTitle") != null) {
                viewHolder.movieTitle.setText(obj.getString("movieTitle"));
            }
            if (obj.getString("language") != null) {
                viewHolder.movieLanguage.setText(obj.getString("language"));
            }
            if (obj.getString("certificate") != null) {
                certString = obj.getString("certificate");
            }
            // A present but blank certificate such as "  " trims to length 0 and is shown as "NA".
            if (certString != null && certString.trim().length() > 0) {
                viewHolder.movieCert.setText(certString);
            } else {
                viewHolder.movieCert.setText("NA");
            }


            if(obj.getString("image") != null) {
                if (!obj.getString("image").equals("")) {
                    // fit() scales the poster to the ImageView; RGB_565 uses two bytes per pixel
                    // instead of four, and the no-image drawable covers both loading and failure.
                    Picasso.with(mWeakContext.get()).load(obj.getString("image")).config(Bitmap.Config.RGB_565).placeholder(R.drawable.noimage_huge).error(R.drawable.noimage_huge).fit()
                            .into(viewHolder.movieImage);
                } else {
                    // An empty image string loads the bundled no-image drawable through Picasso
                    // instead of a URL.
                    Picasso.with(mWeakContext.get()).load(R.drawable.noimage_huge).config(Bitmap.Config.RGB_565).placeholder(R.drawable.noimage_huge).error(R.drawable.noimage_huge).fit()
                            .into(viewHolder.movieImage);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return view;
    }

    /**
     * To remove current data
     */
    public void removeData() {
        // Only the reference is replaced; the adapter does not call notifyDataSetChanged itself.
        this.mDataArray = new JSONArray();
    }

    private static class ViewHolder {
        private ImageView movieImage;
        private TextView movieTitle, movieLanguage, movieCert;

        public ViewHolder(View view) {
            this.movieImage = (ImageView) view.findViewById(R.id.movie_image);
            this.movieTitle = (TextView) view.findViewById(R.id.movie_title);
            this.movieLanguage = (TextView) view.findViewById(R.id.movie_language);
            this.movieCert = (TextView) view.findViewById(R.id.movie_certificate);
        }
    }
}
