package org.cyvotia.vpn.core

/**
 * Metadata of a subscription.
 *
 * Nullable fields are `null` when the value was not provided.
 *
 * @param totalBytes Quota size in bytes.
 * @param expireAtEpochSeconds Subscription expiry timestamp (Unix seconds).
 */
data class SubscriptionInfo(
    val profileTitle: String? = null,
    val updateIntervalHours: Int? = null,
    val uploadBytes: Long = 0L,
    val downloadBytes: Long = 0L,
    val totalBytes: Long? = null,
    val expireAtEpochSeconds: Long? = null,
    val supportUrl: String? = null,
    val webPageUrl: String? = null,
    val fetchedAtMillis: Long = System.currentTimeMillis(),
) {
    /** Combined upload + download bytes consumed. */
    val usedBytes: Long
        get() = uploadBytes + downloadBytes
}
