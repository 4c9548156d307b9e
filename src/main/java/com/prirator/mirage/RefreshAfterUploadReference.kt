/*
 * Exposes refreshAfterUpload on a given AppServices as a plain function taking an id and an upload
 * response.
 */
package com.prirator.mirage

import com.prirator.mirage.core.model.EventsUploadResponse

class RefreshAfterUploadReference(private val receiver: AppServices) : (String, EventsUploadResponse) -> Unit by { id, response ->
    receiver.refreshAfterUpload(id, response)
}
