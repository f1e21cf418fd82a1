/*
 * Holds the identity data read from an electronic travel document chip. The constructor copies the
 * machine-readable zone fields of a parsed DG1 file into plain strings, cleaning up the names and
 * splitting the document code. Raw bytes for each data group, SOD and COM are kept in internal
 * fields, and getBytes looks them up by ByteGroup. The age and isExpired values are worked out
 * again from the stored date strings each time they are read. The two signature statuses start as
 * UNKNOWN and only change when other code assigns them.
 */
package com.norrilin.acuantechipreader.model

import android.graphics.Bitmap
import com.norrilin.acuantechipreader.utils.NorrilinDateParser
import java.io.Serializable
import java.util.Calendar
import net.sf.scuba.data.Gender
import org.jmrtd.lds.icao.DG1File

class NfcData(dg1: DG1File) : Serializable {

    enum class OzoneResultStatus {
        SUCCESS, FAILED, UNKNOWN
    }

    enum class ByteGroup {
        DG1, DG2, DG3, DG4, DG5, DG6, DG7, DG8, DG9, DG10, DG11, DG12, DG13, DG14, DG15, SOD, COM
    }

    var dateOfBirth: String
    var documentExpiryDate: String
    var documentCode: String
    var issuingAuthority: String
    var documentNumber: String
    var nationality: String
    var personalNumber: String
    var firstName: String
    var lastName: String
    var documentType: String
    var documentSubType: String
    var gender: String
    var image: Bitmap? = null
    var passportDataValid: Boolean = false
    /**
     * These start as UNKNOWN in the constructor. This class never sets SUCCESS or FAILED itself.
     */
    var passportCountrySigned: OzoneResultStatus
    var passportSigned: OzoneResultStatus

    /**
     * Raw data group bytes stay null until they are assigned from outside the class, because the
     * constructor never fills them.
     */
    internal var dg1: ByteArray? = null
    internal var dg2: ByteArray? = null
    internal var dg3: ByteArray? = null
    internal var dg4: ByteArray? = null
    internal var dg5: ByteArray? = null
    internal var dg6: ByteArray? = null
    internal var dg7: ByteArray? = null
    internal var dg8: ByteArray? = null
    internal var dg9: ByteArray? = null
    internal var dg10: ByteArray? = null
    internal var dg11: ByteArray? = null
    internal var dg12: ByteArray? = null
    internal var dg13: ByteArray? = null
    internal var dg14: ByteArray? = null
    internal var dg15: ByteArray? = null
    internal var sod: ByteArray? = null
    internal var com: ByteArray? = null

    init {
        val mrzInfo = dg1.mrzInfo

        dateOfBirth = mrzInfo.dateOfBirth
        documentExpiryDate = mrzInfo.dateOfExpiry
        documentCode = mrzInfo.documentCode
        issuingAuthority = mrzInfo.issuingState
        documentNumber = mrzInfo.documentNumber
        nationality = mrzInfo.nationality
        personalNumber = mrzInfo.personalNumber
        // MRZ names use '<' as filler, so "JOHN<PAUL<<" becomes "JOHN PAUL". The first name comes
        // from the secondary identifier and the last name from the primary one.
        firstName = mrzInfo.secondaryIdentifier.replace('<', ' ').trim()
        lastName = mrzInfo.primaryIdentifier.replace('<', ' ').trim()
        // The first character of the document code is the type, or "?" when the code is empty. For
        // example, "P<" gives type "P".
        documentType = if (mrzInfo.documentCode.isNotEmpty()) mrzInfo.documentCode.substring(0, 1) else "?"
        // The second character is the subtype, and "<" is used when the code is shorter than two
        // characters. So "I" gives subtype "<" and "ID" gives "D".
        documentSubType = if (mrzInfo.documentCode.length >= 2) mrzInfo.documentCode.substring(1, 2) else "<"

        // MALE and FEMALE map to "M" and "F", and any other Gender value maps to "?".
        when (mrzInfo.gender) {
            Gender.MALE -> gender = "M"
            Gender.FEMALE -> gender = "F"
            else -> gender = "?"
        }
        passportCountrySigned = OzoneResultStatus.UNKNOWN
        passportSigned = OzoneResultStatus.UNKNOWN
    }

    /**
     * The age is computed on every read, so it follows the device clock. The current time is
     * passed both to the birth date parser and as the comparison date. The result can be null,
     * since getAge returns a nullable value.
     */
    val age: Int?
        get() {
            val currentDate = Calendar.getInstance().time
            val dob = NorrilinDateParser.parseDobDate(Calendar.getInstance().time, dateOfBirth)
            return NorrilinDateParser.getAge(currentDate, dob)
        }

    /**
     * This works like age but uses the expiry date string, so the result can change between reads.
     */
    val isExpired: Boolean?
        get() {
            val currentDate = Calendar.getInstance().time
            val expDate = NorrilinDateParser.parseExpDate(Calendar.getInstance().time, documentExpiryDate)
            return NorrilinDateParser.isExpired(currentDate, expDate)
        }

    /**
     * The result is null when the group is null or when that group's bytes were never assigned.
     */
    fun getBytes(group: ByteGroup?): ByteArray? {
        if (group != null) {
            when (group) {
                ByteGroup.DG1 -> return dg1
                ByteGroup.DG2 -> return dg2
                ByteGroup.DG3 -> return dg3
                ByteGroup.DG4 -> return dg4
                ByteGroup.DG5 -> return dg5
                ByteGroup.DG6 -> return dg6
                ByteGroup.DG7 -> return dg7
                ByteGroup.DG8 -> return dg8
                ByteGroup.DG9 -> return dg9
                ByteGroup.DG10 -> return dg10
                ByteGroup.DG11 -> return dg11
                ByteGroup.DG12 -> return dg12
                ByteGroup.DG13 -> return dg13
                ByteGroup.DG14 -> return dg14
                ByteGroup.DG15 -> return dg15
                ByteGroup.SOD -> return sod
                ByteGroup.COM -> return com
            }
        }
        return null
    }

    override fun toString(): String = cardDetailsString()

    /**
     * Builds one "label :value" line per field, joined with newlines and starting with the birth
     * date. toString returns this same text.
     */
    fun cardDetailsString(): String {
        var resultString = "dateOfBirth :$dateOfBirth"
        resultString += "\ndateOfExpiry :$documentExpiryDate"
        resultString += "\ndocumentCode :$documentCode"
        resultString += "\nissuingState :$issuingAuthority"
        resultString += "\ndocumentNumber :$documentNumber"
        resultString += "\nnationality :$nationality"
        resultString += "\npersonalNumber :$personalNumber"
        resultString += "\nprimaryIdentifier :$firstName"
        resultString += "\nsecondaryIdentifier :$lastName"
        resultString += "\ndocumentType :$documentType"
        resultString += "\ndocumentSubType :$documentSubType"
        resultString += "\ngender :$gender"
        resultString += "\npassportDataValid :$passportDataValid"
        resultString += "\npassportSigned :$passportSigned"
        resultString += "\npassportCountrySigned :$passportCountrySigned"
        return resultString
    }

}
