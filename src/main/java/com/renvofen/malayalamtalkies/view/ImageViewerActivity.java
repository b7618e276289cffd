package com.renvofen.malayalamtalkies.view;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.WindowManager;

import com.renvofen.malayalamtalkies.R;
import com.renvofen.malayalamtalkies.view.fragment.ImageViewerSlideFragment;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Full-screen swipeable viewer for the photos passed in the intent, opening at "position".
 */
public class ImageViewerActivity extends AppCompatActivity {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_image_viewer);

        ViewPager pager = (ViewPager) findViewById(R.id.pager);
        pager.setAdapter(new PhotoPagerAdapter(getSupportFragmentManager(), photos()));
        pager.setCurrentItem(getIntent().getIntExtra("position", 0));
    }

    /** The photos to show, each with its "url" and optional "desc". */
    protected ArrayList<HashMap<String, String>> photos() {
        return (ArrayList<HashMap<String, String>>) getIntent().getSerializableExtra("photos");
    }

    private static class PhotoPagerAdapter extends FragmentStatePagerAdapter {
        private final ArrayList<HashMap<String, String>> photos;

        PhotoPagerAdapter(FragmentManager fm, ArrayList<HashMap<String, String>> photos) {
            super(fm);
            this.photos = photos;
        }

        @Override
        public Fragment getItem(int position) {
            HashMap<String, String> photo = photos.get(position);
            return ImageViewerSlideFragment.create(position, photo.get("url"), photo.get("desc"), photos.size());
        }

        @Override
        public int getCount() {
            return photos.size();
        }
    }
}
