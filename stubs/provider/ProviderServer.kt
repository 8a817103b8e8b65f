/*
 * Stand-in IPTV provider (a real provider can't be had here). A small HTTP server on the JDK's
 * com.sun.net.httpserver that answers, from the tab-separated tables in stubs/provider/data, the
 * calls the app makes: Xtream player_api.php (credentials checked), Stalker load.php/portal.php
 * (handshake token, MAC check, paging, search, sort, episodes, create_link, EPG, archive links),
 * an M3U playlist (get.php) and an XMLTV guide (xmltv.php) built from the same tables, and the
 * stream paths /live, /movie, /series, /timeshift answered with data/sample.ts. Programmes are laid
 * out on slots relative to the server clock, so "now" and "past" exist whenever it runs.
 * Where the app reads a key that its source leaves empty, the answer carries that same empty key.
 *
 * Start: see README.md ("Stand-ins"); args: PORT [DATA_DIR]. Tests call ProviderServer.start(0).
 */
package stubs.provider

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.text.SimpleDateFormat
import java.util.Base64
import java.util.Date
import java.util.Locale
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors

class ProviderServer(private val dir: File) {
    class Ch(val id: String, val name: String, val cat: String, val num: String, val archiveDays: Int, val logo: String)
    class Movie(val id: String, val name: String, val cat: String, val year: String, val rating: String,
                val added: String, val dur: String, val ext: String, val director: String, val actors: String, val plot: String)
    class Series(val id: String, val name: String, val cat: String, val year: String, val rating: String,
                 val added: String, val cover: String, val plot: String)
    class Ep(val series: String, val season: Int, val num: Int, val id: String, val title: String, val ext: String)
    class Prog(val id: String, val ch: Ch, val title: String, val start: Long, val end: Long)

    private fun table(name: String): List<List<String>> =
        File(dir, name).readLines().drop(1).filter { it.isNotBlank() }.map { it.split('\t') }

    private val users = table("users.tsv").associate { it[0] to it[1] }
    private val macs = table("macs.tsv").map { it[0].uppercase() }.toSet()
    private val cats = table("categories.tsv").map { Triple(it[0], it[1], it[2]) }
    private val channels = table("channels.tsv").map { Ch(it[0], it[1], it[2], it[3], it[4].toInt(), it.getOrElse(5) { "" }) }
    private val movies = table("movies.tsv").map { Movie(it[0], it[1], it[2], it[3], it[4], it[5], it[6], it[7], it[8], it[9], it[10]) }
    private val series = table("series.tsv").map { Series(it[0], it[1], it[2], it[3], it[4], it[5], it[6], it[7]) }
    private val eps = table("episodes.tsv").map { Ep(it[0], it[1].toInt(), it[2].toInt(), it[3], it[4], it[5]) }
    private val guide = table("guide.tsv").associate { it[0] to (it[1].toLong() * 60 to it[2].split('|')) }
    private val settings = File(dir, "settings.tsv").readLines().map { it.split('\t') }.associate { it[0] to it[1].toInt() }
    private val media = File(dir, "sample.ts").readBytes()
    private val tokens = ConcurrentHashMap<String, String>()   // Stalker token -> MAC
    private val knownIds = (cats.map { it.second } + movies.map { it.id } + series.map { it.id } + eps.map { it.id } +
        eps.map { "${it.series}:${it.season}" }).toSet()

    // ---- small helpers ----
    private fun now() = System.currentTimeMillis() / 1000
    private fun fmt(p: String, t: Long) = SimpleDateFormat(p, Locale.US).format(Date(t * 1000))
    private fun catName(kind: String, id: String) = cats.firstOrNull { it.first == kind && it.second == id }?.third ?: ""

    private fun json(v: Any?): String = when (v) {
        null -> "null"
        is Boolean, is Int, is Long, is Double -> v.toString()
        is Map<*, *> -> v.entries.joinToString(",", "{", "}") { json(it.key.toString()) + ":" + json(it.value) }
        is List<*> -> v.joinToString(",", "[", "]") { json(it) }
        else -> buildString {
            append('"')
            v.toString().forEach { c -> when {
                c == '"' || c == '\\' -> append('\\').append(c)
                c < ' ' -> append(String.format("\\u%04x", c.code))
                else -> append(c)
            } }
            append('"')
        }
    }

