/*
 * Holds the JMRTD file objects of an ICAO electronic document, one nullable slot per data group,
 * plus COM and SOD, each null until assigned.
 */
package com.norrilin.acuantechipreader.model

import org.jmrtd.lds.SODFile
import org.jmrtd.lds.icao.COMFile
import org.jmrtd.lds.icao.DG11File
import org.jmrtd.lds.icao.DG12File
import org.jmrtd.lds.icao.DG14File
import org.jmrtd.lds.icao.DG15File
import org.jmrtd.lds.icao.DG1File
import org.jmrtd.lds.icao.DG2File
import org.jmrtd.lds.icao.DG3File
import org.jmrtd.lds.icao.DG4File
import org.jmrtd.lds.icao.DG5File
import org.jmrtd.lds.icao.DG6File
import org.jmrtd.lds.icao.DG7File

internal class InternalNfcData {
    internal var dg1File: DG1File? = null
    internal var dg2File: DG2File? = null
    internal var dg3File: DG3File? = null
    internal var dg4File: DG4File? = null
    internal var dg5File: DG5File? = null
    internal var dg6File: DG6File? = null
    internal var dg7File: DG7File? = null
    internal var dg11File: DG11File? = null
    internal var dg12File: DG12File? = null
    /**
     * Per ICAO 9303, DG14 carries chip security infos and DG15 the Active Authentication public
     * key.
     */
    internal var dg14File: DG14File? = null
    internal var dg15File: DG15File? = null
    internal var comFile: COMFile? = null
    /**
     * The SOD carries signed hashes of the data groups, against which their contents can be
     * checked.
     */
    internal var sodFile: SODFile? = null
}
