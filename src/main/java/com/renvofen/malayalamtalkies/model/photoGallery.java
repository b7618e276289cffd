package com.renvofen.malayalamtalkies.model;

import java.util.List;
import java.util.Observable;

/**
 * The home feed's photos, shared through KTAPP; observers are told when they are replaced.
 */
public class photoGallery extends Observable {
    private List<Photo> photos;

    public List<Photo> getPhotos() {
        return photos;
    }

    public void setPhotos(List<Photo> photos) {
        this.photos = photos;
        setChanged();
        notifyObservers();
    }
}
