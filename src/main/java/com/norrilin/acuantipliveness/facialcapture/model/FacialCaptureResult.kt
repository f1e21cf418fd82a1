package com.norrilin.acuantipliveness.facialcapture.model

/**
 * The FacialCaptureResult Class
 * This class holds the result of a facial capture.
 */
data class FacialCaptureResult(
        // Facial Capture is passed.
        val isPassed : Boolean,

        /**
         * Captured frame.
         */
        val frame : String
)
