/*
 * Lists the point-of-interest categories. Because the constant names are the serialized values,
 * renaming a constant makes stored data with the old name decode as other.
 */
package com.prirator.mirage.core.model

import kotlinx.serialization.Serializable

/**
 * Kinds of points of interest.
 *
 * Serialized with the case names as written. [other] is the fallback for unknown values via [POIKindSerializer].
 */
@Serializable(with = POIKindSerializer::class)
enum class POIKind {
    toilet,
    water,
    food,
    bar,
    medical,
    exit,
    art,
    experience,
    locker,
    charging,
    info,
    camp,
    shop,
    other,
}
