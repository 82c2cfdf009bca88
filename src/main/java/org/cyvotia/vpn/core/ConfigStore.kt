/*
 * Persists the VPN client's settings in one private SharedPreferences file. It stores the server
 * list as a JSON array string, the selected index, the subscription URL and metadata, the last
 * session's figures, the per-app selective mode and app set, and an onboarding flag. Every change
 * to the server list (import, subscription replace, clear, remove) loads the whole list through
 * loadServers, edits it and rewrites it through saveServers. Writes use apply(), so the in-memory
 * preferences change at once and the disk write happens in the background.
 */
package org.cyvotia.vpn.core

import android.content.Context
import android.content.SharedPreferences
import java.net.URLDecoder
import org.json.JSONArray
import org.json.JSONObject

/**
 * Stored as each server's sourceType; a stored entry with no sourceType loads as SOURCE_MANUAL.
 */
const val SOURCE_MANUAL       = "manual"
const val SOURCE_SUBSCRIPTION = "subscription"

object ConfigStore {
    private const val PREFS_NAME             = "ingria_configs"
    private const val KEY_SERVERS            = "servers"
    private const val KEY_SELECTED_INDEX     = "selected_index"
    private const val KEY_SUB_URL            = "subscription_url"
    private const val KEY_SUB_INFO           = "subscription_info"
    private const val KEY_LAST_UPTIME        = "last_uptime"
    private const val KEY_LAST_CONNECT       = "last_connect"
    private const val KEY_LAST_DATA          = "last_data"
    private const val KEY_SELECTIVE_MODE     = "selective_mode"
    private const val KEY_ALLOWED_APPS       = "allowed_apps"

    private const val KEY_ONBOARDING_DONE   = "onboarding_done"

    private fun getPrefs(context: Context): SharedPreferences =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /**
     * Overwrites the whole stored list after dropping later entries whose link repeats an earlier
     * one. For example, [A(link x), B(link x), C(link y)] is stored as [A, C].
     */
    fun saveServers(context: Context, servers: List<VlessServer>) {
        val uniqueServers = servers.distinctBy { it.link }

        val jsonArray = JSONArray()
        for (server in uniqueServers) {
            val jsonObj = JSONObject()
            jsonObj.put("name", server.name)
            jsonObj.put("link", server.link)
            jsonObj.put("sourceType", server.sourceType)
            // JSONObject.put with a null value removes the key, so a null sourceId is simply
            // absent and loads back as null.
            jsonObj.put("sourceId", server.sourceId)
            jsonArray.put(jsonObj)
        }
        getPrefs(context).edit()
            .putString(KEY_SERVERS, jsonArray.toString())
            .apply()
    }

    fun loadServers(context: Context): List<VlessServer> {
        // Returns an empty list when nothing is stored. There is no try here, so a stored string
        // that isn't a valid array, or an entry lacking "name" or "link", throws JSONException to
        // the caller.
        val jsonString = getPrefs(context).getString(KEY_SERVERS, null) ?: return emptyList()
        val servers = mutableListOf<VlessServer>()
        val jsonArray = JSONArray(jsonString)
        for (i in 0 until jsonArray.length()) {
            val obj = jsonArray.getJSONObject(i)
            servers.add(
                VlessServer(
                    name = obj.getString("name"),
                    link = obj.getString("link"),
                    sourceType = obj.optString("sourceType").ifBlank { SOURCE_MANUAL },
                    sourceId = obj.optString("sourceId").ifBlank { null }
                )
            )
        }
        return servers
    }

    /**
     * Defaults to 0. Nothing here keeps it within the server list's range, and removals and
     * subscription replacements don't adjust it, so callers must check it.
     */
    fun getSelectedIndex(context: Context): Int =
        getPrefs(context).getInt(KEY_SELECTED_INDEX, 0)

