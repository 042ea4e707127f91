/*
 * Tests for DownloadSource.parseApkUrl, which pulls an APK download URL out of page HTML. An https
 * android_link assignment wins over earlier href links. Failing that, any https link ending in
 * .apk is taken. The http links and the non-APK target used below give null.
 */
package com.eldavo.app.net

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class DownloadSourceTest {

    @Test
    fun androidLinkAssignmentWinsAndIsUnescaped() {
        val ternary = """
            <a href="https://other.example.com/old.apk">old</a>
            <script>var android_link = android_type ? "https://dl.example.com/pes.apk?a=1&amp;b=2" : "https://x.example.com/y.apk";</script>
        """
        // Takes the first quoted URL of the ternary and turns &amp; back into &.
        assertEquals("https://dl.example.com/pes.apk?a=1&b=2", DownloadSource.parseApkUrl(ternary))
        val plain = """<a href="https://other.example.com/old.apk"></a> android_link="https://dl.example.com/p.apk""""
        assertEquals("https://dl.example.com/p.apk", DownloadSource.parseApkUrl(plain))
    }

    @Test
    fun fallsBackToAnyHttpsApkLink() {
        val html = """android_link = "http://insecure.example.com/p.apk"; <a href='https://cdn.example.com/pes_1.2.apk'>"""
        // The http android_link is skipped, and the single-quoted https href is used instead.
        assertEquals("https://cdn.example.com/pes_1.2.apk", DownloadSource.parseApkUrl(html))
    }

    @Test
    fun nullWithoutHttpsApk() {
        assertNull(DownloadSource.parseApkUrl("""<a href="http://cdn.example.com/pes.apk">x</a>"""))
        assertNull(DownloadSource.parseApkUrl("""android_link = "https://example.com/download.html""""))
        assertNull(DownloadSource.parseApkUrl(""))
    }
}
