/*
 * Finds the device's photos and videos in a time window through MediaStore, turns each into a
 * PhotoItem that carries GPS read from the original file when possible, and saves each festival's
 * match list as a JSON file under the disk's photos directory. Read access is kept in canRead.
 * Once reading is allowed, a content observer registered a single time bumps revision whenever
 * MediaStore changes, so callers know to query items again. Matches load from disk at
 * construction, and store replaces them per festival while reset clears them. Within this class,
 * only refreshAccess re-checks the permission grants after construction.
 */
package com.prirator.mirage.location

import android.Manifest
import android.content.ContentUris
import android.content.Context
import android.content.pm.PackageManager
import android.database.ContentObserver
import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import android.util.Log
import android.util.Size

import androidx.exifinterface.media.ExifInterface

import com.prirator.mirage.core.PhotoItem
import com.prirator.mirage.core.PhotoMatch
import com.prirator.mirage.core.model.Coordinate
import com.prirator.mirage.data.Disk

import java.io.File
import java.io.IOException
import java.time.Instant

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.serialization.builtins.ListSerializer

/**
 * The device's photos and videos: their timestamps and locations, and the matches stored
 * per festival.
 */
class PhotoLibrary(context: Context, private val disk: Disk) {
    private val app = context.applicationContext

    /**
     * Set from the grants at construction, and changed afterwards only by refreshAccess.
     */
    private val _canRead = MutableStateFlow(readAccess())
    val canRead: StateFlow<Boolean> = _canRead

    /** Bumps when items may have changed. */
    private val _revision = MutableStateFlow(0)
    val revision: StateFlow<Int> = _revision

    /** The stored matches per festival, by id. */
    private val _matches = MutableStateFlow(loadMatches())
    val matches: StateFlow<Map<String, List<StoredMatch>>> = _matches

    /**
     * Keeps the observer from being registered twice. Nothing here ever sets it back to false.
     */
    private var observing = false

    /**
     * Callbacks run on the main looper. Every change under the external files URI, including
     * descendants, bumps revision without looking at which item changed.
     */
    private val observer = object : ContentObserver(Handler(Looper.getMainLooper())) {
        override fun onChange(selfChange: Boolean) { _revision.value += 1 }
    }

    /**
     * Must come after _canRead and observer in the class body, because Kotlin runs initializers in
     * declaration order and the observer must already exist when it is registered.
     */
    init {
        observeIfReadable()
    }

    /** Re-checks the read grant; on a change, updates [canRead], observes if readable, and bumps [revision]. */
    fun refreshAccess() {
        val granted = readAccess()
        // An unchanged grant returns early, so revision is not bumped for no reason.
        if (granted == _canRead.value) return
        _canRead.value = granted
        // Registers only when access has just been gained. An existing registration stays as it
        // is.
        observeIfReadable()
        _revision.value += 1
    }

    /** Library items with timestamps in [from, to). */
    fun items(from: Instant, to: Instant): List<PhotoItem> {
        if (!_canRead.value) return emptyList()
        // Without ACCESS_MEDIA_LOCATION, items come back stripped of their GPS metadata.
        val withGps = app.checkSelfPermission(Manifest.permission.ACCESS_MEDIA_LOCATION) ==
            PackageManager.PERMISSION_GRANTED
        // Only photos and videos.
        val selection = "media_type IN (" +
            "${MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE}, " +
            "${MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO})" +
            // datetaken is null for items without an EXIF time; date_added is the fallback.
            " AND ((${MediaStore.MediaColumns.DATE_TAKEN} >= ? AND" +
            " ${MediaStore.MediaColumns.DATE_TAKEN} < ?) OR" +
            " (${MediaStore.MediaColumns.DATE_TAKEN} IS NULL AND" +
            " ${MediaStore.MediaColumns.DATE_ADDED} >= ? AND" +
            " ${MediaStore.MediaColumns.DATE_ADDED} < ?))"
        // The seconds bounds round outward to cover [from, to). For example, from = 1500 ms gives
        // floorDiv = 1 s, and to = 2500 ms gives (2500 + 999) / 1000 = 3 s.
        val args = arrayOf(
            from.toEpochMilli().toString(),
            to.toEpochMilli().toString(),
            Math.floorDiv(from.toEpochMilli(), 1000).toString(),
            Math.floorDiv(to.toEpochMilli() + 999, 1000).toString(),
        )
        // The cursor reads below use indices 0 to 3, which depend on this column order.
        val projection = arrayOf(
            MediaStore.MediaColumns._ID,
            MediaStore.Files.FileColumns.MEDIA_TYPE,
            MediaStore.MediaColumns.DATE_TAKEN,
            MediaStore.MediaColumns.DATE_ADDED,
        )
        val found = mutableListOf<PhotoItem>()
        app.contentResolver.query(
            MediaStore.Files.getContentUri("external"), projection, selection, args, null,
        )?.use { cursor ->
            while (cursor.moveToNext()) {
                val isVideo = cursor.getInt(1) == MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO
                val base = if (isVideo) MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                                else MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                val uri = ContentUris.withAppendedId(base, cursor.getLong(0))
                // datetaken is null for files without an EXIF time; date_added is the fallback.
                // Both come back in varying units: datetaken in ms, date_added in seconds.
                val createdAt = if (cursor.isNull(2)) {
                    // date_added is in seconds, so a value of 1 becomes Instant 1000 ms.
                    Instant.ofEpochMilli(cursor.getLong(3) * 1000)
                } else {
                    Instant.ofEpochMilli(cursor.getLong(2))
                }
                // date_added's whole seconds widen the SQL window; re-check on the exact instant.
                if (createdAt < from || createdAt >= to) continue
                // Opens each file to read its metadata, and does so only when the location
                // permission is held.
                val location = if (withGps) location(uri, isVideo) else null
                found += PhotoItem(uri.toString(), createdAt, location, isVideo)
            }
        }
        // The query passes no sort order, so results are sorted here by ascending createdAt.
        return found.sortedBy { it.createdAt }
    }

