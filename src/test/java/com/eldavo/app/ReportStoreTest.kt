/*
 * Checks ReportStore in the app's files directory: a report loads back equal, saving the same id
 * again replaces its summary instead of adding one, and a missing id loads null. A hand-written
 * index.json shows that an entry with no id, or one that is not an object, is skipped.
 */
package com.eldavo.app

import com.eldavo.app.data.ReportStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ReportStoreTest {

    @Test
    fun reportRoundTripsAndSavingAgainReplacesItsSummary() {
        val store = ReportStore(app)
        val r = sampleReport("r1", "本机", 1_000L)
        store.save(r)
        store.save(sampleReport("r2", "本机 2", 2_000L))
        // r1 is saved again with a new name, so the store must keep a single r1 entry holding the
        // latest version.
        store.save(r.copy(targetName = "本机 改"))
        val back = store.load("r1")!!
        assertEquals(r.copy(targetName = "本机 改"), back)
        assertEquals(listOf("r1", "r2"), store.summaries().map { it.id })
        assertEquals(r.score.grade, store.summaries().first().grade)
        assertNull(store.load("missing"))
    }

    @Test
    fun corruptIndexEntryIsSkipped() {
        val store = ReportStore(app)
        File(app.filesDir, "reports/index.json").writeText(
            """[{"targetName":"no id"}, {"id":"ok","createdAt":5,"score":70,"grade":"B"}, 7]""")
        val summaries = store.summaries()
        assertEquals(listOf("ok"), summaries.map { it.id })
        assertEquals(70, summaries.single().score)
    }
}
