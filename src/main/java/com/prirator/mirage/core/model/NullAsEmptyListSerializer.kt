/*
 * Decodes a JSON list that may be null by reading it through a nullable form of the element's list
 * serializer and replacing null with an empty list, while encoding always goes through the plain
 * list serializer, so output is an array.
 */
package com.prirator.mirage.core.model

import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

/**
 * List serializer that maps JSON `null` to an empty list.
 *
 * `ListSerializer` alone rejects a null value; this decodes it as an empty list instead.
 */
class NullAsEmptyListSerializer<T>(element: KSerializer<T>) : KSerializer<List<T>> {
    private val list = ListSerializer(element)
    /**
     * The descriptor is the plain list one, not marked nullable.
     */
    override val descriptor: SerialDescriptor = list.descriptor

    /**
     * A null value decodes to emptyList(), so null becomes [] on a round trip.
     */
    override fun deserialize(decoder: Decoder): List<T> =
        decoder.decodeNullableSerializableValue(list.nullable) ?: emptyList()

    override fun serialize(encoder: Encoder, value: List<T>) = list.serialize(encoder, value)
}
