/*
 * Describes an available release: version, download URL, changelog, optional SHA-256 and critical
 * flag.
 */
package org.cyvotia.vpn.model

data class UpdateInfo(
    val versionCode: Int,
    val versionName: String,
    val updateUrl: String,
    val changelog: String,
    val sha256: String? = null,
    val isCritical: Boolean = false
)
