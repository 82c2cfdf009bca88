package org.cyvotia.vpn.core

import android.util.Base64
import androidx.test.ext.junit.runners.AndroidJUnit4
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class SubscriptionParserTest {
    private val server = MockWebServer()

    @After fun stop() = server.shutdown()

    /**
     * fetchSubscription suspends, so runBlocking waits for its result.
     */
    private fun fetch() = runBlocking { SubscriptionParser.fetchSubscription(server.url("/sub").toString()) }

    @Test
    fun readsBase64BodyAndHeaders() {
        val body = "vless://a@h1:443#One\nvless://b@h2:443#Two%20B"
        server.enqueue(
            MockResponse()
                .setBody(Base64.encodeToString(body.toByteArray(), Base64.NO_WRAP))
                .addHeader("subscription-userinfo", "upload=100; download=200; total=1000; expire=1700000000; junk")
                .addHeader("profile-title", "base64:" + Base64.encodeToString("My sub".toByteArray(), Base64.NO_WRAP))
                .addHeader("profile-update-interval", "12")
                .addHeader("support-url", "https://support.example")
        )
        val bundle = fetch()
        assertEquals(listOf("One", "Two B"), bundle.servers.map { it.name })
        val info = bundle.info!!
        assertEquals("My sub", info.profileTitle)
        // Used bytes are upload plus download, 100 + 200 = 300.
        assertEquals(300L, info.usedBytes)
        assertEquals(1000L, info.totalBytes)
        assertEquals(1700000000L, info.expireAtEpochSeconds)
        assertEquals(12, info.updateIntervalHours)
        assertEquals("https://support.example", info.supportUrl)
    }

    @Test
    fun readsPlainBodyWithoutUserinfo() {
        // A title without the prefix is used as is, only trimmed; the non-link line is dropped.
        server.enqueue(MockResponse().setBody("vless://a@h1:443#Plain\nnot a link").addHeader("profile-title", "  Plain title "))
        val bundle = fetch()
        assertEquals(listOf("Plain"), bundle.servers.map { it.name })
        assertEquals("Plain title", bundle.info!!.profileTitle)
        // Without a userinfo header the byte and expiry fields stay null.
        assertNull(bundle.info!!.totalBytes)
        assertNull(bundle.info!!.expireAtEpochSeconds)
    }

    @Test
    fun non200AnswerGivesAnEmptyBundle() {
        // The body holds a valid link, yet a 500 must give an empty bundle.
        server.enqueue(MockResponse().setResponseCode(500).setBody("vless://a@h1:443#X"))
        val bundle = fetch()
        assertEquals(emptyList<VlessServer>(), bundle.servers)
        assertNull(bundle.info)
    }
}
