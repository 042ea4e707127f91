/*
 * Re-reads summaries from the store, the same call loadSummaries makes.
 */
package com.eldavo.app

import com.eldavo.app.data.ReportSummary

internal suspend fun MainViewModel.reloadSummaries(): List<ReportSummary> = store.summaries()
