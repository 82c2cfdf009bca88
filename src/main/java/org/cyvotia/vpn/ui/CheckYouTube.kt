/*
 * Checks YouTube availability by calling checkService with the fixed name "YouTube".
 */
package org.cyvotia.vpn.ui

import androidx.compose.runtime.MutableState
import okhttp3.OkHttpClient

/**
 * Проверка доступности сервиса YouTube.
 */
internal suspend fun checkYouTube(
    serviceStates: MutableState<Map<String, ServiceStatus>>,
    okHttpClient: OkHttpClient
) {
    // The same state holder and client the caller supplied are reused.
    checkService(serviceStates, okHttpClient, "YouTube")
}