    private fun xml(s: String) = s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")

    /** Programmes of one channel from [from] to [to] (epoch seconds), on slots of its guide row. */
    fun progs(ch: Ch, from: Long, to: Long): List<Prog> {
        val (slot, titles) = guide[ch.id] ?: return emptyList()
        val out = ArrayList<Prog>()
        var t = from / slot * slot
        while (t < to) { out += Prog("${ch.id}-$t", ch, titles[((t / slot) % titles.size).toInt()], t, t + slot); t += slot }
        return out
    }

    private fun window(ch: Ch) = progs(ch, now() - settings.getValue("guide_days_back") * 86_400L,
        now() + settings.getValue("guide_days_ahead") * 86_400L)

    private fun archived(p: Prog) = p.ch.archiveDays > 0 && p.end <= now() && p.start >= now() - p.ch.archiveDays * 86_400L

    private fun progById(id: String): Prog? {
        val ch = channels.firstOrNull { it.id == id.substringBefore('-') } ?: return null
        val start = id.substringAfter('-').toLongOrNull() ?: return null
        return progs(ch, start, start + 1).firstOrNull { it.start == start }
    }

    // ---- server ----
    fun start(port: Int): HttpServer {
        val srv = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
        srv.executor = Executors.newFixedThreadPool(4)
        srv.createContext("/") { ex ->
            try { handle(ex) } catch (e: Exception) { send(ex, 500, "text/plain", (e.message ?: "error").toByteArray()) }
            finally { ex.close() }
        }
        srv.start()
        return srv
    }

    private fun send(ex: HttpExchange, code: Int, type: String, body: ByteArray) {
        ex.responseHeaders.set("Content-Type", type)
        ex.sendResponseHeaders(code, if (body.isEmpty()) -1 else body.size.toLong())
        if (body.isNotEmpty()) ex.responseBody.write(body)
    }

    private fun sendJson(ex: HttpExchange, v: Any?) = send(ex, 200, "application/json", json(v).toByteArray())

    private fun query(ex: HttpExchange): LinkedHashMap<String, String> {
        val q = LinkedHashMap<String, String>()
        ex.requestURI.rawQuery?.split('&')?.filter { it.isNotEmpty() }?.forEach {
            q[URLDecoder.decode(it.substringBefore('='), "UTF-8")] = URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
        }
        return q
    }

    private fun handle(ex: HttpExchange) {
        val path = ex.requestURI.path
        val q = query(ex)
        val host = ex.requestHeaders.getFirst("Host") ?: "127.0.0.1:${ex.localAddress.port}"
        val seg = path.trim('/').split('/')
        when {
            path.endsWith("/player_api.php") -> xtream(ex, q)
            path.endsWith("/get.php") -> if (users[q["username"]] != q["password"] || q["password"] == null) send(ex, 401, "text/plain", ByteArray(0))
                else send(ex, 200, "audio/x-mpegurl", m3u(host, q["username"]!!, q["password"]!!).toByteArray())
            path.endsWith("/xmltv.php") -> if (users[q["username"]] != q["password"] || q["password"] == null) send(ex, 401, "text/plain", ByteArray(0))
                else send(ex, 200, "application/xml", xmltv().toByteArray())
            path.endsWith("load.php") || path.endsWith("portal.php") -> stalker(ex, q, host)
            seg.size >= 4 && seg[0] in setOf("live", "movie", "series", "timeshift") -> stream(ex, seg)
            else -> send(ex, 404, "text/plain", ByteArray(0))
        }
    }

