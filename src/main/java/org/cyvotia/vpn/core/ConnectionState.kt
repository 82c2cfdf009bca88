/*
 * Four connection phases as a sealed type; Connecting carries a message, Failed an error.
 */
package org.cyvotia.vpn.core

sealed class ConnectionState {
    object Idle : ConnectionState()

    data class Connecting(val message: String = "Connecting...") : ConnectionState()

    object Connected : ConnectionState()

    data class Failed(val error: String) : ConnectionState()
}
