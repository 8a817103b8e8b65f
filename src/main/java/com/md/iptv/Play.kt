package com.md.iptv

/** What's playing. `prog` is the EPG programme, null if there is none. */
data class Play(val item: Item, val prog: Prog? = null)
