package com.eldavo.app

import com.eldavo.app.net.ProbeTargets
import com.eldavo.app.net.Transport
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** MainViewModel's rules for the saved custom target and the catalogs. */
@RunWith(RobolectricTestRunner::class)
class MainViewModelTest {

    @Test
    fun savedCustomTargetThatIsACatalogEntryBecomesThatEntry() {
        useLocalTarget()
        settings().edit().putString("catalog_url", "$STUB_HTTP/catalog.json").commit()
        val vm = MainViewModel(app)
        // either catalog may already be applied here: a fast IO load lets the launch go on without suspending
        runInRealTime { vm.targets.value.any { it.id == "local-zj-ct-1" } }
        assertEquals("local-zj-ct-1", vm.target.value.id)
        // the saved custom prefs are gone, so a new start does not restore it as custom
        assertFalse(vm.hasCustomTarget())
    }

    @Test
    fun unknownSavedTransportFallsBackToUdpAndTransportSwitchPicksItsDefault() {
        useLocalTarget(transport = "QUIC", port = 19302)
        val vm = MainViewModel(app)
        assertEquals(Transport.UDP_STUN, vm.target.value.transport)
        assertEquals("127.0.0.1:19302", vm.target.value.endpoint)
        vm.selectTransport(Transport.ICMP)
        assertEquals(ProbeTargets.icmp.first(), vm.target.value)
    }

    @Test
    fun userPickKeepsItsTargetWhenTheCatalogLoads() {
        val vm = MainViewModel(app)
        val picked = ProbeTargets.udp[7]
        vm.setTarget(picked)
        runInRealTime { vm.targets.value.any { it.province == "浙江" } }
        assertEquals(picked, vm.target.value)
    }
}
