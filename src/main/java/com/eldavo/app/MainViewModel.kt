/*
 * Holds all screen state for a Wi-Fi and network diagnostics UI as read-only StateFlows, each
 * backed by a mutable flow that this class writes. Wi-Fi link reads and neighbor scans feed
 * channel loads and a congestion value. Probe targets come from a server catalog merged with an
 * optional custom host kept in SharedPreferences. A latency test streams samples into live stats
 * and a score, and its report also folds in the latest NAT, bufferbloat, DNS and throughput
 * results. Running flags or Job references make a repeat call a no-op while the same work is
 * active, and the full check chains every step in one coroutine before building a single report.
 */
package com.eldavo.app

import android.app.Application
import android.content.Context
import android.content.Intent
import android.os.SystemClock
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import androidx.core.content.ContextCompat
import com.eldavo.app.data.ChannelAnalyzer
import com.eldavo.app.data.ChannelLoad
import com.eldavo.app.data.Diagnosis
import com.eldavo.app.data.NeighborAp
import com.eldavo.app.data.ReportStore
import com.eldavo.app.data.ReportSummary
import com.eldavo.app.data.RttSample
import com.eldavo.app.data.RttStats
import com.eldavo.app.data.ScoreCard
import com.eldavo.app.data.Scoring
import com.eldavo.app.data.TestReport
import com.eldavo.app.data.WifiInspector
import com.eldavo.app.data.WifiLinkInfo
import com.eldavo.app.net.BufferbloatResult
import com.eldavo.app.net.BufferbloatTester
import com.eldavo.app.net.DnsProbe
import com.eldavo.app.net.DnsResult
import com.eldavo.app.net.LatencyProbe
import com.eldavo.app.net.LinkSampler
import com.eldavo.app.net.NatResult
import com.eldavo.app.net.ProbeTarget
import com.eldavo.app.net.ProbeTargets
import com.eldavo.app.net.ServerCatalog
import com.eldavo.app.net.ThroughputResult
import com.eldavo.app.net.ThroughputTester
import com.eldavo.app.net.Transport
import com.eldavo.app.service.MonitorService
import java.io.File
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * All work is launched in viewModelScope, so it is cancelled together when the view model is
 * cleared.
 */
class MainViewModel(app: Application) : AndroidViewModel(app) {

    internal val inspector = WifiInspector(app)
    internal val store = ReportStore(app)
    internal val catalog = ServerCatalog(app)
    private val prefs = app.getSharedPreferences("eldavo", Context.MODE_PRIVATE)
    /**
     * Set to true by every public method that changes the target. While it is false, applyCatalog
     * may swap a built-in target for a catalog server of the same transport.
     */
    private var targetPickedByUser = false

    // --- Wi-Fi 环境 ---
    internal val _link = MutableStateFlow(WifiLinkInfo())
    val link: StateFlow<WifiLinkInfo> = _link.asStateFlow()
    private val _neighbors = MutableStateFlow<List<NeighborAp>>(emptyList())
    val neighbors: StateFlow<List<NeighborAp>> = _neighbors.asStateFlow()
    private val _channelLoads = MutableStateFlow<List<ChannelLoad>>(emptyList())
    val channelLoads: StateFlow<List<ChannelLoad>> = _channelLoads.asStateFlow()
    private val _congestion = MutableStateFlow(0)
    val congestion: StateFlow<Int> = _congestion.asStateFlow()
    /**
     * Error text from the latest scan attempt, or null when that attempt reported none.
     */
    private val _scanInfo = MutableStateFlow<String?>(null)
    val scanInfo: StateFlow<String?> = _scanInfo.asStateFlow()
    private val _scanning = MutableStateFlow(false)
    val scanning: StateFlow<Boolean> = _scanning.asStateFlow()

    // --- 测试目标 ---
    private val _target = MutableStateFlow(ProbeTargets.udp.first())
    val target: StateFlow<ProbeTarget> = _target.asStateFlow()
    private val _targets = MutableStateFlow(ProbeTargets.all())
    val targets: StateFlow<List<ProbeTarget>> = _targets.asStateFlow()

