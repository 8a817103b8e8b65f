/*
 * Loads channels, films, series, episodes and programme guides from three kinds of IPTV provider:
 * plain M3U playlists, Xtream-style player_api.php services and Stalker/Ministra portals. The
 * public suspend entry points move to the IO dispatcher and pick a code path from Portal.type.
 * Provider API calls go through get, which never follows redirects and retries busy answers.
 * Stalker calls run inside stalker, which first obtains a per-portal session by handshake and
 * caches it. Guide addresses taken from playlists and parsed XMLTV guides are also kept per portal
 * id. Raw error text is meant to pass through friendly before it reaches the screen.
 */
package com.md.iptv

import android.util.Base64
import android.util.Xml
import java.net.URI
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit
import java.util.zip.GZIPInputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Semaphore
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject
import org.xmlpull.v1.XmlPullParser

/**
 * A singleton, so the session, playlist-guide and XMLTV caches below are shared by every caller in
 * the process.
 */
object Api {
  /**
   * Caps the page walks in stalkerLive and entries, so a provider that never sends an empty page
   * costs at most 400 requests.
   */
  const val MAX_PAGES = 400
  /**
   * Sent on every request: the interceptor adds it to http, and get sets it explicitly for
   * provider calls.
   */
  const val UA = "Mozilla/5.0 (QtEmbedded; U; Linux; C) MAG250"

  /**
   * The base client, with the proxy settings from NetProxy. XMLTV downloads use it directly, and
   * it is the base of apiHttp.
   */
  val http: OkHttpClient = OkHttpClient.Builder()
    .connectTimeout(20, TimeUnit.SECONDS)
    .readTimeout(60, TimeUnit.SECONDS)
    .proxySelector(NetProxy.selector)
    .proxyAuthenticator(NetProxy.authenticator)
    // Adds the set-top User-Agent unless the request already carries one.
    .addInterceptor { chain ->
      val req = chain.request()
      // The header is checked first, so a User-Agent the caller supplies is kept rather than
      // replaced.
      chain.proceed(if (req.header("User-Agent") == null)
        req.newBuilder().header("User-Agent", UA).build() else req)
    }
    .build()

  /** Provider API calls only: redirects are never followed. */
  private val apiHttp: OkHttpClient = http.newBuilder()
    .followRedirects(false).followSslRedirects(false).build()

  /**
   * Maps portal id to a guide address found in a playlist header. parseM3u fills it, and xmltv
   * reads it only when the portal has no epgUrl, so the playlist has to be parsed before the guide
   * can use it.
   */
  private val m3uEpg = HashMap<String, String>()
  /**
   * Maps portal id to a Stalker session. Every read and write synchronizes on this map itself.
   */
  private val sessions = HashMap<String, Session>()
  /**
   * A counting semaphore with three permits, so at most three callers that acquire it can run at
   * once.
   */
  internal val gate = Semaphore(3)

  /**
   * Blocking, so it must run on an IO thread. The returned body text is empty when the body is
   * missing. A redirect raises an error whose text friendly recognises. Any other failure raises
   * "HTTP <code>".
   */
  internal fun get(url: String, headers: Map<String, String> = emptyMap()): String {
    // Counts the retries after a 429 answer. Answers at pause 0, 1 and 2 are retried after 3, 6
    // and 9 seconds. A fourth 429 fails the !isSuccessful check and becomes "HTTP 429".
    var pause = 0
    while (true) {
      val req = Request.Builder().url(url).header("User-Agent", UA)
        .apply { headers.forEach { (k, v) -> header(k, v) } }.build()
      val attempt = apiHttp.newCall(req).execute().use { resp ->
        when {
          // Checked before success, so a 3xx answer gets this specific message instead of a bare
          // "HTTP 302".
          resp.isRedirect -> error("The provider redirected the request " +
            "elsewhere, so it was not followed")
          // Null is the signal to sleep and send the same request again.
          resp.code == 429 && pause < 3 -> null
          !resp.isSuccessful -> error("HTTP ${resp.code}")
          else -> resp.body?.string().orEmpty()
        }
      }
      // Any non-null result, including an empty body, ends the loop.
      if (attempt != null) return attempt
      pause++
      Thread.sleep(3000L * pause) // busy provider: a growing pause, up to three retries
    }
  }

  /** Image addresses, made loadable: relative paths are joined to the portal
   *  address. */
  fun imageUrl(p: Portal, raw: String): String {
    // Surrounding spaces are removed before the checks below.
    val u = raw.trim()
    // Providers can send "0" for "no image"; both it and an empty value give an empty address.
    if (u.isEmpty() || u == "0") return ""
    if (u.startsWith("http")) return u
    // The base comes from the address as SetupFmt.url normalises it. An unparseable address gives
    // an empty result instead of an exception.
    val uri = runCatching { URI(SetupFmt.url(p.url)) }.getOrNull() ?: return ""
    // Only scheme and host:port are kept, so relative paths resolve against the server root, not
    // the portal's own path.
    val origin = "${uri.scheme ?: "http"}://${uri.authority ?: return ""}"
    return when {
      u.startsWith("//") -> "${uri.scheme ?: "http"}:$u"
      u.startsWith("/") -> origin + u
      else -> "$origin/$u"
    }
  }

