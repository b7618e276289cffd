/*
 * Shows a grid of Movie entries, each as an image with a title, leaving out the first element of
 * the list. Count, item lookup and binding all shift by one, so grid position 0 shows list index
 * 1. The dataBy string decides whether titles use the Malayalam font, and getView picks the first
 * usable image source per movie before handing it to Picasso.
 */
package com.renvofen.malayalamtalkies.view.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renvofen.malayalamtalkies.R;
import com.renvofen.malayalamtalkies.model.Movie;
import com.renvofen.malayalamtalkies.util.FontCache;
import com.squareup.picasso.Picasso;

import java.util.List;

public class MovieAdapter extends BaseAdapter {

    private Context mContext;
    private List<Movie> mList;
    private String mType;
    private Typeface mTypeface;

    public MovieAdapter(Context context, List<Movie> list, String dataBy) {
        this.mContext = context;
        this.mList = list;
        this.mType = dataBy;
        // dataBy must not be null; only "movie" loads the Malayalam typeface, and other values
        // leave mTypeface null.
        if (dataBy.equals("movie")) {
            mTypeface = FontCache.get("fonts/NotoSansMalayalam-Regular.ttf", context);
        }
    }

    @Override
    public int getCount() {
        // One less than the list size because index 0 is never shown: a list of five movies gives
        // four cells. The list must hold at least one entry.
        return mList.size() - 1;
    }

    @Override
    public Object getItem(int position) {
        return mList.get(position + 1);
    }

    @Override
    public long getItemId(int position) {
        // The id is the grid position, one below the list index that getItem returns.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        View view = convertView;
        if (view == null) {
            view = LayoutInflater.from(mContext).inflate(R.layout.grid_row_main, parent, false);
            viewHolder = new ViewHolder(view);
            view.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) view.getTag();
        }

        Movie movie = mList.get(position + 1);

        viewHolder.linear.setBackgroundColor(Color.parseColor("#282828"));
        viewHolder.text.setText(movie.getTitle());

        // Applied only for "movie", matching the constructor, so other types keep the layout's
        // typeface.
        if (mType.equals("movie")) {
            viewHolder.text.setTypeface(mTypeface);
        }

        String image = "";
        // Sources are tried in order and each counts only if longer than five characters: with
        // imgMob "" and imgWeb a full URL, imgWeb is used; if none qualifies, image stays "".
        if (movie.getImgMob() != null && movie.getImgMob().length() > 5) {
            image = movie.getImgMob();
        } else if (movie.getImgWeb() != null && movie.getImgWeb().length() > 5) {
            image = movie.getImgWeb();
        } else if (movie.getThumbnail() != null && movie.getThumbnail().length() > 5) {
            image = movie.getThumbnail();
        }

        if (!image.equals("")) {
            Picasso.with(mContext).load(image).config(Bitmap.Config.RGB_565).placeholder(R.drawable.noimage_huge).error(R.drawable.noimage_huge).fit()
                    .into(viewHolder.image);
        } else {
            // With no usable source, the bundled no-image drawable is loaded through Picasso
            // without a placeholder.
            Picasso.with(mContext).load(R.drawable.noimage_huge).noPlaceholder().fit().into(viewHolder.image);
        }
        return view;
    }

    private static class ViewHolder {
        public ImageView image;
        public TextView text;
        public LinearLayout linear;

        public ViewHolder(View view) {
            this.image = (ImageView) view.findViewById(R.id.item_image);
            this.text = (TextView) view.findViewById(R.id.item_text_image);
            this.linear = (LinearLayout) view.findViewById(R.id.grid_linear);
        }
    }
}
