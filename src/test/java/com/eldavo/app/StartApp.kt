package com.eldavo.app

import android.app.Application
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import com.eldavo.app.ui.Tab
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The start (README), not a test: runs the real MainActivity on Robolectric's device against the local
 * stand-ins (stubs/stand-ins.sh), runs one 30 s latency test, then opens each tab in turn and writes
 * target/screens/<n>-<tab>.png (a tall screen, so each page shows whole). The settings point the app at this machine: custom target, catalog and
 * download URL.
 *     stubs/stand-ins.sh run mvn -B test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h2400dp")
class StartApp {
    @Test
    fun start() {
        val out = File("target/screens").apply { deleteRecursively(); mkdirs() }
        ApplicationProvider.getApplicationContext<Application>().getSharedPreferences("eldavo", Context.MODE_PRIVATE).edit()
            .putString("custom_host", "127.0.0.1").putInt("custom_port", 3478).putString("custom_transport", "UDP_STUN")
            .putString("catalog_url", "http://127.0.0.1:18080/catalog.json")
            .putString("download_url", "http://127.0.0.1:18080/big.bin")
            .commit()
        FakeWifi.connect()
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        try {
            val activity = controller.get()
            val vm = ViewModelProvider(activity)[MainViewModel::class.java]
            vm.setDuration(30)
            runInRealTime(timeoutMs = 5_000) { vm.targets.value.any { it.host == "127.0.0.1" } }
            ScreenProbe.click(activity, Tab.LATENCY.label)
            runInRealTime { ScreenProbe.texts(activity).contains("开始测试") }
            ScreenProbe.click(activity, "开始测试")
            runInRealTime(timeoutMs = 60_000) { vm.history.value.isNotEmpty() }
            Tab.entries.forEachIndexed { i, tab ->
                ScreenProbe.click(activity, tab.label)
                val shown = System.nanoTime()
                runInRealTime { System.nanoTime() - shown > 500_000_000 }
                val view = activity.window.decorView
                val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                view.draw(Canvas(bitmap))
                File(out, "${i + 1}-${tab.name.lowercase()}.png").outputStream().use {
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, it)
                }
            }
            println("StartApp: screens written to ${out.absolutePath}")
        } finally {
            controller.pause().stop().destroy()
            shadowOf(Looper.getMainLooper()).idle()
        }
    }
}
