/*
 * Holds one diagnostic result with its severity, text and an optional suggested action.
 */
package com.eldavo.app.data

data class Finding(val id: String, val severity: Severity, val title: String, val detail: String, val action: String? = null)
