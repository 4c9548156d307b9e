/*
 * Configures one shared kotlinx.serialization Json so every encode and decode uses the same
 * unknown-key leniency, null omission and snake_case names.
 */
package com.prirator.mirage.core

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonNamingStrategy

/**
 * The shared [Json] instance. Forward tolerant (`ignoreUnknownKeys`), omits
 * null values instead of writing them (`explicitNulls = false`), and uses
 * snake_case names on the wire.
 */
val mirageJson: Json = Json {
    ignoreUnknownKeys = true
    explicitNulls = false
    namingStrategy = JsonNamingStrategy.SnakeCase
}
