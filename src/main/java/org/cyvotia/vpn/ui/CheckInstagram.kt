/*
 * Checks Instagram availability by passing the fixed service name "Instagram" to checkService.
 */
package org.cyvotia.vpn.ui

import androidx.compose.runtime.MutableState
import okhttp3.OkHttpClient

/**
 * Проверка доступности сервиса Instagram.
 */
internal suspend fun checkInstagram(
    serviceStates: MutableState<Map<String, ServiceStatus>>,
    okHttpClient: OkHttpClient
) {
    // The caller's state holder and HTTP client are forwarded as given.
    checkService(serviceStates, okHttpClient, "Instagram")
}
