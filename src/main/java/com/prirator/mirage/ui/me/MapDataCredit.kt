package com.prirator.mirage.ui.me

/** Single map data attribution entry. */
private data class MapDataCredit(
    val title: String,
    val attribution: String,
    val license: String,
    val url: String,
)
