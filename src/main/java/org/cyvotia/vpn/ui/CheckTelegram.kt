/*
 * Checks Telegram availability through the shared checkService routine, keyed by the name
 * "Telegram".
 */
package org.cyvotia.vpn.ui

import androidx.compose.runtime.MutableState
import okhttp3.OkHttpClient

/**
 * Проверка доступности сервиса Telegram.
 */
internal suspend fun checkTelegram(
    serviceStates: MutableState<Map<String, ServiceStatus>>,
    okHttpClient: OkHttpClient
) {
    // Only the name literal differs from the other service checks.
    checkService(serviceStates, okHttpClient, "Telegram")
}