    // --- 测试过程 ---
    private val _durationSec = MutableStateFlow(60)
    val durationSec: StateFlow<Int> = _durationSec.asStateFlow()
    private val _running = MutableStateFlow(false)
    val running: StateFlow<Boolean> = _running.asStateFlow()
    private val _samples = MutableStateFlow<List<RttSample>>(emptyList())
    val samples: StateFlow<List<RttSample>> = _samples.asStateFlow()
    internal val _elapsedMs = MutableStateFlow(0L)
    val elapsedMs: StateFlow<Long> = _elapsedMs.asStateFlow()
    private val _liveStats = MutableStateFlow(RttStats.EMPTY)
    val liveStats: StateFlow<RttStats> = _liveStats.asStateFlow()
    private val _liveScore = MutableStateFlow<ScoreCard?>(null)
    val liveScore: StateFlow<ScoreCard?> = _liveScore.asStateFlow()
    private val _testError = MutableStateFlow<String?>(null)
    val testError: StateFlow<String?> = _testError.asStateFlow()

    // --- NAT / Bufferbloat / DNS / 吞吐 ---
    private val _nat = MutableStateFlow<NatResult?>(null)
    val nat: StateFlow<NatResult?> = _nat.asStateFlow()
    private val _natRunning = MutableStateFlow(false)
    val natRunning: StateFlow<Boolean> = _natRunning.asStateFlow()

    private val _bbloat = MutableStateFlow<BufferbloatResult?>(null)
    val bbloat: StateFlow<BufferbloatResult?> = _bbloat.asStateFlow()
    private val _bbloatRunning = MutableStateFlow(false)
    val bbloatRunning: StateFlow<Boolean> = _bbloatRunning.asStateFlow()

    private val _dns = MutableStateFlow<List<DnsResult>>(emptyList())
    val dns: StateFlow<List<DnsResult>> = _dns.asStateFlow()
    private val _dnsRunning = MutableStateFlow(false)
    val dnsRunning: StateFlow<Boolean> = _dnsRunning.asStateFlow()

    private val _throughput = MutableStateFlow<ThroughputResult?>(null)
    val throughput: StateFlow<ThroughputResult?> = _throughput.asStateFlow()
    private val _throughputRunning = MutableStateFlow(false)
    val throughputRunning: StateFlow<Boolean> = _throughputRunning.asStateFlow()

    // --- 一键体检 ---
    private val _phase = MutableStateFlow<String?>(null)
    val phase: StateFlow<String?> = _phase.asStateFlow()

    // --- 报告 ---
    private val _report = MutableStateFlow<TestReport?>(null)
    val report: StateFlow<TestReport?> = _report.asStateFlow()
    private val _history = MutableStateFlow<List<ReportSummary>>(emptyList())
    val history: StateFlow<List<ReportSummary>> = _history.asStateFlow()

    /**
     * testJob and fullJob are kept so that stopTest can cancel them. refreshJob lets refresh skip
     * when a refresh is still in flight.
     */
    private var testJob: Job? = null
    private var fullJob: Job? = null
    private var refreshJob: Job? = null
    /** Wall-clock start of the latency test that the next report covers. */
    private var testStartedAt = 0L

    /**
     * The custom target is restored synchronously, before the catalog coroutine runs, so that
     * applyCatalog already sees it and can match it against catalog entries.
     */
    init {
        viewModelScope.launch {
            _history.value = withContext(Dispatchers.IO) { loadSummaries() }
        }
        prefs.getString("custom_host", null)?.let { h ->
            val port = prefs.getInt("custom_port", 3478)
            // Falls back to UDP_STUN when the stored name matches no Transport constant, because
            // valueOf throws in that case.
            val t = runCatching {
                Transport.valueOf(prefs.getString("custom_transport", "UDP_STUN") ?: "UDP_STUN")
            }.getOrDefault(Transport.UDP_STUN)
            _target.value = ProbeTargets.custom(h, port, t)
        }
        // Both loads run in one coroutine, so the remote list is applied after the initial one and
        // replaces it. An empty or null result leaves the previous list in place.
        viewModelScope.launch {
            val initial = withContext(Dispatchers.IO) { loadInitialTargets() }
            if (!initial.isNullOrEmpty()) applyCatalog(initial)
            val remote = withContext(Dispatchers.IO) { loadRemoteTargets() }
            if (!remote.isNullOrEmpty()) applyCatalog(remote)
        }
        refresh()
    }

