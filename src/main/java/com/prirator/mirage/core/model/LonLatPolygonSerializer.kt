/*
 * Reads and writes a list of Coordinate as nested lists of doubles. The nested-list work is handed
 * to a built-in list serializer, and each pair is mapped to or from Coordinate.
 */
package com.prirator.mirage.core.model

import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerializationException
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

// Polygon points are stored as `[lon, lat]`: longitude first. `Coordinate` is
// latitude-first, so this codec swaps the pair in both directions.
//
// A point that is not a pair of numbers is malformed input and fails the load.
object LonLatPolygonSerializer : KSerializer<List<Coordinate>> {
    /**
     * Both directions reuse this nested-list codec, so its descriptor is the one exposed.
     */
    private val pairs = ListSerializer(ListSerializer(Double.serializer()))

    override val descriptor: SerialDescriptor = pairs.descriptor

    override fun deserialize(decoder: Decoder): List<Coordinate> =
        pairs.deserialize(decoder).map { pair ->
            if (pair.size != 2) {
                throw SerializationException("a polygon point is [lon, lat], got ${pair.size} numbers")
            }
            // `[lon, lat]` in, latitude-first out.
            Coordinate(pair[1], pair[0])
        }

    override fun serialize(encoder: Encoder, value: List<Coordinate>) {
        // A Coordinate with lat 10 and lon 20 is written as [20.0, 10.0].
        pairs.serialize(encoder, value.map { listOf(it.lon, it.lat) })
    }
}
