package com.norrilin.acuantimagepreparation

import android.content.Context
import android.graphics.Bitmap
import android.os.AsyncTask
import android.os.Build
import android.util.Log

import com.norrilin.acuantcommon.initializer.SecureAuthorizations
import com.norrilin.acuantcommon.model.Credential
import com.norrilin.acuantcommon.model.Endpoints
import com.norrilin.acuantcommon.model.Error
import com.norrilin.acuantcommon.model.Image
import com.norrilin.acuantimagepreparation.background.EvaluateImageListener
import com.norrilin.acuantimagepreparation.background.EvaluationTask
import com.norrilin.acuantimagepreparation.model.CroppingData
import com.norrilin.acuantimagepreparation.service.ConnectInitializationWS
import com.norrilin.acuantimagepreparation.service.InitializationListener
import com.norrilin.acuantimagepreparation.service.NetworkListener

/**
 * The Main Controller to access the ImagePreparation functionality
 */
object NorrilinImagePreparation {

    /**
     * Gates every processing call except cropMrz, detectMrz, threshold and getCvmlVersion. It is
     * set by a successful credential check or by init(SecureAuthorizations).
     */
    private var isInitialized: Boolean = false
    /**
     * Gates cropMrz, detectMrz and threshold, independently of isInitialized. It is set only by
     * init(SecureAuthorizations).
     */
    private var isOzoneAllowed: Boolean = false
    private var isInitializing: Boolean = false

    /**
     * The service initializer will execute automatically
     * Any call before execution of this method will crash with
     * throw IllegalStateException("Controller not initialized")
     * Make sure to provide a listener for this method
     * callback which includes a successful completion
     *
     * @param credential Make sure to provide your authentication details
     * @param listener Make sure to provide a listener for this method
     */
    @Synchronized
    @Deprecated("Should not be used, Instead use the ImageProcessorInitializer along with acuantcommons init methods")
    fun init(credential: Credential?, listener: InitializationListener) {
        // With a null credential and no prior initialization, nothing runs and the listener is not
        // called.
        if (!isInitialized && !isInitializing) {
            if (credential != null) {
                // Stays true until callListener handles the network result.
                isInitializing = true
                initialize(credential, credential.endpoints, listener)
            }
        } else {
            // A check still in progress is reported as error -4. Otherwise the controller is
            // initialized and the listener gets a null error, which means success.
            if (isInitializing) {
                listener.initializationFinished(Error(-4, "Initialization not finished"))
            } else {
                listener.initializationFinished(null)
            }
        }
    }


