package com.md.iptv

/** Настройки прокси. */
data class ProxyCfg(
    val type: String = "off",   // "off" — прокси выключен
    val host: String = "",
    val port: Int = 0,
    val user: String = "",
    val pass: String = ""
) {
    /** Прокси включён и задан корректный адрес. */
    val on: Boolean
        get() = type != "off" && host.isNotBlank() && port in 1..65535
}
