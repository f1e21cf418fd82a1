/*
 * Base of the HTTP stand-ins in stubs/ for the services the SDK calls: a server on 127.0.0.1 at a
 * free port, which knows the one account it was started with. Not part of the library.
 */
package com.norrilin.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.Base64

/**
 * The account a stand-in accepts.
 */
class Account(val username: String, val password: String, val subscription: String) {

    /**
     * Whether the Authorization header is this account's: Basic of "username:password", or of
     * "subscription;username:password" for the services that get no subscription otherwise.
     */
    fun isAuthorization(header: String?, withSubscription: Boolean): Boolean {
        val encoded = header?.removePrefix("Basic ") ?: return false
        val decoded = try {
            String(Base64.getDecoder().decode(encoded))
        } catch (e: IllegalArgumentException) {
            return false
        }
        return decoded == if (withSubscription) "$subscription;$username:$password" else "$username:$password"
    }
}

abstract class StubServer(protected val account: Account) {

    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)

    val url: String get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.start()
    }

    fun stop() = server.stop(0)

    /**
     * Serves the path; a handler that throws answers 500.
     */
    protected fun route(path: String, handler: (HttpExchange) -> Unit) {
        server.createContext(path) { exchange ->
            try {
                handler(exchange)
            } catch (e: Exception) {
                e.printStackTrace()
                reply(exchange, 500, "{\"Error\": \"${e.javaClass.simpleName}\"}")
            } finally {
                exchange.close()
            }
        }
    }

    protected fun isAuthorized(exchange: HttpExchange, withSubscription: Boolean = false) =
        account.isAuthorization(exchange.requestHeaders.getFirst("Authorization"), withSubscription)

    protected fun body(exchange: HttpExchange) = exchange.requestBody.readBytes().toString(Charsets.UTF_8)

    protected fun query(exchange: HttpExchange): Map<String, String> =
        (exchange.requestURI.rawQuery ?: "").split("&").filter { "=" in it }.associate {
            val (key, value) = it.split("=", limit = 2)
            key to URLDecoder.decode(value, "UTF-8")
        }

    protected fun reply(exchange: HttpExchange, code: Int, body: String = "") {
        val bytes = body.toByteArray(Charsets.UTF_8)
        exchange.responseHeaders.set("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes.isNotEmpty()) exchange.responseBody.write(bytes)
    }
}
