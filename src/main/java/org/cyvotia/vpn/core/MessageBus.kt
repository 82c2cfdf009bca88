/*
 * Broadcasts string messages through a SharedFlow with no replay or buffer: emit waits for every
 * current collector, and messages sent while none is collecting are dropped.
 */
package org.cyvotia.vpn.core

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.launch

object MessageBus {
    private val _messages = MutableSharedFlow<String>()
    val messages: SharedFlow<String> = _messages.asSharedFlow()
    
    // Application-wide scope for fire-and-forget messages
    private val scope = CoroutineScope(Dispatchers.Main + SupervisorJob())

    suspend fun sendMessage(message: String) {
        _messages.emit(message)
    }

    fun send(message: String) {
        // Emits in a main-dispatcher coroutine so callers without a coroutine don't block.
        scope.launch {
            _messages.emit(message)
        }
    }
}
