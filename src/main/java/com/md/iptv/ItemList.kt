/*
 * Builds LazyColumn content that renders each item as a clickable, focusable row showing its
 * number and name. Picking a row passes that item to onPick. The row whose key matches the first
 * item's key attaches the shared FocusRequester, so callers can move focus into the list once it
 * is laid out.
 */
package com.md.iptv

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal class ItemList(private val list:List<Item>, private val onPick:(Item)->Unit, private val fr:FocusRequester):(LazyListScope)->Unit{
  /**
   * Rows are keyed by item.key, so keys must be unique within the list.
   */
  override fun invoke(lazyColumn:LazyListScope){ lazyColumn.items(list.size, key={ list[it].key }){ i ->
    val item=list[i]; val first=item.key==list.first().key
    // only the first row carries the focus requester
    Row(Modifier.fillMaxWidth().height(40.dp).clip(RoundedCornerShape(8.dp))
      .let{ m -> if(first) m.focusRequester(fr) else m }.tvFocus()
      .clickable(onClick={ onPick(item) }).padding(horizontal=8.dp),
      verticalAlignment=Alignment.CenterVertically){
      // The fixed number width lines up every name in one column, whatever the number's length.
      Text(item.num, modifier=Modifier.width(54.dp), color=Brand, fontSize=13.sp, maxLines=1)
      Text(item.name, fontSize=15.sp, maxLines=1, overflow=TextOverflow.Ellipsis)
    }
  }}
}
