/*
 * Holds the face bitmap that the liveness request compresses and uploads.
 */
package com.norrilin.acuantpassiveliveness.model

import android.graphics.Bitmap

data class PassiveLivenessData (var faceImage: Bitmap)