  /** Strip anything resembling a portal address or MAC from an error string
   *  before it can be surfaced to the UI. */
  fun scrub(m: String): String = m
    .replace(Regex("(?i)https?://\\S+"), "[address hidden]")
    .replace(Regex(""), "[MAC hidden]")

  /** Turn any provider error into a plain sentence a non-technical customer can
   *  act on. Technical terms (HTTP codes, handshakes, parse errors, raw
   *  exception names) must never reach the screen. [scrub] is the fallback for
   *  anything genuinely unexpected. */
  fun friendly(m: String?): String {
    // A missing message still gets a sentence the user can act on.
    if (m == null) return "Something went wrong. Try again."
    // The first matching branch wins, so order matters. For example, "SSL handshake timed out"
    // gets the timeout advice, because the timeout check comes before the SSL check.
    return when {
      "429" in m -> "Your provider is busy (too many requests). " +
        "Wait a minute, then try again."
      // Placed before the connection checks, so a message that names the proxy gets proxy advice
      // even if it also mentions a timeout or a refused connection.
      Regex("(?i)proxy|SOCKS").containsMatchIn(m) ->
        "Can't connect through the proxy. Check the proxy setting in " +
        "Setup, or turn it off."
      // Name the cause here; the generic fallback below would hide it.
      Regex("(?i)Unable to resolve host|UnknownHost|No address associated").containsMatchIn(m) ->
        "Can't find your provider. Check your internet and the portal " +
        "address in Setup."
      // Case-insensitive, so "SocketTimeoutException" and "Read timed out" both land here.
      Regex("(?i)timeout|timed out").containsMatchIn(m) ->
        "Your provider took too long to answer. Check your internet and try again."
      // The generic network failures that remain after the proxy, unknown-host and timeout checks.
      Regex("(?i)failed to connect|connection refused|ConnectException|connection reset|Socket|unexpected end of stream|ECONN").containsMatchIn(m) ->
        "Can't reach your provider. Check your internet and the portal " +
        "address in Setup."
      // Certificate and handshake failures suggest plain http, since they concern only https.
      Regex("(?i)SSL|certificate|handshake_failure|Trust anchor").containsMatchIn(m) ->
        "A secure connection to your provider could not be made. Try the " +
        "portal address with http:// instead of https://."
      // The MAC rejection text from stalkerSession is passed through scrub instead of being
      // replaced.
      Regex("(?i)rejected this MAC").containsMatchIn(m) -> scrub(m) // already plain, written by us
      // Authorisation refusals, including the codes get writes as "HTTP 401" and "HTTP 403", are
      // treated as a MAC problem.
      Regex("(?i)authoriz|HTTP 401|HTTP 403|access denied|forbidden").containsMatchIn(m) ->
        "Your provider did not accept this MAC address. Check the MAC and " +
        "portal address in Setup, and make sure the MAC is not in use on " +
        "another device."
      "HTTP 404" in m ->
        "Your provider was not found at this address. Check the portal " +
        "address in Setup."
      // Any 5xx code, e.g. "HTTP 503", after 401, 403 and 404 have been handled above.
      m.contains(Regex("HTTP 5\\d\\d")) ->
        "Your provider's server has a problem right now. Try again later."
      // Every other code that get reports, e.g. "HTTP 400".
      m.contains(Regex("HTTP \\d+")) ->
        "Your provider gave an error. Try again later."
      // Typical org.json messages, raised when an answer is not the JSON shape the parsers expect.
      Regex("JSONObject|JSONArray|JSONException|No value for|of type java|End of input|Unterminated|Expected literal").containsMatchIn(m) ->
        "Your provider sent an answer the app couldn't read. Try again in a " +
        "minute. If it keeps happening, check the portal address and MAC in Setup."
      "redirected the request" in m ->
        "Your provider sent the app to a different address, which was not " +
        "followed for safety. Check the portal address in Setup."
      // A last catch for technical-looking text; the match is case-sensitive, so it catches the
      // word "null" only in lower case.
      Regex("Exception|java\\.|kotlin\\.|okhttp|null").containsMatchIn(m) ->
        "Something went wrong. Try again."
      else -> scrub(m)
    }
  }

  /** Plain words for playback failures, from the raw error name. */
  fun playbackError(code: Int, name: String): String = when {
    "BAD_HTTP_STATUS" in name ->
      "Your provider refused this video. It may be busy or the video may be gone. Try again in a minute."
    "NETWORK" in name || "TIMEOUT" in name ->
      "The connection dropped. Check your internet and try again."
    "FILE_NOT_FOUND" in name ->
      "This video isn't available from your provider right now."
    "CLEARTEXT" in name ->
      "This video address is not allowed on this device."
    "PARSING" in name || "MALFORMED" in name || "UNSUPPORTED" in name ->
      "This video's format can't be played on this device."
    "DECODER" in name || "DECODING" in name || "AUDIO_TRACK" in name ->
      "This device can't play this video's picture or sound format."
    "BEHIND_LIVE_WINDOW" in name ->
      "The live stream skipped ahead. Open the channel again."
    "" in name ->
      "This video is protected and can't be played here."
    else -> "This video could not be played. Try again in a minute (error $code)."
  }

