/*
 * Fetches one page of VOD items for a holder's category, trimmed search text and sort order, and
 * merges it into the holder's list along with page, page count and the key it was loaded for. The
 * loading and error states are set around the request so the UI can show progress or a message.
 */
package com.md.iptv

import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException

/** Loads one page of items. Returns true if it loaded, false on error (friendly
 * message in the error state). Cancellation is rethrown as is; the busy flag
 * is cleared on every way out. */
internal suspend fun loadPage(
    portal: Portal,
    h: VodHolder,
    autoSelect: Boolean,
    tv: Boolean,
    loading: MutableState<Boolean>,
    error: MutableState<String?>,
    cats: MutableState<List<Api.VodCat>>,
    page: Int,
    loadedKey: String
): Boolean {
    loading.value = true
    // Cleared first so an earlier failure's message does not stay visible while this page loads.
    error.value = null
    try {
        // Ids of the categories whose titles mark them as adult.
        val adultIds: Set<String> =
            cats.value.filter({ cat: Api.VodCat -> AdultLock.isAdultName(cat.title) })
                .map({ cat: Api.VodCat -> cat.id }).toSet()
        // Adult ids are sent with every request, and the next flag is true only when no category
        // is chosen and AdultLock is not open.
        val vr: Api.VodPage = Api.vodPage(
            portal,
            page,
            h.sortBy,
            h.cat?.id,
            h.query.trim(),
            adultIds,
            h.cat == null && !AdultLock.open
        )
        if (page == 1) h.items.clear() // page 1 replaces the list
        // Key-distinct: skip items that are already in the list.
        h.items.addAll(vr.items.filter { nw: Item -> h.items.none({ it: Item -> (it.key == nw.key) }) })
        h.page = page
        h.pages = vr.pages
        h.loadedFor = loadedKey
        // Select the first item when nothing is selected yet.
        if (autoSelect && !tv && h.selected == null)
            h.selected = h.items.firstOrNull()
        return true
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        error.value = Api.friendly(e.message); return false
    } finally { loading.value = false }
}
