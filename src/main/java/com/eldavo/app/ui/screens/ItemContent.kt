/*
 * Renders one lazy-list row as a chip showing the probe target's name, marked selected when its id
 * matches the current selection.
 */
package com.eldavo.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import com.eldavo.app.MainViewModel
import com.eldavo.app.net.ProbeTarget

private class ItemContent(
    val items: List<ProbeTarget>,
    val running: State<Boolean>,
    val vm: MainViewModel,
    val selectedTarget: State<ProbeTarget>
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, i: Int) {
        val t = items[i]
        val label = t.name
        val isSelected = selectedTarget.value.id == t.id
        // Taps are dropped while running is true; otherwise the tapped target is passed to
        // setTarget.
        ChoiceChip(label, isSelected, { if (!running.value) vm.setTarget(t) })
    }
}
