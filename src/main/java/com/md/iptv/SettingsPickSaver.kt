/*
 * Persists one settings key and value as strings through Store.
 */
package com.md.iptv

import android.content.Context

internal class SettingsPickSaver(private val ctx: Context) : (String, String) -> Unit { override fun invoke(k: String, v: String) { Store.putStr(ctx, k, v) } }
