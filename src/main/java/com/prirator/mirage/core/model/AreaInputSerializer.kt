/*
 * Converts an AreaInput to and from a JSON object with one key, handing the inner value to
 * CircleOnWire's serializer or to LonLatPolygonSerializer. Both directions cast to the JSON
 * encoder or decoder, so any non-JSON format fails with a ClassCastException.
 */
package com.prirator.mirage.core.model

import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerializationException
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.buildClassSerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.JsonEncoder
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject

/**
 * Hand-rolled codec for [AreaInput], externally tagged by a "circle" or "polygon" key. When the
 * wire carries neither key, deserialization fails with a [SerializationException].
 */
object AreaInputSerializer : KSerializer<AreaInput> {
    override val descriptor: SerialDescriptor = buildClassSerialDescriptor("AreaInput")

    override fun serialize(encoder: Encoder, value: AreaInput) {
        val jsonEncoder = encoder as JsonEncoder
        // A Circle is written as {"circle": {...}} and a Polygon as {"polygon": <points>}.
        val el = when (value) {
            is AreaInput.Circle ->
                buildJsonObject { put("circle", jsonEncoder.json.encodeToJsonElement(CircleOnWire.serializer(), CircleOnWire(value.center, value.radiusM))) }
            is AreaInput.Polygon ->
                buildJsonObject { put("polygon", jsonEncoder.json.encodeToJsonElement(LonLatPolygonSerializer, value.points)) }
        }
        jsonEncoder.encodeJsonElement(el)
    }

    override fun deserialize(decoder: Decoder): AreaInput {
        val jsonDecoder = decoder as JsonDecoder
        // A JSON value that is not an object throws an IllegalArgumentException here.
        val obj = jsonDecoder.decodeJsonElement().jsonObject
        // The circle key is checked first, so an object holding both keys decodes as a Circle and
        // its polygon is ignored.
        val circle = obj["circle"]
        if (circle != null) {
            val c = jsonDecoder.json.decodeFromJsonElement(CircleOnWire.serializer(), circle)
            return AreaInput.Circle(c.center, c.radiusM)
        }
        // Keys other than circle and polygon are ignored.
        val polygon = obj["polygon"] ?: throw SerializationException("an area input has a circle or a polygon")
        return AreaInput.Polygon(jsonDecoder.json.decodeFromJsonElement(LonLatPolygonSerializer, polygon))
    }
}
