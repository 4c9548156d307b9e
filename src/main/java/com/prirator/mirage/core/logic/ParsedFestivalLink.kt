/*
 * Carries a festival value plus optional kind, id and token, each defaulting to null.
 */
package com.prirator.mirage.core.logic

data class ParsedFestivalLink(
    val festival: String,
    val kind: String? = null,
    val id: String? = null,
    val token: String? = null,
)
