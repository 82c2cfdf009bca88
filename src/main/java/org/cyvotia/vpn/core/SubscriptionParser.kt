package org.cyvotia.vpn.core

import android.util.Base64
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLDecoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object SubscriptionParser {
    
    // Загружает подписку и возвращает SubscriptionBundle: серверы и информацию о подписке
    suspend fun fetchSubscription(urlString: String): SubscriptionBundle = withContext(Dispatchers.IO) {
        val servers = mutableListOf<VlessServer>()
        var conn: HttpURLConnection? = null
        
        try {
            val url = URL(urlString)
            conn = url.openConnection() as HttpURLConnection
            conn.requestMethod = "GET"
            conn.connectTimeout = 10000
            conn.readTimeout = 15000
            conn.doInput = true

            // Any status other than 200 yields an empty list and null info rather than an
            // exception; network and URL errors still propagate to the caller.
            if (conn.responseCode != HttpURLConnection.HTTP_OK) {
                return@withContext SubscriptionBundle(emptyList(), null)
            }

            // --- 1. Извлекаем расширенную информацию из заголовков ---
            val subInfo = parseSubscriptionInfo(conn)

            // --- 2. Читаем body и парсим серверы ---
            val rawText = conn.inputStream.bufferedReader().use { it.readText().trim() }
            // A body with "://" in it is read as plain text, since ':' is no Base64 character and
            // Android's decoder turns such text into garbage instead of throwing; a body that
            // fails to decode is read as plain text too, so both kinds of body are accepted.
            val decodedText = if (rawText.contains("://")) rawText else try {
                String(Base64.decode(rawText, Base64.DEFAULT))
            } catch (e: Exception) {
                rawText
            }

            for (line in decodedText.lines()) {
                val trimmedLine = line.trim()
                if (trimmedLine.startsWith("vless://")) {
                    val name = extractName(trimmedLine)
                    servers.add(VlessServer(name = name, link = trimmedLine))
                }
            }

            SubscriptionBundle(servers = servers, info = subInfo)
        } finally {
            // Runs on every exit path, including the early non-200 return, so the connection is
            // always released.
            conn?.disconnect()
        }
    }

    // Читает стандартные заголовки подписок и возвращает SubscriptionInfo
    private fun parseSubscriptionInfo(conn: HttpURLConnection): SubscriptionInfo {
        // 1. Title (может быть закодирован в base64)
        val rawTitle = conn.getHeaderField("profile-title")
        val decodedTitle = decodeProfileTitle(rawTitle)

        // 2. Update interval
        val updateInterval = conn.getHeaderField("profile-update-interval")?.toIntOrNull()

        // 3. Support URL
        val supportUrl = conn.getHeaderField("support-url")

        // 4. Web page URL
        val webPageUrl = conn.getHeaderField("profile-web-page-url")

        // 5. Subscription userinfo (может содержать всё сразу)
        val userInfoRaw = conn.getHeaderField("subscription-userinfo")
        
        // Парсим значения из subscription-userinfo
        val userData = parseUserInfo(userInfoRaw)

        // Missing upload or download counts as 0, while a missing total or expire stays null, so
        // absence is distinguishable from zero for those two.
        return SubscriptionInfo(
            profileTitle = decodedTitle,
            updateIntervalHours = updateInterval,
            uploadBytes = userData["upload"] ?: 0L,
            downloadBytes = userData["download"] ?: 0L,
            totalBytes = userData["total"],
            expireAtEpochSeconds = userData["expire"],
            supportUrl = supportUrl,
            webPageUrl = webPageUrl,
            fetchedAtMillis = System.currentTimeMillis()
        )
    }

    // Декодирует profile-title (из base64: или обычный)
    private fun decodeProfileTitle(raw: String?): String? {
        if (raw == null || raw.isBlank()) return null
        
        return try {
            // The prefix is matched and cut off in any case, so "BASE64:" decodes too.
            if (raw.startsWith("base64:", ignoreCase = true)) {
                // Формат: base64:ZmxhZ...
                val base64Part = raw.substring("base64:".length)
                String(Base64.decode(base64Part, Base64.DEFAULT)).trim().takeIf { it.isNotBlank() }
            } else {
                // Обычный текст
                raw.trim().takeIf { it.isNotBlank() }
            }
        } catch (e: Exception) {
            // Если не удалось декодировать — возвращаем исходную строку без пробелов по краям
            raw.trim().takeIf { it.isNotBlank() }
        }
    }

    // Парсит строку типа "upload=111..; download=222..; total=333..; expire=444.."
    private fun parseUserInfo(raw: String?): Map<String, Long> {
        if (raw == null || raw.isBlank()) return emptyMap()
        
        // Parts without "=" or with a non-numeric value are skipped; a repeated key keeps its last
        // value.
        return raw.split(";")
            .mapNotNull { part ->
                val keyValue = part.trim().split("=", limit = 2)
                if (keyValue.size == 2) {
                    val key = keyValue[0].trim()
                    val value = keyValue[1].trim().toLongOrNull()
                    if (value != null) key to value else null
                } else null
            }
            .toMap()
    }

    private fun extractName(link: String): String {
        return try {
            val hashIndex = link.indexOf("#")
            if (hashIndex != -1) {
                URLDecoder.decode(link.substring(hashIndex + 1), "UTF-8")
            } else {
                "Unnamed Server"
            }
        } catch (e: Exception) {
            "New Server"
        }
    }
}
