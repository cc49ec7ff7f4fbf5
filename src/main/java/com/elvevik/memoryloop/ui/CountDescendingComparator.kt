/*
 * Orders CountItem values by count, largest first, by swapping the arguments.
 */
package com.elvevik.memoryloop.ui

import java.util.Comparator

class CountDescendingComparator() : Comparator<CountItem> {
    override fun compare(a: CountItem, b: CountItem): Int = compareValues(b.count, a.count)
}
