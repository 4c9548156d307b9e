package com.prirator.mirage.core.model

import kotlinx.serialization.Serializable

/// Upload response: the upload's ID and its width and height.
@Serializable
data class UploadResponse(val uploadId: String, val width: Int, val height: Int)
