package com.renvofen.malayalamtalkies;

import com.renvofen.malayalamtalkies.util.DatabaseHandler;

import java.lang.reflect.Field;

/** Robolectric gives each test a new application but keeps static fields: drop the old ones. */
final class Fresh {

    private Fresh() {
    }

    static void database() throws Exception {
        Field instance = DatabaseHandler.class.getDeclaredField("sInstance");
        instance.setAccessible(true);
        instance.set(null, null);
    }
}