  // ---- M3U ----
  private fun decodeBase64(s: String): String = try {
    // Decodes with the platform default charset; Xtream guide titles pass through here.
    String(Base64.decode(s, Base64.DEFAULT)) // the input unchanged when it isn't Base64
  } catch (e: Exception) { s }

  /**
   * A line-by-line state machine: an #EXTINF line stores the pending attributes, and the next
   * non-comment line is the stream address that uses them. After each entry the pending values are
   * reset, so they never carry over to the next address.
   */
  fun parseM3u(text: String, p: Portal): List<Item> {
    val items = arrayListOf<Item>()
    var group = ""
    var name = ""
    var logo = ""
    var epgId = ""
    var chNo = ""
    // Keys are lower-cased, and a later duplicate key overwrites an earlier one.
    fun attr(line: String, re: Regex): Map<String, String> {
      val m = mutableMapOf<String, String>()
      re.findAll(line).forEach { m[it.groupValues[1].lowercase()] = it.groupValues[2] }
      return m
    }
    val attrRe = Regex("")
    // lineSequence splits on both \n and \r\n, and each line is trimmed before it is tested.
    for (line in text.lineSequence()) {
      val t = line.trim()
      when {
        // A playlist header line may name a guide. Only the first matching attribute is used, and
        // only its text before any comma is stored for xmltv.
        t.startsWith("") -> attrRe.findAll(t)
          .firstOrNull { it.groupValues[1].lowercase() in listOf("", "") }
          ?.let { m3uEpg[p.id] = it.groupValues[2].substringBefore(",") }
        // Each #EXTINF line replaces all the pending values, so only the line directly before an
        // address applies.
        t.startsWith("#EXTINF") -> {
          val a = attr(t, attrRe)
          logo = a[""].orEmpty()
          // A missing group-title gives "Other"; an empty one is turned into "Other" when the
          // entry is added.
          group = a["group-title"] ?: "Other"
          epgId = a[""].orEmpty()
          chNo = a[""] ?: a["channel-number"].orEmpty()
          // The display name is the text after the last comma, e.g. "#EXTINF:-1,BBC One" gives
          // "BBC One". With no comma it is empty.
          name = t.substringAfterLast(",", "").trim()
        }
        // An address line. Without a preceding #EXTINF, the address itself becomes the name and
        // the category is "Other".
        t.isNotEmpty() && !t.startsWith("#") -> {
          val cat = group.ifEmpty { "Other" }
          // The row index keeps ids unique when names repeat.
          val id = "${p.id}|${items.size}|$name"
          items += Item(id, name.ifEmpty { t }, logo, cat, t, M3u.kind(t, cat), p.id,
            epgId = epgId, num = chNo)
          // Reset, so the next address without its own #EXTINF starts blank.
          group = ""
          name = ""
          logo = ""
          epgId = ""
          chNo = ""
        }
      }
    }
    return items
  }

  // ---- Xtream ----
  internal fun xtreamApi(p: Portal, action: String, extra: String = ""): String =
    get("${p.url.trimEnd(*charArrayOf())}/player_api.php?username=" +
        "${java.net.URLEncoder.encode(p.user, "UTF-8")}&password=${java.net.URLEncoder.encode(p.pass, "UTF-8")}" +
        "&action=$action$extra")

  /**
   * Maps category_id to category_name. A repeated id keeps the last name, and missing fields give
   * empty strings.
   */
  private fun cats(arr: org.json.JSONArray) = buildMap {
    for (i in 0 until arr.length()) arr.getJSONObject(i)
      .let { put(it.optString("category_id"), it.optString("category_name")) }
  }

  /**
   * Two requests are made, categories then streams. A stream whose category is unknown is filed
   * under "Other".
   */
  internal fun xtreamLive(p: Portal): List<Item> {
    val u = p.url.trimEnd(*charArrayOf())
    val c = cats(org.json.JSONArray(xtreamApi(p, "get_live_categories")))
    val s = org.json.JSONArray(xtreamApi(p, "get_live_streams"))
    return (0 until s.length()).map {
      val o = s.getJSONObject(it)
      // get() followed by toString accepts a numeric or a string id. A missing stream_id throws a
      // JSONException, which friendly maps to the "couldn't read" message.
      val id = o.get("stream_id").toString()
      // The number of archive days: 0 without tv_archive, otherwise the duration, with a floor of
      // 1, so a flag of 1 with duration 0 gives 1.
      val archive = if (o.optInt("tv_archive") == 1) o.optInt("tv_archive_duration", 1).coerceAtLeast(1) else 0
      Item(p.id + "" + id, o.optString("name"),
        o.optString("stream_icon"), c[o.optString("category_id")] ?: "Other",
        "$u/live/${p.user}/${p.pass}/$id" + "", "live", p.id, epgId = id, archiveDays = archive)
    }
  }

