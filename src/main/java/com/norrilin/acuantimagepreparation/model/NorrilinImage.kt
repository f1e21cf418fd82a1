package com.norrilin.acuantimagepreparation.model

import android.graphics.Bitmap
import android.support.media.ExifInterface

import java.io.BufferedInputStream
import java.io.File
import java.io.FileInputStream

class NorrilinImage(val image: Bitmap, internal val url: String) {

    var dpi: Int = 0
        internal set
    var isCorrectAspectRatio: Boolean = false
        internal set

    var isPassport: Boolean = false
        internal set

    var aspectRatio: Float = 0f
        internal set

    /**
     * -1 until set
     */
    var sharpness: Int = -1
        internal set

    /**
     * -1 until set
     */
    var glare: Int = -1
        internal set

    /**
     * EXIF data of the image file; saved back to the file before the bytes are read
     */
    internal var exifInterface: ExifInterface? = null

    /*
        Generates byte array of the image file
     */

    val rawBytes: ByteArray
        get() = combinedBytes

    private val combinedBytes: ByteArray
        get() {
            // Attributes are written back first so the returned bytes carry any EXIF edits; after
            // destroy() the field is null and nothing is written.
            exifInterface?.saveAttributes()

            return readFromFile()
        }

    private fun readFromFile(): ByteArray {
        val file = File(url)
        val bytes = ByteArray(file.length().toInt()) //create byte array to the file length
        try {
            val fileInputStream = FileInputStream(file)

            BufferedInputStream(fileInputStream).use { buf ->
                buf.read(bytes, 0, bytes.size) //read file
            }
        } catch (e: Exception) {
            e.printStackTrace()
            return ByteArray(0)
        }

        return bytes //return file byte array
    }

    /**
     * Runs after the property initializers, so EXIF is loaded from the file at url on
     * construction.
     */
    init {
        exifInterface = ExifInterface(this.url)
    }

    fun destroy() {
        image.recycle()
        exifInterface = null
        // Once the file is deleted, File.length() is 0, so rawBytes then yields an empty array.
        File(url).delete()
    }

}
