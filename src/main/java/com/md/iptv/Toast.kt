/*
 * The one short message helper the screens call (settings, player, casting).
 */
package com.md.iptv

import android.content.Context
import android.widget.Toast

fun toast(ctx: Context, msg: String) = Toast.makeText(ctx, msg, Toast.LENGTH_SHORT).show()
