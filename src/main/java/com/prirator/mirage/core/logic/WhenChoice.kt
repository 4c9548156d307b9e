/*
 * Lists the preset time-range choices, each carrying its display text in label.
 */
package com.prirator.mirage.core.logic

/** High-level "when" preset choice. */
enum class WhenChoice(val label: String) {
    Now("Now"),
    Tonight("Tonight"),
    Tomorrow("Tomorrow"),
    ThisWeekend("This weekend"),
    PickDates("Pick dates"),
    AlwaysOn("Always on"),
}
