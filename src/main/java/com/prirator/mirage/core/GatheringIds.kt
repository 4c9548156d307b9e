/*
 * Classifies an id as a gathering id purely by its "ga_" prefix.
 */
package com.prirator.mirage.core

fun isGatheringId(id: String): Boolean = id.startsWith("ga_")
