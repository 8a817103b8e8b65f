/*
 * Tapping a past programme: its catch-up address (Xtream through Api.catchupUrl, Stalker through
 * catchupUrlFor) is played in the player, and the replay list closes.
 */
package com.md.iptv

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.media3.exoplayer.ExoPlayer
import com.google.android.gms.cast.framework.CastSession
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Click handler for one programme in the replay list. Invoking it launches the work in scope and
 * returns at once, and it hands every state holder straight to playerScreenPlayUrl.
 */
internal class PlayerItemClick(
    private val p: Prog,
    private val replay: MutableState<List<Prog>>,
    private val portal: Portal,
    private val scope: CoroutineScope,
    private val item: Item,
    private val player: ExoPlayer,
    private val context: Context,
    private val setPlaying: (Boolean) -> Unit,
    private val curUrl: MutableState<String?>,
    private val title: MutableState<String>,
    private val err: MutableState<String?>,
    private val casting: MutableState<Boolean>,
    private val otherDev: MutableState<LanDevice?>,
    private val castPos: MutableState<Long>,
    private val resumeLocalRef: Array<() -> Unit>,
    private val castSession: MutableState<CastSession?>,
    private val warn4k: MutableState<Boolean?>,
    private val castFailed: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        scope.launch {
            try {
                // Any portal.type other than "xtream" goes through catchupUrlFor. Either lookup
                // may throw, which skips the two lines below and puts Api.friendly of the message
                // into err.
                val url = if (portal.type == "xtream") Api.catchupUrl(portal, item, p) else catchupUrlFor(portal, p, item)
                // The list is cleared only after an address is found, so a failed lookup leaves it
                // on screen for another try.
                replay.value = emptyList()
                // The title becomes channel name, " - " and programme title. When item.kind is
                // "live", playerScreenPlayUrl starts at position 0 and ignores any position saved
                // under item.key.
                playerScreenPlayUrl(item, player, context, setPlaying, curUrl, title, err, casting, scope, otherDev, castPos, resumeLocalRef, castSession, warn4k, castFailed, portal, url, item.key, item.name + " - " + p.title)
            } catch (e: Exception) { err.value = Api.friendly(e.message) }
        }
    }
}
