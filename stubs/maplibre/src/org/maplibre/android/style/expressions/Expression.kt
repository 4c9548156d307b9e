// Stand-in for MapLibre's map view for running under Robolectric: expressions kept as data.
package org.maplibre.android.style.expressions

class Expression(val operator: String, vararg val arguments: Any?) {
    companion object {
        @JvmStatic
        fun get(key: String): Expression = Expression("get", key)

        @JvmStatic
        fun literal(value: String): Expression = Expression("literal", value)

        @JvmStatic
        fun eq(compareOne: Expression, compareTwo: String): Expression = Expression("==", compareOne, compareTwo)
    }
}
