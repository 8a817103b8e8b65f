package com.md.iptv

import android.content.Context
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import org.json.JSONException

/** App-wide state and business logic. */
class AppState(private val ctx: Context) {
    val isTv = isTvDevice(ctx)

    /**
     * Loaded once from storage when the state is created; later changes go through savePortals,
     * which persists them as well.
     */
    var portals by mutableStateOf(Store.portals(ctx))
    var live by mutableStateOf<List<Item>>(emptyList())
    var vod by mutableStateOf<List<Item>>(emptyList())
    var favs by mutableStateOf(Store.favorites(ctx))

    var loading by mutableStateOf(false)
    var error by mutableStateOf<String?>(null)

    /** Layout mode (see layoutIsTv). When unset, falls back to the older
     *  binary "tv_mode" setting. */
    var layout by mutableStateOf(Store.str(ctx, "layout", "").ifBlank {
        // A blank or missing "layout" setting becomes "tv" when the legacy "tv_mode" is "1", and
        // "auto" for any other value, including an unset one.
        if (Store.str(ctx, "tv_mode", "") == "1") "tv" else "auto"
    })
    /**
     * Stored as "1"/"0": casting defaults to off when unset, while previews below default to on.
     */
    var casting by mutableStateOf(Store.str(ctx, "casting", "0") == "1")
    var previews by mutableStateOf(Store.str(ctx, "previews", "1") == "1")
    /**
     * Recomputed on every read, so changing layout through chooseLayout takes effect immediately.
     */
    val tvMode: Boolean get() = layoutIsTv(layout, isTv)

    /**
     * Each chooser updates the observable value first and then persists it, so the UI reacts
     * without waiting on storage.
     */
    fun chooseLayout(v: String) { layout = v; Store.putStr(ctx, "layout", v) }
    fun chooseCasting(v: Boolean) { casting = v; Store.putStr(ctx, "casting", if (v) "1" else "0") }
    fun choosePreviews(v: Boolean) { previews = v; Store.putStr(ctx, "previews", if (v) "1" else "0") }

    /**
     * A plain field rather than snapshot state, so changing it does not trigger recomposition.
     */
    var homeIndex = 0

    /** View state kept across navigation: a LazyListState per screen scope and
     *  the last focused row's key per scope. */
    private val listStates = HashMap<String, LazyListState>()
    /**
     * getOrPut hands back the same LazyListState for a key on later calls, which keeps a screen's
     * scroll position when it is shown again.
     */
    fun listState(k: String) = listStates.getOrPut(k) { LazyListState() }
    /**
     * lastKey and restore are plain collections, so updating them does not trigger recomposition.
     */
    val lastKey = HashMap<String, String>()
    val restore = HashSet<String>()
    /** Whether the row with [key] should take focus: only for scopes being restored,
     *  matching the remembered key, or the first row when none is remembered. */
    fun wantFocus(scope: String, key: String, isFirst: Boolean) = when {
        // For example, with scope in restore and lastKey "a", row "a" is true and row "b" is
        // false; with no remembered key, only the first row is true.
        scope !in restore -> false
        else -> lastKey[scope]?.let { key == it } ?: isFirst
    }

    /** Per-scope selected category and filter text for the TV layout. */
    val tvGroup = mutableStateMapOf<String, String>()
    val tvQuery = mutableStateMapOf<String, String>()

    /**
     * Not observable state: readers see whatever was last assigned.
     */
    var playlist: List<Item> = emptyList()
    val vodUi = VodHolder()

    /** One-shot pending start value per scope, removed when taken. */
    private val starts = HashMap<String, String>()
    /**
     * Passing null cancels a pending value for the scope.
     */
    fun setStart(scope: String, v: String?) { if (v == null) starts.remove(scope) else starts[scope] = v }
    /**
     * remove both returns and clears the value, so a second take for the same scope yields null.
     */
    fun takeStart(scope: String): String? = starts.remove(scope)

    // Per-scope pins (ordered) and hidden sets as observable snapshot maps; every
    // change is persisted.
    private val scopes = listOf("live", "vod", "fav")
    private val pinMap = mutableStateMapOf<String, List<String>>()
    private val hideMap = mutableStateMapOf<String, Set<String>>()

    fun pins(scope: String): List<String> = pinMap[scope] ?: emptyList()
    fun hidden(scope: String): Set<String> = hideMap[scope] ?: emptySet()
    fun togglePin(scope: String, name: String) {
        val cur = pins(scope)
        // A newly pinned name is appended, so it lands at the end of the pin order.
        pinMap[scope] = if (name in cur) cur - name else cur + name
        Store.saveList(ctx, "pins_$scope", pinMap[scope]!!)
    }
    fun movePin(scope: String, name: String, dir: Int) {
        // dir is an offset: -1 swaps the name with its predecessor and +1 with its successor.
        val cur = pins(scope).toMutableList(); val i = cur.indexOf(name)
        val j = i + dir
        // With pins [a, b, c], moving b by -1 gives i=1, j=0 and the result [b, a, c]. Moving c by
        // +1 gives j=3, which is out of range, so nothing changes; an absent name gives i=-1 and
        // is ignored as well.
        if (i >= 0 && j in cur.indices) {
            val t = cur[j]; cur[j] = cur[i]; cur[i] = t
            pinMap[scope] = cur; Store.saveList(ctx, "pins_$scope", cur)
        }
    }
    fun toggleHide(scope: String, name: String) {
        val cur = hidden(scope)
        hideMap[scope] = if (name in cur) cur - name else cur + name
        // The set is stored as a list, and applyFavs turns it back into a set when loading.
        Store.saveList(ctx, "hide_$scope", hideMap[scope]!!.toList())
    }

