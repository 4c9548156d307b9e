package com.prirator.mirage.data

/** Normalizes an ETag by stripping a weak `W/` prefix and surrounding quotes. */
fun normalizeEtag(etag: String): String =
    etag.removePrefix("W/").trim('"')