    /** 刷新 Wi-Fi 信息 + 密度/信道拥挤 */
    fun refresh() {
        // The guard keeps overlapping calls, for example from scan and the full check, from
        // starting a second refresh.
        if (refreshJob?.isActive == true) return
        refreshJob = viewModelScope.launch {
            val info = withContext(Dispatchers.IO) { loadLinkInfo() }
            // A null read keeps the last known link instead of blanking it.
            if (info != null) _link.value = info
            val cached = withContext(Dispatchers.IO) { cachedNeighbors() }
            // Cached results only fill an empty neighbor list, so they never overwrite a live
            // scan.
            if (cached.isNotEmpty() && _neighbors.value.isEmpty()) applyScan(cached)
            // Congestion is recomputed against the new link even when no scan ran, because a
            // changed channel changes the result.
            _congestion.value = ChannelAnalyzer.congestionForCurrent(_neighbors.value, _link.value)
        }
    }

    fun scan() {
        if (_scanning.value) return
        viewModelScope.launch {
            _scanning.value = true
            _scanInfo.value = null
            try {
                // refresh() only launches its own job and returns, so the scan below starts
                // without waiting for fresh link info.
                refresh()
                var r = withContext(Dispatchers.IO) { scanOutcome() }
                if (r.aps.isNotEmpty()) applyScan(r.aps)
                _scanInfo.value = r.error
                // An empty result with no error gets exactly one retry after 1.5 s. If that is
                // also empty, the previous neighbor list stays.
                if (r.aps.isEmpty() && r.error == null) {
                    delay(1500)
                    r = withContext(Dispatchers.IO) { scanOutcome() }
                    if (r.aps.isNotEmpty()) applyScan(r.aps)
                    _scanInfo.value = r.error
                }
            } finally {
                // Runs on cancellation too, so the scanning flag can never stay stuck at true.
                _scanning.value = false
            }
        }
    }

    /**
     * Channel loads use the link's current channel and band. A scan applied before a link refresh
     * is therefore analysed against the older link.
     */
    private fun applyScan(aps: List<NeighborAp>) {
        _neighbors.value = aps
        _channelLoads.value = ChannelAnalyzer.analyze(aps, _link.value.channel, _link.value.band)
        _congestion.value = ChannelAnalyzer.congestionForCurrent(aps, _link.value)
    }

    /** 仅保存用户的选择，不触发测试 */
    fun setTarget(target: ProbeTarget) {
        targetPickedByUser = true
        _target.value = target
    }

    fun selectTransport(transport: Transport) {
        // Switching transport is ignored during a test so that the running target and the shown
        // target stay the same.
        if (_running.value) return
        targetPickedByUser = true
        _target.value = ProbeTargets.defaultFor(_targets.value, transport)
    }

    fun setDuration(seconds: Int) { _durationSec.value = seconds }

    fun setCustomTarget(host: String, port: Int, transport: Transport) {
        val h = host.trim()
        // A blank host is ignored. The trimmed host is saved together with port and transport, so
        // init can rebuild the same target.
        if (h.isEmpty()) return
        prefs.edit().putString("custom_host", h).putInt("custom_port", port)
            .putString("custom_transport", transport.name).apply()
        targetPickedByUser = true
        _target.value = ProbeTargets.custom(h, port, transport)
    }

    fun clearCustomTarget() {
        prefs.edit().remove("custom_host").remove("custom_port").remove("custom_transport").apply()
        targetPickedByUser = true
        _target.value = ProbeTargets.defaultFor(_targets.value, Transport.UDP_STUN)
    }

