/*
 * Binds a list of trailer sections into recycled rows. Each row shows the section name and a
 * "more" link that opens TrailerDetailActivity with a copy of the whole list and the tapped row's
 * position. It also shows a horizontal strip that is rebuilt from the section's articles on every
 * bind. Each strip item loads the first usable image path with Picasso, and a tap on the item
 * hands its video URL to the OnPlayVideo listener given at construction. The adapter reads mList
 * directly rather than a copy, so changes to that list show only after the usual notify calls.
 */
package com.renvofen.malayalamtalkies.view.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renvofen.malayalamtalkies.R;
import com.renvofen.malayalamtalkies.model.Article;
import com.renvofen.malayalamtalkies.model.TrailerSection;
import com.renvofen.malayalamtalkies.util.FontCache;
import com.renvofen.malayalamtalkies.view.TrailerDetailActivity;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

/**
 * One row per trailer section: its name, a "more" link to the section's full grid, and a
 * horizontal strip of its trailers, each of which plays on tap.
 */
public class TrailerAdapter extends RecyclerView.Adapter<TrailerAdapter.ViewHolder> {

    /**
     * Receives the video URL of a tapped trailer item; the adapter itself plays nothing.
     */
    public interface OnPlayVideo {
        void onPlay(String url);
    }

    private Context mContext;
    private List<TrailerSection> mList;
    private OnPlayVideo mListener;
    /**
     * Fetched once per adapter through FontCache and applied to every item title.
     */
    private Typeface mMalayalamFont;

    public TrailerAdapter(Context context, List<TrailerSection> list, OnPlayVideo listener) {
        this.mContext = context;
        this.mList = list;
        this.mListener = listener;
        this.mMalayalamFont = FontCache.get("fonts/NotoSansMalayalam-Regular.ttf", context);
    }

    @Override
    public int getItemCount() {
        return mList.size();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.row_trailer_section, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        TrailerSection section = mList.get(position);
        holder.nameText.setText(section.getSectionname());
        // The click reads holder.getAdapterPosition() at tap time instead of capturing position,
        // so a row that has moved since binding still opens the right section.
        holder.moreText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mContext, TrailerDetailActivity.class);
                // Copying into an ArrayList selects the Serializable overload of putExtra, which a
                // plain List type does not match.
                intent.putExtra("data", new ArrayList<TrailerSection>(mList));
                intent.putExtra("position", holder.getAdapterPosition());
                mContext.startActivity(intent);
            }
        });

        // Recycled holders still carry the previous section's items and scroll offset. Both are
        // cleared before rebuilding, or a reused row would show old trailers and start part-way
        // along the strip.
        holder.itemsLinear.removeAllViews();
        holder.scrollView.scrollTo(0, 0);
        List<Article> articles = section.getArticle();
        // A section whose article list is null gets an empty strip.
        if (articles != null) {
            for (int i = 0; i < articles.size(); i++) {
                holder.itemsLinear.addView(createItemView(articles.get(i), holder.itemsLinear));
            }
        }
    }

    /**
     * Inflates one item with the parent's layout params but does not attach it; the caller adds it
     * to the strip.
     */
    private View createItemView(final Article article, ViewGroup parent) {
        View item = LayoutInflater.from(mContext).inflate(R.layout.row_trailer_item, parent, false);
        ImageView image = (ImageView) item.findViewById(R.id.trailer_item_image);
        TextView title = (TextView) item.findViewById(R.id.trailer_item_title);
        title.setText(article.getTitle());
        title.setIncludeFontPadding(false);
        title.setTypeface(mMalayalamFont);

        // Takes the first of the web image, mobile image and thumbnail whose path is longer than
        // five characters. For example, with imgWeb null and a seven-character imgMob, the mobile
        // path is used. If none qualify, the bundled placeholder is shown instead.
        String imagePath = "";
        if (article.getImgWeb() != null && article.getImgWeb().length() > 5) {
            imagePath = article.getImgWeb();
        } else if (article.getImgMob() != null && article.getImgMob().length() > 5) {
            imagePath = article.getImgMob();
        } else if (article.getThumbnail() != null && article.getThumbnail().length() > 5) {
            imagePath = article.getThumbnail();
        }
        if (!imagePath.equals("")) {
            // RGB_565 uses two bytes per pixel instead of four and drops alpha. fit() waits until
            // the ImageView has a size, then centerCrop fills it. The placeholder doubles as the
            // error image, so a failed load still shows a picture.
            Picasso.with(mContext).load(imagePath).config(Bitmap.Config.RGB_565).placeholder(R.drawable.noimage_huge).error(R.drawable.noimage_huge).fit().centerCrop().into(image);
        } else {
            // Loading the placeholder through Picasso gives it the same fit and crop as a real
            // image.
            Picasso.with(mContext).load(R.drawable.noimage_huge).config(Bitmap.Config.RGB_565).fit().centerCrop().into(image);
        }

        item.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The URL is passed on unchanged, null or not; the listener given to the
                // constructor must be non-null once items can be tapped.
                mListener.onPlay(article.getVideoUrl());
            }
        });
        return item;
    }

    /**
     * Caches the row's four views so that binding needs no view lookups.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        private TextView nameText, moreText;
        private HorizontalScrollView scrollView;
        private LinearLayout itemsLinear;

        public ViewHolder(View view) {
            super(view);
            this.nameText = (TextView) view.findViewById(R.id.trailer_section_name);
            this.moreText = (TextView) view.findViewById(R.id.trailer_section_more);
            this.scrollView = (HorizontalScrollView) view.findViewById(R.id.trailer_section_scroll);
            this.itemsLinear = (LinearLayout) view.findViewById(R.id.trailer_section_items);
        }
    }
}