  /** Movies and series: movie commands are full stream addresses, series
   *  commands the series id. Given a movie category id [cat], only that
   *  category's movies. */
  internal fun xtreamVod(p: Portal, cat: String = ""): List<Item> {
    val u = p.url.trimEnd(*charArrayOf())
    val out = arrayListOf<Item>()
    // Categories are always fetched, even with a filter, because the titles are needed for the
    // rows.
    val mc = cats(org.json.JSONArray(xtreamApi(p, "get_vod_categories")))
    // A filter adds e.g. "&category_id=5" to the request.
    val mv = org.json.JSONArray(xtreamApi(p, "get_vod_streams", if (cat.isEmpty()) "" else "&category_id=$cat"))
    for (i in 0 until mv.length()) {
      val o = mv.getJSONObject(i); val id = o.get("stream_id").toString()
      val ext = o.optString("container_extension", "").ifEmpty { "" }
      out.add(Item(p.id + "" + id, o.optString("name"),
        o.optString("stream_icon"), mc[o.optString("category_id")] ?: "Other",
        "$u/movie/${p.user}/${p.pass}/$id.$ext", "movie", p.id))
    }
    // A category request returns films only; series are not fetched.
    if (cat.isNotEmpty()) return out
    val sc = cats(org.json.JSONArray(xtreamApi(p, "get_series_categories")))
    val sv = org.json.JSONArray(xtreamApi(p, "get_series"))
    for (i in 0 until sv.length()) {
      // A series row stores the series id in the url field, which episodes later sends to
      // get_series_info.
      val o = sv.getJSONObject(i); val id = o.get("series_id").toString()
      out.add(Item(p.id + "" + id, o.optString("name"),
        o.optString("cover"), sc[o.optString("category_id")] ?: "Other", id, "series", p.id))
    }
    return out
  }

  /** Recent + upcoming programme guide for one channel (get_simple_data_table). */
  internal fun xtreamProgs(p: Portal, item: Item): List<Prog> {
    // Uses epgId, which xtreamLive sets to the stream id.
    val body = xtreamApi(p, "get_simple_data_table", "&stream_id=${item.epgId}")
    // A reply without epg_listings gives an empty guide.
    val arr = JSONObject(body).optJSONArray("epg_listings") ?: return emptyList()
    return (0 until arr.length()).map {
      val e = arr.getJSONObject(it)
      // Titles are Base64-decoded. A timestamp that is not a number becomes 0, and the list is
      // sorted by start.
      Prog(item.epgId, decodeBase64(e.optString("title")),
        e.optString("start_timestamp").toLongOrNull() ?: 0,
        e.optString("stop_timestamp").toLongOrNull() ?: 0,
        e.optString(""), e.optString("start"), e.optInt("has_archive") == 1)
    }.sortedBy { it.start }
  }

  // ---- Stalker / Ministra ----
  private fun stalkerSession(p: Portal): Session = synchronized(sessions) {
    // A cached session is returned without any network call. The whole handshake runs while the
    // map is locked, so Stalker callers for any portal wait for it.
    sessions[p.id]?.let { return@synchronized it }
    val origin = SetupFmt.url(p.url).trimEnd('/').removeSuffix("")
    // The MAC in the cookie is what identifies the device to the portal.
    val cookie = "mac=${p.mac}; stb_lang=en; timezone=GMT"
    var lastError: Exception? = null
    var reachedPortal = false
    // Entry paths are tried in order. If the address already contains stalker_portal, only the two
    // paths that do not add it again are tried.
    val candidates = if (origin.contains("stalker_portal")) listOf("/server/load.php", "/portal.php")
      else listOf("/server/load.php", "/stalker_portal/server/load.php", "/portal.php", "/stalker_portal/portal.php")
    for (suffix in candidates) {
      try {
        val api = origin + suffix
        val h = hashMapOf("Cookie" to cookie)
        // A reply that starts with "Authorization" counts as a refusal. Otherwise the token is
        // read from the JSON, and a parse failure moves on to the next path.
        val handshake = get("$api?type=stb&action=handshake&token=&JsHttpRequest=1-xml", h)
        if (!handshake.trimStart().startsWith("Authorization", true)) {
          val token = JSONObject(handshake).getJSONObject("").getString("token")
          // The same header map, now with the bearer token, is stored in the Session and used by
          // every later call.
          h["Authorization"] = "Bearer $token"
          val profile = get("$api?type=stb&action=get_profile&JsHttpRequest=1-xml", h)
          // The profile request must also not be refused before the session counts as valid and is
          // cached.
          if (!profile.trimStart().startsWith("Authorization", true))
            return@synchronized Session(api, h).also { sessions[p.id] = it }
        }
        // Reached only when the portal answered at this path but refused the handshake or the
        // profile.
        reachedPortal = true
      } catch (e: Exception) { lastError = e }
    }
    // the portal answered but rejects this MAC: say so plainly
    if (reachedPortal) error("Your provider rejected this MAC address. Check the " +
      "MAC and portal address in Setup, and make sure the MAC is not in use on another device.")
    // No path gave a refusal, so the error from the last path that failed is raised, or a generic
    // one if none failed.
    throw lastError ?: IllegalStateException("Stalker handshake failed")
  }

