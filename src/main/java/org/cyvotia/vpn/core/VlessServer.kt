package org.cyvotia.vpn.core

/**
 * sourceType defaults to "manual" and sourceId to null, which is how SubscriptionParser creates
 * its entries.
 */
data class VlessServer(
    val name: String,
    val link: String,
    val sourceType: String = SOURCE_MANUAL,  // тип источника, по умолчанию "manual"
    val sourceId: String? = null        // ID источника, если есть
)