    fun saveSelectedIndex(context: Context, index: Int) {
        getPrefs(context).edit().putInt(KEY_SELECTED_INDEX, index).apply()
    }

    fun saveSubscriptionUrl(context: Context, url: String) {
        getPrefs(context).edit().putString(KEY_SUB_URL, url).apply()
    }

    /**
     * Returns "" when no URL has been saved.
     */
    fun getSubscriptionUrl(context: Context): String =
        getPrefs(context).getString(KEY_SUB_URL, "") ?: ""

    /**
     * A null info deletes the key, so loadSubscriptionInfo returns null afterwards.
     */
    fun saveSubscriptionInfo(context: Context, info: SubscriptionInfo?) {
        val editor = getPrefs(context).edit()
        if (info == null) {
            editor.remove(KEY_SUB_INFO).apply()
            return
        }
        val json = JSONObject().apply {
            put("profileTitle", info.profileTitle)
            // Null-valued nullable fields are dropped from the JSON by put, which is why loading
            // tests has/isNull to tell "absent" apart from 0.
            put("updateIntervalHours", info.updateIntervalHours)
            put("uploadBytes", info.uploadBytes)
            put("downloadBytes", info.downloadBytes)
            put("totalBytes", info.totalBytes)
            put("expireAtEpochSeconds", info.expireAtEpochSeconds)
            put("supportUrl", info.supportUrl)
            put("webPageUrl", info.webPageUrl)
            put("fetchedAtMillis", info.fetchedAtMillis)
        }
        editor.putString(KEY_SUB_INFO, json.toString()).apply()
    }

    fun loadSubscriptionInfo(context: Context): SubscriptionInfo? {
        val raw = getPrefs(context).getString(KEY_SUB_INFO, null) ?: return null
        // Unlike loadServers, any parse failure here yields null instead of throwing.
        return try {
            val json = JSONObject(raw)
            SubscriptionInfo(
                profileTitle = json.optString("profileTitle").ifBlank { null },
                updateIntervalHours = if (json.has("updateIntervalHours") && !json.isNull("updateIntervalHours"))
                    json.optInt("updateIntervalHours")
                else null,
                uploadBytes         = json.optLong("uploadBytes", 0L),
                downloadBytes       = json.optLong("downloadBytes", 0L),
                totalBytes          = if (json.has("totalBytes") && !json.isNull("totalBytes"))
                    json.optLong("totalBytes")
                else null,
                expireAtEpochSeconds = if (json.has("expireAtEpochSeconds") && !json.isNull("expireAtEpochSeconds"))
                    json.optLong("expireAtEpochSeconds")
                else null,
                supportUrl  = json.optString("supportUrl").ifBlank { null },
                webPageUrl  = json.optString("webPageUrl").ifBlank { null },
                fetchedAtMillis = json.optLong("fetchedAtMillis", 0L)
            )
        } catch (_: Exception) {
            null
        }
    }

    fun importConfig(context: Context, text: String): Int {
        val currentList = loadServers(context).toMutableList()
        // Each added link joins this set, so a link repeated inside the same text is added and
        // counted once.
        val existingLinks = currentList.map { it.link }.toMutableSet()
        
        val lines = text.lines()
        var addedCount = 0
        for (line in lines) {
            val trimmed = line.trim()
            if (trimmed.startsWith("vless://")) {
                if (existingLinks.add(trimmed)) {
                    // Names come from the link's "#" fragment.
                    val name = extractName(trimmed)
                    currentList.add(
                        VlessServer(
                            name = name,
                            link = trimmed,
                            sourceType = SOURCE_MANUAL
                        )
                    )
                    addedCount++
                }
            }
        }
        // Skipping the write when nothing was added leaves the stored list untouched.
        if (addedCount > 0) {
            saveServers(context, currentList)
        }
        return addedCount
    }

