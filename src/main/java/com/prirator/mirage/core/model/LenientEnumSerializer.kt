/*
 * Shared base for the model's enum serializers: each subclass passes its serial name, its entries
 * and a fallback constant. Encoding writes the constant's name, and decoding matches that name
 * back.
 */
package com.prirator.mirage.core.model

import kotlin.enums.EnumEntries
import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

/** Decodes an enum by its serialized name, mapping any unknown name to [fallback] rather than throwing. */
open class LenientEnumSerializer<T : Enum<T>>(
    serialName: String,
    private val entries: EnumEntries<T>,
    private val fallback: T,
) : KSerializer<T> {
    /**
     * Declares the value as a plain string, matching what serialize writes.
     */
    override val descriptor = PrimitiveSerialDescriptor(serialName, PrimitiveKind.STRING)
    override fun serialize(encoder: Encoder, value: T) = encoder.encodeString(value.name)
    override fun deserialize(decoder: Decoder): T {
        val raw = decoder.decodeString()
        // The match is exact and case-sensitive, so for JobState the input "Running" matches no
        // entry and decodes to other.
        return entries.find { it.name == raw } ?: fallback
    }
}
