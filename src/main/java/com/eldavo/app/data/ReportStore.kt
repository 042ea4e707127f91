/*
 * Stores network test reports as one JSON file per report plus a summary index, and reads them
 * back. save writes the full report file first and then rewrites the index with that report's
 * summary at the front. delete removes the file and rewrites the index without it, while summaries
 * and load read the index and single files. Hand-written converters map each model type to
 * JSONObject and back, using lenient opt* reads with defaults so that missing fields don't stop a
 * load. The export functions write HTML or pretty-printed JSON copies into a separate exports
 * subfolder.
 */
package com.eldavo.app.data

import android.content.Context
import com.eldavo.app.net.BufferbloatResult
import com.eldavo.app.net.DnsResult
import com.eldavo.app.net.MappingBehavior
import com.eldavo.app.net.MatrixCell
import com.eldavo.app.net.NatMapping
import com.eldavo.app.net.NatResult
import com.eldavo.app.net.ThroughputResult
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

/**
 * Local history of completed tests as individual JSON files under filesDir/reports/.
 */
class ReportStore(context: Context) {
    /**
     * The folder is created during construction so that later writes need no existence check; the
     * result of mkdirs is not checked.
     */
    private val dir = File(context.applicationContext.filesDir, "reports").apply { mkdirs() }
    /**
     * index.json shares the folder with the report files, so the rebuild in loadIndex has to
     * exclude it explicitly.
     */
    private val index = File(dir, "index.json")

    /**
     * Returns true only when both the report file and the index were written. Any exception gives
     * false, including the JSONException that JSONObject throws when asked to store a NaN or
     * infinite double.
     */
    fun save(report: TestReport): Boolean {
        return try {
            // The report file is written before the index, so the index never gains an entry whose
            // file write failed. If the index is unreadable, the rebuild in loadIndex already sees
            // this new file.
            File(dir, "${report.id}.json").writeText(toJson(report).toString())
            val list = loadIndex().toMutableList()
            // Removing any entry with the same id and then inserting at position 0 keeps one
            // summary per id and keeps the list newest-saved first. Re-saving an existing id moves
            // it to the top.
            list.removeAll { it.id == report.id }
            list.add(0, toSummary(report))
            index.writeText(JSONArray().apply { list.forEach { put(toJson(it)) } }.toString())
            true
        } catch (_: Throwable) {
            // A failed save reports false instead of crashing the caller.
            false
        }
    }

    /**
     * Reads the index from disk on every call. Nothing is cached.
     */
    fun summaries(): List<ReportSummary> = loadIndex()

    /**
     * Returns null for an unknown id, an unreadable file or any parse failure. The id is used
     * directly as the file name stem, the same name save writes.
     */
    fun load(id: String): TestReport? = try {
        val f = File(dir, "$id.json"); if (f.exists()) jsonToReport(JSONObject(f.readText())) else null
    } catch (_: Throwable) { null }

    /**
     * A missing report file is not an error: File.delete just returns false and the index is still
     * rewritten without the id. All exceptions are swallowed and nothing is returned.
     */
    fun delete(id: String) {
        try {
            File(dir, "$id.json").delete()
            // If the index cannot be parsed, loadIndex rebuilds it from the remaining files, which
            // no longer include this one, so the rewritten index drops the id in either case.
            val list = loadIndex().toMutableList(); list.removeAll { it.id == id }
            index.writeText(JSONArray().apply { list.forEach { put(toJson(it)) } }.toString())
        } catch (_: Throwable) { /* best effort */ }
    }

