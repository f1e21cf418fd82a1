/*
 * Stand-in for the SDK's authorization service (acasEndpoint, POST /authorize), a sign-in
 * service: it accepts only the account it was started with and answers each asked "q" key with
 * what its starter granted, "false" where nothing was. Not part of the library.
 */
package com.norrilin.stubs

import org.json.JSONObject

class AuthorizationServiceStub(account: Account, private val grants: Map<String, String> = emptyMap()) :
    StubServer(account) {

    init {
        route("/authorize") { exchange ->
            if (!isAuthorized(exchange, withSubscription = true)) {
                reply(exchange, 401)
                return@route
            }
            val asked = JSONObject(body(exchange)).getJSONArray("q")
            val answer = JSONObject()
            for (i in 0 until asked.length()) {
                answer.put(asked.getString(i), grants[asked.getString(i)] ?: "false")
            }
            reply(exchange, 200, answer.toString())
        }
    }
}
