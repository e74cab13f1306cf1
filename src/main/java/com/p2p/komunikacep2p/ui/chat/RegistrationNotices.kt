/*
 * The names registerNewUser and the send coroutine give their notices; each shows the existing
 * toast for that case.
 */
package com.p2p.komunikacep2p.ui.chat

internal fun cooldownNotice(vm: ChatViewModel, remainingDays: Long, onDuplicateError: () -> Unit) = vm.showRecentlyDeletedError(remainingDays, onDuplicateError)

internal fun duplicateNameNotice(vm: ChatViewModel, onDuplicateError: () -> Unit) = vm.showAlreadyExistsError(onDuplicateError)

internal fun profileExistsNotice(vm: ChatViewModel, onDuplicateError: () -> Unit) = vm.showOccupiedInNetworkError(onDuplicateError)

internal fun trackerDuplicateNotice(vm: ChatViewModel, onDuplicateError: () -> Unit) = vm.showOccupiedInTrackerError(onDuplicateError)

internal fun notifyBlocker(viewModel: ChatViewModel) = showOwnMessageLimitToast(viewModel)

internal fun notifyBlockedPeerInserted(viewModel: ChatViewModel) = showMessageSentToBlockedToast(viewModel)
