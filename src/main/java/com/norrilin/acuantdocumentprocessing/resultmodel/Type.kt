/*
 * initWithJsonObject copies the keys Name, ClassName and IssuerName of one JSON object into a new
 * Type, one field each.
 */
package com.norrilin.acuantdocumentprocessing.resultmodel

import org.json.JSONObject

/**
 * A document side's type as the classification service names it. Missing values stay null.
 */
class Type {
    var name: String? = null
    var className: String? = null
    var issuerName: String? = null

    companion object {
        @JvmStatic
        fun initWithJsonObject(jsonObject: JSONObject): Type {
            val type = Type()
            // Keys are matched case-sensitively, so a "name" key in the JSON would not fill name.
            type.name = jsonObject.optString("Name", null)
            type.className = jsonObject.optString("ClassName", null)
            type.issuerName = jsonObject.optString("IssuerName", null)
            return type
        }
    }
}
