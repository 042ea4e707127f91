/*
 * Builds a fixed sample report and drives the report tab's history: opening a saved report,
 * sharing it as HTML, exporting it as JSON and deleting it. sampleReport runs its samples through
 * RttStats, Scoring and Diagnosis, so its score and diagnosis come from the app's own code. Each
 * share is read back from the chooser intent the activity started.
 */
package com.eldavo.app

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performSemanticsAction
import com.eldavo.app.data.Diagnosis
import com.eldavo.app.data.ReportStore
import com.eldavo.app.data.RttSample
import com.eldavo.app.data.RttStats
import com.eldavo.app.data.Scoring
import com.eldavo.app.data.TestReport
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

/** A saved 30 s UDP report with one lost sample, as a latency test leaves it. */
fun sampleReport(id: String, targetName: String, createdAt: Long): TestReport {
    // 150 samples 200 ms apart, from 0 to 29,800 ms. Sample 42 alone is not ok, and the third
    // value cycles from 20.0 to 26.0 as it % 7 runs from 0 to 6.
    val samples = (0 until 150).map { RttSample(it, it * 200L, 20.0 + it % 7, it != 42, -55) }
    val stats = RttStats.from(samples)
    return TestReport(
        id, createdAt, targetName, "127.0.0.1:3478", "UDP / STUN", 30_000L, stats, samples, null, emptyList(), 0,
        Scoring.overall(stats, null, 0, targetName),
        Diagnosis.analyze(null, emptyList(), stats, 0, samples = samples, targetLabel = targetName),
    )
}

@RunWith(RobolectricTestRunner::class)
class ReportTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun historyOpensExportsSharesAndDeletes() {
        // The angle brackets check that the HTML export escapes the name.
        val first = sampleReport("r1", "<本机> A", 1_000L)
        ReportStore(app).apply { save(first); save(sampleReport("r2", "本机 B", 2_000L)) }
        launchApp { scenario, vm ->
            compose.waitReal { vm.history.value.size == 2 }
            compose.tap("报告")
            compose.onNodeWithText("还没有报告。回到「概览」运行一次一键体检，或到「延迟」做一次测试。").assertExists()
            // A history row's text is the name and the score.
            compose.tap("<本机> A · ${first.score.score} 分")
            compose.waitReal { vm.report.value?.id == "r1" }

            // Takes the next activity started, expects a chooser wrapping an ACTION_SEND of the
            // given type, and returns its stream URI.
            fun shared(mime: String): Uri {
                lateinit var chooser: Intent
                scenario.onActivity { chooser = shadowOf(it).nextStartedActivity }
                assertEquals(Intent.ACTION_CHOOSER, chooser.action)
                val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
                assertEquals(Intent.ACTION_SEND, send.action)
                assertEquals(mime, send.type)
                return send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
            }
            compose.tap("分享 HTML 报告")
            // The shared URI goes through the app's file provider, while the file itself is
            // written under reports/exports in filesDir.
            assertEquals("content://com.eldavo.app.fileprovider/exports/eldavo-r1.html", shared("text/html").toString())
            val html = File(app.filesDir, "reports/exports/eldavo-r1.html").readText()
            assertTrue(html.contains("&lt;本机&gt; A"))
            assertFalse(html.contains("<本机>"))
            compose.tap("导出 JSON")
            assertEquals("content://com.eldavo.app.fileprovider/exports/eldavo-r1.json", shared("application/json").toString())
            assertEquals("r1", JSONObject(File(app.filesDir, "reports/exports/eldavo-r1.json").readText()).getString("id"))

            // newest first: r2, then the open r1, whose deletion closes it
            compose.onAllNodesWithContentDescription("删除")[1].performSemanticsAction(SemanticsActions.OnClick)
            // The wait lasts until the history shrinks, and the next checks show r1 gone from
            // memory and from disk.
            compose.waitReal { vm.history.value.size == 1 }
            assertEquals("r2", vm.history.value.single().id)
            assertNull(vm.report.value)
            assertNull(ReportStore(app).load("r1"))
        }
    }
}
