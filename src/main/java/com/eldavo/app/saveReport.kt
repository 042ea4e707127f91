package com.eldavo.app

import com.eldavo.app.data.TestReport

/** Persist a finished report; the caller reloads the archive list afterwards. */
internal suspend fun MainViewModel.saveReport(report: TestReport): Boolean = store.save(report)
