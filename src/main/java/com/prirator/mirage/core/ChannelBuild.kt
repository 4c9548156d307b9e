/*
 * Serializable build entry: number, version string, URL and optional minimum build.
 */
package com.prirator.mirage.core

import kotlinx.serialization.Serializable

@Serializable
data class ChannelBuild(
    val build: Long,
    val version: String,
    val url: String,
    val minBuild: Long? = null,
)