    // ---- Xtream ----
    private fun xtream(ex: HttpExchange, q: Map<String, String>) {
        val user = q["username"]; val pass = q["password"]
        if (user == null || users[user] != pass) return send(ex, 401, "text/plain", ByteArray(0))
        fun catList(kind: String) = cats.filter { it.first == kind }.map { mapOf("category_id" to it.second, "category_name" to it.third, "parent_id" to 0) }
        val cat = q["category_id"]
        sendJson(ex, when (q["action"]) {
            null, "" -> mapOf("user_info" to mapOf("username" to user, "password" to pass, "auth" to 1, "status" to "Active",
                "exp_date" to (now() + 30 * 86_400L).toString()), "server_info" to mapOf("timestamp_now" to now()))
            "get_live_categories" -> catList("live")
            "get_vod_categories" -> catList("movie")
            "get_series_categories" -> catList("series")
            "get_live_streams" -> channels.filter { cat == null || it.cat == cat }.map {
                mapOf("num" to it.num.toInt(), "name" to it.name, "stream_type" to "live", "stream_id" to it.id.toInt(),
                    "stream_icon" to it.logo, "epg_channel_id" to "ch${it.id}", "category_id" to it.cat,
                    "tv_archive" to (if (it.archiveDays > 0) 1 else 0), "tv_archive_duration" to it.archiveDays) }
            "get_vod_streams" -> movies.filter { cat == null || it.cat == cat }.map {
                mapOf("name" to it.name, "stream_type" to "movie", "stream_id" to it.id.toInt(), "stream_icon" to "",
                    "rating" to it.rating, "added" to it.added, "category_id" to it.cat, "container_extension" to it.ext) }
            "get_series" -> series.filter { cat == null || it.cat == cat }.map {
                mapOf("name" to it.name, "series_id" to it.id.toInt(), "cover" to it.cover, "plot" to it.plot,
                    "rating" to it.rating, "category_id" to it.cat, "releaseDate" to it.year) }
            "get_series_info" -> {
                val s = series.firstOrNull { it.id == q["series_id"] }
                val list = eps.filter { it.series == s?.id }
                mapOf("info" to mapOf("name" to (s?.name ?: ""), "cover" to (s?.cover ?: ""), "plot" to (s?.plot ?: "")),
                    "episodes" to list.groupBy { it.season.toString() }.mapValues { (_, v) -> v.map {
                        mapOf("id" to it.id, "" to it.id, "episode_num" to it.num, "title" to it.title,
                            "container_extension" to it.ext, "season" to it.season) } })
            }
            "get_simple_data_table" -> {
                val ch = channels.firstOrNull { it.id == q["stream_id"] }
                mapOf("epg_listings" to (ch?.let { window(it) } ?: emptyList()).map {
                    val enc = Base64.getEncoder()
                    mapOf("id" to it.id, "" to it.id, "epg_id" to "ch${it.ch.id}", "title" to enc.encodeToString(it.title.toByteArray()),
                        "description" to enc.encodeToString(it.title.toByteArray()),
                        "start" to fmt("yyyy-MM-dd HH:mm:ss", it.start), "end" to fmt("yyyy-MM-dd HH:mm:ss", it.end),
                        "start_timestamp" to it.start.toString(), "stop_timestamp" to it.end.toString(),
                        "now_playing" to (if (it.start <= now() && now() < it.end) 1 else 0),
                        "has_archive" to (if (archived(it)) 1 else 0)) })
            }
            else -> emptyList<Any>()
        })
    }

    private fun m3u(host: String, u: String, p: String) = buildString {
        append("#EXTM3U url-tvg=\"http://$host/xmltv.php?username=$u&password=$p\"\n")
        channels.forEach { append("#EXTINF:-1 tvg-id=\"ch${it.id}\" tvg-name=\"${it.name}\" tvg-logo=\"${it.logo}\" tvg-chno=\"${it.num}\" " +
            "group-title=\"${catName("live", it.cat)}\",${it.name}\nhttp://$host/live/$u/$p/${it.id}.ts\n") }
        movies.forEach { append("#EXTINF:-1 tvg-name=\"${it.name}\" group-title=\"${catName("movie", it.cat)}\",${it.name}\n" +
            "http://$host/movie/$u/$p/${it.id}.${it.ext}\n") }
        eps.forEach { e -> val s = series.first { it.id == e.series }
            append("#EXTINF:-1 tvg-name=\"${s.name} S${e.season}E${e.num}\" group-title=\"${catName("series", s.cat)}\"," +
                "${s.name} S${e.season}E${e.num}\nhttp://$host/series/$u/$p/${e.id}.${e.ext}\n") }
    }

