/*
 * Keeps a plain-text log in one file, each line prefixed with the current instant. Every operation
 * locks on the instance, so calls from several threads never interleave. Add and read log and
 * swallow I/O errors, while copyTo lets them propagate.
 */
package com.prirator.mirage.location

import android.util.Log
import java.io.File
import java.io.IOException
import java.time.Instant

/**
 * Timestamped lines appended to a file of their own.
 */
class LocationLog(private val file: File) {

    @Synchronized
    fun add(line: String) {
        try {
            file.parentFile?.mkdirs()
            file.appendText("${Instant.now()} $line\n")
        } catch (thrown: IOException) {
            Log.w(TAG, "Appending to location log failed", thrown)
        }
    }

    @Synchronized
    fun clear() {
        file.delete()
    }

    @Synchronized
    fun read(): List<String> = try {
        if (file.exists()) file.readLines() else emptyList()
    } catch (thrown: IOException) {
        Log.w(TAG, "Reading location log failed", thrown)
        emptyList()
    }

    @Synchronized
    @Throws(IOException::class)
    fun copyTo(target: File) {
        target.parentFile?.mkdirs()
        // A missing log still yields a target file, empty.
        if (!file.exists()) return target.writeBytes(ByteArray(0))
        file.inputStream().use { input -> target.outputStream().use { input.copyTo(it) } }
    }

    private companion object {
        const val TAG = "LocationLog"
    }
}
