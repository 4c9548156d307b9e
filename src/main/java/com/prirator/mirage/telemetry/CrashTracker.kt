/*
 * Persists crash evidence across process restarts so the next launch can report it through
 * onCrash. An uncaught exception writes a one-line summary file, and a marker file is present only
 * while the process is in the foreground. onLaunch reads and deletes both files, reports at most
 * one cause, and then installs the handler. Both files live in dir and are shared by every
 * instance pointed at it.
 */
package com.prirator.mirage.telemetry

import android.util.Log
import com.prirator.mirage.core.mirageJson
import com.prirator.mirage.data.Disk
import java.io.File
import java.io.IOException
import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerializationException
import kotlinx.serialization.Serializable

/**
 * Turns the two ways a Mirage process can die or be killed into persisted, fixed-vocabulary
 * crash records:
 *
 * 1. A JVM exception handler writes `exception` records before handing off to the prior handler.
 * 2. A **running marker** recreated on foreground and deleted when the process backgrounds. If the
 *    next launch finds it, the previous process died without a clean background transition:
 *    `unclean_exit`.
 *
 * Records carry only the exception class plus its first thrown stack frame: enough to tell
 * crashes apart, never free-form messages, never a full trace. Each record is stamped with
 * the build that crashed. (2) has no moment to send in; it can only be noticed by the next launch.
 */
class CrashTracker(private val dir: File, private val build: Long, private val onCrash: (cause: String, detail: String, build: Long) -> Unit) {
  /**
   * This file holds a single record: writeText replaces it, so a later crash before the next
   * launch overwrites an earlier one.
   */
  internal val exceptionFile = File(dir, "crash-exception.json")
  internal val markerFile = File(dir, "running-marker.json")

  /** Call once per process launch. */
  fun onLaunch(installHandler: Boolean = true) {
    // This must run before onForeground in the same launch; otherwise the new marker would be read
    // back as the previous process's unclean exit.
    consumePreviousCrash()
    if (installHandler) installExceptionHandler()
  }

  /** Call when the marker's process enters the foreground. */
  fun onForeground() {
    writeMarker()
  }

  /** Call when the marker's process is about to leave the foreground. */
  fun onBackground() {
    // A missing marker is fine here, because the boolean result of delete is ignored.
    markerFile.delete()
  }

  @Serializable internal data class CrashRecord(val detail: String, val build: Long)

  @Serializable internal data class RunningMarker(val build: Long)

  private fun installExceptionHandler() {
    val previous = java.lang.Thread.getDefaultUncaughtExceptionHandler()
    java.lang.Thread.setDefaultUncaughtExceptionHandler { thread, error ->
      // Capture only the exception type plus first thrown frame; messages and full traces never enter telemetry.
      recordException(error)
      // Chaining to the previous handler keeps its termination and logging behaviour; when there
      // was none, nothing runs after recording.
      previous?.uncaughtException(thread, error)
    }
  }

  internal fun recordException(throwable: Throwable) {
    try {
      val detail = formatCrashDetail(throwable)
      val record = CrashRecord(detail, build)
      // The directory is created here because a crash can happen before anything else has written
      // to dir.
      dir.mkdirs()
      exceptionFile.writeText(mirageJson.encodeToString(CrashRecord.serializer(), record))
    } catch (error: Throwable) {
      // Recording is best effort while the process is already failing.
    }
  }

  private fun consumePreviousCrash() {
    val pendingCrash = readOrNull(CrashRecord.serializer(), exceptionFile)
    val marker = readOrNull(RunningMarker.serializer(), markerFile)
    // Delete both before reporting so each record is reported at most once.
    exceptionFile.delete()
    markerFile.delete()
    // An exception record takes precedence because a crashing foreground process also leaves its
    // marker behind. When both files exist, one exception report is made, not two.
    if (pendingCrash != null) {
      onCrash("exception", pendingCrash.detail, pendingCrash.build)
    } else if (marker != null) {
      onCrash("unclean_exit", "unclean_exit", marker.build)
    }
  }

  private fun writeMarker() {
    try {
      val marker = mirageJson.encodeToString(RunningMarker.serializer(), RunningMarker(build)).toByteArray()
      // Written atomically so a torn marker is never read back.
      Disk.writeAtomically(markerFile, marker)
    } catch (error: Throwable) {
      // The marker only improves crash attribution; a failure is logged and ignored.
      Log.w(TAG, "Writing running marker failed", error)
    }
  }

  /**
   * An absent file returns null without logging. Read or parse failures also yield null, so
   * damaged files count as no record.
   */
  private fun <T> readOrNull(serializer: KSerializer<T>, file: File): T? {
    if (!file.exists()) return null
    return try {
      mirageJson.decodeFromString(serializer, file.readText())
    } catch (error: IOException) {
      Log.w(TAG, "Unreadable ${file.name}", error)
      null
    } catch (error: SerializationException) {
      Log.w(TAG, "Ignoring corrupt ${file.name}", error)
      null
    } catch (error: IllegalArgumentException) {
      Log.w(TAG, "Ignoring invalid ${file.name}", error)
      null
    }
  }

  companion object {
    private const val TAG = "CrashTracker"

    /** Maximum length of the persisted exception-summary detail. */
    const val MAX_DETAIL_CHARS = 200

    /**
     * `ExceptionClass at top.app.frame:line`, truncated to fit. Just enough to tell
     * crashes apart; never free text, and no full trace. Without any stack frame only the
     * exception class is kept.
     */
    fun formatCrashDetail(throwable: Throwable): String {
      // The first element is the frame where the throwable was created. Its lineNumber can be
      // negative when the line is unknown or the frame is native.
      val location = throwable.stackTrace.firstOrNull()
      val raw =
        if (location != null) {
          "${throwable::class.java.name} at ${location.className}.${location.methodName}:${location.lineNumber}"
        } else {
          throwable::class.java.name
        }
      // For example, a 250-character summary keeps only its first 200 characters, which can cut
      // off the line number.
      return raw.take(MAX_DETAIL_CHARS)
    }
  }
}
