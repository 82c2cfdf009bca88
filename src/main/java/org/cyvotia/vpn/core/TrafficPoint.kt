package org.cyvotia.vpn.core

// Одна точка истории трафика: время и число байт

data class TrafficPoint(
    val timestamp: Long,
    val bytes: Long
)
