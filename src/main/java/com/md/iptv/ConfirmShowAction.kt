/*
 * Its only effect is to set the shared nullable state to this show's name. Nothing is deleted
 * here.
 */
package com.md.iptv

import androidx.compose.runtime.MutableState

// Asks for confirmation before deleting the whole show.
internal class ConfirmShowAction(
    val name: String,
    val confirmShow: MutableState<String?>,
) : Function0<Unit> {
    override fun invoke() {
        confirmShow.value = name
    }
}