    /**
     * Persists one festival's detected matches, replacing its previous set; writes only when the
     * set actually changed.
     */
    fun store(matches: List<PhotoMatch>, festivalId: String) {
        val stored = storedMatches(matches)
        // A festival with no entry yet compares against null, so even an empty list is written the
        // first time.
        if (_matches.value[festivalId] == stored) return
        // The file is written before the in-memory map changes, so matches is never ahead of what
        // is on disk.
        disk.write(ListSerializer(StoredMatch.serializer()), stored, "$DIR/$festivalId.json")
        _matches.value = _matches.value + (festivalId to stored)
    }

    /** A thumbnail for a library item, or null if the item is gone or unreadable. */
    fun thumbnail(assetId: String, sizePx: Int): Bitmap? = try {
        // assetId is the content URI string that items puts into each PhotoItem.
        app.contentResolver.loadThumbnail(Uri.parse(assetId), Size(sizePx, sizePx), null)
    } catch (_: IOException) {
        null
    } catch (_: SecurityException) {
        null
    }

    /** The location of one library file — photo EXIF GPS, or video GPS via [MediaMetadataRetriever]. */
    private fun location(uri: Uri, isVideo: Boolean): Coordinate? {
        // Asks for the unredacted file so its location metadata is present. If the permission is
        // lacking, the resulting exception is caught below and the item gets no location.
        val original = MediaStore.setRequireOriginal(uri)
        return try {
            if (isVideo) {
                MediaMetadataRetriever().use { retriever ->
                    retriever.setDataSource(app, original)
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_LOCATION)
                        ?.let { parseIso6709(it) }
                }
            } else {
                // A null stream yields a null location. latLong holds the latitude at index 0 and
                // the longitude at index 1.
                app.contentResolver.openInputStream(original)?.use { stream ->
                    ExifInterface(stream).latLong?.let { Coordinate(it[0], it[1]) }
                }
            }
        } catch (e: Exception) {
            // A file whose metadata is mangled or whose original won't open shouldn't end the
            // whole scan — skip it.
            Log.w(TAG, "Reading the location of $uri failed", e)
            null
        }
    }

    /** Forgets every stored match and deletes the files. */
    fun reset() {
        // Deletes the whole directory first, then empties the map so observers see no matches.
        disk.remove(DIR)
        _matches.value = emptyMap()
    }

    private fun readAccessGranted(permission: String) =
        app.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED

    /**
     * Because && binds tighter than ||, the SDK check guards only the user-selected permission.
     */
    private fun readAccess(): Boolean =
        readAccessGranted(Manifest.permission.READ_MEDIA_IMAGES) ||
            readAccessGranted(Manifest.permission.READ_MEDIA_VIDEO) ||
            // Android 14+ partial access to selected photos and videos also counts.
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE &&
            readAccessGranted(Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED)

    private fun observeIfReadable() {
        if (!_canRead.value || observing) return
        app.contentResolver.registerContentObserver(
            MediaStore.Files.getContentUri("external"), true, observer,
        )
        observing = true
    }

    /**
     * Each file name, without its extension, becomes the festival id. A missing directory makes
     * listFiles return null, giving an empty map, and files that readOrNull cannot read are
     * skipped.
     */
    private fun loadMatches(): Map<String, List<StoredMatch>> =
        File(disk.root, DIR).listFiles { f -> f.extension == "json" }?.mapNotNull { file ->
            disk.readOrNull(ListSerializer(StoredMatch.serializer()), "$DIR/${file.name}")
                ?.let { file.nameWithoutExtension to it }
        }?.toMap().orEmpty()

    private companion object {
        const val TAG = "PhotoLibrary"
        const val DIR = "photos"
    }
}

/** The store form of the detection output, minus the item copies the attribution carried in. */
fun storedMatches(matches: List<PhotoMatch>): List<StoredMatch> =
    matches.mapNotNull { match ->
        val place = match.place ?: return@mapNotNull null
        // The set, zone and stage ids may each be null on their own. Only matches without a place
        // are dropped.
        StoredMatch(
            match.item.assetId,
            place.set?.id,
            place.zone?.id,
            place.stage?.id,
            match.item.createdAt,
            match.item.isVideo,
        )
    }

/**
 * The latitude + longitude of an ISO 6709 location string, e.g. "+52.5215+013.4108/" —
 * the fixed header of MediaMetadataRetriever's METADATA_KEY_LOCATION; altitude is ignored.
 */
fun parseIso6709(s: String): Coordinate? {
    val match = Regex("""^([+-]\d+(?:\.\d+)?)([+-]\d+(?:\.\d+)?)""").find(s) ?: return null
    val (lat, lng) = match.destructured
    return Coordinate(lat.toDouble(), lng.toDouble())
}
