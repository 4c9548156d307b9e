/*
 * Holds the client's identity values and stamps them as headers onto an OkHttp Request.Builder.
 * ofThisBuild creates the instance for the running app, and NAMES lists the headers that applyTo
 * sets.
 */
package com.prirator.mirage.data

import android.os.Build
import com.prirator.mirage.core.RequiredUpdates
import okhttp3.Request

/// Identity headers stamped on every request.
class ClientHeaders(
    val build: Long,
    val version: String,
    val channel: String,
    val os: String,
) {
    /**
     * header() replaces any existing value under the same name, so calling this twice still leaves
     * one of each.
     */
    fun applyTo(b: Request.Builder) {
        b.header("Mirage-Platform", "android")
        b.header("Mirage-Build", build.toString())
        b.header("Mirage-Version", version)
        b.header("Mirage-Channel", channel)
        b.header("Mirage-OS", os)
    }

    /**
     * NAMES is a separate literal list, so it must match applyTo by hand when a header is added or
     * renamed.
     */
    companion object {
        /// The header names stamped on every request.
        val NAMES = listOf(
            "Mirage-Platform",
            "Mirage-Build",
            "Mirage-Version",
            "Mirage-Channel",
            "Mirage-OS",
        )

        /// Headers for the running Android build; the channel is picked by
        /// RequiredUpdates from "release" and "sideload".
        fun ofThisBuild(): ClientHeaders = ClientHeaders(
            build = 471L,
            version = "1.0.1",
            channel = RequiredUpdates.channel("release", "sideload"),
            os = Build.VERSION.RELEASE ?: "",
        )
    }
}
