/*
 * Shows a grid of Article items, each cell inflated once from grid_row_video and then recycled.
 * Each cell's child views are cached in a ViewHolder stored in the view's tag. On every bind the
 * title gets the shared Malayalam typeface and Picasso loads a poster. The list is read by index
 * on every call, so it must not be null, and changes to it appear only after the host calls
 * notifyDataSetChanged.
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
import com.renvofen.malayalamtalkies.model.Article;
import com.renvofen.malayalamtalkies.util.FontCache;
import com.squareup.picasso.Picasso;

import java.util.List;

/**
 * The Class TrailerDetailAdapter.
 * This class uses to populate a grid of trailer videos
 */
public class TrailerDetailAdapter extends BaseAdapter {
    
    private Context mContext;
    private List<Article> mList;
    private Typeface mMalayalamFont;

    public TrailerDetailAdapter(Context context, List<Article> arrayList) {
        this.mContext = context;
        this.mList = arrayList;
        // The typeface is fetched once per adapter through FontCache, and getView reuses this one
        // instance for every cell.
        this.mMalayalamFont = FontCache.get("fonts/NotoSansMalayalam-Regular.ttf", context);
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
        // Ids are just positions, so they are not stable when the list changes.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A null convertView means no cell is being recycled. A recycled cell already carries its
        // ViewHolder in the tag, which skips the findViewById lookups.
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.grid_row_video, parent,false);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        }
        else {
            holder = (ViewHolder) convertView.getTag();
        }
        
        final Article article = mList.get(position);
        holder.text.setText(article.getTitle());
        holder.text.setIncludeFontPadding(false);
        holder.text.setTypeface(mMalayalamFont);
        try {
            // Background and overlay icon are set on every bind, including recycled cells. Any
            // exception here is only logged, and the title and image are still bound.
            holder.linear.setBackgroundColor(Color.parseColor("#282828"));
            holder.imageOverlay.setBackgroundResource(R.drawable.youtube_video_icon);
        } catch (Exception e) {
            e.printStackTrace();
        }
        String imagePath="";
        // Takes the first usable URL in the order web image, mobile image, thumbnail. A candidate
        // must be non-null, non-empty and longer than five characters, so "abc" is skipped. If no
        // candidate qualifies, imagePath stays empty.
        if ((article.getImgWeb()!=null) && (!article.getImgWeb().equals("")) && article.getImgWeb().length() > 5) {
            imagePath = article.getImgWeb();
        } else if((article.getImgMob()!=null) && (!article.getImgMob().equals("")) && article.getImgMob().length() > 5) {
            imagePath = article.getImgMob();
        } else if((article.getThumbnail()!=null) && (!article.getThumbnail().equals("")) && article.getThumbnail().length() > 5) {
            imagePath = article.getThumbnail();
        }
        if(!imagePath.equals("")) {
            // RGB_565 decodes at two bytes per pixel instead of four, and fit() scales the image
            // to the ImageView bounds. The same drawable is the placeholder and the error image,
            // so a failed download still fills the cell.
            Picasso.with(mContext).load(imagePath).config(Bitmap.Config.RGB_565).placeholder(R.drawable.noimage_huge).error(R.drawable.noimage_huge).fit().into(holder.image);
        } else {
            Picasso.with(mContext).load(R.drawable.noimage_huge).config(Bitmap.Config.RGB_565).fit().into(holder.image);
        }
        return convertView;

    }

    private static class ViewHolder {
        public ImageView image,imageOverlay;
        public TextView text;
        public LinearLayout linear;
        
        public ViewHolder(View row) {
            image = (ImageView) row.findViewById(R.id.grid_item_image);
            imageOverlay = (ImageView) row.findViewById(R.id.grid_item_overlay);
            text = (TextView) row.findViewById(R.id.grid_text);
            linear = (LinearLayout) row.findViewById(R.id.grid_linear_row);
        }
    }
}
