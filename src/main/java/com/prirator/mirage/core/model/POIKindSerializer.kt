package com.prirator.mirage.core.model

/** Unknown point-of-interest kinds fall back to [POIKind.other]. */
object POIKindSerializer : LenientEnumSerializer<POIKind>(
    serialName = "POIKind",
    entries = POIKind.entries,
    fallback = POIKind.other,
)