    /**
     * Example: no user pick and a built-in UDP target → it becomes the first UDP entry of the
     * merged list. Otherwise the list is searched by transport, case-insensitive host and port. A
     * match replaces the target, and a matched custom target also drops its saved prefs. An
     * unmatched built-in target whose id vanished from its transport falls back to that
     * transport's first entry, or to the merged list's first entry. An unmatched custom target is
     * kept.
     */
    private fun applyCatalog(servers: List<ProbeTarget>) {
        val merged = ProbeTargets.merged(servers)
        _targets.value = merged
        val cur = _target.value
        if (!targetPickedByUser && cur.builtIn) {
            merged.firstOrNull { it.transport == cur.transport }?.let { _target.value = it }
            return
        }
        val found = merged.firstOrNull {
            it.transport == cur.transport && it.host.equals(cur.host, ignoreCase = true) &&
                it.port == cur.port
        }
        if (found != null) {
            _target.value = found
            if (!cur.builtIn) {
                prefs.edit().remove("custom_host").remove("custom_port").remove("custom_transport").apply()
            }
        } else if (cur.builtIn) {
            val sameProto = merged.filter { it.transport == cur.transport }
            if (sameProto.none { it.id == cur.id }) {
                _target.value = sameProto.firstOrNull() ?: merged.first()
            }
        }
    }

    fun hasCustomTarget(): Boolean = prefs.getString("custom_host", null) != null

    fun startTest() {
        // A single test and the full check share the running state and the target, so neither can
        // start while the other is active.
        if (_running.value || fullJob?.isActive == true) return
        testJob = viewModelScope.launch {
            monitor(true)
            // Stopping the foreground service sits in finally, so it runs after normal completion,
            // failure or cancellation.
            try { performTest(_target.value, _durationSec.value, saveReport = true) } finally { monitor(false) }
        }
    }

    /**
     * Cancelling either job also stops its monitor service through that job's finally block. The
     * phase text is cleared here at once rather than waiting for the job to unwind.
     */
    fun stopTest() {
        testJob?.cancel(); testJob = null
        fullJob?.cancel(); fullJob = null
        _phase.value = null
    }

    /** Keeps [MonitorService] in the foreground while a latency test or a full check runs. */
    private fun monitor(on: Boolean) {
        val app = getApplication<Application>()
        val intent = Intent(app, MonitorService::class.java)
        // startForegroundService is used when turning on, so the service can start while the app
        // is in the background.
        if (on) ContextCompat.startForegroundService(app, intent) else app.stopService(intent)
    }

    /** 核心延迟测试 + 评分。saveReport=false 时由一键体检最后统一生成报告。 */
    private suspend fun performTest(
        target: ProbeTarget,
        sec: Int,
        saveReport: Boolean,
    ): Unit = coroutineScope {
        // Every live value is reset before the flag goes up, so observers never see the previous
        // run's samples beside a new running state.
        _samples.value = emptyList()
        _liveStats.value = RttStats.EMPTY
        _liveScore.value = null
        _testError.value = null
        _elapsedMs.value = 0L
        _running.value = true
        // t0 is monotonic and used for elapsed time. testStartedAt is wall-clock time and becomes
        // the report's createdAt.
        val t0 = SystemClock.elapsedRealtime()
        testStartedAt = System.currentTimeMillis()
        // Link, neighbors and congestion are snapshotted at start. The report and the live score
        // describe conditions as the test began, even if a refresh changes them mid-test.
        val linkAtStart = _link.value
        val neighborsAtStart = _neighbors.value
        val congestionAtStart = _congestion.value
        val ticker = launch { tickElapsed(this, t0) }
        // The sampler yields null instead of throwing when a link read fails.
        val sampler = LinkSampler { runCatching { inspector.linkInfo() }.getOrNull() }
        try {
            val outcome = LatencyProbe.run(
                target, sec * 1000L,
                sampler = sampler,
                onSample = { s ->
                    val next = _samples.value + s
                    _samples.value = next
                    if (next.size == 1 || next.size % 2 == 0) {
                        val stats = RttStats.from(next)
                        _liveStats.value = stats
                        _liveScore.value = Scoring.overall(stats, _link.value, congestionAtStart, target.name)
                    }
                },
            )
            _testError.value = outcome.error
            // With no samples the live stats are reset, so nothing partial stays on screen.
            if (outcome.samples.isEmpty()) {
                _liveStats.value = RttStats.EMPTY
            }
        } catch (e: CancellationException) {
            // Cancellation is rethrown so that stopTest is not shown as a test error and the
            // cancel reaches the caller.
            throw e
        } catch (e: Exception) {
            _testError.value = e.message ?: "测试异常"
        } finally {
            // Runs on cancellation too. A stopped test that collected samples still gets a report,
            // whose durationMs is the requested length, not the time actually run.
            ticker.cancel()
            _elapsedMs.value = SystemClock.elapsedRealtime() - t0
            _running.value = false
            if (saveReport) finalizeReport(target, linkAtStart, neighborsAtStart, congestionAtStart, sec)
        }
    }

