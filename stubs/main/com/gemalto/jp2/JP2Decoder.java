/*
 * Stand-in for the JPEG 2000 decoder library that NfcUtils calls (not served by any registry here).
 * It hands the work on to javax.imageio with jai-imageio-jpeg2000's reader, which reads both a JP2
 * file and a raw codestream, and returns an Android Bitmap of the decoded pixels. Not part of the
 * library's jar.
 */
package com.gemalto.jp2;

import android.graphics.Bitmap;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

public class JP2Decoder {

    private final byte[] data;

    public JP2Decoder(byte[] data) {
        this.data = data;
    }

    /**
     * @return the decoded image, or null when the bytes can't be decoded
     */
    public Bitmap decode() {
        try {
            BufferedImage image = ImageIO.read(new ByteArrayInputStream(data));
            if (image == null) {
                return null;
            }
            int width = image.getWidth();
            int height = image.getHeight();
            int[] pixels = image.getRGB(0, 0, width, height, null, 0, width);
            return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
        } catch (IOException e) {
            return null;
        }
    }
}
