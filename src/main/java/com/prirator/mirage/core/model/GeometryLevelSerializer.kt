/*
 * Serializes GeometryLevel through LenientEnumSerializer, given its name, all entries and
 * approximate.
 */
package com.prirator.mirage.core.model

object GeometryLevelSerializer : LenientEnumSerializer<GeometryLevel>(
    "GeometryLevel", GeometryLevel.entries, GeometryLevel.approximate,
)
