/*
 * Holds the app's current proxy settings in one field, reads and writes them in Store as JSON, and
 * supplies them to networking code through a ProxySelector and an OkHttp Authenticator. Call load
 * before any request relies on cfg; until then cfg is a default ProxyCfg. save cleans the host,
 * stores the settings, refreshes the SOCKS login and evicts Api.http's pooled connections.
 * proxyFor makes the per-host choice and always sends local hosts direct.
 */
package com.md.iptv

import android.content.Context
import java.net.InetSocketAddress
import java.net.PasswordAuthentication
import java.net.Proxy
import java.net.ProxySelector
import java.net.URI
import okhttp3.Authenticator
import okhttp3.Request
import okhttp3.Route
import org.json.JSONObject

/** The app's one outbound proxy. Device-local hosts (loopback, private
 *  ranges, .local) always go DIRECT. */
object NetProxy {
    /**
     * Volatile so that a cfg replaced by load or save is seen by the threads calling selector and
     * authenticator; only this object can assign it.
     */
    @Volatile var cfg = ProxyCfg(); private set

    fun load(c: Context) { cfg = parse(Store.str(c, "proxy")); applySocksAuth() }

    fun save(c: Context, p: ProxyCfg) {
        val clean = if (p.on) p.copy(
            host = p.host.trim().removePrefix("http://").removePrefix("https://")
                .removePrefix("socks5://").trimEnd('/')
        ) else ProxyCfg()
        Store.putStr(c, "proxy", toJson(clean)); cfg = clean
        applySocksAuth()
        // drop the keep-alive pool so the next request opens a fresh socket
        // through the new route
        Api.http.connectionPool.evictAll()
    }

    /**
     * Malformed or empty JSON gives ProxyCfg(); missing keys fall back to the opt defaults "off",
     * "" and 0.
     */
    fun parse(s: String): ProxyCfg = runCatching {
        val o = JSONObject(s)
        ProxyCfg(o.optString("type", "off"), o.optString("host"), o.optInt("port"),
            o.optString("user"), o.optString("pass"))
    }.getOrDefault(ProxyCfg())

    fun toJson(p: ProxyCfg) = JSONObject().put("type", p.type).put("host", p.host)
        .put("port", p.port).put("user", p.user).put("pass", p.pass).toString()

    fun label(p: ProxyCfg = cfg) = if (!p.on) "Off"
        else (if (p.type == "socks") "SOCKS5 " else "HTTP ") + "${p.host}:${p.port}"

    /** Validation of the proxy fields; null = OK. */
    fun problem(type: String, host: String, port: String): String? = when {
        type == "off" -> null
        host.isBlank() -> "Type the proxy's address."
        host.trim().contains(' ') -> "The proxy address can't have spaces."
        port.trim().toIntOrNull() == null -> "Type the proxy's port (a number such as 8080 or 1080)."
        // The value cannot be null here because the line above catches that, so this branch only
        // sees numbers such as "0" or "70000".
        port.trim().toIntOrNull() !in 1..65535 -> "The port must be a number from 1 to 65535."
        else -> null
    }

    /** Hosts that belong to the local network -> always direct. */
    fun isLocal(host: String?): Boolean {
        val h = (host ?: "").lowercase()
        if (h == "localhost" || h.startsWith("127.") || h.startsWith("10.") ||
            h.startsWith("192.168.") || h.endsWith(".local") ||
            Regex("^172\\.(1[6-9]|2\\d|3[01])\\.").containsMatchIn(h) ||
            h == "::1"
        ) return true
        return false
    }

    fun proxyFor(host: String?, p: ProxyCfg = cfg): Proxy {
        // A configuration that is off, or a local host, gives NO_PROXY and ignores the saved host
        // and port.
        if (!p.on || isLocal(host)) return Proxy.NO_PROXY
        val type = if (p.type == "socks") Proxy.Type.SOCKS else Proxy.Type.HTTP
        // createUnresolved: no DNS lookup of the proxy host here
        return Proxy(type, InetSocketAddress.createUnresolved(p.host, p.port))
    }

    /** Picks the proxy per connection. */
    val selector: ProxySelector = object : ProxySelector() {
        // Always returns exactly one entry; a null uri gives a null host, which isLocal treats as
        // "", so the request is proxied whenever the proxy is on.
        override fun select(uri: URI?) =
            listOf(proxyFor(uri?.host))
        override fun connectFailed(uri: URI?, sa: java.net.SocketAddress?, e: java.io.IOException?) {}
    }

    /** SOCKS5 user/pass goes through the JVM-wide authenticator. */
    private fun applySocksAuth() {
        val c = cfg
        // Replaces the process-wide default on every call; null clears any earlier SOCKS login
        // once the proxy is off, is HTTP, or has no user.
        java.net.Authenticator.setDefault(
            if (c.on && c.type == "socks" && c.user.isNotBlank()) object :
                java.net.Authenticator() {
                override fun getPasswordAuthentication() =
                    PasswordAuthentication(c.user, c.pass.toCharArray())
            } else null
        )
    }

    /** HTTP-proxy user/pass answered inside the OkHttp stack. */
    val authenticator = object : Authenticator {
        override fun authenticate(route: Route?, resp: okhttp3.Response): Request? {
            val c = cfg
            // Returning null stops the retry when there is no user, or when the request already
            // carried the header, so rejected credentials are not sent in a loop.
            if (c.user.isBlank() || resp.request.header("Proxy-Authorization") != null)
                return null
            return resp.request.newBuilder()
                .header("Proxy-Authorization", okhttp3.Credentials.basic(c.user, c.pass))
                .build()
        }
    }
}
