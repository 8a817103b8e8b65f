/*
 * Presents a legal notice that the user must accept before going further, and lets them read it
 * again later. LEGAL_SHORT is the summary shown first. LEGAL_SECTIONS feeds LegalFullText, which
 * both LegalGate and LegalCard render, so the full wording lives in one place. LegalGate keeps two
 * flags, one for the agreement tick and one for switching to the full text. Only when the tick is
 * set can its accept button pass LEGAL_VERSION to Store under "legal_ok" and then hand control
 * back through onAccepted. LegalCard is the entry point after acceptance and opens the same full
 * text in a dialog.
 */
package com.md.iptv

import android.app.Activity
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Gavel
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp

/**
 * Kept as a string because it is passed straight to Store.putStr as the accepted value, so
 * changing it changes what is written on the next acceptance.
 */
const val LEGAL_VERSION = "3"

/**
 * The summary LegalGate shows before the user asks for the full text. It is separate from
 * LEGAL_SECTIONS, so editing the sections does not change it, and the two must be kept consistent
 * by hand.
 */
val LEGAL_SHORT =
    "MD's IPTV is only a media player. It contains no channels or content and does not provide " +
    "any IPTV service. You add your own service from your own provider. The developer does not " +
    "host, sell, control or endorse any content. It is your responsibility to check whether IPTV " +
    "and your service are legal where you live, and to use the App only for content you have the " +
    "right to watch. The App is provided as is, with no warranty, and the developer is not liable " +
    "for how it is used."

/**
 * Ordered title-to-body pairs that LegalFullText renders top to bottom. The numbers in the titles
 * are plain text, so inserting or reordering a section means renumbering by hand. Bodies whose
 * lines start with "- " and are joined with "\n" show as bulleted lines because Text keeps the
 * line breaks.
 */
private val LEGAL_SECTIONS: List<Pair<String, String>> = listOf(
    "1. What the App is" to
        "MD's IPTV is a media player. It lets you play streams from a service that you yourself " +
        "choose and set up, using details that you yourself enter (for example a portal address " +
        "and a MAC address). The App is a tool, like a web browser or a video player.",

    "2. What the App is not" to
        "- The App does not include, offer, sell, host, store, stream, rent or link to any channels, " +
        "videos, playlists, portals, accounts or subscriptions.\n" +
        "- The developer is only a software developer. The developer is not an IPTV provider, " +
        "reseller, broadcaster or content distributor.\n" +
        "- The developer does not know which services you connect to, does not control them, and " +
        "does not endorse or recommend any of them.\n" +
        "- The developer is not affiliated with, sponsored by or approved by any content provider, " +
        "broadcaster, studio, device maker or brand.",

    "3. Your responsibility" to
        "- You are solely responsible for what you connect to and watch with the App.\n" +
        "- Laws about IPTV and streaming differ from country to country and place to place. It is " +
        "your responsibility to check with the laws of your own jurisdiction whether using IPTV, " +
        "and the specific service you use, is legal. If it is not legal where you live, do not " +
        "use the App for it.\n" +
        "- You confirm that you have the legal right to access any content you play, and that you " +
        "will not use the App to view, copy, record, download or share content in a way that " +
        "infringes copyright or any other right.\n" +
        "- Downloads saved by the App are for your personal use only. Do not share, sell or publish them.\n" +
        "- You are responsible for any subscription fees, data charges and agreements with your own provider.\n" +
        "- The App's age lock (PIN) is a convenience, not a guarantee. Adults are responsible for " +
        "who uses their device.",

    "4. No warranty" to
        "The App is provided \"as is\" and \"as available\", without warranties of any kind, " +
        "express or implied, including fitness for a particular purpose, availability, accuracy or " +
        "non-infringement. The developer does not promise that the App will work with any " +
        "particular service or device, that streams will play, or that it will be free of errors, " +
        "interruptions or interference from your provider.",

    "5. Limit of liability" to
        "To the fullest extent allowed by law, the developer is not liable for any claim, loss, " +
        "damage, fine, legal action or cost arising from your use of the App, from content you " +
        "play, from your provider, or from your breach of any law or agreement. If the law does " +
        "not allow a limit, the developer's total liability is limited to the amount you paid for " +
        "the App (which may be zero).",

    "6. Indemnity" to
        "You agree to protect the developer from claims, losses and costs that come from your use " +
        "of the App in a way that breaks this notice or the law.",

    "7. Copyright complaints" to
        "The App contains no content. If you believe content is being delivered unlawfully by a " +
        "service, contact that service or the relevant authorities.",

    "8. Privacy" to
        "- The App has no accounts, no advertising and no analytics, and the developer collects no personal data.\n" +
        "- The App does not read or send a device ID.\n" +
        "- The only details sent to your provider are the MAC address that you enter and a fixed player identifier required by the provider's system.\n" +
        "- Your settings, favorites and downloads stay on your device. Only your favorite channels and favorite categories (never your provider address or MAC) are included in your device's own Google backup, so they come back if you reinstall the app.\n" +
        "- Checking for updates (website version only) reads the newest version number from iptvplayer.example. No personal details are sent.\n" +
        "- Subtitles: only if you enter your own OpenSubtitles.com key, the name of what you are watching is sent to OpenSubtitles.com to find subtitles.\n" +
        "- Casting to a TV or other device happens on your home network or through the casting service built into your device.\n" +
        "- Full privacy policy: iptvplayer.example/iptv/privacy",

    "9. Updates and changes" to
        "The website version of the App may ask you to update; the Google Play version is updated " +
        "by Google Play. The developer may change this notice. If the notice changes, you will be " +
        "asked to accept it again."
)

