/*
 * Fills a lazy list with one clickable row per subtitle result, showing its language and name
 * clipped to two lines. A tap sets busy, saves the chosen language, downloads the file into the
 * app cache using the stored credentials, and passes the file and language to onApply. Any error
 * becomes a friendly message in msg. Rows are disabled while busy is set.
 */
package com.md.iptv

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal class SubtitleResultsBuilder(
    private val results: MutableState<List<Subs.Result>>,
    private val busy: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val msg: MutableState<String?>,
    private val ctx: Context,
    private val onApply: (File, String) -> Unit,
    private val key: String,
    private val lang: MutableState<String>,
) : Function1<LazyListScope, Unit> {
    override fun invoke(lazyList: LazyListScope) {
            // Read once here, so row indices always match the list the rows are built from.
            val list = results.value
            lazyList.items(list.size, contentType = { null }) { i ->
                val r = list[i]
                Text(
                    "${r.lang}  ${r.name}",
                    // Tapping a result downloads it and hands the file to the player
                    Modifier.fillMaxWidth().tvFocus().clickable(enabled = !busy.value) {
                        busy.value = true
                        msg.value = "Downloading..."
                        scope.launch(Dispatchers.Main) {
                            try {
                                // The language is saved before fetching, so it persists even if
                                // the download fails.
                                Store.putStr(ctx, "os_lang", lang.value)
                                onApply(
                                    Subs.fetch(key,
                                        Store.str(ctx, "os_user"),
                                        Store.str(ctx, "os_pass"),
                                        r.fileId, ctx.cacheDir), lang.value)
                            } catch (e: Exception) { msg.value = Api.friendly(e.message) }
                            // Cleared on either outcome; msg is only replaced on failure.
                            busy.value = false
                        }
                    }.padding(8.dp),
                    style = MaterialTheme.typography.bodySmall,
                    maxLines = 2, overflow = TextOverflow.Ellipsis,
                )
            }
        }
}
