/*
 * Reads a string resource by its name, for pieces that name their label by key.
 */
package com.md.iptv

import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext

@Composable
fun LangStrLocal(key: String): String {
    val ctx = LocalContext.current
    return ctx.getString(ctx.resources.getIdentifier(key, "string", ctx.packageName))
}
