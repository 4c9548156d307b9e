/*
 * Stores serializable values as JSON text files at paths under root, encoded with the shared
 * mirageJson; write replaces files atomically, read lets decoding errors reach the caller, and
 * readOrNull absorbs them.
 */
package com.prirator.mirage.data

import android.util.Log
import com.prirator.mirage.core.mirageJson
import java.io.File
import java.io.IOException
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.security.MessageDigest
import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerializationException

/** Plain JSON blobs under one root. */
class Disk(val root: File) {
    /**
     * A missing file yields null, but read or decode failures propagate, unlike in readOrNull.
     */
    fun <T> read(s: KSerializer<T>, path: String): T? =
        File(root, path).takeIf(File::exists)?.readText()?.let { mirageJson.decodeFromString(s, it) }

    /**
     * The cache layer never fails: unreadable or corrupt entries decode to `null`
     * (treated as absent) and corrupt or invalid files are deleted.
     */
    fun <T : Any> readOrNull(s: KSerializer<T>, path: String): T? {
        val file = File(root, path).takeIf(File::exists) ?: return null
        return try {
            mirageJson.decodeFromString(s, file.readText())
        } catch (e: IOException) {
            Log.w(TAG, "Unreadable cache file $path", e)
            null
        } catch (e: SerializationException) {
            Log.w(TAG, "Ignoring corrupt cache file $path", e)
            file.delete()
            null
        } catch (e: IllegalArgumentException) {
            Log.w(TAG, "Ignoring invalid cache file $path", e)
            file.delete()
            null
        }
    }

    fun <T> write(s: KSerializer<T>, value: T, path: String) =
        writeAtomically(File(root, path), mirageJson.encodeToString(s, value).toByteArray())

    fun remove(path: String) {
        // A path naming a directory removes everything beneath it.
        File(root, path).deleteRecursively()
    }

    companion object {
        private const val TAG = "Disk"

        /** Writes to a temp file beside [file], then moves it over [file] in one atomic step. */
        fun writeAtomically(file: File, bytes: ByteArray) {
            file.parentFile!!.mkdirs()
            // Creating the temp file in the target's own directory keeps both on one file system,
            // which ATOMIC_MOVE needs.
            val tmp = File.createTempFile(file.name, ".tmp", file.parentFile)
            tmp.writeBytes(bytes)
            // Readers see either the old contents or the new ones, never a partial write.
            Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING)
        }
    }
}

/** Lower-case hex SHA-256 of [text]'s UTF-8 bytes. */
fun sha256Hex(text: String): String =
    MessageDigest.getInstance("SHA-256").digest(text.toByteArray()).joinToString("") { "%02x".format(it) }
