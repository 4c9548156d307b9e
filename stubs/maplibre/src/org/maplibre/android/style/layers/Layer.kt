// Stand-in for MapLibre's map view for running under Robolectric: layers keep their source, filter
// and properties.
package org.maplibre.android.style.layers

import org.maplibre.android.style.expressions.Expression

class PropertyValue<T>(val name: String, val value: T)

abstract class Layer(val id: String) {
    private val properties = LinkedHashMap<String, Any?>()

    fun setProperties(vararg properties: PropertyValue<*>) {
        properties.forEach { this.properties[it.name] = it.value }
    }

    fun property(name: String): Any? = properties[name]
}

class FillLayer(layerId: String, val sourceId: String) : Layer(layerId) {
    var filter: Expression? = null
        private set

    fun withFilter(filter: Expression): FillLayer = apply { this.filter = filter }

    fun withProperties(vararg properties: PropertyValue<*>): FillLayer = apply { setProperties(*properties) }
}

class LineLayer(layerId: String, val sourceId: String) : Layer(layerId) {
    var filter: Expression? = null
        private set

    fun withFilter(filter: Expression): LineLayer = apply { this.filter = filter }

    fun withProperties(vararg properties: PropertyValue<*>): LineLayer = apply { setProperties(*properties) }
}

/**
 * Unlike MapLibre's CircleLayer, this one has no filter, so queryRenderedFeatures here tests every
 * point of its source.
 */
class CircleLayer(layerId: String, val sourceId: String) : Layer(layerId) {
    fun withProperties(vararg properties: PropertyValue<*>): CircleLayer = apply { setProperties(*properties) }
}

object PropertyFactory {
    @JvmStatic fun backgroundColor(value: String) = PropertyValue("background-color", value)
    @JvmStatic fun fillColor(value: String) = PropertyValue("fill-color", value)
    @JvmStatic fun fillOpacity(value: Float) = PropertyValue("fill-opacity", value)
    @JvmStatic fun lineColor(value: String) = PropertyValue("line-color", value)
    @JvmStatic fun lineWidth(value: Float) = PropertyValue("line-width", value)
    @JvmStatic fun lineJoin(value: String) = PropertyValue("line-join", value)
    /**
     * Only the expression form exists here; MapLibre's PropertyFactory also takes a colour string
     * or int.
     */
    @JvmStatic fun circleColor(expression: Expression) = PropertyValue("circle-color", expression)
    @JvmStatic fun circleRadius(value: Float) = PropertyValue("circle-radius", value)
    @JvmStatic fun circleStrokeColor(value: String) = PropertyValue("circle-stroke-color", value)
    @JvmStatic fun circleStrokeWidth(value: Float) = PropertyValue("circle-stroke-width", value)
}