    /** Favourite item metadata keyed by item key, so favourites resolve even when
     *  their items aren't in the loaded catalogs. */
    private val favItems = mutableStateMapOf<String, Item>()

    /**
     * This block must stay below favItems, scopes and the pin/hide maps: init blocks run in
     * declaration order, so placing it earlier would reach those properties before they are
     * initialised.
     */
    init { syncFavs() }

    /** Reconcile the stored favourites with the current portals and publish the result. */
    fun syncFavs() = applyFavs(FavStore.sync(ctx, portals))

    /** Publish a bundle's favourites, items, pins and hidden sets into the in-memory state. */
    private fun applyFavs(b: FavBundle) {
        favs = b.fav
        // The metadata map is replaced wholesale, so entries absent from the bundle do not
        // survive.
        favItems.clear()
        b.items.forEach { favItems[it.key] = it }
        // Every known scope gets an entry, empty when the bundle lacks it; scopes outside the list
        // are ignored.
        scopes.forEach { s ->
            pinMap[s] = b.pins[s] ?: emptyList()
            hideMap[s] = (b.hide[s] ?: emptyList()).toSet()
        }
    }

    /** Export the reconciled favourites as JSON. */
    @Throws(JSONException::class)
    fun exportFavs(): String = Favs.toJson(FavStore.sync(ctx, portals))

    /** Merge an imported payload into the stored favourites, re-key it onto the
     *  current portals, persist and publish it. Returns the imported payload's
     *  (favourites, pins) counts, or null if the payload can't be parsed. */
    fun importFavs(text: String): Pair<Int, Int>? {
        val b = Favs.fromJson(text) ?: return null
        // The stored and imported bundles are merged before remapping, so both are re-keyed onto
        // the current portals.
        val merged = Favs.remap(Favs.merge(FavStore.read(ctx), b), FavStore.currentFps(portals))
        FavStore.write(ctx, merged)
        applyFavs(merged)
        // The counts come from the imported payload, not the merged result: 3 favourites with pins
        // live:2 and vod:1 give (3, 3).
        return b.fav.size to b.pins.values.sumOf { it.size }
    }

    /** Favourites in the catalog's order, resolved by stable key. */
    fun favorites(): List<Item> {
        // live comes first, then vod, then stored metadata, and only the first item per key is
        // kept, so a loaded catalog entry takes precedence over saved metadata.
        val all = (live + vod + favItems.values)
        val map = LinkedHashMap<String, Item>(); for (it in all) if (it.key !in map) map[it.key] = it
        return map.values.filter { it.key in favs }
    }

    fun toggleFav(i: Item) {
        // favs and favItems are updated together so that each favourite key keeps its metadata.
        if (i.key in favs) { favs = favs - i.key; favItems.remove(i.key) }
        else { favs = favs + i.key; favItems[i.key] = i }
        // Persist the favourites together with their item metadata.
        FavStore.saveFavs(ctx, favs, favItems.values.toList(), portals)
    }

    /** Persist a new portal list and reconcile fav metadata/pins by key. */
    fun savePortals(p: List<Portal>) { portals = p; Store.savePortals(ctx, p); syncFavs() }
    /**
     * Returns the first portal with a matching id, or null when there is none.
     */
    fun portal(id: String): Portal? = portals.firstOrNull { it.id == id }

    /** Add the bundled demo portal unless the library already has it. */
    fun addDemo() {
        if (Demo.hasDemo(portals)) return
        savePortals(Demo.withDemo(portals))
    }

    suspend fun reload(force: Boolean = false) {
        loading = true; error = null
        // The EPG caches are cleared so that guide data is fetched again for the reloaded
        // catalogs.
        Epg.cache.clear(); Epg.past.clear(); Epg.bulkDone.clear()
        // Results are collected into fresh lists and published at the end, so the UI never sees a
        // half-loaded catalog.
        val newLive = ArrayList<Item>(); val newVod = ArrayList<Item>()
        val errs = ArrayList<String>()
        for (p in portals) {
            // Unless forced, use the cached catalogs when both kinds are cached;
            // otherwise fetch both, falling back to the cache on failure.
            if (!force) {
                val cl = ItemCache.read(ctx, p.id, "live"); val cv = ItemCache.read(ctx, p.id, "vod")
                // The cache is used only when both kinds are cached; if only one is, both are
                // fetched.
                if (cl != null && cv != null) { newLive += cl; newVod += cv; continue }
            }
            try { val fetched = Api.live(p); newLive += fetched; ItemCache.write(ctx, p.id, "live", fetched) }
            catch (e: Exception) {
                // Only live failures are reported; a vod failure falls back to the cache without
                // adding a message.
                errs += "${p.name}: ${Api.friendly(e.message)}"
                ItemCache.read(ctx, p.id, "live")?.let { newLive += it }
            }
            try { val fetched = Api.vod(p); newVod += fetched; ItemCache.write(ctx, p.id, "vod", fetched) }
            catch (_: Exception) { ItemCache.read(ctx, p.id, "vod")?.let { newVod += it } }
        }
        live = newLive; vod = newVod
        // Messages from several portals are joined one per line, and error stays null when every
        // fetch succeeded.
        error = errs.takeIf { it.isNotEmpty() }?.joinToString("\n"); loading = false
    }
}
