/*
 * Shows a grid of Movie items in grid_row_video cells, recycling each cell through a ViewHolder
 * kept in the view's tag. Every bind sets the dark background, the Malayalam typeface and the
 * title. It then chooses an overlay icon by whether the movie has a YouTube video, and loads the
 * first usable poster URL through Picasso. The list is read by index on every call, so it must not
 * be null, and edits show only after notifyDataSetChanged.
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

/**
 * The Class VideoAdapter.
 * This class uses to populate videos to grid adapter
 */
public class VideoAdapter extends BaseAdapter {

    private Context mContext;
    private List<Movie> mList;
    private Typeface tf;

    public VideoAdapter(Context context, List<Movie> arrayList) {
        this.mContext = context;
        this.mList = arrayList;
        // Loaded once per adapter through FontCache and shared by every cell.
        this.tf = FontCache.get("fonts/NotoSansMalayalam-Regular.ttf", context);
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
        // Ids equal positions, so they change whenever items are inserted or removed.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A recycled cell already holds its ViewHolder in the tag, so only new cells pay for
        // inflation and view lookups.
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.grid_row_video, parent,false);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        }
        else {
            holder = (ViewHolder) convertView.getTag();
        }

        final Movie article = mList.get(position);
        holder.linear.setBackgroundColor(Color.parseColor("#282828"));
        holder.text.setTypeface(tf);
        holder.text.setText(article.getTitle());
        // The YouTube icon is used when getVideoYoutube is non-null and non-empty, and the generic
        // video overlay otherwise. Both branches set the icon, so a recycled cell never keeps the
        // previous movie's icon.
        if((article.getVideoYoutube()!=null) && (!article.getVideoYoutube().equals(""))) {
            holder.imageOverlay.setBackgroundResource(R.drawable.youtube_video_icon);
        } else {
            holder.imageOverlay.setBackgroundResource(R.drawable.video_overlay);
        }
        String imagePath = "";
        // The order is poster image, YouTube poster, mobile image, web image, thumbnail, each
        // needing a non-null value longer than five characters. For example, an empty poster and a
        // valid YouTube poster select the YouTube poster. Note that mobile comes before web here.
        if ((article.getMmPosterImg()!=null) && (!article.getMmPosterImg().equals("")) && article.getMmPosterImg().length() > 5) {
            imagePath = article.getMmPosterImg();
        } else if((article.getYouTubePosterImg()!=null) && (!article.getYouTubePosterImg().equals("")) && article.getYouTubePosterImg().length() > 5) {
            imagePath = article.getYouTubePosterImg();
        } else if ((article.getImgMob()!=null) && (!article.getImgMob().equals("")) && article.getImgMob().length() > 5) {
            imagePath = article.getImgMob();
        } else if ((article.getImgWeb()!=null) && (!article.getImgWeb().equals("")) && article.getImgWeb().length() > 5) {
            imagePath = article.getImgWeb();
        } else if((article.getThumbnail()!=null) && (!article.getThumbnail().equals("")) && article.getThumbnail().length() > 5) {
            imagePath = article.getThumbnail();
        }
        if(!imagePath.equals("")) {
            Picasso.with(mContext).load(imagePath).config(Bitmap.Config.RGB_565).placeholder(R.drawable.noimage_huge).error(R.drawable.noimage_huge).fit().into(holder.image);
        } else {
            // With no usable URL, the local no-image drawable is loaded and cropped to fill the
            // cell after fit() sizes it.
            Picasso.with(mContext).load(R.drawable.noimage_huge).config(Bitmap.Config.RGB_565).fit().centerCrop().into(holder.image);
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
