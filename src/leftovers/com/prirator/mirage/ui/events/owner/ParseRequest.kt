/*
 * Bundles lineup text, upload ids and a LineupMode as one value.
 */
package com.prirator.mirage.ui.events.owner

import com.prirator.mirage.core.model.LineupMode

private data class ParseRequest(val text: String, val uploadIds: List<String>, val mode: LineupMode)
