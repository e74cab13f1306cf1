/*
 * Notices shown by registerNewUser and by the send-message coroutine; each shows the toast for its
 * case.
 */
package com.p2p.komunikacep2p.ui.chat

/**
 * Each of these four notices passes onDuplicateError straight to the matching ChatViewModel error
 * call. Only the cooldown notice also forwards remainingDays.
 */
internal fun cooldownNotice(vm: ChatViewModel, remainingDays: Long, onDuplicateError: () -> Unit) = vm.showRecentlyDeletedError(remainingDays, onDuplicateError)

internal fun duplicateNameNotice(vm: ChatViewModel, onDuplicateError: () -> Unit) = vm.showAlreadyExistsError(onDuplicateError)

internal fun profileExistsNotice(vm: ChatViewModel, onDuplicateError: () -> Unit) = vm.showOccupiedInNetworkError(onDuplicateError)

internal fun trackerDuplicateNotice(vm: ChatViewModel, onDuplicateError: () -> Unit) = vm.showOccupiedInTrackerError(onDuplicateError)

/**
 * The two blocker notices take no callback and just show their shared toast.
 */
internal fun blockerMessageLimitNotice(viewModel: ChatViewModel) = showOwnMessageLimitToast(viewModel)

internal fun lastMessageToBlockerNotice(viewModel: ChatViewModel) = showMessageSentToBlockedToast(viewModel)
