/*
 * Checks WhatsApp availability by delegating to checkService with the service name "WhatsApp".
 */
package org.cyvotia.vpn.ui

import androidx.compose.runtime.MutableState
import okhttp3.OkHttpClient

/**
 * Проверка доступности сервиса WhatsApp.
 */
internal suspend fun checkWhatsApp(
    serviceStates: MutableState<Map<String, ServiceStatus>>,
    okHttpClient: OkHttpClient
) {
    // The caller's serviceStates and okHttpClient are passed straight through.
    checkService(serviceStates, okHttpClient, "WhatsApp")
}
