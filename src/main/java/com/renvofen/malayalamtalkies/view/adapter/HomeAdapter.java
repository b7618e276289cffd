/*
 * Feeds a home-screen grid with two kinds of tiles built from a list of HomeChannel entries. An
 * entry with a channel name becomes an article tile with title, text, image and an optional video
 * overlay; an entry without one becomes a photo tile with four previews. getItemViewType picks the
 * kind and getViewTypeCount reports two, so the grid hands getView recycled views of the matching
 * kind only. Every tap is forwarded to the owning HomeFragment through performItemClick with the
 * channel, a flag, the content kind and an index.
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
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renvofen.malayalamtalkies.KTAPP;
import com.renvofen.malayalamtalkies.R;
import com.renvofen.malayalamtalkies.model.HomeChannel;
import com.renvofen.malayalamtalkies.model.Photo;
import com.renvofen.malayalamtalkies.util.FontCache;
import com.renvofen.malayalamtalkies.view.fragment.HomeFragment;
import com.squareup.picasso.Picasso;

import java.lang.ref.WeakReference;
import java.util.List;

public class HomeAdapter extends BaseAdapter {

    private Context mContext;
    private List<HomeChannel> mList;
    private HomeFragment mHomeFragment;
    /**
     * Weakly held, so the typeface may already be gone when a row binds; getView checks get() for
     * null and then leaves the default typeface.
     */
    private WeakReference<Typeface> mWeakMalayalamFont;

    public HomeAdapter(
            Context context,
            List<HomeChannel> list,
            HomeFragment homeFragment) {
        this.mContext = context;
        this.mList = list;
        this.mWeakMalayalamFont = new WeakReference<Typeface>
                (FontCache.get("fonts/NotoSansMalayalam-Regular.ttf", context));
        this.mHomeFragment = homeFragment;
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
    public int getItemViewType(int position) {
        // Type 0 for a non-null channel name, type 1 otherwise; both values must stay below
        // getViewTypeCount.
        return mList.get(position).getChannelname() != null ? 0 : 1;
    }

    @Override
    public int getViewTypeCount() {
        // Must equal the number of distinct values getItemViewType returns, or the grid could pass
        // a convertView whose tag holds the other holder class and the cast would fail.
        return 2;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final HomeChannel homeChannel;
        View view = convertView;
        ViewHolderItem homeItem;
        ViewHolderPhoto homePhoto;

        if (getItemViewType(position) == 0) {
            // Any exception while binding an article tile is printed, and the view is returned as
            // far as it was bound.
            try {
                if (view == null) {
                    view = LayoutInflater.from(mContext).inflate(R.layout.grid_row_home, parent, false);
                    homeItem = new ViewHolderItem(view);
                    view.setTag(homeItem);
                } else {
                    homeItem = (ViewHolderItem) view.getTag();
                }

                // Final so the three click listeners below capture this position's entry.
                homeChannel = mList.get(position);

                // The channel name is shown upper-cased: "trailers" appears as "TRAILERS".
                homeItem.grid_title.setText(homeChannel.getChannelname().toUpperCase());
                homeItem.grid_text.setText(homeChannel.getTitle());
                if (mWeakMalayalamFont.get() != null) {
                    homeItem.grid_text.setTypeface(mWeakMalayalamFont.get());
                }
                // Tile colors cycle through the first six entries of the app-wide tileColor array:
                // position 7 uses index 1, the same as position 1.
                homeItem.linearHome.setBackgroundColor(Color.parseColor(KTAPP.get().tileColor[position % 6]));

                // Names match without regard to case; any other channel hides the overlay, which
                // also clears one left on a recycled tile.
                if (homeChannel.getChannelname().equalsIgnoreCase("video gallery")) {
                    // Raised above the image so the badge draws on top of it.
                    homeItem.image_overlay.bringToFront();
                    homeItem.image_overlay.setBackgroundResource(R.drawable.video_overlay);
                    homeItem.image_overlay.setVisibility(View.VISIBLE);
                } else if (homeChannel.getChannelname().equalsIgnoreCase("trailers")) {
                    homeItem.image_overlay.bringToFront();
                    homeItem.image_overlay.setBackgroundResource(R.drawable.youtube_video_icon);
                    homeItem.image_overlay.setVisibility(View.VISIBLE);
                } else {
                    homeItem.image_overlay.setVisibility(View.GONE);
                }

                // A null or whitespace-only image string falls back to the bundled no-image
                // drawable, loaded with no placeholder and center-cropped.
                if (homeChannel.getImage() != null && !homeChannel.getImage().trim().equals("")) {
                    Picasso.with(mContext).load(homeChannel.getImage()).config(Bitmap.Config.RGB_565).fit().placeholder(R.drawable.noimage_huge).error(R.drawable.noimage_huge).into(homeItem.home_image);
                } else {
                    Picasso.with(mContext).load(R.drawable.noimage_huge).config(Bitmap.Config.RGB_565).noPlaceholder()
                            .fit().centerCrop().into(homeItem.home_image);
                }

                // The title tap passes false while the image and text taps pass true; all three
                // send "article" with index 0.
                homeItem.grid_title.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mHomeFragment.performItemClick(homeChannel, false, "article", 0);
                    }
                });
                homeItem.relativeImageParent.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mHomeFragment.performItemClick(homeChannel, true, "article", 0);
                    }
                });

                homeItem.grid_text.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mHomeFragment.performItemClick(homeChannel, true, "article", 0);
                    }
                });

            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (getItemViewType(position) == 1) {
            if (view == null) {
                view = LayoutInflater.from(mContext).inflate(R.layout.grid_row_home_photos, parent, false);
                homePhoto = new ViewHolderPhoto(view);
                view.setTag(homePhoto);
            } else {
                homePhoto = (ViewHolderPhoto) view.getTag();
            }

            // Photo tiles use the same six-color cycle by position as article tiles.
            homePhoto.linearHome.setBackgroundColor(Color.parseColor(KTAPP.get().tileColor[position % 6]));

            homeChannel = mList.get(position);

            // Indices 0 to 3 are read below, so the channel's photo list must hold at least four
            // entries.
            List<Photo> photoList = homeChannel.getPhotos();

            homePhoto.grid_title.setText("PHOTOS");

            // Each preview carries its photo's code as the view tag.
            homePhoto.iv_first.setTag(photoList.get(0).getCode());
            homePhoto.iv_second.setTag(photoList.get(1).getCode());
            homePhoto.iv_third.setTag(photoList.get(2).getCode());
            homePhoto.iv_fourth.setTag(photoList.get(3).getCode());

            // Previews are center-cropped to their cells with RGB_565 decoding; the default image
            // covers both loading and failure.
            Picasso.with(mContext).load(photoList.get(0).getPreviewImage()).config(Bitmap.Config.RGB_565).fit().centerCrop().placeholder(R.drawable.manorama_defaultimage).error(R.drawable.manorama_defaultimage).into(homePhoto.iv_first);
            Picasso.with(mContext).load(photoList.get(1).getPreviewImage()).config(Bitmap.Config.RGB_565).fit().centerCrop().placeholder(R.drawable.manorama_defaultimage).error(R.drawable.manorama_defaultimage).into(homePhoto.iv_second);
            Picasso.with(mContext).load(photoList.get(2).getPreviewImage()).config(Bitmap.Config.RGB_565).fit().centerCrop().placeholder(R.drawable.manorama_defaultimage).error(R.drawable.manorama_defaultimage).into(homePhoto.iv_third);
            Picasso.with(mContext).load(photoList.get(3).getPreviewImage()).config(Bitmap.Config.RGB_565).fit().centerCrop().placeholder(R.drawable.manorama_defaultimage).error(R.drawable.manorama_defaultimage).into(homePhoto.iv_fourth);


            // The title passes false with index 0; each preview below passes true with its own
            // index, 0 to 3, so the fragment knows which of the four was tapped.
            homePhoto.grid_title.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mHomeFragment.performItemClick(homeChannel, false, "photos", 0);
                }
            });

            homePhoto.iv_first.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mHomeFragment.performItemClick(homeChannel, true, "photos", 0);
                }
            });

            homePhoto.iv_second.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mHomeFragment.performItemClick(homeChannel, true, "photos", 1);
                }
            });

            homePhoto.iv_third.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mHomeFragment.performItemClick(homeChannel, true, "photos", 2);
                }
            });

            homePhoto.iv_fourth.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mHomeFragment.performItemClick(homeChannel, true, "photos", 3);
                }
            });
        }

        return view;
    }

    /**
     * Caches the photo tile's background, title and four preview views once per inflated row.
     */
    private static class ViewHolderPhoto {
        private LinearLayout linearHome, photosParent;
        private ImageView iv_first, iv_second, iv_third, iv_fourth;
        private TextView grid_title;

        public ViewHolderPhoto(View view) {
            this.linearHome = (LinearLayout) view.findViewById(R.id.linear_home_photos);
            this.photosParent = (LinearLayout) view.findViewById(R.id.linear_photos_parent);
            this.iv_first = (ImageView) view.findViewById(R.id.grid_home_image_first);
            this.iv_second = (ImageView) view.findViewById(R.id.grid_home_image_second);
            this.iv_third = (ImageView) view.findViewById(R.id.grid_home_image_third);
            this.iv_fourth = (ImageView) view.findViewById(R.id.grid_home_image_fourth);
            this.grid_title = (TextView) view.findViewById(R.id.grid_photo_title);
        }
    }

    /**
     * Caches the article tile's views once per inflated row so recycled tiles skip findViewById.
     */
    private static class ViewHolderItem {
        private LinearLayout linearHome;
        private RelativeLayout relativeImageParent;
        private TextView grid_title, grid_text;
        private ImageView image_overlay, home_image;

        public ViewHolderItem(View view) {
            this.linearHome = (LinearLayout) view.findViewById(R.id.linear_home);
            this.relativeImageParent = (RelativeLayout) view.findViewById(R.id.relative_image_parent);
            this.grid_title = (TextView) view.findViewById(R.id.grid_home_title);
            this.grid_text = (TextView) view.findViewById(R.id.grid_home_text);
            this.image_overlay = (ImageView) view.findViewById(R.id.grid_home_overlay);
            this.home_image = (ImageView) view.findViewById(R.id.grid_home_image);
        }
    }
}
