/*
 * Renders the body of a TV picker for LAN casting: a help text, a spinner while a scan runs, an
 * empty-result message once it stops, and one button per found device. Because found and scanning
 * are snapshot state, the list redraws as devices arrive or the scan ends. Tapping a device closes
 * the picker, ends any Cast session, and records the device and casting flag before calling
 * castOther.
 */
package com.md.iptv

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.media3.exoplayer.ExoPlayer
import com.google.android.gms.cast.framework.CastContext
import com.google.android.gms.cast.framework.CastSession
import kotlinx.coroutines.CoroutineScope

/**
 * Holds references to shared MutableState objects, not copies, so writes made in the click handler
 * are seen by every composable reading them; resumeLocalRef is handed to castOther unchanged.
 */
internal class DeviceListContent(
    private val found: SnapshotStateList<LanDevice>,
    private val scanning: MutableState<Boolean>,
    private val pickOther: MutableState<Boolean>,
    private val castSession: MutableState<CastSession?>,
    private val castCtx: MutableState<CastContext?>,
    private val otherDev: MutableState<LanDevice?>,
    private val castName: MutableState<String?>,
    private val casting: MutableState<Boolean>,
    private val item: Item,
    private val player: ExoPlayer,
    private val scope: CoroutineScope,
    private val curUrl: MutableState<String?>,
    private val castPos: MutableState<Long>,
    private val title: MutableState<String>,
    private val ctx: Context,
    private val resumeLocalRef: Array<() -> Unit>,
) : @Composable () -> Unit {
    @Composable override fun invoke() {
                    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                        Text("Samsung, LG, Sony and other TVs (DLNA), and Apple TV (AirPlay). For Chromecast and Google TV use the cast icon next to this one. The phone and the TV must be on the same Wi-Fi.",
                            style = MaterialTheme.typography.bodySmall, color = Color.Gray)
                        // While scanning is true and nothing is found yet, this row is the only
                        // thing shown under the help text.
                        if (scanning.value) {
                            Row(modifier = Modifier.padding(top = 10.dp), verticalAlignment = Alignment.CenterVertically) {
                                CircularProgressIndicator(modifier = Modifier.size(18.dp), strokeWidth = 2.dp); Spacer(Modifier.width(8.dp)); Text("Looking for TVs...")
                            }
                        }
                        // Both conditions are required, so this message never appears during a
                        // scan and disappears as soon as one device is added.
                        if (!scanning.value && found.isEmpty()) Text("No TVs found. Make sure the TV is on and on the same Wi-Fi.", modifier = Modifier.padding(top = 10.dp))
                        // On click, the Cast session is ended only if one exists, and this happens
                        // before otherDev, castName and casting are set, so two cast targets are
                        // not left active at once.
                        found.forEach { d ->
                            TextButton(onClick = {
                                pickOther.value = false; castSession.value?.let { castCtx.value?.sessionManager?.endCurrentSession(true) }
                                otherDev.value = d; castName.value = d.name; casting.value = true
                                castOther(item, player, scope, curUrl, castPos, title, ctx, resumeLocalRef, otherDev, casting, d, true)
                            }, modifier = Modifier.fillMaxWidth().tvFocus()) { Text(d.label, modifier = Modifier.fillMaxWidth()) }
                        }
                    }
                }
}
