package org.cyvotia.vpn.core

/**
 * Parsed subscription: the server list plus the optional subscription metadata.
 */
data class SubscriptionBundle(
    val servers: List<VlessServer>,
    val info: SubscriptionInfo? = null,
)
