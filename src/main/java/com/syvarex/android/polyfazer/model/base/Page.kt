/*
 * Holds one page of results plus paging counters and first/last flags.
 */
package com.syvarex.android.polyfazer.model.base

data class Page<T>(
    val content: List<T>,
    val last: Boolean,
    val first: Boolean,
    val number: Int,
    val size: Int,
    val numberOfElements: Int,
    val totalElements: Int,
    val totalPages: Int
)
