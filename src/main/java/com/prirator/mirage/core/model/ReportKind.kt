/*
 * Serializable report kinds whose lowercase constant names are also their serialized string forms.
 */
package com.prirator.mirage.core.model

import kotlinx.serialization.Serializable

@Serializable
enum class ReportKind {
    person,
    crew,
    event
}