    // Replace subscription-type servers with a fresh batch. Manual servers are untouched.
    fun replaceSubscriptionServers(context: Context, subscriptionUrl: String, servers: List<VlessServer>) {
        // Manual servers keep their order and come first; the fresh batch is appended after them.
        val manual = loadServers(context).filterNot { it.sourceType == SOURCE_SUBSCRIPTION }.toMutableList()
        // The incoming sourceType and sourceId are overwritten. If a batch server shares a link
        // with a manual one, saveServers keeps only the manual copy, because it comes first.
        val tagged = servers.map { it.copy(sourceType = SOURCE_SUBSCRIPTION, sourceId = subscriptionUrl) }
        manual.addAll(tagged)
        saveServers(context, manual)
    }

    /**
     * Removes subscription servers, the URL and the info, and leaves manual servers and all other
     * settings.
     */
    fun clearSubscription(context: Context) {
        val manual = loadServers(context).filterNot { it.sourceType == SOURCE_SUBSCRIPTION }
        saveServers(context, manual)
        getPrefs(context).edit().remove(KEY_SUB_URL).remove(KEY_SUB_INFO).apply()
    }

    fun removeServer(context: Context, index: Int) {
        val currentList = loadServers(context).toMutableList()
        // An out-of-range index is ignored without writing.
        if (index in currentList.indices) {
            currentList.removeAt(index)
            saveServers(context, currentList)
        }
    }

    fun saveLastSession(context: Context, uptimeMs: Long, connectMs: Long, dataBytes: Long) {
        getPrefs(context).edit()
            .putLong(KEY_LAST_UPTIME, uptimeMs)
            .putLong(KEY_LAST_CONNECT, connectMs)
            .putLong(KEY_LAST_DATA, dataBytes)
            .apply()
    }

    /**
     * Keys are "uptime", "connect" and "data", each 0 when no session has been saved.
     */
    fun loadLastSession(context: Context): Map<String, Any> {
        val prefs = getPrefs(context)
        return mapOf(
            "uptime" to prefs.getLong(KEY_LAST_UPTIME, 0L),
            "connect" to prefs.getLong(KEY_LAST_CONNECT, 0L),
            "data" to prefs.getLong(KEY_LAST_DATA, 0L)
        )
    }

    fun isSelectiveMode(context: Context): Boolean =
        getPrefs(context).getBoolean(KEY_SELECTIVE_MODE, false)

    fun setSelectiveMode(context: Context, enabled: Boolean) {
        getPrefs(context).edit().putBoolean(KEY_SELECTIVE_MODE, enabled).apply()
    }

    /**
     * Android's getStringSet result must not be modified in place; saveAllowedApps takes a new set
     * instead.
     */
    fun getAllowedApps(context: Context): Set<String> =
        getPrefs(context).getStringSet(KEY_ALLOWED_APPS, emptySet()) ?: emptySet()

    fun saveAllowedApps(context: Context, apps: Set<String>) {
        getPrefs(context).edit().putStringSet(KEY_ALLOWED_APPS, apps).apply()
    }

    fun isOnboardingDone(context: Context): Boolean =
        getPrefs(context).getBoolean(KEY_ONBOARDING_DONE, false)

    fun setOnboardingDone(context: Context, done: Boolean) {
        getPrefs(context).edit().putBoolean(KEY_ONBOARDING_DONE, done).apply()
    }

    /**
     * Decodes everything after the first "#" with form-URL rules, so "+" becomes a space.
     * "…#My%20Node" gives "My Node", and "…#" gives "". It returns "Unnamed Server" when there is
     * no "#", and "New Server" when decoding throws, as for a malformed escape like "%zz".
     */
    private fun extractName(link: String): String {
        return try {
            val hashIndex = link.indexOf("#")
            if (hashIndex != -1) {
                val encodedName = link.substring(hashIndex + 1)
                URLDecoder.decode(encodedName, "UTF-8")
            } else {
                "Unnamed Server"
            }
        } catch (e: Exception) {
            "New Server"
        }
    }
}