    /**
     * An index that is missing reads as empty. One that cannot be parsed is rebuilt from the report
     * files, newest first, so the next save or delete keeps the earlier reports.
     */
    private fun loadIndex(): List<ReportSummary> = try {
        if (!index.exists()) emptyList()
        else {
            // A parse failure here falls to the outer catch and triggers the rebuild from report
            // files.
            val a = JSONArray(index.readText())
            buildList {
                for (i in 0 until a.length()) {
                    // Each entry is parsed on its own, so one bad element drops only that summary.
                    // id and createdAt are required because get* throws when they are missing; the
                    // other fields fall back to opt* defaults of an empty string, 0, or NaN for
                    // doubles.
                    try {
                        val o = a.getJSONObject(i)
                        add(ReportSummary(o.getString("id"), o.getLong("createdAt"), o.optString("targetName"),
                            o.optInt("score"), o.optString("grade"), o.optDouble("medianMs"), o.optDouble("jitterMs"),
                            o.optDouble("lossPct"), o.optString("ssid"), o.optString("band")))
                    } catch (_: Throwable) { /* skip one corrupt entry, keep the rest */ }
                }
            }
        }
    } catch (_: Throwable) {
        // The isFile check skips the exports subfolder, and f != index skips the index itself.
        // Each remaining file is fully loaded and reduced to a summary, and files that fail to
        // load are dropped. The rebuilt list is not written back here; the next save or delete
        // writes it.
        dir.listFiles { f -> f.isFile && f.extension == "json" && f != index }.orEmpty()
            .mapNotNull { load(it.nameWithoutExtension)?.let(::toSummary) }.sortedByDescending { it.createdAt }
    }

    /**
     * Writes the string from ReportExporter.html into exportDir and returns that file, or null on
     * any failure. An earlier export for the same report id is overwritten.
     */
    fun exportHtml(report: TestReport): File? = try {
        File(exportDir, "eldavo-${report.id}.html").apply { writeText(ReportExporter.html(report)) }
    } catch (_: Throwable) { null }

    fun exportJson(report: TestReport): File? = try {
        // toString(2) pretty-prints with a two-space indent, unlike the compact report files; the
        // fields are the same as those save writes.
        File(exportDir, "eldavo-${report.id}.json").apply { writeText(toJson(report).toString(2)) }
    } catch (_: Throwable) { null }

    /**
     * This is declared after the functions that use it but is still set during construction, after
     * dir, because property initializers run in declaration order.
     */
    private val exportDir = File(dir, "exports").apply { mkdirs() }

    // ---- JSON (de)serialization ----

    private fun toSummary(r: TestReport) = ReportSummary(r.id, r.createdAt, r.targetName,
        r.score.score, r.score.grade, r.stats.medianMs, r.stats.jitterMs, r.stats.lossPct,
        r.wifi?.ssid ?: "", r.wifi?.band?.short ?: "")

    /**
     * The keys here must match those loadIndex reads, which requires id and createdAt.
     */
    private fun toJson(s: ReportSummary): JSONObject = JSONObject().apply {
        put("id", s.id); put("createdAt", s.createdAt); put("targetName", s.targetName)
        put("score", s.score); put("grade", s.grade); put("medianMs", s.medianMs)
        put("jitterMs", s.jitterMs); put("lossPct", s.lossPct); put("ssid", s.ssid); put("band", s.band)
    }

    /**
     * v records a format number; jsonToReport does not read it.
     */
    private fun toJson(r: TestReport): JSONObject = JSONObject().apply {
        put("v", 1); put("id", r.id); put("createdAt", r.createdAt); put("targetName", r.targetName)
        put("targetEndpoint", r.targetEndpoint); put("transport", r.transport); put("durationMs", r.durationMs)
        put("stats", toJson(r.stats))
        put("samples", JSONArray().apply {
            // Each sample is a compact four-element array [timeMs, rttMs, ok as 1 or 0, rssi or 0]
            // rather than an object. A missing RSSI is stored as 0, so an rssiAtSample of 0 reads
            // back as null. The sample's position is not stored; jsonToReport supplies the array
            // index instead.
            r.samples.forEach { put(JSONArray().apply { put(it.timeMs); put(it.rttMs); put(if (it.ok) 1 else 0); put(it.rssiAtSample ?: 0) }) }
        })
        // JSONObject.put with a null value removes the key, so an absent wifi, nat, bufferbloat or
        // throughput leaves no key at all, and the readers turn that back into null.
        put("wifi", r.wifi?.let { toJson(it) })
        put("neighbors", JSONArray().apply { r.neighbors.forEach { put(toJson(it)) } })
        put("congestion", r.congestion)
        put("score", toJson(r.score))
        put("findings", JSONArray().apply { r.findings.forEach { put(toJson(it)) } })
        put("nat", r.nat?.let { toJson(it) })
        put("bufferbloat", r.bufferbloat?.let { toJson(it) })
        put("dns", JSONArray().apply { r.dns.forEach { put(toJson(it)) } })
        put("throughput", r.throughput?.let { toJson(it) })
        put("matrix", JSONArray().apply { r.matrix.forEach { put(toJson(it)) } })
    }

