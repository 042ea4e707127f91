/*
 * Finds an APK URL for speed tests by scraping a web page, caching a found link briefly and
 * otherwise returning a fixed default. resolve checks the cache, then fetchNeteaseApkUrl downloads
 * the page for parseApkUrl.
 */
package com.eldavo.app.net

import java.net.HttpURLConnection
import java.net.URL

/**
 * 解析网易 PES 实况足球官网的游戏 APK 直链，供下载测速使用。
 * 优先动态抓取，失败再回落到 Cloudflare。
 */
object DownloadSource {
    const val NETEASE_PAGE = "https://adl.netease.com/d/g/pes/c/gw"
    private const val CACHE_TTL_MS = 3 * 60 * 1000L

    @Volatile private var cachedUrl: String? = null
    @Volatile private var cachedAt = 0L

    /** 返回可用的 APK 直链；网易页面不可达时回落到 Cloudflare。 */
    fun resolve(): String {
        val now = System.currentTimeMillis()
        // A cached link is reused only if its age is in [0, 180000) ms, so a clock set back also
        // forces a refetch.
        cachedUrl?.let { if (now - cachedAt in 0L until CACHE_TTL_MS) return it }
        val fetched = runCatching { fetchNeteaseApkUrl() }.getOrNull()
        // Failures and the default are never cached, so every call after expiry fetches again.
        return if (!fetched.isNullOrEmpty()) {
            cachedUrl = fetched; cachedAt = now; fetched
        } else ProbeTargets.DEFAULT_DOWNLOAD_URL
    }

    private fun fetchNeteaseApkUrl(): String? {
        val conn = (URL(NETEASE_PAGE).openConnection() as HttpURLConnection).apply {
            connectTimeout = 6000; readTimeout = 6000
            instanceFollowRedirects = true
            setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android 15) EldaVo/1.0")
            setRequestProperty("Accept", "text/html,application/xhtml+xml,*/*")
        }
        return try {
            // Non-2xx pages give null; finally still disconnects.
            if (conn.responseCode !in 200..299) return null
            val html = conn.inputStream.bufferedReader().use { it.readText() }
            parseApkUrl(html)
        } finally { conn.disconnect() }
    }

    /** 从页面 html 提取 APK 直链（优先 android_link 赋值，其次页面内任意 .apk 链接）。 */
    fun parseApkUrl(html: String): String? {
        val candidates = listOf(
            androidLink.find(html)?.groupValues?.getOrNull(1),
            anyApk.find(html)?.value,
        )
        // The android_link match is tried before any .apk link; a candidate failing the https
        // check falls through to the next.
        return candidates
            .filterNotNull()
            .map { it.replace("&amp;", "&").trim() }
            .firstOrNull { it.startsWith("https://") && ".apk" in it }
    }

    // 匹配 android_link 赋值，可带 android_type 三元判断，取第一个引号内的链接
    private val androidLink =
        Regex("""android_link\s*=\s*(?:android_type\s*\?\s*)?"([^"]+)"""")
    private val anyApk = Regex("""https://[^"'\s]+\.apk[^"'\s]*""")
}
