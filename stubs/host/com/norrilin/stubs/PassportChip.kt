/*
 * Stand-in for a passport's e-chip (a device): the card side of what jmrtd sends through
 * PassportService, holding EF.COM, DG1 (the MRZ), DG2 (a JPEG or JPEG 2000 face image) and an
 * EF.SOD with their hashes, signed by a document signer whose certificate a country's CSCA issued.
 * It answers SELECT, GET CHALLENGE and MUTUAL AUTHENTICATE (basic access control; a wrong key gets
 * 6300), then secure-messaging SELECT FILE and READ BINARY (B0 by short file identifier or offset,
 * B1 with a DO54 offset). Not part of the library.
 */
package com.norrilin.stubs

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.math.BigInteger
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.PrivateKey
import java.security.PublicKey
import java.security.SecureRandom
import java.security.cert.X509Certificate
import java.util.Date
import javax.crypto.Cipher
import javax.crypto.SecretKey
import javax.crypto.spec.IvParameterSpec
import javax.imageio.ImageIO
import net.sf.scuba.tlv.TLVInputStream
import net.sf.scuba.tlv.TLVUtil
import org.bouncycastle.asn1.x500.X500Name
import org.bouncycastle.asn1.x509.BasicConstraints
import org.bouncycastle.asn1.x509.Extension
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder
import org.jmrtd.BACKey
import org.jmrtd.Util
import org.jmrtd.lds.SODFile
import org.jmrtd.lds.icao.COMFile
import org.jmrtd.lds.icao.DG1File
import org.jmrtd.lds.icao.DG2File
import org.jmrtd.lds.icao.MRZInfo
import org.jmrtd.lds.iso19794.FaceImageInfo
import org.jmrtd.lds.iso19794.FaceInfo
import org.jmrtd.protocol.BACProtocol

/**
 * A country signing CA: its key and self-signed certificate, which issues document signers.
 */
class Csca(country: String) {
    private val keyPair = rsaKeyPair()
    private val name = "CN=CSCA $country"
    val certificate = certify(name, name, keyPair.public, keyPair.private, ca = true)

    fun issue(subject: String, publicKey: PublicKey) = certify(name, subject, publicKey, keyPair.private, ca = false)
}

class PassportChip(mrz: MRZInfo, faceImage: ByteArray, csca: Csca) {

    /**
     * The chip's files by short file identifier: COM 1E, SOD 1D, DGn n.
     */
    val files = HashMap<Int, ByteArray>()

    private val keySeed = BACProtocol.computeKeySeedForBAC(BACKey(mrz.documentNumber, mrz.dateOfBirth, mrz.dateOfExpiry))
    private val random = SecureRandom()
    private var challenge = ByteArray(0)
    private var sessionEnc: SecretKey? = null
    private var sessionMac: SecretKey? = null
    private var ssc = 0L
    private var selected: ByteArray? = null

    init {
        val picture = ImageIO.read(ByteArrayInputStream(faceImage))
        val isJpeg = faceImage[0] == 0xFF.toByte() && faceImage[1] == 0xD8.toByte()
        val face = FaceImageInfo(
            mrz.gender, FaceImageInfo.EyeColor.UNSPECIFIED, 0, FaceImageInfo.HAIR_COLOR_UNSPECIFIED, 0,
            IntArray(3), IntArray(3), FaceImageInfo.FACE_IMAGE_TYPE_FULL_FRONTAL,
            FaceImageInfo.IMAGE_COLOR_SPACE_RGB24, FaceImageInfo.SOURCE_TYPE_STATIC_PHOTO_DIGITAL_CAM, 0, 0,
            arrayOf(), picture.width, picture.height, ByteArrayInputStream(faceImage), faceImage.size,
            if (isJpeg) FaceImageInfo.IMAGE_DATA_TYPE_JPEG else FaceImageInfo.IMAGE_DATA_TYPE_JPEG2000
        )
        files[1] = DG1File(mrz).encoded
        files[2] = DG2File(listOf(FaceInfo(listOf(face)))).encoded
        // 0x61 and 0x75 are the tags of DG1 and DG2.
        files[0x1E] = COMFile("1.7", "4.0.0", intArrayOf(0x61, 0x75)).encoded
        val signerKeys = rsaKeyPair()
        val signer = csca.issue("CN=Document Signer ${mrz.issuingState}", signerKeys.public)
        val sha256 = MessageDigest.getInstance("SHA-256")
        val hashes = mapOf(1 to sha256.digest(files[1]), 2 to sha256.digest(files[2]))
        files[0x1D] = SODFile("SHA-256", "SHA256withRSA", hashes, signerKeys.private, signer).encoded
    }

