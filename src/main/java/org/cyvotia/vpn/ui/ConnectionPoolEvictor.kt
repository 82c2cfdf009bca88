/*
 * When invoked from a coroutine, closes and removes all idle connections in the given OkHttp
 * client's pool.
 */
package org.cyvotia.vpn.ui

import kotlinx.coroutines.CoroutineScope
import okhttp3.OkHttpClient

internal class ConnectionPoolEvictor(
    private val okHttpClient: OkHttpClient,
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        okHttpClient.connectionPool.evictAll()
    }
}
