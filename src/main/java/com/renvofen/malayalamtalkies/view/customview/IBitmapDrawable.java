/*
 * Declares a contract for types that can supply a Bitmap.
 */
package com.renvofen.malayalamtalkies.view.customview;

import android.graphics.Bitmap;

/**
 * The Interface IBitmapDrawable.
 */
public interface IBitmapDrawable {
    Bitmap getBitmap();
    
}
