/*
 * Reads the picked image as JPEG bytes on the IO dispatcher, uploads them for the gathering, then
 * decodes a copy sized to the screen and publishes it as the new picked map. Coroutine
 * cancellation is rethrown so it still propagates, and every other exception is reported as the
 * screen's fail does. The picking flag is cleared on every path.
 */
package com.prirator.mirage.ui.events.owner

import android.content.Context
import android.net.Uri
import com.prirator.mirage.AppServices
import com.prirator.mirage.core.logic.EventWriteSite
import com.prirator.mirage.core.model.Gathering
import com.prirator.mirage.data.UploadImage
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.util.concurrent.CancellationException

/** Upload a picked image as the new map, or record the failure. */
internal suspend fun pickAndReadMap(
    services: AppServices, gathering: Gathering, context: Context, uri: Uri,
    onPicked: (PickedMap?) -> Unit, onSpotPairs: (List<SpotPair>) -> Unit,
    watch: JobWatch, onUnavailable: () -> Unit, close: () -> Unit,
    onError: (String?) -> Unit, onLastSent: (MapRequest?) -> Unit, onPicking: (Boolean) -> Unit,
) {
    // Tags any failure below as coming from the upload step when it is passed to fail.
    val site = EventWriteSite.Upload
    try {
        val bytes = withContext(Dispatchers.IO) { UploadImage.jpeg(context, uri) }
        // The width and height stored in PickedMap come from this response, not from the decoded
        // copy, which may be smaller.
        val prepared = services.api.uploadGatheringImage(gathering.id, bytes)
        // Decode a copy capped at the larger screen dimension.
        val dm = context.resources.displayMetrics
        val image = decodeImage(bytes, maxOf(dm.widthPixels, dm.heightPixels))
        // Set only after the upload and the decode both succeed, so a failure leaves the previous
        // map in place.
        onPicked(PickedMap(prepared.uploadId, prepared.width, prepared.height, image))
        onSpotPairs(emptyList())   // clear spots placed on the previous map
    } catch (e: CancellationException) { throw e
    } catch (e: Exception) {
        // As the screen's fail: the watch sees the refusal, and a picture the server no longer
        // has resets the draft.
        watch.refused(e)
        var line: String? = null
        handleArt(e, services.gatherings, gathering.id, site, onUnavailable, close) { line = it; onError(it) }
        if (line == "That picture is gone. Add it again.") {
            onPicked(null); onSpotPairs(emptyList()); onLastSent(null)
        }
    } finally { onPicking(false) }
}
