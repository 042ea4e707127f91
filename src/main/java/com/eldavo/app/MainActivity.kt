/*
 * Hosts the whole app in one Compose tree: a bottom bar built from the Tab entries picks which
 * screen fills the Scaffold body, and every screen receives the same MainViewModel. The selected
 * tab lives in saveable state, so the choice survives recreation. The Overview screen can also
 * switch tabs itself through a callback. Location permission is requested from Overview, and its
 * launcher is registered as a property because activity-result launchers must be registered before
 * the activity reaches STARTED.
 */
package com.eldavo.app

import android.Manifest
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import com.eldavo.app.ui.Tab
import com.eldavo.app.ui.screens.LatencyScreen
import com.eldavo.app.ui.screens.MultiplayerScreen
import com.eldavo.app.ui.screens.OverviewScreen
import com.eldavo.app.ui.screens.ReportScreen
import com.eldavo.app.ui.screens.WifiScreen
import com.eldavo.app.ui.theme.EldaVoTheme
import com.eldavo.app.ui.theme.pitchDark
import com.eldavo.app.ui.theme.surface1

class MainActivity : ComponentActivity() {
    /**
     * Scoped to the activity through viewModels(), so the instance and its state outlive
     * configuration changes and are shared by all five screens.
     */
    private val vm: MainViewModel by viewModels()

    // Whatever the answer, the link info is read again so the permission banner follows it.
    private val locationPermission =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { vm.refresh() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            EldaVoTheme {
                // rememberSaveable keeps the chosen tab across rotation and process recreation;
                // plain remember would reset it to OVERVIEW each time.
                var tab by rememberSaveable { mutableStateOf(Tab.OVERVIEW) }
                Scaffold(
                    containerColor = pitchDark,
                    bottomBar = {
                        NavigationBar(containerColor = surface1) {
                            // One bar item per Tab entry, in declaration order, so adding an entry
                            // adds a button without touching this loop.
                            Tab.entries.forEach { t ->
                                NavigationBarItem(
                                    selected = tab == t,
                                    onClick = { tab = t },
                                    icon = { Icon(t.icon, contentDescription = null) },
                                    label = { Text(t.label) },
                                )
                            }
                        }
                    },
                ) { padding ->
                    Box(Modifier.padding(padding)) {
                        // Every Tab entry needs a branch here, so a new entry must also be given a
                        // screen.
                        when (tab) {
                            // Only Overview can change tabs or ask for permissions; fine and
                            // coarse location are requested together in one system prompt.
                            Tab.OVERVIEW -> OverviewScreen(
                                vm,
                                onNavigate = { tab = it },
                                onRequestPermissions = {
                                    locationPermission.launch(arrayOf(
                                        Manifest.permission.ACCESS_FINE_LOCATION,
                                        Manifest.permission.ACCESS_COARSE_LOCATION,
                                    ))
                                },
                            )
                            // The remaining screens get only the view model and read everything
                            // they show from it.
                            Tab.WIFI -> WifiScreen(vm)
                            Tab.LATENCY -> LatencyScreen(vm)
                            Tab.MULTI -> MultiplayerScreen(vm)
                            Tab.REPORT -> ReportScreen(vm)
                        }
                    }
                }
            }
        }
    }
}