    private fun finalizeReport(
        target: ProbeTarget,
        link: WifiLinkInfo,
        neighbors: List<NeighborAp>,
        congestion: Int,
        sec: Int,
    ) {
        val samples = _samples.value
        // With no samples there is no report, and the last report stays shown.
        if (samples.isEmpty()) return
        val stats = RttStats.from(samples)
        // The current link is preferred when connected. The start snapshot covers a link that
        // dropped during the test.
        val wifi = if (_link.value.connected) _link.value else link
        val score = Scoring.overall(stats, wifi, congestion, target.name)
        _liveStats.value = stats
        _liveScore.value = score
        val findings = Diagnosis.analyze(
            wifi, neighbors, stats, congestion, _nat.value, _bbloat.value, _dns.value, _throughput.value,
            samples, target.name,
        )
        val report = TestReport(
            id = UUID.randomUUID().toString().take(8),
            createdAt = testStartedAt,
            targetName = target.name,
            targetEndpoint = target.displayEndpoint,
            transport = target.transport.label,
            durationMs = sec * 1000L,
            stats = stats,
            samples = samples,
            wifi = wifi,
            neighbors = neighbors,
            congestion = congestion,
            score = score,
            findings = findings,
            nat = _nat.value,
            bufferbloat = _bbloat.value,
            dns = _dns.value,
            throughput = _throughput.value,
            matrix = ProbeTargets.matrixCells(_targets.value, target),
        )
        _report.value = report
        // The save finishes before the history is reloaded, so the new report shows up in the
        // list.
        viewModelScope.launch {
            withContext(Dispatchers.IO) { saveReport(report) }
            _history.value = withContext(Dispatchers.IO) { reloadSummaries() }
        }
    }

    // --- 增强检测 ---
    fun runNat() {
        if (_natRunning.value) return
        viewModelScope.launch {
            _natRunning.value = true
            try {
                _nat.value = withContext(Dispatchers.IO) { natTest() }
            } catch (e: Exception) {
                // A failure still yields a result, with the exception message as advice, so the UI
                // shows a verdict instead of nothing.
                _nat.value = NatResult(verdict = "探测失败", advice = e.message ?: "")
            } finally { _natRunning.value = false }
        }
    }

    fun runBufferbloat() {
        if (_bbloatRunning.value) return
        viewModelScope.launch {
            _bbloatRunning.value = true
            try {
                // Bufferbloat always uses a UDP_STUN target. That is the current target when it
                // uses UDP_STUN, otherwise the catalog default for that transport.
                val t = (_target.value.takeIf { it.transport == Transport.UDP_STUN })
                    ?: ProbeTargets.defaultFor(_targets.value, Transport.UDP_STUN)
                val dl = withContext(Dispatchers.IO) { resolveDownloadUrl() }
                val sampler = LinkSampler { runCatching { inspector.linkInfo() }.getOrNull() }
                _bbloat.value = BufferbloatTester(t, dl).run(sampler)
            } catch (e: Exception) {
                _bbloat.value = BufferbloatResult(verdict = "测试中断", error = e.message ?: "测试失败")
            } finally { _bbloatRunning.value = false }
        }
    }

    fun runDns() {
        if (_dnsRunning.value) return
        viewModelScope.launch {
            _dnsRunning.value = true
            try { _dns.value = DnsProbe.measure() } finally { _dnsRunning.value = false }
        }
    }

