/*
 * Supplies probe targets from two sources that share one parser: a list bundled in assets and a
 * remote list fetched over HTTP. The remote list is kept in a file whose modification time serves
 * as its age. refreshIfStale answers from that file within the time-to-live and downloads only
 * after it has expired. It writes the file only once the new text has parsed.
 */
package com.eldavo.app.net

import android.content.Context
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONArray

/**
 * 服务器目录：随应用打包的 assets/servers.json，以及远程下发的目录。
 * 远程地址是偏好设置 "eldavo" 中的 "catalog_url"；下载结果缓存在 filesDir/servers.json。
 * 两者格式相同：ProbeTarget 字段组成的 JSON 数组。
 */
class ServerCatalog(context: Context) {
    private val appContext = context.applicationContext
    private val prefs = appContext.getSharedPreferences("eldavo", Context.MODE_PRIVATE)
    private val cache = File(appContext.filesDir, "servers.json")

    /** 随应用打包的目录。 */
    fun initial(): List<ProbeTarget> =
        parse(appContext.assets.open("servers.json").bufferedReader().use { it.readText() })

    /**
     * The cached remote catalog while it is younger than [CACHE_TTL_MS]; otherwise a fresh
     * download, cached on success. Null when no catalog_url is set or the download fails.
     */
    fun refreshIfStale(): List<ProbeTarget>? {
        val age = System.currentTimeMillis() - cache.lastModified()
        // A missing file reports lastModified 0, and a file dated in the future gives a negative
        // age; both fall outside the range and count as stale.
        if (cache.exists() && age in 0L until CACHE_TTL_MS) return parse(cache.readText())
        val url = prefs.getString("catalog_url", null)?.trim()?.takeIf { it.isNotEmpty() } ?: return null
        val text = runCatching { download(url) }.getOrNull() ?: return null
        // Parsing before writing keeps text that fails to parse out of the cache; the parse
        // exception then propagates out of this method.
        val servers = parse(text)
        cache.writeText(text)
        return servers
    }

    private fun download(url: String): String? {
        val conn = (URL(url).openConnection() as HttpURLConnection).apply {
            connectTimeout = 6000; readTimeout = 6000
            setRequestProperty("User-Agent", "EldaVo/1.0")
        }
        return try {
            // Any status outside 200–299 yields null, which the caller handles the same way as a
            // network failure.
            if (conn.responseCode !in 200..299) null
            else conn.inputStream.bufferedReader().use { it.readText() }
        } finally { conn.disconnect() }
    }

    private fun parse(json: String): List<ProbeTarget> {
        val a = JSONArray(json)
        // A missing id, name, host or transport, or an unknown transport name, throws and rejects
        // the whole list. The other fields default to 0, empty text or 0.0.
        return (0 until a.length()).map { i ->
            val o = a.getJSONObject(i)
            ProbeTarget(
                id = o.getString("id"), name = o.getString("name"), host = o.getString("host"),
                port = o.optInt("port"), transport = Transport.valueOf(o.getString("transport")),
                region = o.optString("region"), note = o.optString("note"),
                province = o.optString("province"), isp = o.optString("isp"), rttMs = o.optDouble("rttMs", 0.0),
            )
        }
    }

    private companion object {
        /**
         * Six hours: 6 × 60 × 60 × 1000 = 21,600,000 ms.
         */
        const val CACHE_TTL_MS = 6 * 60 * 60 * 1000L
    }
}
