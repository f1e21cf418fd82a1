/*
 * Builds a ClassificationDetails from a JSON object by reading its optional "Back" and "Front"
 * entries through Type.initWithJsonObject.
 */
package com.norrilin.acuantdocumentprocessing.resultmodel

import org.json.JSONException
import org.json.JSONObject

class ClassificationDetails {
    var back: Type? = null
    var front: Type? = null
    companion object{
        @JvmStatic
         fun initWithJsonObject(jsonObject: JSONObject): ClassificationDetails {

            val classificationDetails= ClassificationDetails()
            try {
                // A key that is missing or JSON null leaves its field null, so callers must handle
                // either side being absent.
                if (jsonObject.has("Back")) {
                    if (!jsonObject.isNull("Back")) {
                        classificationDetails.back  = Type.initWithJsonObject(jsonObject.getJSONObject("Back"))
                    }
                }
                if (jsonObject.has("Front")){
                    if (!jsonObject.isNull("Front")){
                        classificationDetails.front  = Type.initWithJsonObject(jsonObject.getJSONObject("Front"))
                    }
                }
            } catch (e: JSONException) {
                // A JSONException, such as "Back" not being an object, is printed and swallowed:
                // any side parsed before the failure stays set, and "Front" is skipped if "Back"
                // fails.
                e.printStackTrace()
            }
            return classificationDetails
        }
    }
}
