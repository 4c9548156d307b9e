/*
 * Wraps Compose state holders in private one-line helpers: each setter writes the given value into
 * the MutableState it receives, which makes Compose recompose anything reading that state, and
 * each reader returns the current value. The helpers keep no state of their own; the callers own
 * the holders.
 */
package com.prirator.mirage.ui.schedule

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.prirator.mirage.core.model.SavedDayShare

// Small state readers and setters that the schedule screen and its lineup parts use.
private fun scheduleSetsByName(state: State<Map<String, Set<String>>>): Map<String, Set<String>> = state.value

/**
 * The stored string is replaced as given, with no check, so an empty value is stored too.
 */
private fun setScheduleWebUrl(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setScheduleText(state: MutableState<String>, value: String) {
    state.value = value
}

/**
 * Stores the given list reference itself, not a copy.
 */
private fun setScheduleTags(state: MutableState<List<String>>, value: List<String>) {
    state.value = value
}

private fun setScheduleQuery(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setScheduleTitle(state: MutableState<String>, value: String) {
    state.value = value
}

/**
 * Passing null clears the shared day; a non-null pair may still hold a null SavedDayShare next to
 * its route.
 */
private fun setSharedDay(
    state: MutableState<Pair<ScheduleRoute.SharedDayRoute, SavedDayShare?>?>,
    value: Pair<ScheduleRoute.SharedDayRoute, SavedDayShare?>?,
) {
    state.value = value
}

private fun lineupText(state: State<String>) = state.value

/**
 * Reads the current string just as lineupText does.
 */
private fun packLineupText(state: State<String>) = state.value