    /**
     * Returns before the credential check completes. The result arrives later through the
     * NetworkListener.
     */
    private fun initialize(
        credential: Credential,
        endpoints: Endpoints,
        listener: InitializationListener
    ) {
        val credentialsValidationTask = ConnectInitializationWS(
            credential.username,
            credential.password,
            credential.subscription,
            endpoints.idEndpoint
        )
        credentialsValidationTask.setListener(object : NetworkListener {
            override fun onFinished(error: Error?) {
                // Only a null error marks the controller initialized. A failed check leaves it
                // false, so init can be called again.
                if (error == null) {
                    isInitialized = true
                }
                // Runs for both success and failure, so isInitializing is always cleared once the
                // check answers.
                callListener(listener, error)
            }
        })
        // THREAD_POOL_EXECUTOR lets this task run alongside other AsyncTasks instead of waiting on
        // the serial default executor. Below API 11, only execute() is available.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) { // API 11
            credentialsValidationTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
        } else {
            credentialsValidationTask.execute()
        }
    }

    /**
     * The error is logged even when no listener is given.
     */
    private fun callListener(listener: InitializationListener?, error: Error?) {
        isInitializing = false

        if (error != null) {
            Log.e(
                "Error Exception:",
                String.format(
                    "Failed to initialize, code: %d, description: %s",
                    error.errorCode,
                    error.errorDescription
                )
            )
        }

        if (listener != null) {
            listener.initializationFinished(error)
        }
    }


    /**
     * The cropping and evaluation of images including glare, sharpness and moire detection
     **
     * Make sure the instance of the of the AsyncTask is cancelled by the client when your listener is out of scope
     * to avoid leaking memory
     *
     * @param context The application context
     * @param croppingData The cropping data
     * @param listener The success return method {NorrilinImage}
     * @return The Async execution task as represented by an String
     */
    fun evaluateImage(
        context: Context,
        croppingData: CroppingData,
        listener: EvaluateImageListener
    ): AsyncTask<String, String, String> {
        // execute() uses the default serial executor, so evaluations queue one after another. The
        // listener is called on the main thread, and the returned task lets the caller cancel it.
        if (!isInitialized) {
            throw IllegalStateException("Controller not initialized")
        } else {
            return EvaluationTask(context, croppingData, listener).execute()
        }
    }

    /**
     * Crop the image according to provided image and coordinates data {@link CroppingData}
     *
     * @param data The croppingData data
     * @return the cropped Image or any exceptions messages in the {@link Image}
     */
    fun crop(data: CroppingData?): Image {
        if (!isInitialized) {
            throw IllegalStateException("Controller not initialized")
        } else {
            // The processing mode is read from the shared Credential on every call.
            return ImageProcessing.crop(data, Credential.get().auth.documentProcessingMode)
        }
    }

    /**
     * EvaluationTask records the Long of the pair as the cropping "elapsed" value.
     */
    internal fun cropDetailed(data: CroppingData?): Pair<Image, Long> {
        if (!isInitialized) {
            throw IllegalStateException("Controller not initialized")
        } else {
            return ImageProcessing.cropDetailed(
                data,
                Credential.get().auth.documentProcessingMode
            )
        }
    }

    /**
     * Only the Ozone authorization is checked here; isInitialized is not required.
     */
    fun cropMrz(data: CroppingData?, image: Image?): Image {
        if (isOzoneAllowed) {
            return ImageProcessing.cropMrz(data, image)
        } else {
            throw IllegalStateException("Not authorized for Ozone")
        }
    }

    fun detect(data: CroppingData?): Image {
        if (!isInitialized) {
            throw IllegalStateException("Controller not initialized")
        } else {
            return ImageProcessing.detect(data)
        }
    }

    fun detectMrz(data: CroppingData?): Image {
        if (isOzoneAllowed) {
            return ImageProcessing.detectMrz(data)
        } else {
            throw IllegalStateException("Not authorized for Ozone")
        }
    }


    fun threshold(data: Bitmap?): Bitmap {
        if (isOzoneAllowed) {
            return ImageProcessing.threshold(data)
        } else {
            throw IllegalStateException("Not authorized for Ozone")
        }
    }

    /**
     * resize the image according to provided image and requested width
     *
     * @param bitmap The bitmap image
     * @param targetWidth The requested width
     * @return the resized image {@link Bitmap}
     */

    fun resize(bitmap: Bitmap, targetWidth: Int): Bitmap? {
        if (!isInitialized) {
            throw IllegalStateException("Controller not initialized")
        } else {
            return ImageProcessing.resize(bitmap, targetWidth)
        }
    }

    /**
     * Get the sharpness of the image according to CVML criteria
     *
     * @param image The bitmap of the image you wish to test
     * @return The sharpness score between 0-100. the lower the score is the less sharp the image is
     */
    fun sharpness(image: Bitmap?): Int {
        if (!isInitialized) {
            throw IllegalStateException("Controller not initialized")
        } else {
            return ImageProcessing.sharpnessScore(image)
        }
    }

    internal fun sharpnessDetailed(image: Bitmap?): Pair<Int, Long> {
        if (!isInitialized) {
            throw IllegalStateException("Controller not initialized")
        } else {
            return ImageProcessing.sharpnessScoreDetailed(image)
        }
    }

    /**
     * Get the glare between 0-100. The higher the score, the less glary the image is
     *
     * @param image The bitmap of the image you wish to test
     * @return The glare score between 0-100. The lower the score is the more glary the image is
     */
    fun glare(image: Bitmap?): Int {
        if (!isInitialized) {
            throw IllegalStateException("Controller not initialized")
        } else {
            return ImageProcessing.glareScore(image)
        }
    }

    internal fun glareDetailed(image: Bitmap?): Pair<Int, Long> {
        if (!isInitialized) {
            throw IllegalStateException("Controller not initialized")
        } else {
            return ImageProcessing.glareScoreDetailed(image)
        }
    }


    /**
     * EvaluationTask records the first value as "normalized" and the second as "raw".
     */
    internal fun moire(image: Bitmap?): Pair<Int, Int> {
        if (!isInitialized) {
            throw IllegalStateException("Controller not initialized")
        } else {
            return ImageProcessing.moireScore(image)
        }
    }

    internal fun moireDetailed(image: Bitmap?): Pair<Pair<Int, Int>, Long> {
        if (!isInitialized) {
            throw IllegalStateException("Controller not initialized")
        } else {
            return ImageProcessing.moireScoreDetailed(image)
        }
    }


    /**
     * No initialization check, so this works before init.
     */
    internal fun getCvmlVersion(): String {
        return ImageProcessing.getCvmlVersion()
    }

    /**
     * Overwrites both flags, so a later call can also turn them off. isInitializing is left
     * unchanged.
     */
    internal fun init(secureAuthorizations: SecureAuthorizations) {
        isOzoneAllowed = secureAuthorizations.ozoneAuth
        isInitialized = secureAuthorizations.basicAuth
    }
}
