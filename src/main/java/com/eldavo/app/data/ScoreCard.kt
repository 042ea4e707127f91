/*
 * Groups a numeric score with its grade, quality, headline and detail.
 */
package com.eldavo.app.data

data class ScoreCard(
    val score: Int,
    val grade: String,
    val quality: Quality,
    val headline: String,
    val detail: String,
)