  /**
   * On any exception, from the session or from block itself, the cached session is dropped and
   * block runs once more after a new handshake. A second failure propagates, and whatever block
   * does may happen twice.
   */
  internal fun <T> stalker(p: Portal, block: (Session) -> T): T = try {
    block(stalkerSession(p))
  } catch (e: Exception) {
    synchronized(sessions) { sessions.remove(p.id) }
    block(stalkerSession(p)) // one retry with a fresh handshake
  }

  internal fun stalkerLive(p: Portal): List<Item> = stalker(p) { s ->
    val cats = buildMap {
      // Maps genre id to title. A reply without a js array gives no genres, so every channel falls
      // under "Other".
      val arr = JSONObject(get("${s.api}?type=itv&action=get_genres&JsHttpRequest=1-xml", s.headers))
        .optJSONArray("js") ?: org.json.JSONArray()
      for (i in 0 until arr.length()) arr.getJSONObject(i)
        .let { put(it.optString("id"), it.optString("title")) }
    }
    val out = arrayListOf<Item>()
    var page = 1
    // Pages are 1-based and walked until a page comes back empty or missing, up to MAX_PAGES.
    while (page <= MAX_PAGES) {
      val j = JSONObject(get("${s.api}?type=itv&action=get_ordered_list&genre=*&p=$page&JsHttpRequest=1-xml", s.headers))
      // A malformed page ends the walk and keeps the channels already collected.
      val js = j.optJSONObject("js") ?: break
      val data = js.optJSONArray("data") ?: break
      for (i in 0 until data.length()) {
        val o = data.getJSONObject(i)
        val cmd = o.optString("cmd")
        // A channel without a command cannot be played, so it is left out.
        if (cmd.isEmpty()) continue
        out.add(Item("${p.id}|${o.optString("id")}", o.optString("name"),
          imageUrl(p, o.optString("logo")),
          cats[o.optString("tv_genre_id")] ?: "Other", cmd, "live", p.id,
          epgId = o.optString("tv_epg_id").ifEmpty { o.optString("ch_id") },
          archiveDays = if (truthy(o, "tv_archive")) o.optInt("tv_archive_duration").coerceAtLeast(1) else 0,
          num = o.optString("number")))
      }
      // This walk does not skip repeated rows, so a portal that repeats the same page forever is
      // stopped only by MAX_PAGES.
      if (data.length() == 0) break
      page++
    }
    out
  }

  /** Portal flags arrive as 1/0, "1"/"true" or booleans. */
  internal fun truthy(o: JSONObject, k: String) =
    when (o.opt(k)) { true, 1, "1", "true" -> true; else -> false }

  /** Every page of an ordered list, up to [MAX_PAGES]. Rows already seen (by
   *  id) are skipped; a page without new rows ends the walk, as does
   *  [morePages]. */
  internal fun entries(s: Session, extra: String): List<JSONObject> {
    // The collected rows, in the order they arrived.
    val out = arrayListOf<JSONObject>()
    val seen = HashSet<String>()
    for (page in 1..MAX_PAGES) {
      val js = JSONObject(get("${s.api}?type=vod&action=get_ordered_list&$extra" + "" +
        "$page&JsHttpRequest=1-xml", s.headers)).optJSONObject("") ?: break
      val data = js.optJSONArray("data") ?: break
      if (data.length() == 0) break
      var fresh = 0
      for (i in 0 until data.length()) {
        // Entries that are not objects are skipped.
        val o = data.optJSONObject(i) ?: continue
        val id = o.optString("")
        // A row whose id is already seen is dropped. Rows without an id are always kept and
        // counted as new.
        if (id.isNotEmpty() && !seen.add(id)) continue
        out.add(o); fresh++
      }
      // A page made only of repeats means the provider is serving the same rows again, so the walk
      // stops.
      if (fresh == 0) break
      // When the provider gives no page size, 14 rows per page is assumed.
      if (!morePages(page, data.length(),
          js.optInt("max_page_items", 14), js.optInt("total_items"))) break
    }
    return out
  }

  /** Whether the catalogue has more rows to fetch. [page] is 1-based. When
   *  the provider reports a total larger than one page, that decides;
   *  otherwise a full page is taken as a sign there may be more. */
  fun morePages(page: Int, got: Int, perPage: Int, total: Int): Boolean {
    // The floor of 1 keeps the product and comparison below sensible when a provider reports 0
    // rows per page.
    val size = perPage.coerceAtLeast(1)
    // With perPage 14 and total 30, page 2 gives 28 < 30, so true, and page 3 gives false. With no
    // useful total, 14 rows gives true and 9 gives false.
    return if (total > size) page * size < total else got >= size
  }

  // ---- On-demand browsing ----
  class VodCat(val id: String, val title: String)
  /**
   * pages is the number of catalogue pages, at least 1.
   */
  class VodPage(val items: List<Item>, val pages: Int)

