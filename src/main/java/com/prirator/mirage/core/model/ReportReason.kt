/*
 * Lists the reasons a report may carry, serialized by constant name.
 */
package com.prirator.mirage.core.model

import kotlinx.serialization.Serializable

@Serializable
enum class ReportReason {
    offensive,
    spam,
    other
}
