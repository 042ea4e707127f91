/*
 * Deletes a report, then reads summaries so the list reflects the deletion.
 */
package com.eldavo.app

import com.eldavo.app.data.ReportSummary

internal suspend fun MainViewModel.summariesAfterDelete(id: String): List<ReportSummary> {
    store.delete(id)
    return store.summaries()
}
