package com.renvofen.malayalamtalkies.view;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.WindowManager;

import com.renvofen.malayalamtalkies.KTAPP;
import com.renvofen.malayalamtalkies.R;
import com.renvofen.malayalamtalkies.model.Photo;
import com.renvofen.malayalamtalkies.view.fragment.ImageViewerSlideFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * Full-screen swipeable viewer over the home page's photo gallery, opening at "position".
 */
public class PhotoDetailActivity extends AppCompatActivity {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_image_viewer);

        List<Photo> photos = KTAPP.get().getPhotoGalleryObserver().getPhotos();
        // The gallery opens this screen even before the home page has published any photos.
        if (photos == null) {
            photos = new ArrayList<>();
        }
        ViewPager pager = (ViewPager) findViewById(R.id.pager);
        pager.setAdapter(new PhotoPagerAdapter(getSupportFragmentManager(), photos));
        pager.setCurrentItem(getIntent().getIntExtra("position", 0));
    }

    private static class PhotoPagerAdapter extends FragmentStatePagerAdapter {
        private final List<Photo> photos;

        PhotoPagerAdapter(FragmentManager fm, List<Photo> photos) {
            super(fm);
            this.photos = photos;
        }

        @Override
        public Fragment getItem(int position) {
            return ImageViewerSlideFragment.create(position, photos.get(position).getPreviewImage(), "", photos.size());
        }

        @Override
        public int getCount() {
            return photos.size();
        }
    }
}
