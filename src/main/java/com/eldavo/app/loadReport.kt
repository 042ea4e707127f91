/*
 * Loads one stored report by id, letting store exceptions reach the caller.
 */
package com.eldavo.app

import com.eldavo.app.data.TestReport

internal suspend fun MainViewModel.loadReport(id: String): TestReport? = store.load(id)
