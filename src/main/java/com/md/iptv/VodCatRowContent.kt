/*
 * Builds the items of a horizontal lazy list of category chips from the pins to show, the holder's
 * current category and two shared mutable states. The class is itself a function of LazyListScope,
 * so an instance can be passed directly as a lazy list's content lambda. Clicks are routed to
 * AskCatAction and ShowManageAction objects, which receive the gate, holder and manageState.
 */
package com.md.iptv

import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.AssistChip
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** Body of the category-chip [LazyRow]: a leading item, one [FilterChip] per shown pin,
 * an item for the current category when it isn't among the shown pins, then the
 * manage-toggle chip. */
internal class VodCatRowContent(
    private val shownPins: List<Api.VodCat>,
    private val holder: VodHolder,
    private val gate: Gate,
    private val manageState: MutableState<Boolean>,
    private val catsState: MutableState<List<Api.VodCat>>
) : (LazyListScope) -> Unit {
    /**
     * The order of the scope calls here fixes the left-to-right order of the chips.
     */
    override fun invoke(scope: LazyListScope) {
        scope.item(content = { AllCatChip(holder)() })
        scope.items(shownPins) { cat ->
            val selected = holder.cat?.id == cat.id
            // A chip is selected when holder.cat's id equals this pin's id. The click handler is
            // remembered with cat and holder as keys, so it is rebuilt only when either of them
            // changes.
            FilterChip(
                selected = selected,
                onClick = remember(cat, holder) { AskCatAction(gate, cat, holder) },
                label = { CatTitleLabel(cat)() },
                modifier = Modifier.tvFocus(),
                leadingIcon = { Icon(Icons.Default.Star, contentDescription = null,
                    modifier = Modifier.size(16.dp)) }
            )
        }
        // Current category when it isn't one of the shown pins.
        if (holder.cat != null && shownPins.none { it.id == holder.cat?.id }) {
            // For example, with pins of ids 1 and 2, a holder.cat with id 5 adds this item, while
            // a holder.cat with id 2 adds nothing because its chip is already selected above.
            scope.item(content = { SelectedCatChip(holder)() })
        }
        // The manage chip is always the last item. Its handler is remembered without keys, so it
        // stays bound to the first manageState it received.
        scope.item(content = {
            AssistChip(
                onClick = remember { ShowManageAction(manageState) },
                label = { CategoryCountLabel(catsState)() },
                modifier = Modifier.tvFocus(),
                leadingIcon = { Icon(Icons.Default.Settings, contentDescription = null,
                    modifier = Modifier.size(16.dp)) }
            )
        })
    }
}
