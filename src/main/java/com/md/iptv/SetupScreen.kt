/*
 * The Setup page under More: lists the portals; adds or edits one of the three kinds (M3U:
 * address and guide address; Xtream: address, user, password; Stalker: address and MAC) with the
 * address and MAC put in their stored form; removes one (then reloads); adds the demo playlist;
 * sets a portal's subscription start date and the app's proxy (Off / HTTP / SOCKS5).
 */
package com.md.iptv

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import java.time.LocalDate
import kotlinx.coroutines.launch

/**
 * Shows the portal list with per-portal edit, remove and subscription-date buttons, then the add,
 * demo, refresh and proxy buttons. Three state holders (editing, proxyOpen, dateFor) each open one
 * dialog, and those dialogs are drawn after the Column so they appear over it.
 */
@Composable
fun SetupScreen(st: AppState, onReload: () -> Unit) {
    val scope = rememberCoroutineScope()
    // The portal being edited, or null when no portal dialog is open; a Portal with a blank id
    // means a new one is being added.
    val editing = remember { mutableStateOf<Portal?>(null) }
    val proxyOpen = remember { mutableStateOf(false) }
    // The portal whose subscription start is being picked; null hides the date picker.
    var dateFor by remember { mutableStateOf<Portal?>(null) }
    // NetProxy.cfg is no Compose state: the label is read again when the proxy dialog closes.
    var proxyLabel by remember { mutableStateOf(NetProxy.label()) }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Text("Portals", style = MaterialTheme.typography.titleLarge)
        if (st.portals.isEmpty()) Text("No portal yet. Add your provider's portal or the demo playlist.", color = Color.Gray)
        st.portals.forEach { p ->
            Card(Modifier.fillMaxWidth()) {
                Column(Modifier.padding(12.dp)) {
                    Text(p.name, style = MaterialTheme.typography.titleMedium)
                    // The type is shown in capitals on one line with the address, so "xtream"
                    // reads as "XTREAM · " followed by the url.
                    Text("${p.type.uppercase()} · ${p.url}", color = Color.Gray, maxLines = 1,
                        style = MaterialTheme.typography.bodySmall)
                    Row {
                        TextButton(EditPortalAction(p, editing), Modifier.tvFocus()) { Text("Edit") }
                        TextButton(RemovePortalAction(st, p, onReload), Modifier.tvFocus()) { Text("Remove") }
                        TextButton({ dateFor = p }, Modifier.tvFocus()) {
                            // A blank subStart shows a prompt; otherwise the stored date text is
                            // shown as is.
                            Text(if (p.subStart.isBlank()) "Subscription start" else "Subscription since ${p.subStart}")
                        }
                    }
                }
            }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Adding opens the same dialog as editing, with a blank id, name and address and the
            // type preset to "m3u".
            Button({ editing.value = Portal("", "", "m3u", "") }, Modifier.tvFocus()) { Text("Add portal") }
            // The demo button disappears once Demo.hasDemo finds the demo among the portals, and
            // adding it reloads straight away.
            if (!Demo.hasDemo(st.portals))
                OutlinedButton({ st.addDemo(); onReload() }, Modifier.tvFocus()) { Text("Add demo playlist") }
        }
        // ReloadAction runs as the launch block in this composable's scope, so the refresh does
        // not block the click and is cancelled if the screen leaves composition.
        OutlinedButton({ scope.launch(block = ReloadAction(st)) }, Modifier.tvFocus()) { Text("Refresh channels") }
        Text("Proxy", style = MaterialTheme.typography.titleLarge)
        OutlinedButton(ShowProxyAction(proxyOpen), Modifier.tvFocus()) { Text("Proxy: $proxyLabel") }
    }
    editing.value?.let { PortalDialog(st, it, { editing.value = null }, onReload) }
    // The label is read again on every close, whether the proxy was saved or the dialog was
    // cancelled.
    if (proxyOpen.value) ProxyDialog { proxyOpen.value = false; proxyLabel = NetProxy.label() }
    // The picker starts at the stored date if it parses as an ISO date; a blank or malformed
    // subStart falls back to today. Picking one replaces only the portal with the same id, stores
    // d.toString() (for example "2024-03-01") and closes the picker.
    dateFor?.let { p ->
        TvDatePickerDialog(runCatching { LocalDate.parse(p.subStart) }.getOrElse { LocalDate.now() }, { dateFor = null }) { d ->
            st.savePortals(st.portals.map { if (it.id == p.id) it.copy(subStart = d.toString()) else it }); dateFor = null
        }
    }
}

/** One labelled text field of the setup and settings forms. */
@Composable
internal fun SetupField(label: String, value: String, secret: Boolean = false, onChange: (String) -> Unit) {
    // A secret field masks its text with dots; every field is one line wide and fills the width.
    OutlinedTextField(value, onChange, Modifier.fillMaxWidth().tvFocus(), singleLine = true, label = { Text(label) },
        visualTransformation = if (secret) PasswordVisualTransformation() else VisualTransformation.None)
}

