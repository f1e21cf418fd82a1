/*
 * Checks whether a width-to-height ratio falls within a tolerance band around a fixed target, and
 * computes such ratios so that they are always at least one.
 */
package com.norrilin.acuantcommon.helper

class CardDetectorHelper {
    companion object {
        private const val LARGE_DOC_ASPECT_RATIO_TARGET = 1.42
        private const val ASPECT_RATIO_TOLERANCE_PERCENTAGE = 0.05

        @JvmStatic
        fun isLargeDocument(aspectRatio: Float): Boolean {
            // The target 1.42 with 5% tolerance gives an inclusive band of about 1.349 to 1.491,
            // so 1.40 passes and 1.30 fails.
            return aspectRatio >= LARGE_DOC_ASPECT_RATIO_TARGET * (1.0 - ASPECT_RATIO_TOLERANCE_PERCENTAGE) &&
                    aspectRatio <= LARGE_DOC_ASPECT_RATIO_TARGET * (1.0 + ASPECT_RATIO_TOLERANCE_PERCENTAGE)
        }

        /**
         * @return Returns the ratio: the larger value divided by the smaller, or -1 if one was zero.
         */
        @JvmStatic
        fun caculateAspectRatio(d1: Float, d2: Float): Float {
            var dimension1 = d1
            var dimension2 = d2
            // Swapping puts the larger value first, so (3, 4) and (4, 3) both yield 1.333.
            if (dimension1 < dimension2) {
                val temp = dimension1
                dimension1 = dimension2
                dimension2 = temp
            }

            // Only the smaller value is checked, so a zero in either input gives -1.
            return if (dimension2 == 0f) {
                -1f
            } else dimension1 / dimension2
        }
    }
}