    /**
     * Missing arrays read as empty and missing objects as defaults. A malformed sample, neighbor,
     * finding or DNS entry throws out of this function and makes load return null, whereas a
     * malformed matrix cell is only dropped.
     */
    private fun jsonToReport(o: JSONObject): TestReport {
        val samplesArr = o.optJSONArray("samples") ?: JSONArray()
        val samples = (0 until samplesArr.length()).map { i ->
            val a = samplesArr.getJSONArray(i)
            // Example: [1500, 23.4, 1, -61] at position 3 is passed as (3, 1500, 23.4, true, -61),
            // and [1600, 0.0, 0, 0] gives ok false with a null RSSI.
            RttSample(i, a.optLong(0), a.optDouble(1), a.optInt(2) == 1, a.optInt(3).takeIf { it != 0 })
        }
        val neighArr = o.optJSONArray("neighbors") ?: JSONArray()
        val neighbors = (0 until neighArr.length()).map { jsonToNeighbor(neighArr.getJSONObject(it)) }
        val findArr = o.optJSONArray("findings") ?: JSONArray()
        val findings = (0 until findArr.length()).map { jsonToFinding(findArr.getJSONObject(it)) }
        val dnsArr = o.optJSONArray("dns") ?: JSONArray()
        val dns = (0 until dnsArr.length()).map { jsonToDns(dnsArr.getJSONObject(it)) }
        val matrixArr = o.optJSONArray("matrix") ?: JSONArray()
        // Unlike the other lists, each cell is parsed inside runCatching, so one bad cell is
        // skipped and the rest of the report still loads.
        val matrix = (0 until matrixArr.length()).mapNotNull { runCatching { jsonToMatrixCell(matrixArr.getJSONObject(it)) }.getOrNull() }
        return TestReport(
            id = o.optString("id"), createdAt = o.optLong("createdAt"),
            targetName = o.optString("targetName"), targetEndpoint = o.optString("targetEndpoint"),
            transport = o.optString("transport"), durationMs = o.optLong("durationMs"),
            stats = jsonToStats(o.optJSONObject("stats") ?: JSONObject()),
            samples = samples, wifi = jsonToWifi(o.optJSONObject("wifi")), neighbors = neighbors,
            congestion = o.optInt("congestion"), score = jsonToScore(o.optJSONObject("score") ?: JSONObject()),
            findings = findings, nat = jsonToNat(o.optJSONObject("nat")),
            bufferbloat = jsonToBufferbloat(o.optJSONObject("bufferbloat")),
            dns = dns, throughput = jsonToThroughput(o.optJSONObject("throughput")), matrix = matrix
        )
    }

    /**
     * The key names must match jsonToStats. The same pair of functions also serializes the idle
     * and loaded stats inside bufferbloat.
     */
    private fun toJson(st: RttStats): JSONObject = JSONObject().apply {
        put("sent", st.sent); put("received", st.received); put("lossPct", st.lossPct)
        put("minMs", st.minMs); put("avgMs", st.avgMs); put("medianMs", st.medianMs)
        put("p95Ms", st.p95Ms); put("p99Ms", st.p99Ms); put("maxMs", st.maxMs)
        put("stdDevMs", st.stdDevMs); put("jitterMs", st.jitterMs); put("jitterMadMs", st.jitterMadMs)
        put("spikeCount", st.spikeCount); put("spikeThresholdMs", st.spikeThresholdMs)
        put("longestLossStreak", st.longestLossStreak); put("worstLossyWindowPct", st.worstLossyWindowPct)
    }
    /**
     * Missing ints default to 0 and missing doubles to NaN, so a report saved without stats reads
     * back with NaN latencies rather than zeros.
     */
    private fun jsonToStats(o: JSONObject) = RttStats(
        o.optInt("sent"), o.optInt("received"), o.optDouble("lossPct"),
        o.optDouble("minMs"), o.optDouble("avgMs"), o.optDouble("medianMs"),
        o.optDouble("p95Ms"), o.optDouble("p99Ms"), o.optDouble("maxMs"),
        o.optDouble("stdDevMs"), o.optDouble("jitterMs"), o.optDouble("jitterMadMs"),
        o.optInt("spikeCount"), o.optDouble("spikeThresholdMs"),
        o.optInt("longestLossStreak"), o.optDouble("worstLossyWindowPct")
    )

