package com.prirator.mirage.ui.shell

import com.prirator.mirage.data.GroupsService

/**
 * Returns the callback that clears the pending invite failure.
 */
fun dismissInviteFailure(
    groups: GroupsService,
): () -> Unit =
    groups::dismissPendingInviteFailure
