/*
 * Screen tests of the toolbar's logs and info buttons, the referral banner, the update dialog and
 * MessageBus messages. Each test launches MainActivity through ScreenTest. It then checks the
 * intent the app started, through Robolectric's shadow of the application, or the clipboard,
 * rather than real activities.
 */
package org.cyvotia.vpn

import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import androidx.activity.compose.setContent
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.cyvotia.vpn.core.ConfigStore
import org.cyvotia.vpn.core.LogManager
import org.cyvotia.vpn.core.MessageBus
import org.cyvotia.vpn.core.SubscriptionInfo
import org.cyvotia.vpn.model.UpdateInfo
import org.cyvotia.vpn.ui.DismissUpdateDialogAction
import org.cyvotia.vpn.ui.UpdateDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class ExtrasTest : ScreenTest() {
    @Test
    fun logsSheetShowsTheLogAndCopiesItAll() {
        launch()
        LogManager.log("probe line one")
        // Index 4 is the rightmost toolbar button, the logs button.
        toolbarButton(4).performClick()
        waitForText("probe line one", substring = true)
        rule.onNodeWithText(str(R.string.btn_copy_all)).performClick()
        // Copying also closes the sheet, so its title must be gone.
        rule.onNodeWithText(str(R.string.logs_title)).assertDoesNotExist()
        val clipboard = app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals(LogManager.getFormattedLogs(), clipboard.primaryClip!!.getItemAt(0).text.toString())
    }

    @Test
    fun infoButtonOpensTheSupportUrlOnlyWhenThereIsOne() {
        launch()
        // Without a support URL, the info button is disabled.
        toolbarButton(3).assertIsNotEnabled()
        // The screen reads ConfigStore only when it starts, so the activity is closed and
        // relaunched after the info is saved.
        scenario.close()
        ConfigStore.saveSubscriptionInfo(app, SubscriptionInfo(supportUrl = "https://support.example/chat"))
        launch()
        toolbarButton(3).assertIsEnabled().performClick()
        val opened = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals("https://support.example/chat", opened.dataString)
    }

    @Test
    fun referralBannerOpensTheBotInTheAppElseOnTheWeb() {
        ConfigStore.saveSubscriptionInfo(app, SubscriptionInfo(profileTitle = "Family"))
        launch()
        rule.onNodeWithText(str(R.string.subscription_contact_us)).performClick()
        val inApp = shadowOf(app).nextStartedActivity
        // By default the shadow records any started intent, so the first tap takes the in-app
        // path.
        assertEquals("org.telegram.messenger", inApp.`package`)
        assertEquals("tg", inApp.data!!.scheme)

        // This builds the web fallback from the in-app link's domain parameter and registers a
        // browser that can open it.
        val web = Intent(Intent.ACTION_VIEW, Uri.parse(inApp.data!!.getQueryParameter("domain")!!.let { "https://t.me/$it" }))
        shadowOf(app.packageManager).addResolveInfoForIntent(
            web, ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "org.example.browser"; name = "Browser" } }
        )
        // From here on, a start with no matching activity fails. The in-app intent, which nothing
        // resolves, is refused, so the banner must fall back to the web intent.
        shadowOf(app).checkActivities(true)
        rule.onNodeWithText(str(R.string.subscription_contact_us)).performClick()
        assertEquals(web.data, shadowOf(app).nextStartedActivity.data)
    }

    @Test
    fun updateDialogShowsTheVersionDownloadOpensItAndLaterCloses() {
        launch()
        val show = mutableStateOf(false)
        val info = UpdateInfo(37, "2.3.0", "https://updates.example/app.apk", "Faster connects")
        // This replaces the screen with the dialog alone, shown while show is true.
        scenario.onActivity { it.setContent { if (show.value) UpdateDialog(info, DismissUpdateDialogAction(show)) } }
        rule.waitForIdle()
        show.value = true
        rule.onNodeWithText(str(R.string.update_version, "2.3.0")).assertExists()
        rule.onNodeWithText("Faster connects").assertExists()
        rule.onNodeWithText(str(R.string.update_btn_download)).performClick()
        assertEquals("https://updates.example/app.apk", shadowOf(app).nextStartedActivity.dataString)
        // Download opens the APK URL and also dismisses the dialog.
        assertEquals(false, show.value)

        show.value = true
        rule.onNodeWithText(str(R.string.update_btn_later)).performClick()
        assertEquals(false, show.value)
        // Later closes the dialog without starting anything.
        assertNull(shadowOf(app).nextStartedActivity)
    }

    @Test
    fun messageBusTextShowsInTheStatusPill() {
        launch()
        MessageBus.send("Hello from the bus")
        waitForText("Hello from the bus")
    }
}