// The full notice: an intro followed by every titled section.
@Composable
private fun LegalFullText() {
    // The heading and intro are written here rather than in LEGAL_SECTIONS, so they appear above
    // section 1 in both the gate and the dialog.
    Text("Terms of Use and Disclaimer", style = MaterialTheme.typography.titleLarge)
    Text(
        "Please read this notice. By tapping \"Agree and continue\" or by using MD's IPTV (the " +
        "\"App\"), you accept it. If you do not agree, do not use the App and uninstall it.",
        modifier = Modifier.padding(top = 8.dp),
        style = MaterialTheme.typography.bodyMedium
    )
    // Destructures each Pair into a title and a body. An empty list would leave only the heading
    // and the intro.
    LEGAL_SECTIONS.forEach { (title, body) ->
        Text(title, modifier = Modifier.padding(top = 14.dp),
            style = MaterialTheme.typography.titleSmall)
        // The 14 dp gap above each title against 4 dp above its body keeps every body visually
        // grouped with its own title.
        Text(body, modifier = Modifier.padding(top = 4.dp),
            style = MaterialTheme.typography.bodyMedium)
    }
}

/**
 * Shows the short notice (or the full one on request). The user must tick the agreement box
 * and tap "Agree and continue", which stores the accepted legal version and calls [onAccepted].
 * "Exit" closes the app.
 */