    private fun toJson(w: WifiLinkInfo): JSONObject = JSONObject().apply {
        put("connected", w.connected); put("ssid", w.ssid); put("bssid", w.bssid); put("rssi", w.rssi)
        // band is stored by enum name; on read, an unrecognized name falls back to Band.UNKNOWN.
        put("frequencyMhz", w.frequencyMhz); put("channel", w.channel); put("band", w.band.name)
        put("channelWidthMhz", w.channelWidthMhz); put("channelWidthKnown", w.channelWidthKnown)
        put("wifiStandard", w.wifiStandard); put("linkSpeedMbps", w.linkSpeedMbps)
        put("rxLinkSpeedMbps", w.rxLinkSpeedMbps); put("maxLinkSpeedMbps", w.maxLinkSpeedMbps)
        // snrDb and noiseFloorDbm use 0 to mean no value, and jsonToWifi maps 0 back to null, so a
        // real reading of 0 is not kept.
        put("signalPercent", w.signalPercent); put("snrDb", w.snrDb ?: 0); put("snrEstimated", w.snrEstimated)
        put("noiseFloorDbm", w.noiseFloorDbm ?: 0); put("security", w.security); put("ipv4", w.ipv4); put("gateway", w.gateway)
        put("dns", JSONArray(w.dns)); put("dnsPrimary", w.dnsPrimary); put("dhcpServer", w.dhcpServer)
        put("ipv6", JSONArray(w.ipv6)); put("mtu", w.mtu); put("interfaceName", w.interfaceName)
        put("isVpn", w.isVpn); put("isMetered", w.isMetered)
        put("downstreamKbps", w.downstreamKbps); put("upstreamKbps", w.upstreamKbps)
    }
    /**
     * Any exception while building the WifiLinkInfo, for example from the dns or ipv6 arrays,
     * yields a null wifi instead of failing the whole report.
     */
    private fun jsonToWifi(o: JSONObject?): WifiLinkInfo? = if (o == null || o == JSONObject.NULL) null else runCatching {
        WifiLinkInfo(
            connected = o.optBoolean("connected"), ssid = o.optString("ssid"), bssid = o.optString("bssid"),
            rssi = o.optInt("rssi"), frequencyMhz = o.optInt("frequencyMhz"), channel = o.optInt("channel"),
            band = runCatching { Band.valueOf(o.optString("band")) }.getOrDefault(Band.UNKNOWN),
            channelWidthMhz = o.optInt("channelWidthMhz"), channelWidthKnown = o.optBoolean("channelWidthKnown"),
            wifiStandard = o.optString("wifiStandard"), linkSpeedMbps = o.optInt("linkSpeedMbps"),
            rxLinkSpeedMbps = o.optInt("rxLinkSpeedMbps"), maxLinkSpeedMbps = o.optInt("maxLinkSpeedMbps"),
            signalPercent = o.optInt("signalPercent"), snrDb = o.optInt("snrDb").takeIf { it != 0 },
            snrEstimated = o.optBoolean("snrEstimated"), noiseFloorDbm = o.optInt("noiseFloorDbm").takeIf { it != 0 },
            security = o.optString("security"),
            ipv4 = o.optString("ipv4"), gateway = o.optString("gateway"),
            dns = o.optJSONArray("dns")?.toStringList() ?: emptyList(),
            dnsPrimary = o.optString("dnsPrimary"), dhcpServer = o.optString("dhcpServer"),
            ipv6 = o.optJSONArray("ipv6")?.toStringList() ?: emptyList(),
            mtu = o.optInt("mtu"), interfaceName = o.optString("interfaceName"),
            isVpn = o.optBoolean("isVpn"), isMetered = o.optBoolean("isMetered"),
            downstreamKbps = o.optInt("downstreamKbps"), upstreamKbps = o.optInt("upstreamKbps")
        )
    }.getOrNull()

