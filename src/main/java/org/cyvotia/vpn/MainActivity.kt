/*
 * Starts the app's single screen: the activity sets VpnScreen as its Compose content inside a
 * Material 3 dark theme whose background and surface use the same colour.
 */
package org.cyvotia.vpn

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.ui.graphics.Color
import org.cyvotia.vpn.ui.VpnScreen

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            MaterialTheme(colorScheme = darkColorScheme(background = Color(0xFF0F172A), surface = Color(0xFF0F172A))) {
                VpnScreen()
            }
        }
    }
}