@Composable
fun LegalGate(onAccepted: () -> Unit) {
    // Read once during composition so the button lambdas can use it later. It serves both the
    // Store call and closing the activity.
    val ctx = LocalContext.current
    // Starts unticked each time the gate enters composition, so acceptance always needs an
    // explicit tick.
    var agreed by remember { mutableStateOf(false) }
    // Only ever set to true in this composable, so once the full text is opened the short summary
    // and its button are not shown again.
    var showFull by remember { mutableStateOf(false) }
    Column(
        modifier = Modifier.fillMaxSize().systemBarsPadding().padding(16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // The same scroll state is handed to remoteScroll and to verticalScroll, so both act on
        // one scroll position.
        val scroll = rememberScrollState()
        // weight(1f) gives the text area all the height left after the checkbox row and the
        // buttons. Those controls stay at the bottom and only the text scrolls.
        Column(
            modifier = Modifier.weight(1f).remoteScroll(scroll).verticalScroll(scroll),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            if (showFull) {
                LegalFullText()
            } else {
                // Same heading string as in LegalFullText, so the title stays the same when
                // switching to the full text.
                Text("Terms of Use and Disclaimer", style = MaterialTheme.typography.titleLarge)
                Text(LEGAL_SHORT, modifier = Modifier.padding(top = 12.dp),
                    style = MaterialTheme.typography.bodyLarge)
                // Setting showFull swaps this branch for LegalFullText inside the same scrolling
                // area.
                TextButton(
                    onClick = { showFull = true },
                    modifier = Modifier.tvFocus().padding(top = 8.dp)
                ) { Text("Read the full disclaimer") }
            }
        }
        // The whole row is the click target and toggles agreed, so tapping the label works as well
        // as tapping the box.
        Row(
            modifier = Modifier.fillMaxWidth().tvFocus().clickable { agreed = !agreed }
                .padding(vertical = 4.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // A null onCheckedChange makes the checkbox display-only. Clicks go to the row's
            // clickable instead, so two handlers never toggle the same flag.
            Checkbox(checked = agreed, onCheckedChange = null)
            Text("I have read and agree to the Terms of Use and Disclaimer.",
                modifier = Modifier.weight(1f))
        }
        Row(
            modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top
        ) {
            // With the as? cast, a context that is not an Activity makes the tap do nothing
            // instead of throwing. finishAffinity closes this activity and the ones below it that
            // share its affinity.
            OutlinedButton(
                onClick = { (ctx as? Activity)?.finishAffinity() },
                modifier = Modifier.weight(1f).tvFocus()
            ) { Text("Exit") }
            // Disabled until agreed is true. LEGAL_VERSION is passed to Store before onAccepted
            // runs, so whatever the caller does next happens after the acceptance has been
            // written.
            Button(
                onClick = {
                    Store.putStr(ctx, "legal_ok", LEGAL_VERSION)
                    onAccepted()
                },
                modifier = Modifier.weight(1f).tvFocus(),
                enabled = agreed
            ) { Text("Agree and continue") }
        }
    }
}

/**
 * A card that reopens the full terms in a dialog when tapped.
 */
@Composable
fun LegalCard(modifier: Modifier = Modifier) {
    // Each card instance has its own flag, which is true while its dialog is showing.
    var open by remember { mutableStateOf(false) }
    Card(modifier = modifier.fillMaxWidth()) {
        // Padding comes after clickable, so the padded area is inside the click target.
        Row(
            modifier = Modifier.fillMaxWidth().tvFocus().clickable { open = true }
                .padding(16.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // A null contentDescription marks the icon as decorative, and the title next to it
            // carries the meaning.
            Icon(Icons.Default.Gavel, contentDescription = null)
            Spacer(Modifier.width(14.dp))
            Column(Modifier.weight(1f)) {
                Text("Terms of Use and Disclaimer", style = MaterialTheme.typography.titleMedium)
                Text("You accepted these terms. Tap to read them again.",
                    color = Color.Gray, style = MaterialTheme.typography.bodySmall)
            }
        }
    }
    // The dialog is declared outside the Card, so it opens as its own window and is not limited to
    // the card's bounds.
    if (open) {
        // Dismissing from outside and tapping OK both reset open, and these are the only two ways
        // to close it. There is no dismiss button, and the full text goes in the text slot, in one
        // scrolling column so its texts stack instead of overlapping.
        AlertDialog(
            onDismissRequest = { open = false },
            confirmButton = {
                TextButton(onClick = { open = false }, modifier = Modifier.tvFocus()) {
                    Text("OK")
                }
            },
            text = { Column(Modifier.verticalScroll(rememberScrollState())) { LegalFullText() } }
        )
    }
}
