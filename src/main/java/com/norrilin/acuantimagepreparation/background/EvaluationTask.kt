/*
 * Crops a document image and scores it off the main thread, then reports to an
 * EvaluateImageListener on the main thread. doInBackground crops through NorrilinImagePreparation,
 * writes the crop as a JPEG into the external cache directory, and scores sharpness and glare on
 * the crop and moire on the uncropped input. The scores, their elapsed times and the crop details
 * are packed into JSON and stored with device and time tags in the image's EXIF data. The error
 * and image fields carry the outcome to onPostExecute, which calls either onSuccess or onError.
 */
package com.norrilin.acuantimagepreparation.background

import android.content.Context
import android.graphics.Bitmap
import android.os.AsyncTask
import android.os.Build

import com.norrilin.acuantcommon.model.Error
import com.norrilin.acuantimagepreparation.NorrilinImagePreparation
import com.norrilin.acuantimagepreparation.model.NorrilinImage
import com.norrilin.acuantimagepreparation.model.CroppingData

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.UUID

import org.json.JSONObject

/**
 * All three AsyncTask type parameters are String, but results reach the listener through the error
 * and image fields, not through the returned string.
 */
class EvaluationTask constructor(
    private val context: Context,
    private val data: CroppingData,
    private val listener: EvaluateImageListener
) : AsyncTask<String, String, String>() {

    /**
     * Set only when cropping or writing the crop fails. onPostExecute uses it to choose onError or
     * onSuccess, so image is read only after it was assigned.
     */
    private var error: Error? = null
    /**
     * Assigned only after the JPEG was written, so reading it while error is set would throw
     * UninitializedPropertyAccessException.
     */
    private lateinit var image: NorrilinImage

    override fun doInBackground(vararg params: String?): String {

        // The pair holds the cropped Image and the time the crop took, which later becomes
        // cropping.elapsed in the JSON.
        val croppedImagePair = NorrilinImagePreparation.cropDetailed(data)
        val croppedImage = croppedImagePair.first

        if (croppedImage.image != null) {

            // A random UUID name keeps tasks running at the same time from overwriting each
            // other's files.
            val file = File(context.externalCacheDir, UUID.randomUUID().toString() + ".jpg")

            try {
                // use closes the stream even if compress throws. Quality 100 is the highest JPEG
                // setting. A file that cannot be written fully ends in onError, not in an image.
                FileOutputStream(file).use { fOut ->
                    if (!croppedImage.image.compress(Bitmap.CompressFormat.JPEG, 100, fOut)) {
                        throw IOException("Could not write " + file.absolutePath)
                    }
                }
            } catch (e: IOException) {
                e.printStackTrace()
                error = Error(-7, e.message)
                return ""
            }

            image = NorrilinImage(croppedImage.image, file.absolutePath)
            image.aspectRatio = croppedImage.aspectRatio
            image.dpi = croppedImage.dpi
            image.isCorrectAspectRatio = croppedImage.isCorrectAspectRatio
            image.isPassport = croppedImage.isPassport

            val sharpnessPair = NorrilinImagePreparation.sharpnessDetailed(croppedImage.image)
            val glarePair = NorrilinImagePreparation.glareDetailed(croppedImage.image)
            // Moire reads data.image, the uncropped input, while sharpness and glare read the
            // crop. Its first element is a pair of normalized and raw scores, and its second is
            // the elapsed time.
            val moireFullPair = NorrilinImagePreparation.moireDetailed(data.image)
            val moirePair: Pair<Int, Int> = moireFullPair.first

            image.sharpness = sharpnessPair.first
            image.glare = glarePair.first


            //add software
            image.exifInterface?.setAttribute("Software", "Norrilin Android SDK 11.4.9")
            image.exifInterface?.setAttribute("Make", Build.MANUFACTURER)
            image.exifInterface?.setAttribute("Model", Build.MODEL)
            // EXIF dates use colons in the date part too. Locale.US keeps the digits ASCII
            // whatever the device locale is.
            val sdfExif = SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.US)
            val timeStamp = sdfExif.format(Date(Calendar.getInstance().timeInMillis))

            image.exifInterface?.setAttribute("DateTime", timeStamp)
            image.exifInterface?.setAttribute("DateTimeOriginal", timeStamp)

            val json = JSONObject()

            val cvml = JSONObject()
            val sharpness = JSONObject()
            val glare = JSONObject()
            val moire = JSONObject()
            val cropping = JSONObject()
            val device = JSONObject()


            sharpness.put("normalized", image.sharpness)
            sharpness.put("elapsed", sharpnessPair.second)

            glare.put("normalized", image.glare)
            glare.put("elapsed", glarePair.second)

            moire.put("normalized", moirePair.first)
            moire.put("raw", moirePair.second)
            moire.put("elapsed", moireFullPair.second)

            // iscropped is the string "true", not a boolean. idsize is "ID3" when the crop is
            // flagged as a passport and "ID1" otherwise.
            cropping.put("iscropped", "true")
            cropping.put("dpi", image.dpi)
            cropping.put("idsize", if (image.isPassport) "ID3" else "ID1")
            cropping.put("elapsed", croppedImagePair.second)


            cvml.put("version", NorrilinImagePreparation.getCvmlVersion())
            cvml.put("sharpness", sharpness)
            cvml.put("glare", glare)
            cvml.put("cropping", cropping)
            cvml.put("moire", moire)

            device.put("version", "Android ${Build.VERSION.RELEASE}")

            json.put("device", device)
            json.put("cvml", cvml)

            val description = json.toString()

            // saveAttributes writes the tags back to the file, so it must follow every
            // setAttribute. The safe calls skip all tagging when exifInterface is null.
            image.exifInterface?.setAttribute("ImageDescription", description)
            image.exifInterface?.saveAttributes()
        } else {
            error = croppedImage.error ?: Error(
                -7,
                "Could not crop image"
            )
        }

        return ""
    }

    override fun onPostExecute(result: String?) {
        super.onPostExecute(result)
        // error must be tested first, because image is unassigned whenever the crop or the write
        // failed.
        if (error == null) {

            listener.onSuccess(image)

        } else {
            listener.onError(error!!)
        }


    }


}