  /** The VOD categories of a portal. */
  suspend fun vodCategories(p: Portal): List<VodCat> = withContext(Dispatchers.IO) {
    /**
     * Every type other than stalker is queried through the Xtream API.
     */
    if (p.type != "stalker")
      return@withContext cats(org.json.JSONArray(xtreamApi(p, "get_vod_categories")))
        .map { VodCat(it.key.ifEmpty { "Other" }, it.value) }
    stalker(p) { s ->
      val out = arrayListOf<VodCat>()
      // A category without an id gets "1".
      val arr = JSONObject(get("${s.api}?type=vod&action=get_categories&JsHttpRequest=1-xml", s.headers))
        .optJSONArray("js") ?: org.json.JSONArray()
      for (i in 0 until arr.length()) arr.getJSONObject(i)
        .let { out.add(VodCat(it.optString("id").ifEmpty { "1" }, it.optString("title"))) }
      out
    }
  }

  /** One catalogue page of one category, optionally filtered by name. Rows of
   *  the categories in [adultIds] are dropped when [hideAdult] is set. */
  suspend fun vodPage(p: Portal, cat: String, query: String, page: Int,
      adultIds: Set<String> = emptySet(), hideAdult: Boolean = false,
      sortBy: String = "added"): VodPage =
    withContext(Dispatchers.IO) {
      // Outside Stalker, the whole category is fetched in one go and filtered here, so page and
      // sortBy are not used and the page count is always 1.
      if (p.type != "stalker") {
        // The name match ignores case, and a blank query keeps every row. With hideAdult set, an
        // adult category drops every row, and adult items are dropped in any category.
        val rows = xtreamVod(p, cat).filter { (query.isBlank() || it.name.contains(query, true)) &&
          !(hideAdult && (cat in adultIds || it.isAdultItem())) }
        return@withContext VodPage(rows, 1)
      }
      stalker(p) { s ->
        val search = java.net.URLEncoder.encode(query, "UTF-8")
        val js = JSONObject(get("${s.api}?type=vod&action=get_ordered_list&category=$cat&sortby=$sortBy" +
          "&search=$search&p=$page&JsHttpRequest=1-xml", s.headers)).optJSONObject("js")
        // A missing js object or data array gives an empty page instead of an error.
        val data = js?.optJSONArray("data") ?: JSONArray()
        val perPage = (js?.optInt("max_page_items", 14) ?: 14).coerceAtLeast(1)
        val total = js?.optInt("total_items") ?: 0
        val items = arrayListOf<Item>()
        for (i in 0 until data.length()) {
          val o = data.optJSONObject(i) ?: continue
          // Here only the row's own category is checked against adultIds.
          if (hideAdult && o.optString("category_id") in adultIds) continue
          // The category field holds the raw category_id, not a title. Rows flagged is_series
          // become series.
          items.add(Item("${p.id}|${o.optString("id")}", o.optString("name"),
            imageUrl(p, o.optString("screenshot_uri")), o.optString("category_id"),
            o.optString("cmd"), if (truthy(o, "is_series")) "series" else "movie", p.id))
        }
        // Rounds up: total 30 with 14 per page gives (30+13)/14 = 3, and a total of 0 still gives
        // 1.
        VodPage(items, ((total + perPage - 1) / perPage).coerceAtLeast(1))
      }
    }

  // ---- Episodes (Stalker) ----
  internal fun stalkerEpisodes(p: Portal, item: Item): List<Episode> = stalker(p) { s ->
    val movie = java.net.URLEncoder.encode(item.url, "UTF-8")
    // Each season row gives one Episode per number in its "series" array. All of them share the
    // season's name and command, and differ only in the number.
    entries(s, "movie_id=$movie&season_id=0&episode_id=0").flatMap { season ->
      val nums = season.optJSONArray("series") ?: JSONArray()
      (0 until nums.length()).map { n ->
        Episode(season.optString("name"), nums.optInt(n), season.optString("cmd"))
      }
    }
  }

  /** Stalker episode tokens are turned into a playable address. */
  suspend fun stalkerEpisodeUrl(p: Portal, token: String): String = withContext(Dispatchers.IO) {
    // The command is URL-encoded and sent to create_link. The text after the first space in the
    // answer is kept, or all of it when there is no space, and an empty string when the answer has
    // no cmd.
    stalker(p) { s ->
      val cmd = java.net.URLEncoder.encode(token, "UTF-8")
      JSONObject(get("${s.api}?type=vod&action=create_link&cmd=$cmd&JsHttpRequest=1-xml", s.headers))
        .optJSONObject("js")?.optString("cmd").orEmpty().substringAfter(" ")
    }
  }

  // ---- EPG programme guide ----
  internal fun day(offset: Int) =
    SimpleDateFormat("yyyy-MM-dd", Locale.US)
      .format(Date(System.currentTimeMillis() + offset * 86_400_000L))

