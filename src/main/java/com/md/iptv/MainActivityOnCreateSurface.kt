/*
 * Wraps the activity's content in a full-screen themed surface and keeps it behind LegalGate until
 * the stored legal_ok flag equals LEGAL_VERSION.
 */
package com.md.iptv

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier

internal class MainActivityOnCreateSurface(private val activity: MainActivity) {
    @Composable
    operator fun invoke() {
        Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
            // The stored flag is read only when first remembered. LegalGate's callback flips just
            // this local state, so Root and UpdateDialog appear without reading storage again.
            var legalOk by remember { mutableStateOf(Store.str(activity, "legal_ok", "") == LEGAL_VERSION) }
            if (!legalOk) LegalGate { legalOk = true } else { activity.Root(); UpdateDialog() }
        }
    }
}
