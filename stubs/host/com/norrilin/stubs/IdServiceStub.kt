/*
 * Stand-in for the id service (idEndpoint, GET /subscription), a sign-in service that checks an
 * app's credentials: 200 for the account it was started with and its subscription, else 401. Not
 * part of the library.
 */
package com.norrilin.stubs

class IdServiceStub(account: Account) : StubServer(account) {

    init {
        route("/subscription") { exchange ->
            val known = isAuthorized(exchange) && query(exchange)["subscriptionId"] == account.subscription
            reply(exchange, if (known) 200 else 401)
        }
    }
}
