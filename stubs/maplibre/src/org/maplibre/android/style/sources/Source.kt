// Stand-in for MapLibre's map view for running under Robolectric: sources keep their GeoJSON.
package org.maplibre.android.style.sources

import org.maplibre.geojson.Feature
import org.maplibre.geojson.FeatureCollection

abstract class Source(val id: String)

class GeoJsonSource(id: String) : Source(id) {
    var features: List<Feature> = emptyList()
        private set

    fun setGeoJson(featureCollection: FeatureCollection) {
        features = featureCollection.features().orEmpty()
    }
}
