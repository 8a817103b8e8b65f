/*
 * Turns MAC and server addresses typed by the user into a consistent form; each function is
 * independent and depends only on its input.
 */
package com.md.iptv

/**
 * Нормализация данных, которые вводит пользователь: MAC-адреса и адреса серверов.
 */
object SetupFmt {

    /** Длина MAC-адреса: 6 октетов по два hex-символа. */
    private const val MAC_HEX_LEN = 12

    /** "aa-bb-cc-dd-ee-ff" → "AA:BB:CC:DD:EE:FF": только hex, строчные в заглавные, разбивка по двоеточиям. */
    fun mac(input: String): String =
        input.uppercase()
            .filter { it in '0'..'9' || it in 'A'..'F' }
            .take(MAC_HEX_LEN)
            .chunked(2)
            .joinToString(":")

    /** То же MAC, но без разделителей (до 12 hex-символов). */
    fun macHex(input: String): String =
        input.uppercase()
            .filter { it in '0'..'9' || it in 'A'..'F' }
            .take(MAC_HEX_LEN)

    /**
     * Адрес/домен сервера: убираем пробелы и приписываем http://, если пользователь ввёл голый
     * хост. Есть схема (http/https/…) — оставляем как есть.
     */
    fun url(input: String): String {
        // All spaces are removed, not just those at the ends, so "my host.tv" becomes "myhost.tv".
        val s = input.trim().replace(" ", "")
        if (s.isEmpty() || SCHEME_RX.containsMatchIn(s)) return s
        return "http://$s"
    }

    /** Есть ли в строке URL-схема ("xxx://") в начале. */
    private val SCHEME_RX = Regex("""^[a-zA-Z][a-zA-Z0-9+.-]*://""")
}