    fun transceive(apdu: ByteArray): ByteArray {
        if (apdu[0].toInt() and 0x0C == 0x0C && sessionEnc != null) {
            return secureMessaging(apdu)
        }
        return when (apdu[1].toInt() and 0xFF) {
            // Every plain SELECT gets 9000 here, whatever AID it names. A real chip answers 6A82
            // for an application it doesn't hold.
            0xA4 -> {
                sessionEnc = null
                status(0x9000)
            }
            0x84 -> {
                challenge = ByteArray(8).also { random.nextBytes(it) }
                challenge + status(0x9000)
            }
            0x82 -> mutualAuthenticate(apdu.copyOfRange(5, 45))
            else -> status(0x6D00)
        }
    }

    private fun mutualAuthenticate(data: ByteArray): ByteArray {
        val keyEnc = Util.deriveKey(keySeed, Util.ENC_MODE)
        val keyMac = Util.deriveKey(keySeed, Util.MAC_MODE)
        val terminalCryptogram = data.copyOfRange(0, 32)
        if (!mac(keyMac, terminalCryptogram).contentEquals(data.copyOfRange(32, 40))) {
            return status(0x6300)
        }
        val plain = crypt(Cipher.DECRYPT_MODE, keyEnc, terminalCryptogram)
        val terminalRandom = plain.copyOfRange(0, 8)
        val terminalKey = plain.copyOfRange(16, 32)
        if (!plain.copyOfRange(8, 16).contentEquals(challenge)) {
            return status(0x6300)
        }
        val chipKey = ByteArray(16).also { random.nextBytes(it) }
        val chipCryptogram = crypt(Cipher.ENCRYPT_MODE, keyEnc, challenge + terminalRandom + chipKey)
        val seed = ByteArray(16) { (terminalKey[it].toInt() xor chipKey[it].toInt()).toByte() }
        sessionEnc = Util.deriveKey(seed, Util.ENC_MODE)
        sessionMac = Util.deriveKey(seed, Util.MAC_MODE)
        ssc = BACProtocol.computeSendSequenceCounter(challenge, terminalRandom)
        return chipCryptogram + mac(keyMac, chipCryptogram) + status(0x9000)
    }