    private fun toJson(n: NeighborAp): JSONObject = JSONObject().apply {
        put("ssid", n.ssid); put("bssid", n.bssid); put("rssi", n.rssi); put("frequencyMhz", n.frequencyMhz)
        put("channel", n.channel); put("band", n.band.name); put("widthMhz", n.widthMhz); put("standard", n.standard)
        put("security", n.security); put("isConnected", n.isConnected); put("distanceM", n.distanceM)
    }
    /**
     * An unrecognized band name reads as Band.UNKNOWN; other missing fields become empty strings,
     * 0 or false.
     */
    private fun jsonToNeighbor(o: JSONObject) = NeighborAp(
        o.optString("ssid"), o.optString("bssid"), o.optInt("rssi"), o.optInt("frequencyMhz"),
        o.optInt("channel"), runCatching { Band.valueOf(o.optString("band")) }.getOrDefault(Band.UNKNOWN),
        o.optInt("widthMhz"), o.optString("standard"), o.optString("security"),
        o.optBoolean("isConnected"), o.optInt("distanceM")
    )

    private fun toJson(s: ScoreCard): JSONObject = JSONObject().apply {
        put("score", s.score); put("grade", s.grade); put("quality", s.quality.name); put("headline", s.headline); put("detail", s.detail)
    }
    /**
     * An unrecognized or missing quality name reads as Quality.FAIR.
     */
    private fun jsonToScore(o: JSONObject) = ScoreCard(
        o.optInt("score"), o.optString("grade"),
        runCatching { Quality.valueOf(o.optString("quality")) }.getOrDefault(Quality.FAIR),
        o.optString("headline"), o.optString("detail")
    )

    private fun toJson(f: Finding): JSONObject = JSONObject().apply {
        // A null action is stored as an empty string and read back as null, so an empty action and
        // no action come back the same. An unrecognized severity reads as Severity.INFO.
        put("id", f.id); put("severity", f.severity.name); put("title", f.title); put("detail", f.detail); put("action", f.action ?: "")
    }
    private fun jsonToFinding(o: JSONObject) = Finding(
        o.optString("id"), runCatching { Severity.valueOf(o.optString("severity")) }.getOrDefault(Severity.INFO),
        o.optString("title"), o.optString("detail"), o.optString("action").ifEmpty { null }
    )

    private fun toJson(n: NatResult): JSONObject = JSONObject().apply {
        put("behavior", n.behavior.name); put("publicIp", n.publicIp); put("mappedPort", n.mappedPort)
        put("localIp", n.localIp); put("localPort", n.localPort); put("udpWorks", n.udpWorks)
        put("friendly", n.friendly); put("verdict", n.verdict); put("advice", n.advice)
        put("mappings", JSONArray().apply {
            n.mappings.forEach { m -> put(JSONObject().apply {
                put("server", m.server); put("mappedIp", m.mappedIp); put("mappedPort", m.mappedPort)
                put("rttMs", m.rttMs); put("ok", m.ok); put("note", m.note)
            }) }
        })
    }
    /**
     * A malformed mapping entry, or any other exception, turns the whole NAT result into null. An
     * unrecognized behavior name reads as MappingBehavior.UNKNOWN.
     */
    private fun jsonToNat(o: JSONObject?): NatResult? = if (o == null || o == JSONObject.NULL) null else runCatching {
        val arr = o.optJSONArray("mappings") ?: JSONArray()
        NatResult(
            mappings = (0 until arr.length()).map { i ->
                val m = arr.getJSONObject(i)
                NatMapping(m.optString("server"), m.optString("mappedIp"), m.optInt("mappedPort"),
                    m.optDouble("rttMs"), m.optBoolean("ok"), m.optString("note"))
            },
            behavior = runCatching { MappingBehavior.valueOf(o.optString("behavior")) }.getOrDefault(MappingBehavior.UNKNOWN),
            publicIp = o.optString("publicIp"), mappedPort = o.optInt("mappedPort"),
            localIp = o.optString("localIp"), localPort = o.optInt("localPort"),
            udpWorks = o.optBoolean("udpWorks"), friendly = o.optBoolean("friendly"),
            verdict = o.optString("verdict"), advice = o.optString("advice")
        )
    }.getOrNull()