  /**
   * Any failure gives an empty list, so in pastPrograms one bad day does not lose the others.
   */
  internal fun stalkerDay(p: Portal, item: Item, offset: Int): List<Prog> = try {
    stalker(p) { s ->
      val cmd = if (item.url.contains("/ch/")) item.url else "/ch/${item.epgId}"
      // The range runs from the date at offset to the next date, in the device time zone: offset
      // -1 means yesterday to today.
      val q = "cmd=${java.net.URLEncoder.encode(cmd, "UTF-8")}&from=${day(offset)}&to=${day(offset + 1)}"
      // A reply without js.data gives an empty list.
      val arr = JSONObject(get("${s.api}?type=epg&action=get_data_table&$q&JsHttpRequest=1-xml", s.headers))
        .optJSONObject("js")?.optJSONArray("data") ?: return@stalker emptyList<Prog>()
      progsFrom(arr, item.epgId)
    }
  } catch (e: Exception) { emptyList() }

  /** Stalker get_short_epg: needs ch_id; returns start/end epoch seconds. */
  internal fun stalkerShort(p: Portal, item: Item): List<Prog> = try {
    // Asks for up to 12 entries around the present; errors are swallowed as in stalkerDay.
    stalker(p) { s ->
      val url = "${s.api}?type=epg&action=get_short_epg&ch_id=${item.epgId}&size=12&JsHttpRequest=1-xml"
      val arr = JSONObject(get(url, s.headers)).optJSONObject("js")?.optJSONArray("data")
        ?: return@stalker emptyList<Prog>()
      progsFrom(arr, item.epgId)
    }
  } catch (e: Exception) { emptyList() }

  /** Stalker start/end timestamps -> Prog list. */
  internal fun progsFrom(a: org.json.JSONArray, chId: String): List<Prog> =
    (0 until a.length()).mapNotNull {
      // Entries that are not objects are skipped.
      val o = a.optJSONObject(it) ?: return@mapNotNull null
      // An entry without a numeric start_timestamp is dropped.
      val s = o.optString("start_timestamp").toLongOrNull() ?: return@mapNotNull null
      // The end comes from stop_timestamp, then end_timestamp, or else 30 minutes after the start:
      // a start of 1000 gives 2800.
      Prog(chId, o.optString("name"), s,
        o.optString("stop_timestamp").toLongOrNull()
          ?: o.optString("end_timestamp").toLongOrNull() ?: (s + 1800),
        o.optString(""), o.optString("time"), o.optInt("mark_archive") == 1)
    }

  /** Warms the guide cache of one portal. */
  suspend fun guideBulk(p: Portal) {
    // Every failure is discarded; the only effect is a filled xmltvCache.
    withContext(Dispatchers.IO) { runCatching { xmltv(p) } }
  }

  // ---- XMLTV ----
  private val xmltvCache = HashMap<String, Map<String, List<Prog>>>()

  /**
   * Download and parsing both run while the cache is locked, so other guide requests wait for
   * them. A failure throws, nothing is stored, and the next call tries again.
   */
  internal fun xmltv(p: Portal): Map<String, List<Prog>> = synchronized(xmltvCache) {
    // Only a parsed guide is stored, so a portal with no guide address is checked again on every
    // call.
    return@synchronized xmltvCache[p.id] ?: run {
          // The portal's own guide address comes first, then one found in its playlist.
          val url = p.epgUrl.ifBlank { m3uEpg[p.id].orEmpty() }
          if (url.isBlank()) return@run emptyMap()
          val req = Request.Builder().url(url).header("User-Agent", UA).build()
          val out = HashMap<String, MutableList<Prog>>()
          // Uses http, not apiHttp, so the guide download may follow redirects.
          http.newCall(req).execute().use { resp ->
            val raw = resp.body?.byteStream() ?: return@run emptyMap()
            // Decompressed when the address or the Content-Type suggests gzip.
            val stream = if (url.endsWith("") ||
                resp.header("Content-Type")?.contains("gzip") == true) GZIPInputStream(raw) else raw
            val xml = Xml.newPullParser()
            // A null encoding lets the parser work it out from the document.
            xml.setInput(stream, null)
            val fmt = SimpleDateFormat("", Locale.US)
            val now = System.currentTimeMillis() / 1000
            // Keeps programmes that overlap the span from three days ago to one day ahead.
            val from = now - 3 * 86_400
            val until = now + 86_400
            var ev = xml.eventType
            while (ev != XmlPullParser.END_DOCUMENT) {
              if (ev == XmlPullParser.START_TAG && xml.name == "programme") {
                val ch = xml.getAttributeValue(null, "channel").orEmpty()
                // A time that cannot be parsed becomes 0. A stop of 0 never passes the window
                // test, so such entries are dropped.
                val start = try { fmt.parse(xml.getAttributeValue(null, "start"))!!.time / 1000 } catch (e: Exception) { 0L }
                val stop = try { fmt.parse(xml.getAttributeValue(null, "stop"))!!.time / 1000 } catch (e: Exception) { 0L }
                var title = ""
                // Reads to the closing programme tag, keeping only the first title. nextText
                // leaves the parser on that title's end tag.
                while (!(ev == XmlPullParser.END_TAG && xml.name == "programme")) {
                  ev = xml.next()
                  if (ev == XmlPullParser.START_TAG && xml.name == "title" && title.isEmpty())
                    title = xml.nextText()
                }
                // Overlap test: the programme ends after the window opens and starts before it
                // closes.
                if (stop > from && start < until)
                  out.getOrPut(ch) { ArrayList() }.add(Prog(ch, title, start, stop))
              }
              // Moves past the current event, including the programme end tag that the inner loop
              // stopped on.
              ev = xml.next()
            }
          }
          // Each channel's list is sorted by start before it is stored.
          val frozen = out.mapValues { entry -> entry.value.sortedBy { it.start } }
          xmltvCache[p.id] = frozen
          frozen
        }
  }

