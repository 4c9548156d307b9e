/*
 * Three possible lineup sources, where None means there is no source at all.
 */
package com.prirator.mirage.core.logic

enum class LineupSource { Schedule, PackLineup, None }
