package com.dorvaza.cms.tv

/** Orders entries by their year key, newest first. */
internal class YearFilterOptionsComparator<T> : Comparator<Map.Entry<Int, T>> {
    /**
     * Swapping the operands gives descending order, e.g. 2024 sorts before 2019.
     */
    override fun compare(first: Map.Entry<Int, T>, second: Map.Entry<Int, T>): Int =
        second.key.compareTo(first.key)
}
