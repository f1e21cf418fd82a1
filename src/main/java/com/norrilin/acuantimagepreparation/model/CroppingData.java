package com.norrilin.acuantimagepreparation.model;

import android.graphics.Bitmap;

/**
 * Class to contain the cropped image
 *
 */

public class CroppingData {

    public Bitmap image;

    /**
     * Leaves image null until a caller assigns it.
     */
    public CroppingData() {
    }

    public CroppingData(final Bitmap image) {
        // Keeps the caller's bitmap reference, not a copy.
        this.image = image;
    }
}
