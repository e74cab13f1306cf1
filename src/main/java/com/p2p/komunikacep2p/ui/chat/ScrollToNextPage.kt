/*
 * Launches, without suspending the caller, an animated pager scroll to the page after the current
 * one.
 */
package com.p2p.komunikacep2p.ui.chat

import androidx.compose.foundation.pager.PagerState

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

fun CoroutineScope.scrollToNextPage(pagerState: PagerState) {
    launch {
        pagerState.animateScrollToPage(pagerState.currentPage + 1)
    }
}
