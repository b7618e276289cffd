package com.renvofen.malayalamtalkies.view;

import com.renvofen.malayalamtalkies.KTAPP;
import com.renvofen.malayalamtalkies.model.Photo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Full-screen swipeable viewer over the home page's photo gallery, opening at "position".
 */
public class PhotoDetailActivity extends ImageViewerActivity {

    @Override
    protected ArrayList<HashMap<String, String>> photos() {
        ArrayList<HashMap<String, String>> photos = new ArrayList<>();
        List<Photo> gallery = KTAPP.get().getPhotoGalleryObserver().getPhotos();
        // The gallery opens this screen even before the home page has published any photos.
        if (gallery != null) {
            for (Photo photo : gallery) {
                HashMap<String, String> map = new HashMap<>();
                map.put("url", photo.getPreviewImage());
                photos.add(map);
            }
        }
        return photos;
    }
}
