package com.eldavo.app

import com.eldavo.app.data.ScanOutcome

/** Runs a nearby scan through the inspector. */
internal fun MainViewModel.scanOutcome(): ScanOutcome = inspector.scanNow()