    private fun toJson(b: BufferbloatResult): JSONObject = JSONObject().apply {
        put("idle", toJson(b.idle)); put("loaded", toJson(b.loaded))
        put("increaseMs", b.increaseMs); put("grade", b.grade); put("quality", b.quality.name)
        put("verdict", b.verdict); put("downloadMbps", b.downloadMbps); put("error", b.error ?: "")
    }
    /**
     * idle and loaded are read with getJSONObject, so if either is missing the runCatching returns
     * null and the bufferbloat section is dropped. error uses the same empty-string-for-null rule
     * as findings.
     */
    private fun jsonToBufferbloat(o: JSONObject?): BufferbloatResult? = if (o == null || o == JSONObject.NULL) null else runCatching {
        BufferbloatResult(
            idle = jsonToStats(o.getJSONObject("idle")), loaded = jsonToStats(o.getJSONObject("loaded")),
            increaseMs = o.optDouble("increaseMs"), grade = o.optString("grade"),
            quality = runCatching { Quality.valueOf(o.optString("quality")) }.getOrDefault(Quality.FAIR),
            verdict = o.optString("verdict"), downloadMbps = o.optDouble("downloadMbps"),
            error = o.optString("error").ifEmpty { null }
        )
    }.getOrNull()

    private fun toJson(d: DnsResult): JSONObject = JSONObject().apply {
        // timesMs is stored under the key times. jsonToDns reads it back with getDouble and has no
        // catch of its own.
        put("host", d.host); put("times", JSONArray(d.timesMs)); put("addresses", JSONArray(d.addresses)); put("error", d.error ?: "")
    }
    private fun jsonToDns(o: JSONObject) = DnsResult(
        o.optString("host"),
        o.optJSONArray("times")?.toDoubleList() ?: emptyList(),
        o.optJSONArray("addresses")?.toStringList() ?: emptyList(),
        o.optString("error").ifEmpty { null }
    )

    private fun toJson(t: ThroughputResult): JSONObject = JSONObject().apply {
        put("mbps", t.mbps); put("bytes", t.bytes); put("durationMs", t.durationMs); put("error", t.error ?: "")
    }
    /**
     * This needs no runCatching because only opt* reads are used, and they return defaults instead
     * of throwing.
     */
    private fun jsonToThroughput(o: JSONObject?): ThroughputResult? = if (o == null || o == JSONObject.NULL) null else
        ThroughputResult(o.optDouble("mbps"), o.optLong("bytes"), o.optLong("durationMs"), o.optString("error").ifEmpty { null })

    private fun toJson(c: MatrixCell): JSONObject = JSONObject().apply {
        put("province", c.province); put("isp", c.isp); put("nodeCount", c.nodeCount); put("bestRttMs", c.bestRttMs)
        put("selected", c.selected)
    }
    /**
     * jsonToReport calls this inside runCatching, so a failure here drops only this cell.
     */
    private fun jsonToMatrixCell(o: JSONObject) = MatrixCell(
        o.optString("province"), o.optString("isp"), o.optInt("nodeCount"),
        o.optDouble("bestRttMs"), o.optBoolean("selected")
    )
}

/**
 * Each element is read with getString, which throws JSONException when it cannot supply a string.
 * jsonToWifi catches that, but jsonToDns lets it reach load.
 */
internal fun JSONArray.toStringList(): List<String> = (0 until length()).map { getString(it) }

/**
 * getDouble throws JSONException for an element it cannot read as a double, and that exception
 * reaches load's catch through jsonToDns.
 */
internal fun JSONArray.toDoubleList(): List<Double> = (0 until length()).map { getDouble(it) }
