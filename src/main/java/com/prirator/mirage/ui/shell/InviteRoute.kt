/*
 * The four outcomes a caller matches on for an invite link. Only Pending and Present carry the
 * link, and Wait and Ignore are singletons.
 */
package com.prirator.mirage.ui.shell

import com.prirator.mirage.data.MirageLink

/**
 * How an incoming invite link is routed: wait, ignore it, or hold or present its [MirageLink].
 */
sealed interface InviteRoute {
    data object Wait : InviteRoute
    data object Ignore : InviteRoute
    data class Pending(val link: MirageLink) : InviteRoute
    data class Present(val link: MirageLink) : InviteRoute
}
