/*
 * Backs a grid of Photo items, loading each item's preview image URL into a recycled cell through
 * Picasso, fitted and centre-cropped. An empty or missing URL loads the default drawable instead.
 */
package com.renvofen.malayalamtalkies.view.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.renvofen.malayalamtalkies.R;
import com.renvofen.malayalamtalkies.model.Photo;
import com.squareup.picasso.Picasso;

import java.util.List;

/**
 * Grid of photo previews for the photo gallery.
 */
public class PhotoAdapter extends BaseAdapter {

    private Context mContext;
    private List<Photo> mList;

    public PhotoAdapter(Context context, List<Photo> list) {
        this.mContext = context;
        this.mList = list;
    }

    @Override
    public int getCount() {
        return mList.size();
    }

    @Override
    public Object getItem(int position) {
        return mList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.grid_row_photo, parent, false);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        String image = mList.get(position).getPreviewImage();
        if (image != null && !image.equals("")) {
            // fit() waits for the ImageView's measured size, and RGB_565 uses 2 bytes per pixel
            // instead of 4. The default image covers both the loading and the failure cases.
            Picasso.with(mContext).load(image).config(Bitmap.Config.RGB_565).fit().centerCrop()
                    .placeholder(R.drawable.manorama_defaultimage).error(R.drawable.manorama_defaultimage).into(holder.image);
        } else {
            // Loading the default through Picasso as well replaces any request still pending on a
            // recycled cell. A plain setImageResource would not cancel that request, which could
            // later overwrite the image.
            Picasso.with(mContext).load(R.drawable.manorama_defaultimage).config(Bitmap.Config.RGB_565).noPlaceholder()
                    .fit().centerCrop().into(holder.image);
        }
        return convertView;
    }

    private static class ViewHolder {
        public ImageView image;

        public ViewHolder(View row) {
            image = (ImageView) row.findViewById(R.id.photo_image);
        }
    }
}
