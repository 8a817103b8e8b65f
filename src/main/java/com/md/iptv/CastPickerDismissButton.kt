/*
 * Shows a focusable "Cancel" text button whose click closes the picker by clearing pickOther.
 */
package com.md.iptv

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

class CastPickerDismissButton(
    val pickOther: MutableState<Boolean>
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // remember without keys keeps one click object, bound to the first pickOther passed in.
        TextButton(onClick = remember { CastPickerDismissClick(pickOther) }, modifier = Modifier.tvFocus(), content = { Text("Cancel") })
    }
}
