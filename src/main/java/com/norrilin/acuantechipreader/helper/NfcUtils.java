package com.norrilin.acuantechipreader.helper;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.gemalto.jp2.JP2Decoder;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.jnbis.WsqDecoder;

public class NfcUtils {

    /**
     * Chooses a decoder from the leading bytes and returns null when there are fewer than 8 bytes,
     * since the JP2 signature check reads up to index 7.
     */
    public static Bitmap read(byte[] imageBytes) throws IOException {
        WsqDecoder wsqDecoder = new WsqDecoder();
        Bitmap decodedBitmap = null;
        try (InputStream inputStream = new ByteArrayInputStream(imageBytes)) {
            if (imageBytes.length < 8) {
                return null;
            }
            // JPEG 2000 codestream or JP2 file signature
            if (imageBytes[0] == (byte) 0xff && imageBytes[1] == (byte) 0x4f && imageBytes[2] == (byte) 0xff && imageBytes[3] == (byte) 0x51
                    || imageBytes[0] == 0x00 && imageBytes[1] == 0x00 && imageBytes[2] == 0x00 && imageBytes[3] == 0x0c &&
                    imageBytes[4] == 0x6a && imageBytes[5] == 0x50 && imageBytes[6] == 0x20 && imageBytes[7] == 0x20) {
                JP2Decoder decoder = new JP2Decoder(imageBytes);
                decodedBitmap = decoder.decode();
            } else if (imageBytes[0] == (byte) 0xff && imageBytes[1] == (byte) 0xa0) {
               // WSQ start-of-image marker
               org.jnbis.Bitmap bitmap = wsqDecoder.decode(inputStream);
               // The stream is still at offset 0 because the signature checks read the array
               // directly.
               decodedBitmap = toAndroidBitmap(bitmap);
            } else {
                // Anything that is not a JPEG signature is still decoded as JPEG
                if (imageBytes[0] != (byte) 0xff || imageBytes[1] != (byte) 0xd8 || imageBytes[2] != (byte) 0xff) {
                        Log.d("NORRILIN IMAGE TYPE ERROR", "Unknown image type, attempted decode as jpeg");
                        Log.e("NORRILIN IMAGE TYPE ERROR", "Unknown image type, attempted decode as jpeg");
                }
                // BitmapFactory returns null when the bytes cannot be decoded.
                decodedBitmap = BitmapFactory.decodeStream(inputStream);
            }
        }
        return decodedBitmap;
    }

    /**
     * A two-digit year is placed by SimpleDateFormat within 80 years before and 20 after now, so
     * "850312" gives "12-Mar-1985". Locale.US keeps month names in English. Text that does not
     * parse as a date, such as MRZ filler, gives null.
     */
    public static String changeMrZDateFormat(String oldDateString)
    {
        final String oldFormat = "yyMMdd";
        final String newFormat = "dd-MMM-yyyy";

        SimpleDateFormat sdf = new SimpleDateFormat(oldFormat, Locale.US);
        Date d = null;
        try
        {
            d = sdf.parse(oldDateString);
        }
        catch (ParseException e)
        {
            e.printStackTrace();
            return null;
        }
        sdf.applyPattern(newFormat);
        return sdf.format(d);
    }

    private static Bitmap toAndroidBitmap(org.jnbis.Bitmap bitmap) {
        byte[] byteData = bitmap.getPixels();
        int[] intData = new int[byteData.length];
        // Expand 8-bit grayscale into opaque ARGB
        for (int j = 0; j < byteData.length; ++j) {
            // The mask undoes sign extension, so byte 0x80 becomes 0xFF808080.
            intData[j] = 255 << 24 | (byteData[j] & 255) << 16 | (byteData[j] & 255) << 8 | (byteData[j] & 255);
        }
        // Stride equals width, so the pixel array must hold width times height entries.
        return Bitmap.createBitmap(intData,0,bitmap.getWidth(),bitmap.getWidth(),bitmap.getHeight(),Bitmap.Config.ARGB_8888);
    }
}
