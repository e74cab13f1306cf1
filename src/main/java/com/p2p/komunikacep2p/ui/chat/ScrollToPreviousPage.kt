/*
 * Launches, without suspending the caller, an animated pager scroll to the page before the current
 * one.
 */
package com.p2p.komunikacep2p.ui.chat

import androidx.compose.foundation.pager.PagerState

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

fun CoroutineScope.scrollToPreviousPage(pagerState: PagerState) {
    launch {
        pagerState.animateScrollToPage(pagerState.currentPage - 1)
    }
}
