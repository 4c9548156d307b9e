/*
 * Typed with out T, so NotModified, a Fetched<Nothing>, fits any Fetched<T>.
 */
package com.prirator.mirage.data

/** Result of a conditional fetch: a fresh value with its ETag, or not modified. */
sealed interface Fetched<out T> {
    data class Fresh<T>(val value: T, val etag: String?) : Fetched<T>
    data object NotModified : Fetched<Nothing>
}