    fun runThroughput() {
        if (_throughputRunning.value) return
        viewModelScope.launch {
            _throughputRunning.value = true
            try {
                _throughput.value = withContext(Dispatchers.IO) { throughputDown(ThroughputTester()) }
            } finally { _throughputRunning.value = false }
        }
    }

    fun setDownloadUrl(url: String) {
        prefs.edit().apply {
            // A blank URL removes the key. Otherwise the trimmed value is stored, matching the
            // trim done by customDownloadUrl.
            if (url.trim().isEmpty()) remove("download_url") else putString("download_url", url.trim())
        }.apply()
    }

    /**
     * Returns an empty string when no custom URL is saved.
     */
    fun downloadUrl(): String = customDownloadUrl().orEmpty()

    internal fun customDownloadUrl(): String? =
        prefs.getString("download_url", null)?.trim()?.takeIf { it.isNotEmpty() }

    /** 一键网络体检：扫描 → NAT → DNS → 延迟 45s → bufferbloat → 报告 */
    fun runFullCheck() {
        if (_running.value || fullJob?.isActive == true) return
        fullJob = viewModelScope.launch {
            monitor(true)
            // Steps run one after another in this coroutine. A failed NAT or bufferbloat step
            // leaves that part empty; a failure in any other step skips the rest and leaves no report.
            try {
                _phase.value = "读取 Wi-Fi 链路信息…"
                refresh()
                // refresh() returns right after launching its job, so this 400 ms pause comes
                // before the scan while that job runs.
                delay(400)
                _phase.value = "扫描周边 Wi-Fi 与信道…"
                val outcome = withContext(Dispatchers.IO) { scanOutcome() }
                if (outcome.aps.isNotEmpty()) applyScan(outcome.aps)
                _phase.value = "探测 NAT 类型（UDP）…"
                _nat.value = withContext(Dispatchers.IO) { fullCheckNat() }
                _phase.value = "测量 DNS 解析…"
                _dns.value = DnsProbe.measure()
                _phase.value = "延迟测试（45 秒）…"
                val target = _target.value
                // The report is deferred until bufferbloat finishes. performTest catches its own
                // non-cancellation errors, so a failed latency run still continues to the next
                // step.
                performTest(target, 45, saveReport = false)
                _phase.value = "Bufferbloat 测试（约 16 秒）…"
                val bbTarget = (target.takeIf { it.transport == Transport.UDP_STUN })
                    ?: ProbeTargets.defaultFor(_targets.value, Transport.UDP_STUN)
                val dl = withContext(Dispatchers.IO) { resolveDownloadUrl() }
                _bbloat.value = withContext(Dispatchers.IO) { fullCheckBufferbloat(bbTarget, dl) }
                _phase.value = "生成报告…"
                refresh()
                // Unlike a single test, this passes the link, neighbors and congestion values
                // current at the end. The 45 matches the duration given to performTest.
                finalizeReport(target, _link.value, _neighbors.value, _congestion.value, 45)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                _testError.value = e.message ?: "体检失败"
            } finally {
                // Clearing the phase here ends the progress text on success, failure and
                // cancellation alike.
                _phase.value = null
                monitor(false)
            }
        }
    }

    // --- 报告历史 ---
    fun openReport(id: String) {
        viewModelScope.launch {
            val r = withContext(Dispatchers.IO) { loadReport(id) }
            // A report that cannot be loaded leaves the current one on screen.
            if (r != null) _report.value = r
        }
    }

    fun deleteReport(id: String) {
        viewModelScope.launch {
            val remaining = withContext(Dispatchers.IO) { summariesAfterDelete(id) }
            _history.value = remaining
            // The open report is cleared only when it is the deleted one.
            if (_report.value?.id == id) _report.value = null
        }
    }

    /**
     * Both exports delegate to the store and pass its null result through unchanged.
     */
    fun exportHtml(report: TestReport): File? = store.exportHtml(report)
    fun exportJson(report: TestReport): File? = store.exportJson(report)
    fun clearReport() { _report.value = null }
}
