package com.renvofen.malayalamtalkies.model.VersionBanner;

import java.util.Observable;

/**
 * The advert banner the splash screen loads, shared through KTAPP; observers are told when it is
 * replaced (null when the banner reply could not be read).
 */
public class ModelVersionBanner extends Observable {
    private Advts advts;

    public Advts getAdvts() {
        return advts;
    }

    public void setAdvts(Advts advts) {
        this.advts = advts;
        setChanged();
        notifyObservers();
    }
}
