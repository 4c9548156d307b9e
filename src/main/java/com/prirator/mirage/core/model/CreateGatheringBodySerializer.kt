/*
 * Converts CreateGatheringBody to and from JSON by copying its fields one for one into
 * CreateGatheringOnWire, whose own serializer does the actual field encoding. It works only with
 * JSON encoders and decoders.
 */
package com.prirator.mirage.core.model

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.buildClassSerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.JsonEncoder
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject

// Serializes the body through `CreateGatheringOnWire`, then adds `starts_at`/`ends_at` as
// explicit JSON `null` when the encoder omitted them; every other field is left as encoded.
object CreateGatheringBodySerializer : KSerializer<CreateGatheringBody> {
    /**
     * The descriptor declares no elements because the real layout comes from the wire type's
     * serializer.
     */
    override val descriptor: SerialDescriptor = buildClassSerialDescriptor("CreateGatheringBody")

    override fun serialize(encoder: Encoder, value: CreateGatheringBody) {
        // A non-JSON encoder makes this cast throw ClassCastException; the cast gives access to
        // json and encodeJsonElement.
        encoder as JsonEncoder
        val onWire = CreateGatheringOnWire(
            requestId = value.requestId,
            name = value.name,
            area = value.area,
            alwaysOn = value.alwaysOn,
            startsAt = value.startsAt,
            endsAt = value.endsAt,
            invite = value.invite,
        )
        // The body is encoded to a JsonObject first so its keys can be checked. If the Json
        // settings drop nulls or defaults, an absent time leaves no key.
        val base = encoder.json.encodeToJsonElement(CreateGatheringOnWire.serializer(), onWire).jsonObject
        // In map plus map the right side wins, so an existing value is kept and only a missing key
        // becomes JsonNull.
        val overridden = base + mapOf(
            "starts_at" to (base["starts_at"] ?: JsonNull),
            "ends_at" to (base["ends_at"] ?: JsonNull),
        )
        encoder.encodeJsonElement(JsonObject(overridden))
    }

    override fun deserialize(decoder: Decoder): CreateGatheringBody {
        // The whole element is decoded through the wire serializer, so nulls and missing keys
        // follow its rules.
        decoder as JsonDecoder
        val wire = decoder.json.decodeFromJsonElement(
            CreateGatheringOnWire.serializer(),
            decoder.decodeJsonElement(),
        )
        return CreateGatheringBody(
            requestId = wire.requestId,
            name = wire.name,
            area = wire.area,
            alwaysOn = wire.alwaysOn,
            startsAt = wire.startsAt,
            endsAt = wire.endsAt,
            invite = wire.invite,
        )
    }
}
