/*
 * Wraps the list of LegendDot values that make up a collapsed legend's summary.
 */
package com.prirator.mirage.ui.map

data class CollapsedLegendSummary(val dots: List<LegendDot>)
