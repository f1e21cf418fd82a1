/*
 * Stand-in for Ozone, the document-authentication server (ozoneEndpoint, POST /mrtd/authenticate).
 * It reads the posted mrz (document code and issuing state) and Base64 sod, checks the SOD's
 * signature with its document-signer certificate, and that certificate against the CSCA
 * certificates it was started with for the issuing state. Its answer names
 * "analyzer.profile.sigpass" (or sigfail) and gives "details" as "permit" (or "deny") for the
 * country check. 403 for another Authorization than the account's, 406 for an unreadable SOD. Not
 * part of the library.
 */
package com.norrilin.stubs

import java.io.ByteArrayInputStream
import java.security.cert.X509Certificate
import java.util.Base64
import net.sf.scuba.tlv.TLVInputStream
import org.bouncycastle.cms.CMSSignedData
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder
import org.jmrtd.lds.SODFile
import org.json.JSONObject

class OzoneServiceStub(account: Account, private val cscas: Map<String, List<X509Certificate>>) :
    StubServer(account) {

    init {
        route("/mrtd/authenticate") { exchange ->
            if (!isAuthorized(exchange, withSubscription = true)) {
                reply(exchange, 403)
                return@route
            }
            val request = JSONObject(body(exchange))
            val sodBytes = Base64.getDecoder().decode(request.getString("sod"))
            val signer = try {
                SODFile(ByteArrayInputStream(sodBytes)).docSigningCertificate
            } catch (e: Exception) {
                null
            }
            if (signer == null) {
                reply(exchange, 406)
                return@route
            }
            val issuingState = request.getString("mrz").takeLast(3)
            val signaturePasses = try {
                val contentInfo = TLVInputStream(ByteArrayInputStream(sodBytes)).run {
                    readTag()
                    readLength()
                    readValue()
                }
                CMSSignedData(contentInfo).signerInfos.signers.first()
                    .verify(JcaSimpleSignerInfoVerifierBuilder().build(signer))
            } catch (e: Exception) {
                false
            }
            val countryPasses = cscas[issuingState].orEmpty().any { csca ->
                try {
                    signer.verify(csca.publicKey)
                    signer.issuerX500Principal == csca.subjectX500Principal
                } catch (e: Exception) {
                    false
                }
            }
            val answer = JSONObject()
                .put("profile", if (signaturePasses) "analyzer.profile.sigpass" else "analyzer.profile.sigfail")
                .put("details", if (countryPasses) "permit" else "deny")
            reply(exchange, 200, answer.toString())
        }
    }
}