    private fun xmltv() = buildString {
        append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<tv generator-info-name=\"stand-in\">\n")
        channels.forEach { append("  <channel id=\"ch${it.id}\"><display-name>${xml(it.name)}</display-name></channel>\n") }
        channels.forEach { ch -> window(ch).forEach {
            append("  <programme start=\"${fmt("yyyyMMddHHmmss Z", it.start)}\" stop=\"${fmt("yyyyMMddHHmmss Z", it.end)}\" " +
                "channel=\"ch${ch.id}\"><title>${xml(it.title)}</title></programme>\n") } }
        append("</tv>\n")
    }

    // ---- Stalker / Ministra ----
    private fun stalkerProg(p: Prog) = mapOf("id" to p.id, "" to p.id, "ch_id" to p.ch.id, "name" to p.title,
        "time" to fmt("yyyy-MM-dd HH:mm:ss", p.start), "time_to" to fmt("yyyy-MM-dd HH:mm:ss", p.end),
        "start_timestamp" to p.start.toString(), "stop_timestamp" to p.end.toString(),
        "duration" to (p.end - p.start), "mark_archive" to (if (archived(p)) 1 else 0))

    private fun stalkerCh(c: Ch) = mapOf("id" to c.id, "name" to c.name, "number" to c.num, "tv_genre_id" to c.cat,
        "logo" to c.logo, "cmd" to "ffrt http://localhost/ch/${c.id}", "ch_id" to c.id, "tv_archive" to (if (c.archiveDays > 0) 1 else 0),
        "tv_archive_duration" to c.archiveDays)

    private fun page(all: List<Any>, p: Int, per: Int) = mapOf("total_items" to all.size, "max_page_items" to per,
        "cur_page" to p, "data" to all.drop((p - 1) * per).take(per))

    private fun stalker(ex: HttpExchange, q: LinkedHashMap<String, String>, host: String) {
        val mac = Regex("(?:^|;\\s*)mac=([^;]*)").find(ex.requestHeaders.getFirst("Cookie") ?: "")
            ?.groupValues?.get(1)?.let { URLDecoder.decode(it, "UTF-8") }?.uppercase() ?: ""
        val type = q["type"]; val action = q["action"]
        if (action == "handshake") {
            val t = UUID.randomUUID().toString().replace("-", "").uppercase()
            tokens[t] = mac
            return sendJson(ex, mapOf("js" to mapOf("token" to t), "" to mapOf("token" to t)))
        }
        val token = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.trim() ?: ""
        // A real portal answers a token it did not issue, or a MAC it does not list, with this text.
        if (tokens[token] != mac || mac !in macs) return send(ex, 200, "text/plain", "Authorization failed.".toByteArray())
        val host2 = "http://$host"
        val js: Any? = when ("$type/$action") {
            "stb/get_profile" -> mapOf("id" to mac.hashCode(), "mac" to mac, "status" to 0, "name" to "stand-in")
            "itv/get_genres" -> listOf(mapOf("id" to "*", "title" to "All")) +
                cats.filter { it.first == "live" }.map { mapOf("id" to it.second, "title" to it.third) }
            "itv/get_all_channels" -> mapOf("data" to channels.map(::stalkerCh))
            "itv/get_ordered_list" -> page(channels.filter { q["genre"].let { g -> g == null || g == "*" || g == it.cat } }.map(::stalkerCh),
                q["p"]?.toIntOrNull() ?: 1, settings.getValue("stalker_page_size"))
            "itv/create_link" -> Regex("/ch/(\\d+)").find(q["cmd"] ?: "")?.groupValues?.get(1)
                ?.takeIf { id -> channels.any { it.id == id } }
                ?.let { mapOf("id" to it, "cmd" to "ffrt $host2/live/stalker/$token/$it.ts") }
            "itv/get_short_epg" -> channels.firstOrNull { it.id == q["ch_id"] }?.let { ch ->
                window(ch).filter { it.end > now() }.take(q["size"]?.toIntOrNull() ?: 10).map(::stalkerProg) } ?: emptyList<Any>()
            "epg/get_short_epg" -> mapOf("data" to (channels.firstOrNull { it.id == q["ch_id"] }?.let { ch ->
                window(ch).filter { it.end > now() }.take(q["size"]?.toIntOrNull() ?: 10).map(::stalkerProg) } ?: emptyList<Any>()))
            "itv/get_epg_info" -> {
                val until = now() + (q["period"]?.toLongOrNull() ?: 3) * 3600
                mapOf("data" to channels.associate { ch -> ch.id to progs(ch, now() - 3600, until).map(::stalkerProg) })
                    .also { return sendJson(ex, mapOf("js" to it, "" to it)) }
            }
            "epg/get_data_table" -> {
                val ch = channels.firstOrNull { it.id == Regex("/ch/(\\d+)").find(q["cmd"] ?: "")?.groupValues?.get(1) }
                val day = SimpleDateFormat("yyyy-MM-dd", Locale.US)
                val from = q["from"]?.let { day.parse(it)?.time?.div(1000) } ?: now()
                val to = q["to"]?.let { day.parse(it)?.time?.div(1000) } ?: (from + 86_400)
                mapOf("data" to (ch?.let { window(it).filter { p -> p.start in from until to }.map(::stalkerProg) } ?: emptyList<Any>()))
            }
            "epg/get_simple_data_table" -> {
                val ch = channels.firstOrNull { it.id == q["ch_id"] }
                val from = q["date"]?.let { SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(it)?.time?.div(1000) } ?: now()
                page(ch?.let { window(it).filter { p -> p.start in from until from + 86_400 }.map(::stalkerProg) } ?: emptyList(),
                    q["p"]?.toIntOrNull() ?: 1, 10)
            }
            "vod/get_categories" -> listOf(mapOf("id" to "*", "title" to "All")) +
                cats.filter { it.first != "live" }.map { mapOf("id" to it.second, "title" to it.third) }
            "vod/get_ordered_list" -> vodList(q).also { return sendJson(ex, mapOf("js" to it, "" to it)) }
            "vod/create_link" -> Regex("/media/file_(\\d+)").find(q["cmd"] ?: "")?.groupValues?.get(1)?.let { id ->
                movies.firstOrNull { it.id == id }?.let { mapOf("id" to id, "cmd" to "ffmpeg $host2/movie/stalker/$token/$id.${it.ext}") }
                    ?: eps.firstOrNull { it.id == id }?.let { mapOf("id" to id, "cmd" to "ffmpeg $host2/series/stalker/$token/$id.${it.ext}") } }
            "tv_archive/get_link" -> progById((q["cmd"] ?: "").substringAfter("/media/").trim())?.takeIf(::archived)
                ?.let { mapOf("cmd" to "auto $host2/timeshift/stalker/$token/${it.id}.ts") }
                .let { return sendJson(ex, mapOf("js" to (it ?: false), "" to (it ?: false))) }
            else -> false
        }
        sendJson(ex, mapOf("js" to (js ?: false)))
    }

    private fun vodRow(m: Movie) = mapOf("id" to m.id, "" to m.id, "name" to m.name, "category_id" to m.cat,
        "genres_str" to catName("movie", m.cat), "year" to m.year, "rating_imdb" to m.rating, "added" to m.added,
        "description" to m.plot, "director" to m.director, "actors" to m.actors, "time" to m.dur,
        "screenshot_uri" to "", "is_series" to 0, "cmd" to "/media/file_${m.id}.mpg")

    private fun vodRow(s: Series) = mapOf("id" to s.id, "" to s.id, "name" to s.name, "category_id" to s.cat,
        "genres_str" to catName("series", s.cat), "year" to s.year, "rating_imdb" to s.rating, "added" to s.added,
        "description" to s.plot, "screenshot_uri" to s.cover, "is_series" to 1, "cmd" to "")

    /** vod get_ordered_list: the catalogue (category, search, sort, paging) or, with movie_id, a
     *  title's seasons, a season's episodes or an episode's files. When the request has no `p`, the
     *  page number follows the last parameter's value directly, as the app's walker sends it. */
    private fun vodList(q: LinkedHashMap<String, String>): Map<String, Any> {
        if (q["p"] == null) q.keys.lastOrNull { it != "JsHttpRequest" }?.let { k ->
            val v = q.getValue(k)
            (v.length - 1 downTo 1).firstOrNull { v.substring(0, it) in knownIds && v.substring(it).toIntOrNull() != null }
                ?.let { q[k] = v.substring(0, it); q["p"] = v.substring(it) }
        }
        val p = q["p"]?.toIntOrNull() ?: 1
        val per = settings.getValue("vod_page_size")
        val mid = q["movie_id"]?.takeIf { it.isNotEmpty() && it != "0" }
        if (mid != null) {
            val sid = q["season_id"]?.takeIf { it.isNotEmpty() && it != "0" }
            val eid = q["episode_id"]?.takeIf { it.isNotEmpty() && it != "0" }
            val rows: List<Any> = movies.firstOrNull { it.id == mid }?.let { listOf(vodRow(it)) } ?: when {
                eid != null -> eps.filter { it.id == eid && it.series == mid }.map {
                    mapOf("id" to "${it.id}:file", "" to "${it.id}:file", "name" to it.title, "is_file" to 1,
                        "cmd" to "/media/file_${it.id}.mpg") }
                sid != null -> eps.filter { "${it.series}:${it.season}" == sid }.map {
                    mapOf("id" to it.id, "" to it.id, "name" to it.title, "is_episode" to 1, "series_number" to it.num, "cmd" to "") }
                else -> eps.filter { it.series == mid }.groupBy { it.season }.map { (n, list) ->
                    mapOf("id" to "$mid:$n", "" to "$mid:$n", "name" to "Season $n", "is_season" to 1,
                        "series" to list.map { it.num }, "cmd" to "") }
            }
            return page(rows, p, per)
        }
        val cat = q["category"]?.takeIf { it.isNotEmpty() && it != "*" }
        val search = q["search"].orEmpty()
        val all = (movies.map { Triple(it.name, it.cat, it) } + series.map { Triple(it.name, it.cat, it) })
            .filter { cat == null || it.second == cat }.filter { search.isBlank() || it.first.contains(search, true) }
        fun added(o: Any) = if (o is Movie) o.added else (o as Series).added
        fun rating(o: Any) = (if (o is Movie) o.rating else (o as Series).rating).toDoubleOrNull() ?: 0.0
        val sorted = when (q["sortby"]) {
            "name" -> all.sortedBy { it.first.lowercase() }
            "rating", "top" -> all.sortedByDescending { rating(it.third) }
            else -> all.sortedByDescending { added(it.third) }
        }
        return page(sorted.map { val o = it.third; if (o is Movie) vodRow(o) else vodRow(o as Series) }, p, per)
    }

    // ---- stream files ----
    private fun stream(ex: HttpExchange, seg: List<String>) {
        val ok = users[seg[1]] == seg[2] || (seg[1] == "stalker" && tokens[seg[2]]?.let { it in macs } == true)
        if (!ok) return send(ex, 401, "text/plain", ByteArray(0))
        val id = seg.last().substringBefore('.')
        val found = when (seg[0]) {
            "live" -> channels.any { it.id == id }
            "movie" -> movies.any { it.id == id }
            "series" -> eps.any { it.id == id }
            else -> if (seg[1] == "stalker") progById(id)?.let(::archived) == true
                else channels.any { it.id == id && it.archiveDays > 0 }
        }
        if (!found) return send(ex, 404, "text/plain", ByteArray(0))
        send(ex, 200, "video/mp2t", if (ex.requestMethod == "HEAD") ByteArray(0) else media)
    }

    companion object {
        /** Starts the stand-in on 127.0.0.1:[port] (0 picks a free port) over [data]. */
        fun start(port: Int, data: File = File("stubs/provider/data")): HttpServer = ProviderServer(data).start(port)

        @JvmStatic fun main(args: Array<String>) {
            val srv = start(args.getOrNull(0)?.toInt() ?: 8080, File(args.getOrNull(1) ?: "stubs/provider/data"))
            println("Provider stand-in on http://127.0.0.1:${srv.address.port}  (Xtream user alice / secret; " +
                "Stalker MAC 00:1A:79:00:00:01)")
        }
    }
}
