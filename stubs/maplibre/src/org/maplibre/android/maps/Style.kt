// Stand-in for MapLibre's map view for running under Robolectric: a style keeps the sources and
// layers it is given.
package org.maplibre.android.maps

import org.maplibre.android.style.layers.Layer
import org.maplibre.android.style.sources.Source

class Style internal constructor(val uri: String?) {
    fun interface OnStyleLoaded {
        fun onStyleLoaded(style: Style)
    }

    class Builder {
        var uri: String? = null
            private set

        fun fromUri(url: String): Builder = apply { uri = url }
    }

    private val sources = LinkedHashMap<String, Source>()
    internal val layers = mutableListOf<Layer>()

    fun addSource(source: Source) {
        sources[source.id] = source
    }

    @Suppress("UNCHECKED_CAST")
    fun <T : Source> getSourceAs(sourceId: String): T? = sources[sourceId] as T?

    fun addLayer(layer: Layer) {
        layers += layer
    }

    fun getLayer(layerId: String): Layer? = layers.firstOrNull { it.id == layerId }
}
