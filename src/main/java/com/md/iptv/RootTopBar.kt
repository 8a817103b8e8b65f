/*
 * Draws the top bar only outside TV mode: Home sets the screen state to "home", and Refresh runs
 * st.reload(true) in the caller's scope.
 */
package com.md.iptv

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
fun RootTopBar(st: AppState, screen: MutableState<String>, scope: CoroutineScope) {
	// The top bar is hidden in TV mode.
	if (!st.tvMode) {
		// The Home lambda is remembered, so one instance survives recompositions; the Refresh
		// coroutine belongs to the caller's scope and is cancelled with it.
		TopAppBar(
			title = { Text("Night Players", style = MaterialTheme.typography.titleSmall) },
			navigationIcon = {
				IconButton(onClick = remember { { screen.value = "home" } }) {
					// The second argument is the content description read by accessibility
					// services.
					Icon(Icons.Default.Home, "Menu")
				}
			},
			actions = {
				IconButton(
					onClick = { scope.launch { st.reload(true) } }
				) { Icon(Icons.Default.Refresh, "Refresh") }
			},
			colors = TopAppBarDefaults.topAppBarColors(
				containerColor = MaterialTheme.colorScheme.surface
			)
		)
	}
}
