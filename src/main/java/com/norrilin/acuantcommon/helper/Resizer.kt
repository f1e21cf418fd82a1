/*
 * Scales a bitmap down so that its shorter side equals a limit, keeping the aspect ratio, and
 * returns the new bitmap in place of the input.
 */
package com.norrilin.acuantcommon.helper

import android.graphics.Bitmap

/**
 * This class lets you resize using bitmap directly
 */
class Resizer {

    companion object {
        @Deprecated("Use resize from image prep module.")
        fun resize(image: Bitmap?, maxForMinSide: Int): Bitmap? {
            if (image != null) {
                val smallerSize = Math.min(image.width, image.height)
                // Images whose shorter side is already at or below the limit are never enlarged.
                if (smallerSize > maxForMinSide) {
                    val width = image.width
                    val height = image.height
                    val ratioBitmap = width.toFloat() / height.toFloat()

                    val finalWidth: Int
                    val finalHeight: Int
                    // For a 4000x3000 image with a limit of 1000, the ratio is 1.333, so the
                    // height becomes 1000 and the width becomes 1333; square images take the else
                    // branch and become 1000x1000.
                    if (ratioBitmap > 1) {
                        finalHeight = maxForMinSide
                        finalWidth = (maxForMinSide * ratioBitmap).toInt()
                    } else {
                        finalWidth = maxForMinSide
                        finalHeight = (maxForMinSide * (height.toFloat() / width.toFloat())).toInt()
                    }


                    val out = Bitmap.createScaledBitmap(image, finalWidth, finalHeight, true)
                    // The input is recycled once the scaled copy exists, so callers must use only
                    // the returned bitmap afterwards.
                    image.recycle()
                    return out
                }
            }
            // A null input or an already small image is returned as the same instance.
            return image
        }

    }

}