/** Adds (blank id) or edits a portal; a new portal's id and fp come from its stored address and MAC. */
@Composable
private fun PortalDialog(st: AppState, p: Portal, onClose: () -> Unit, onReload: () -> Unit) {
    // Each field starts from p and is edited only here; nothing reaches AppState until Save.
    var type by remember { mutableStateOf(p.type) }
    var name by remember { mutableStateOf(p.name) }
    var url by remember { mutableStateOf(p.url) }
    var epg by remember { mutableStateOf(p.epgUrl) }
    var user by remember { mutableStateOf(p.user) }
    var pass by remember { mutableStateOf(p.pass) }
    var mac by remember { mutableStateOf(p.mac) }
    var msg by remember { mutableStateOf<String?>(null) }
    AlertDialog(onDismissRequest = onClose,
        confirmButton = { TextButton({
            // A blank address keeps the dialog open with a message; return@TextButton leaves only
            // this click handler.
            if (url.isBlank()) { msg = "Type the portal's address."; return@TextButton }
            // Only a Stalker portal keeps a MAC, put into SetupFmt's form; the other types store
            // an empty one.
            val u = SetupFmt.url(url); val m = if (type == "stalker") SetupFmt.mac(mac) else ""
            val isXtream = type == "xtream"
            // An edited portal keeps its id, and a new one gets Favs.stableId of the formatted
            // address and MAC. A blank name becomes "Portal N" with N one past the current count,
            // so with two portals it is "Portal 3". User and password are kept only for Xtream and
            // the guide address only for M3U, and fp is computed again on every save.
            val saved = p.copy(id = p.id.ifBlank { Favs.stableId(u, m) }, name = name.trim().ifBlank { "Portal ${st.portals.size + 1}" },
                type = type, url = u, user = if (isXtream) user.trim() else "", pass = if (isXtream) pass else "", mac = m,
                epgUrl = if (type == "m3u") SetupFmt.url(epg) else "", fp = Favs.fingerprint(u, m))
            // An existing id is replaced in place, which keeps the list order; otherwise the
            // portal is appended at the end.
            st.savePortals(if (st.portal(p.id) != null) st.portals.map { if (it.id == p.id) saved else it } else st.portals + saved)
            // The dialog closes first, then the reload picks up the saved portal list.
            onClose(); onReload()
        }, Modifier.tvFocus()) { Text("Save") } },
        dismissButton = { TextButton(onClose, Modifier.tvFocus()) { Text("Cancel") } },
        title = { Text(if (p.id.isBlank()) "Add portal" else "Edit portal") },
        text = { Column(Modifier.verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // Switching the type only changes which fields show; text typed under another type
                // stays in state, but Save drops it.
                listOf("m3u" to "M3U", "xtream" to "Xtream", "stalker" to "Stalker").forEach { (k, l) ->
                    FilterChip(type == k, { type = k }, { Text(l) }, Modifier.tvFocus())
                }
            }
            SetupField("Name", name) { name = it }
            SetupField("Address", url) { url = it }
            when (type) {
                "m3u" -> SetupField("Guide address", epg) { epg = it }
                "xtream" -> { SetupField("User", user) { user = it }; SetupField("Password", pass, true) { pass = it } }
                "stalker" -> SetupField("MAC address", mac) { mac = it }
            }
            msg?.let { Text(it, color = Color(0xFFFF6B6B)) }
        } })
}

/** The proxy form; NetProxy.problem's message stops a save. */
@Composable
private fun ProxyDialog(onClose: () -> Unit) {
    val ctx = LocalContext.current
    // NetProxy.cfg gives the starting values once; a port of zero or less shows as an empty field.
    val c = NetProxy.cfg
    var type by remember { mutableStateOf(c.type) }
    var host by remember { mutableStateOf(c.host) }
    var port by remember { mutableStateOf(if (c.port > 0) c.port.toString() else "") }
    var user by remember { mutableStateOf(c.user) }
    var pass by remember { mutableStateOf(c.pass) }
    var msg by remember { mutableStateOf<String?>(null) }
    AlertDialog(onDismissRequest = onClose,
        confirmButton = { TextButton({
            // A non-null message from NetProxy.problem is shown and keeps the dialog open. On
            // success the trimmed port is parsed, text that is not a number is stored as 0, the
            // user is trimmed but the password is not.
            msg = NetProxy.problem(type, host, port)
            if (msg == null) { NetProxy.save(ctx, ProxyCfg(type, host, port.trim().toIntOrNull() ?: 0, user.trim(), pass)); onClose() }
        }, Modifier.tvFocus()) { Text("Save") } },
        dismissButton = { TextButton(onClose, Modifier.tvFocus()) { Text("Cancel") } },
        title = { Text("Proxy") },
        text = { Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                listOf("off" to "Off", "http" to "HTTP", "socks" to "SOCKS5").forEach { (k, l) ->
                    FilterChip(type == k, { type = k }, { Text(l) }, Modifier.tvFocus())
                }
            }
            // Choosing Off hides the fields but keeps their values, which are saved together with
            // the "off" type.
            if (type != "off") {
                SetupField("Host", host) { host = it }
                SetupField("Port", port) { port = it }
                SetupField("User (optional)", user) { user = it }
                SetupField("Password (optional)", pass, true) { pass = it }
            }
            msg?.let { Text(it, color = Color(0xFFFF6B6B)) }
        } })
}
