/*
 * Checks ConfigStore on its own against the Robolectric app context: how imported text becomes
 * stored servers, how subscription servers are replaced and cleared, and that removal ignores
 * indexes outside the list.
 */
package org.cyvotia.vpn.core

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class ConfigStoreTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()

    @Test
    fun importsVlessLinesAndSkipsStoredLinks() {
        val text = "vless://a@h1:443#First%20one\nhttp://not-a-link\n  vless://b@h2:443  "
        assertEquals(2, ConfigStore.importConfig(context, text))
        // A link already stored is skipped, so importing it again adds 0.
        assertEquals(0, ConfigStore.importConfig(context, "vless://b@h2:443"))
        val servers = ConfigStore.loadServers(context)
        assertEquals(listOf("First one", "Unnamed Server"), servers.map { it.name })
        assertEquals(listOf(SOURCE_MANUAL, SOURCE_MANUAL), servers.map { it.sourceType })
    }

    @Test
    fun subscriptionServersGoAfterManualOnesAndClearSubscriptionDropsThem() {
        ConfigStore.importConfig(context, "vless://m@manual:1#Manual")
        // A second replace for the same source swaps Old for New instead of adding to it, and the
        // result stays after the manual server.
        ConfigStore.replaceSubscriptionServers(context, "http://sub", listOf(VlessServer("Old", "vless://o@old:1")))
        ConfigStore.replaceSubscriptionServers(context, "http://sub", listOf(VlessServer("New", "vless://n@new:1")))
        assertEquals(listOf("Manual", "New"), ConfigStore.loadServers(context).map { it.name })
        assertEquals("http://sub", ConfigStore.loadServers(context)[1].sourceId)

        ConfigStore.saveSubscriptionUrl(context, "http://sub")
        ConfigStore.saveSubscriptionInfo(context, SubscriptionInfo(profileTitle = "T", totalBytes = 5))
        // Clearing removes the subscription's servers, URL and info together but keeps manual
        // servers.
        ConfigStore.clearSubscription(context)
        assertEquals(listOf("Manual"), ConfigStore.loadServers(context).map { it.name })
        assertEquals("", ConfigStore.getSubscriptionUrl(context))
        assertNull(ConfigStore.loadSubscriptionInfo(context))
    }

    @Test
    fun removeServerOutOfRangeChangesNothing() {
        ConfigStore.importConfig(context, "vless://a@h1:1#A\nvless://b@h2:1#B")
        // Indexes 2 and -1 fall outside the two-item list and are ignored.
        ConfigStore.removeServer(context, 2)
        ConfigStore.removeServer(context, -1)
        assertEquals(listOf("A", "B"), ConfigStore.loadServers(context).map { it.name })
        ConfigStore.removeServer(context, 0)
        assertEquals(listOf("B"), ConfigStore.loadServers(context).map { it.name })
    }
}
