/*
 * Home counts as loading more while paging or while any shelf load is pending.
 */
package com.music.bitchord.ui

internal fun homeLoadingMore(paging: Boolean, pendingLoads: Int): Boolean = paging || pendingLoads > 0
