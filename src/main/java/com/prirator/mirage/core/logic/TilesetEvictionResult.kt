package com.prirator.mirage.core.logic

/** The outcome of a tileset eviction pass. */
data class TilesetEvictionResult(val deleted: List<String>, val failed: List<String>)
