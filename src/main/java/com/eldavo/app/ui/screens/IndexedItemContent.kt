/*
 * Renders one lazy-list row as a selectable chip for the probe target at the given index, labelled
 * with its 1-based position and its RTT.
 */
package com.eldavo.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import com.eldavo.app.MainViewModel
import com.eldavo.app.data.fmt0
import com.eldavo.app.net.ProbeTarget

private class IndexedItemContent(
    val items: List<ProbeTarget>,
    val running: State<Boolean>,
    val vm: MainViewModel,
    val selectedTarget: State<ProbeTarget>
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, i: Int) {
        val t = items[i]
        val label = "#${i + 1} · ${t.rttMs.fmt0()}ms"
        // Selection compares ids, so a different instance with the same id still shows as
        // selected.
        val isSelected = selectedTarget.value.id == t.id
        // Taps do nothing while running is true; otherwise the tapped target goes to setTarget.
        ChoiceChip(label, isSelected, { if (!running.value) vm.setTarget(t) })
    }
}