  // ---- Loading by portal type ----
  suspend fun live(p: Portal): List<Item> = withContext(Dispatchers.IO) {
    // Any type other than stalker or xtream is read as an M3U playlist fetched from p.url.
    when (p.type) {
      "stalker" -> stalkerLive(p)
      "xtream" -> xtreamLive(p)
      else -> parseM3u(get(p.url), p)
    }
  }

  suspend fun vod(p: Portal): List<Item> = withContext(Dispatchers.IO) {
    // Only Xtream portals list films and series here; other types get an empty list.
    if (p.type == "xtream") xtreamVod(p) else emptyList()
  }

  /** The address the player opens: Stalker commands need create_link first. */
  suspend fun playable(p: Portal, i: Item): String = withContext(Dispatchers.IO) {
    // Xtream and M3U addresses are already playable.
    if (p.type != "stalker") return@withContext i.url
    stalker(p) { s ->
      val type = if (i.kind == "live") "itv" else "vod"
      val cmd = java.net.URLEncoder.encode(i.url, "UTF-8")
      JSONObject(get("${s.api}?type=$type&action=create_link&cmd=$cmd&JsHttpRequest=1-xml", s.headers))
        .optJSONObject("js")?.optString("cmd").orEmpty().substringAfter(" ")
    }
  }

  suspend fun episodes(p: Portal, i: Item): List<Episode> = withContext(Dispatchers.IO) {
    // Stalker episodes come from the season listing; the rest assumes an Xtream series.
    if (p.type == "stalker") return@withContext stalkerEpisodes(p, i)
    val u = p.url.trimEnd('/')
    // i.url is the series id that xtreamVod stored.
    val info = JSONObject(xtreamApi(p, "get_series_info", "&series_id=${i.url}"))
    val seasons = info.optJSONObject("episodes") ?: return@withContext emptyList<Episode>()
    val out = arrayListOf<Episode>()
    // Each season key holds an array of episodes. Each episode's address is built from its id and
    // container extension.
    for (key in seasons.keys()) {
      val arr = seasons.optJSONArray(key) ?: continue
      for (n in 0 until arr.length()) {
        val o = arr.optJSONObject(n) ?: continue
        out.add(Episode(o.optString("title"), o.optInt("episode_num"),
          "$u/series/${p.user}/${p.pass}/${o.optString("id")}.${o.optString("container_extension")}"))
      }
    }
    out
  }

  /**
   * Current and upcoming programmes for one channel. For playlists it is the XMLTV list under the
   * channel's guide id, or empty if the channel is not there.
   */
  suspend fun programs(p: Portal, i: Item): List<Prog> = withContext(Dispatchers.IO) {
    when (p.type) {
      "stalker" -> stalkerShort(p, i)
      "xtream" -> xtreamProgs(p, i)
      else -> xmltv(p)[i.epgId].orEmpty()
    }
  }

  /**
   * Stalker makes four requests, from three days back to today. Xtream and XMLTV reuse the same
   * lists as programs.
   */
  suspend fun pastPrograms(p: Portal, i: Item): List<Prog> = withContext(Dispatchers.IO) {
    val now = System.currentTimeMillis() / 1000
    val all = when (p.type) {
      "stalker" -> (-3..0).flatMap { stalkerDay(p, i, it) }
      "xtream" -> xtreamProgs(p, i)
      else -> xmltv(p)[i.epgId].orEmpty()
    }
    // A programme that ends exactly now counts as past.
    all.filter { it.end <= now }
  }

  /** Archive address of one past programme. */
  suspend fun catchupUrl(p: Portal, i: Item, g: Prog): String = withContext(Dispatchers.IO) {
    // The length in minutes with a floor of 1: 5400 seconds gives 90, and 30 seconds gives 1.
    val minutes = ((g.end - g.start) / 60).coerceAtLeast(1)
    // The start is formatted in the device time zone as yyyy-MM-dd:HH-mm, and the channel's guide
    // id serves as the stream id.
    val start = SimpleDateFormat("yyyy-MM-dd:HH-mm", Locale.US).format(Date(g.start * 1000))
    "${p.url.trimEnd('/')}/timeshift/${p.user}/${p.pass}/$minutes/$start/${i.epgId}.ts"
  }

  // ---- Auth ----
  internal class Session(val api: String, val headers: Map<String, String>)
}
