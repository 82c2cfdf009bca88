/*
 * Keeps a timestamped in-memory log, capped at 500 entries, published as a StateFlow of list
 * snapshots and echoed to logcat.
 */
package org.cyvotia.vpn.core

import android.util.Log
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

object LogManager {
    private val _logs = MutableStateFlow<List<String>>(emptyList())
    val logs: StateFlow<List<String>> = _logs.asStateFlow()

    /**
     * SimpleDateFormat is not thread-safe; log is synchronized, so one call at a time uses it.
     */
    private val timeFormat = SimpleDateFormat("HH:mm:ss.SSS", Locale.getDefault())

    @Synchronized
    fun log(message: String) {
        val timestamp = timeFormat.format(Date())
        val entry = "[$timestamp] $message"
        
        // Builds a new list instead of mutating the published one; synchronization keeps
        // concurrent calls from dropping each other's entries.
        val currentList = _logs.value.toMutableList()
        currentList.add(entry)
        
        // Limit logs to last 500 entries
        if (currentList.size > 500) {
            // Each call adds one entry, so dropping the oldest keeps the size at 500.
            currentList.removeAt(0)
        }
        
        _logs.value = currentList
        Log.d("IngriaVPN", entry)
    }

    fun getFormattedLogs(): String {
        return _logs.value.joinToString("\n")
    }

    @Synchronized
    fun clear() {
        _logs.value = emptyList()
    }
}
