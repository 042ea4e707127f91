/*
 * Measures network throughput by moving bytes to or from a URL for a fixed time window, then
 * converting the byte count into megabits per second. download runs up to eight concurrent
 * connections. Each one reads until a shared deadline and adds to a single atomic counter. upload
 * writes fixed chunks over one connection until its deadline. Both return a ThroughputResult with
 * the rate, byte count, elapsed milliseconds, an optional error message and the URL.
 */
package com.eldavo.app.net

import android.os.SystemClock
import java.net.HttpURLConnection
import java.net.URL
import java.util.ArrayList
import java.util.Collections
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.isActive
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Throughput measurement against a caller-supplied URL.
 * Multi-stream download/upload for aggregate goodput.
 */
class ThroughputTester {

    /**
     * Downloads from [url] over 1..8 parallel connections until [durationMs] has elapsed,
     * then reports the aggregate rate in Mbit/s.
     */
    suspend fun download(
        url: String,
        durationMs: Long = 10_000L,
        connections: Int = 4
    ): ThroughputResult = withContext(Dispatchers.IO) {
        // Atomic because every launched connection adds to it from its own IO thread.
        val total = AtomicLong(0)
        // Synchronized because several coroutines may append failures at the same time; only the
        // first one is ever reported.
        val errors = Collections.synchronizedList(ArrayList<String>())
        var httpCode = 0
        val start = SystemClock.elapsedRealtime()
        // All streams share one deadline, so they stop together no matter when each one connected.
        val deadline = start + durationMs
        // coroutineScope suspends until every launched stream finishes, so the totals below are
        // read only after all reads have ended.
        coroutineScope {
            // Out-of-range counts are clamped, so 0 becomes 1 and 12 becomes 8.
            repeat(connections.coerceIn(1, 8)) {
                launch(Dispatchers.IO) {
                    var conn: HttpURLConnection? = null
                    try {
                        conn = URL(url).openConnection() as HttpURLConnection
                        conn.apply {
                            connectTimeout = 6000
                            readTimeout = 4000
                            instanceFollowRedirects = true
                            // Bypass any HTTP cache / CDN stale cache so every request is a
                            // genuine download.
                            setRequestProperty("Cache-Control", "no-cache")
                            setRequestProperty("User-Agent", "EldaVo/1.0")
                            connect()
                        }
                        httpCode = conn.responseCode
                        if (httpCode !in 200..299) {
                            errors += "HTTP $httpCode"
                            return@launch
                        }
                        conn.inputStream.use { input ->
                            val buf = ByteArray(65536)
                            // The deadline is checked only between reads, so a stream can overrun
                            // it by up to one blocking read.
                            while (SystemClock.elapsedRealtime() < deadline) {
                                val n = input.read(buf)
                                // A negative count means the body ended before the deadline, so
                                // this stream stops early.
                                if (n < 0) break
                                total.addAndGet(n.toLong())
                            }
                        }
                    } catch (e: Exception) {
                        errors += (e.message ?: e.javaClass.simpleName)
                    } finally {
                        try { conn?.disconnect() } catch (_: Throwable) {}
                    }
                }
            }
        }
        // Clamped to at least 1 ms so the rate calculation never divides by zero.
        val elapsed = (SystemClock.elapsedRealtime() - start).coerceAtLeast(1)
        val bytes = total.get()
        // Bits divided by seconds, scaled to megabits: 12,500,000 bytes in 10,000 ms gives
        // 100,000,000 bits over 10 s, which is 10.0 Mbit/s.
        val mbps = (bytes * 8.0) / 1_000_000.0 / (elapsed / 1000.0)
        // An error is reported only when no bytes arrived. A non-2xx HTTP code takes precedence
        // over exception messages, and a generic message is the last fallback.
        val err = when {
            bytes > 0 -> null
            httpCode != 0 && httpCode !in 200..299 -> "服务器返回 HTTP $httpCode，请更换下载测速地址"
            errors.isNotEmpty() -> errors.first()
            else -> "没有收到数据"
        }
        ThroughputResult(mbps, bytes, elapsed, err, url)
    }

    /** Upload test streaming a zero-filled body to [url] until [durationMs] has elapsed. */
    suspend fun upload(
        url: String,
        durationMs: Long = 10_000L
    ): ThroughputResult = withContext(Dispatchers.IO) {
        val chunk = ByteArray(65536) // 64 KiB chunk
        val total = AtomicLong(0)
        val start = SystemClock.elapsedRealtime()
        val deadline = start + durationMs
        var err: String? = null

        val conn: HttpURLConnection? = try {
            (URL(url).openConnection() as HttpURLConnection).apply {
                connectTimeout = 6000
                readTimeout = 6000
                doOutput = true
                // Chunked streaming sends the body as it is written, so it is never buffered whole
                // and no content length is needed.
                setChunkedStreamingMode(32_768)
                setRequestProperty("Content-Type", "application/octet-stream")
                setRequestProperty("User-Agent", "EldaVo/1.0")
                instanceFollowRedirects = true
            }
        } catch (e: Exception) {
            err = e.message ?: e.javaClass.simpleName
            null
        }
        if (conn != null) {
            try {
                conn.connect()
                conn.outputStream.use { out ->
                    while (SystemClock.elapsedRealtime() < deadline && isActive) {
                        out.write(chunk)
                        // Bytes are counted as soon as write returns, so data that is buffered but
                        // not yet delivered is included.
                        total.addAndGet(chunk.size.toLong())
                    }
                    out.flush()
                }
                // Reading the response code completes the request after the body stream has
                // closed.
                val code = conn.responseCode
                if (code !in 200..299) err = "服务器返回 HTTP $code"
            } catch (e: Exception) {
                // An exception after some bytes were sent is dropped, so a partial upload still
                // reports its measured rate.
                err = if (total.get() == 0L) (e.message ?: e.javaClass.simpleName) else null
            } finally {
                try { conn.disconnect() } catch (_: Throwable) {}
            }
        }
        val elapsed = (SystemClock.elapsedRealtime() - start).coerceAtLeast(1)
        val bytes = total.get()
        val mbps = (bytes * 8.0) / 1_000_000.0 / (elapsed / 1000.0)
        // Ensures a zero-byte result always carries an error message.
        if (bytes == 0L && err == null) err = "上传失败"
        ThroughputResult(mbps, bytes, elapsed, err, url)
    }
}
