/*
 * Stand-in for the NFC link to a passport's chip under Robolectric: a shadow of
 * android.nfc.tech.IsoDep that hands each APDU to the PassportChip that was put on the reader,
 * and makes the ISO-DEP tag that an NFC intent carries. Not part of the library.
 */
package com.norrilin.stubs

import android.nfc.Tag
import android.nfc.tech.IsoDep
import android.nfc.tech.TagTechnology
import android.os.Bundle
import java.io.IOException
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowBasicTagTechnology

@Implements(IsoDep::class)
class ShadowIsoDepChip : ShadowBasicTagTechnology() {

    private var connected = false

    @Implementation
    public override fun connect() {
        if (chip == null) throw IOException("No chip on the reader")
        connected = true
    }

    @Implementation
    public override fun isConnected() = connected

    @Implementation
    public override fun close() {
        connected = false
    }

    @Implementation
    protected fun transceive(data: ByteArray): ByteArray {
        // This shadow throws plain IOException both before connect and for a lost tag. Android's
        // IsoDep throws IllegalStateException before connect and TagLostException for a lost tag.
        if (!connected) throw IOException("Not connected")
        return chip?.transceive(data) ?: throw IOException("Tag was lost")
    }

    companion object {
        @JvmStatic
        var chip: PassportChip? = null

        /**
         * Puts the chip on the reader and returns the tag an NFC intent carries for it.
         */
        @JvmStatic
        fun place(chip: PassportChip): Tag {
            this.chip = chip
            return Tag.createMockTag(byteArrayOf(1, 2, 3, 4), intArrayOf(TagTechnology.ISO_DEP), arrayOf(Bundle()), 0L)
        }
    }
}
