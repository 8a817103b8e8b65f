/*
 * Orders Prog entries by ascending start time so a schedule sorts chronologically.
 */
package com.md.iptv

import kotlin.comparisons.compareValues

class XtreamProgComparator : Comparator<Prog> {
    override fun compare(a: Prog, b: Prog) = compareValues(a.start, b.start)
}