    private fun secureMessaging(apdu: ByteArray): ByteArray {
        ssc++
        val extended = apdu.size > 7 && apdu[4].toInt() == 0
        val start = if (extended) 7 else 5
        val length = if (extended) (apdu[5].toInt() and 0xFF shl 8) or (apdu[6].toInt() and 0xFF) else apdu[4].toInt() and 0xFF
        val objects = TLVInputStream(ByteArrayInputStream(apdu, start, length))
        var data = ByteArray(0)
        var expected = 256
        var macInput = pad(byteArrayOf(0x0C, apdu[1], apdu[2], apdu[3]))
        var commandMac = ByteArray(0)
        while (objects.available() > 0) {
            val tag = objects.readTag()
            objects.readLength()
            val value = objects.readValue()
            when (tag) {
                0x85, 0x87 -> data = Util.unpad(crypt(Cipher.DECRYPT_MODE, sessionEnc!!, if (tag == 0x87) value.copyOfRange(1, value.size) else value))
                0x97 -> expected = value.fold(0) { n, b -> n shl 8 or (b.toInt() and 0xFF) }.let { if (it == 0) 256 shl 8 * (value.size - 1) else it }
                0x8E -> commandMac = value
            }
            if (tag != 0x8E) macInput += TLVUtil.wrapDO(tag, value)
        }
        if (!mac(sessionMac!!, counter() + macInput).contentEquals(commandMac)) {
            sessionEnc = null
            return status(0x6988)
        }
        val p1 = apdu[2].toInt() and 0xFF
        val p2 = apdu[3].toInt() and 0xFF
        var answer = ByteArray(0)
        var sw = 0x9000
        when (apdu[1].toInt() and 0xFF) {
            0xA4 -> {
                selected = file((data[0].toInt() and 0xFF shl 8) or (data[1].toInt() and 0xFF))
                if (selected == null) sw = 0x6A82
            }
            0xB0, 0xB1 -> {
                if (apdu[1].toInt() and 0xFF == 0xB0 && p1 and 0x80 != 0) selected = file(0x0100 or (p1 and 0x1F))
                val offset = when {
                    apdu[1].toInt() and 0xFF == 0xB1 -> TLVUtil.unwrapDO(0x54, data).fold(0) { n, b -> n shl 8 or (b.toInt() and 0xFF) }
                    p1 and 0x80 != 0 -> p2
                    else -> p1 shl 8 or p2
                }
                val file = selected
                if (file == null) {
                    sw = 0x6A82
                } else if (offset > file.size) {
                    sw = 0x6B00
                } else {
                    answer = file.copyOfRange(offset, minOf(file.size, offset + expected))
                    if (apdu[1].toInt() and 0xFF == 0xB1) answer = TLVUtil.wrapDO(0x53, answer)
                }
            }
            else -> sw = 0x6D00
        }
        ssc++
        val encrypted = if (answer.isEmpty()) ByteArray(0)
        else TLVUtil.wrapDO(0x87, byteArrayOf(1) + crypt(Cipher.ENCRYPT_MODE, sessionEnc!!, pad(answer)))
        val statusObject = TLVUtil.wrapDO(0x99, status(sw))
        return encrypted + statusObject + TLVUtil.wrapDO(0x8E, mac(sessionMac!!, counter() + encrypted + statusObject)) + status(sw)
    }

    private fun file(fid: Int) = if (fid shr 8 == 1) files[fid and 0x1F] else null

    private fun counter() = ByteArray(8) { (ssc shr 8 * (7 - it)).toByte() }

    private fun pad(data: ByteArray) = Util.pad(data, 8)

    private fun mac(key: SecretKey, data: ByteArray): ByteArray = Util.getMac("ISO9797Alg3Mac", key).doFinal(pad(data))

    private fun crypt(mode: Int, key: SecretKey, data: ByteArray): ByteArray =
        Util.getCipher("DESede/CBC/NoPadding").apply { init(mode, key, IvParameterSpec(ByteArray(8))) }.doFinal(data)

    private fun status(sw: Int) = byteArrayOf((sw shr 8).toByte(), sw.toByte())
}

private fun rsaKeyPair(): KeyPair = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair()

private fun certify(issuer: String, subject: String, publicKey: PublicKey, issuerKey: PrivateKey, ca: Boolean): X509Certificate {
    val now = System.currentTimeMillis()
    val builder = JcaX509v3CertificateBuilder(
        X500Name(issuer), BigInteger.valueOf(now).add(BigInteger(32, SecureRandom())),
        Date(now - 86_400_000L), Date(now + 10 * 365 * 86_400_000L), X500Name(subject), publicKey
    ).addExtension(Extension.basicConstraints, true, BasicConstraints(ca))
    return JcaX509CertificateConverter().getCertificate(builder.build(JcaContentSignerBuilder("SHA256withRSA").build(issuerKey)))
}
