/*
 * As a health check, logs the public IP address returned for a request sent through the given
 * OkHttp client. Failures that surface as exceptions are logged with their message instead of
 * being thrown.
 */
package org.cyvotia.vpn.ui

import kotlinx.coroutines.CoroutineScope
import okhttp3.OkHttpClient
import okhttp3.Request
import org.cyvotia.vpn.core.LogManager

internal class TunnelIpCheck(
    private val okHttpClient: OkHttpClient,
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        try {
            // The no-cache header makes caches revalidate, so the answer reflects the current
            // address rather than a stored one.
            val request =
                Request
                    .Builder()
                    .url("https://api.myip.com")
                    .header("Cache-Control", "no-cache")
                    .build()
            // The use block closes the response after its body is read as a string. A missing body
            // is logged as empty text.
            okHttpClient.newCall(request).execute().use { response ->
                val body = response.body?.string().orEmpty()
                LogManager.log("[HealthCheck] TUNNEL IP IDENTIFIED: $body")
            }
        } catch (e: Exception) {
            LogManager.log("[HealthCheck] IP CHECK FAILED: ${e.message}")
        }
    }
}
