package com.eldavo.app

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performSemanticsAction
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.robolectric.Shadows.shadowOf

/** The local HTTP stand-in (stubs/stand-ins.sh). */
const val STUB_HTTP = "http://127.0.0.1:18080"

val app: Application get() = ApplicationProvider.getApplicationContext()

/** The app's "eldavo" preferences, where its settings live. */
fun settings(): SharedPreferences = app.getSharedPreferences("eldavo", Context.MODE_PRIVATE)

/** A custom UDP target on the local coturn, as the custom-target dialog saves it. */
fun useLocalTarget(transport: String = "UDP_STUN", port: Int = 3478) {
    settings().edit().putString("custom_host", "127.0.0.1").putInt("custom_port", port)
        .putString("custom_transport", transport).commit()
}

/** Starts MainActivity as the launcher does; [block] gets it with the MainViewModel it created. */
fun launchApp(block: (ActivityScenario<MainActivity>, MainViewModel) -> Unit) {
    // AndroidViewModelFactory keeps the first Application in a static; Robolectric makes one per test.
    ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
        .apply { isAccessible = true }.set(null, null)
    try {
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            lateinit var vm: MainViewModel
            scenario.onActivity { vm = ViewModelProvider(it)[MainViewModel::class.java] }
            block(scenario, vm)
        }
    } finally {
        // what the teardown posted, or a later compose test in this run waits on it
        shadowOf(Looper.getMainLooper()).idle()
    }
}

/** Waits in real time (probes, sockets, IO) until [done]; the compose clock follows. */
fun ComposeTestRule.waitReal(timeoutMs: Long = 10_000, done: () -> Boolean): Long =
    runInRealTime(timeoutMs = timeoutMs, composeClock = mainClock, done = done)

/** Taps the node showing [text] (or described by it) by its click action, wherever it is on the page. */
fun ComposeTestRule.tap(text: String, description: Boolean = false) {
    (if (description) onNodeWithContentDescription(text) else onNodeWithText(text))
        .performSemanticsAction(SemanticsActions.OnClick)
}
