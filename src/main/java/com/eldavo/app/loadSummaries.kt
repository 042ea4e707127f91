/*
 * Lists stored report summaries; unlike the loaders, exceptions are not caught here.
 */
package com.eldavo.app

import com.eldavo.app.data.ReportSummary

internal suspend fun MainViewModel.loadSummaries(): List<ReportSummary> = store.summaries()
